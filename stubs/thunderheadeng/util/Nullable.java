// Small replacement of the vendor class thunderheadeng.util.Nullable, written from its callers.
package thunderheadeng.util;

import java.util.Objects;

/** Holds a value that may be null (unlike Optional, a null value is a present result). */
public final class Nullable<T> {
    /** The value (may be null). */
    public final T val;

    private Nullable(T value) {
        val = value;
    }

    public static <T> Nullable<T> of(T value) {
        return new Nullable<>(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Nullable && Objects.equals(((Nullable<?>) o).val, val);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(val);
    }

    @Override
    public String toString() {
        return String.valueOf(val);
    }
}
