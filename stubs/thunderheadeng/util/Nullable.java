// Small replacement of the vendor class thunderheadeng.util.Nullable, written from its callers.
package thunderheadeng.util;

import java.util.Objects;

/** Holds a value that may be null (unlike Optional, a null value is a present result). */
public final class Nullable<T> {
    private final T d_value;

    private Nullable(T value) {
        d_value = value;
    }

    public static <T> Nullable<T> of(T value) {
        return new Nullable<>(value);
    }

    public T get() {
        return d_value;
    }

    public boolean isNull() {
        return d_value == null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Nullable && Objects.equals(((Nullable<?>) o).d_value, d_value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(d_value);
    }

    @Override
    public String toString() {
        return String.valueOf(d_value);
    }
}
