// Small replacement of the vendor class thunderheadeng.util.RProp, written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/** A readable property: its key, its type and its default value. */
public class RProp<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    public final Object key;
    public final T defVal;
    public final Class<T> type;

    @SuppressWarnings("unchecked")
    public RProp(Object key, T defVal) {
        this.key = key;
        this.defVal = defVal;
        this.type = defVal == null ? null : (Class<T>) typeOf(defVal);
    }

    /** The class of the value, the enum for an enum constant with a body, the supertype of an anonymous class. */
    private static Class<?> typeOf(Object val) {
        Class<?> c = val.getClass();
        if (c.isAnonymousClass() || (c.getSuperclass() != null && c.getSuperclass().isEnum()))
            c = c.getSuperclass();
        return c;
    }

    public RProp(Object key, Class<T> type) {
        this.key = key;
        this.defVal = null;
        this.type = type;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RProp && Objects.equals(((RProp<?>) obj).key, key);
    }

    @Override
    public String toString() {
        return String.valueOf(key);
    }
}
