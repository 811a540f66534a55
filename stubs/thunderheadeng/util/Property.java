// Small replacement of the vendor class thunderheadeng.util.Property, written from its callers.
package thunderheadeng.util;

import java.util.NoSuchElementException;
import java.util.Objects;

/** The value of a property over several objects: one uniform value, or none when they differ or do not support it. */
public final class Property<T> {
    private static final Object NON_UNIFORM = new Object();
    private static final Object NOT_SUPPORTED = new Object();
    private static final Property<?> N_UNIFORM = new Property<>(NON_UNIFORM);

    private final Object d_val;

    private Property(Object val) {
        d_val = val;
    }

    public static <T> Property<T> of(T val) {
        return new Property<>(val);
    }

    /** A null value counts as not uniform. */
    public static <T> Property<T> ofNullable(T val) {
        return val == null ? nonUniform() : of(val);
    }

    @SuppressWarnings("unchecked")
    public static <T> Property<T> nonUniform() {
        return (Property<T>) N_UNIFORM;
    }

    public boolean isUniform() {
        return d_val != NON_UNIFORM && d_val != NOT_SUPPORTED;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        if (!isUniform())
            throw new NoSuchElementException("No value present");
        return (T) d_val;
    }

    @SuppressWarnings("unchecked")
    public T orElse(T other) {
        return isUniform() ? (T) d_val : other;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Property && Objects.equals(((Property<?>) obj).d_val, d_val);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(d_val);
    }

    @Override
    public String toString() {
        return d_val == NON_UNIFORM ? "<non-uniform>" : d_val == NOT_SUPPORTED ? "<not supported>" : String.valueOf(d_val);
    }
}
