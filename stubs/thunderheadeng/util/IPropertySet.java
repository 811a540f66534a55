// Small replacement of the vendor interface thunderheadeng.util.IPropertySet, written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A set of typed properties: each {@link Prop} names a key and its default value. */
public interface IPropertySet {

    /** A typed property: its key, and the value it has when it is not defined. */
    class Prop<T> extends RWProp<T> {
        private static final long serialVersionUID = 1L;

        public Prop(Object key, T defVal) {
            super(key, defVal);
        }

        /** For subclasses whose props have a type and no default value. */
        protected Prop(Object key, Class<T> type) {
            super(key, type);
        }

        public Object getKey() {
            return key;
        }

        public T getDefault() {
            return defVal;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(key);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            return obj != null && obj.getClass() == getClass() && Objects.equals(((Prop<?>) obj).key, key);
        }
    }

    <T> T get(Prop<T> prop);

    <T> void set(Prop<T> prop, T val);

    <T> void remove(Prop<T> prop);

    <T> boolean isDefined(Prop<T> prop);

    /** Sets the value, or removes the property when the value equals its default. */
    @SuppressWarnings("unchecked")
    default <T> void setIfNotDefault(Prop<? extends T> prop, T val) {
        if (Objects.equals(val, prop.defVal))
            remove(prop);
        else
            set((Prop<T>) prop, val);
    }

    /**
     * The values of the public static Prop fields of the class and its superclasses, superclasses
     * first (as the kind of Prop the caller names; raw where none is named).
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    static <P extends Prop> List<P> getAllDeclaredPublicStaticProps(Class<?> clazz) {
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass())
            chain.add(0, c);
        List<Prop<?>> props = new ArrayList<>();
        for (Class<?> c : chain)
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isPublic(m) || !Modifier.isStatic(m) || !Prop.class.isAssignableFrom(f.getType()))
                    continue;
                try {
                    Prop<?> p = (Prop<?>) f.get(null);
                    if (p != null && !props.contains(p))
                        props.add(p);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        return (List<P>) (List) props;
    }

    /** The props by their keys. */
    static Map<Object, Prop<?>> getKeyToPropMap(Collection<? extends Prop<?>> props) {
        Map<Object, Prop<?>> map = new LinkedHashMap<>();
        for (Prop<?> p : props)
            map.put(p.key, p);
        return map;
    }
}
