// Small replacement of the vendor class thunderheadeng.util.TypedProp, written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/** A named preference or setting with its type and default value (see {@link TeciProps}). */
public class TypedProp<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String key;
    public final T defVal;
    public final Class<T> type;

    @SuppressWarnings("unchecked")
    public TypedProp(String key, T defVal) {
        this.key = key;
        this.defVal = defVal;
        Class<?> c = defVal == null ? Object.class : defVal.getClass();
        if (c.isAnonymousClass() || (c.getSuperclass() != null && c.getSuperclass().isEnum()))
            c = c.getSuperclass();
        this.type = (Class<T>) c;
    }

    public TypedProp(String key, Class<T> type) {
        this.key = key;
        this.defVal = null;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TypedProp && Objects.equals(((TypedProp<?>) obj).key, key);
    }

    @Override
    public String toString() {
        return key;
    }
}
