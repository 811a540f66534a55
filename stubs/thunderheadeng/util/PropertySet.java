// Small replacement of the vendor class thunderheadeng.util.PropertySet, written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.HashSet;
import java.util.function.BiFunction;
import java.util.stream.Stream;

/** Values of typed properties, kept by property key; an undefined property has its default value. */
public class PropertySet implements IPropertySet, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private LinkedHashMap<Object, Object> d_values = new LinkedHashMap<>();

    public PropertySet() {
    }

    @Override
    public <T> T get(Prop<T> prop) {
        return get((RProp<T>) prop);
    }

    @Override
    public <T> void set(Prop<T> prop, T val) {
        d_values.put(prop.key, val);
    }

    @Override
    public <T> void remove(Prop<T> prop) {
        d_values.remove(prop.key);
    }

    @Override
    public <T> boolean isDefined(Prop<T> prop) {
        return d_values.containsKey(prop.key);
    }

    /** The value of the property, or its default when it is not defined. */
    @SuppressWarnings("unchecked")
    public <T> T get(RProp<T> prop) {
        if (d_values.containsKey(prop.key))
            return (T) d_values.get(prop.key);
        return prop.defVal;
    }

    /** Sets the value, or removes the property when the value equals its default. */
    public <T> void setIfNotDefault(RWProp<? extends T> prop, T val) {
        if (Objects.equals(val, prop.defVal))
            d_values.remove(prop.key);
        else
            d_values.put(prop.key, val);
    }

    /** Defines here every property the other set defines, with its value. */
    public void merge(PropertySet other) {
        d_values.putAll(other.d_values);
    }

    /** The defined values by property key (the live map). */
    public Map<Object, Object> getMap() {
        return d_values;
    }

    /** True if both sets give equal values (see theUtil.equal) for each of the properties. */
    public boolean compare(PropertySet other, RProp<?>... props) {
        for (RProp<?> p : props)
            if (!theUtil.equal(get(p), other.get(p)))
                return false;
        return true;
    }

    /** As compare, for values that may refer back to the objects being compared. */
    public boolean cyclicCompare(PropertySet other, Stream<? extends RProp<?>> props,
            HashSet<UnorderedPair<Object, Object>> comparedSet) {
        return props.allMatch(p -> theUtil.equal(get(p), other.get(p), comparedSet));
    }

    public void clear() {
        d_values.clear();
    }

    @SuppressWarnings("unchecked")
    @Override
    public PropertySet clone() {
        try {
            PropertySet c = (PropertySet) super.clone();
            c.d_values = (LinkedHashMap<Object, Object>) d_values.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    /** A copy whose values are mapped by the function (given each key and value). */
    public PropertySet clone(BiFunction<Object, Object, Object> cloneValue) {
        PropertySet c = clone();
        for (Map.Entry<Object, Object> e : c.d_values.entrySet())
            e.setValue(cloneValue.apply(e.getKey(), e.getValue()));
        return c;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PropertySet && ((PropertySet) obj).d_values.equals(d_values);
    }

    @Override
    public int hashCode() {
        return d_values.hashCode();
    }

    @Override
    public String toString() {
        return d_values.toString();
    }
}
