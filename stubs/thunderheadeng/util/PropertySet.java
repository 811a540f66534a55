// Small replacement of the vendor class thunderheadeng.util.PropertySet, written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

/** Values of typed properties, kept by property key; an undefined property has its default value. */
public class PropertySet implements IPropertySet, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private LinkedHashMap<Object, Object> d_values = new LinkedHashMap<>();

    public PropertySet() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(Prop<T> prop) {
        if (d_values.containsKey(prop.key))
            return (T) d_values.get(prop.key);
        return prop.defVal;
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

    /** True if the property is defined. */
    public boolean contains(Prop<?> prop) {
        return d_values.containsKey(prop.key);
    }

    /** The keys of the defined properties. */
    public Set<Object> keySet() {
        return Collections.unmodifiableSet(d_values.keySet());
    }

    /** The defined values by key. */
    public Map<Object, Object> getValues() {
        return Collections.unmodifiableMap(d_values);
    }

    public int size() {
        return d_values.size();
    }

    public boolean isEmpty() {
        return d_values.isEmpty();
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

    /** True if both sets define the same keys with equal values. */
    public static boolean equals(PropertySet a, PropertySet b) {
        return Objects.equals(a, b);
    }
}
