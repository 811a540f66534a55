// Small replacement of the vendor class thunderheadeng.util.CachedValue, written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Supplier;

/** A value computed once on demand and kept until cleared. The value is not serialized. */
public class CachedValue<T> implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private transient T d_value;
    private transient boolean d_valid;

    public CachedValue() {
    }

    /** Returns the cached value, computing it with the supplier if there is none. */
    public synchronized T get(Supplier<? extends T> supplier) {
        if (!d_valid) {
            d_value = supplier.get();
            d_valid = true;
        }
        return d_value;
    }

    /** As {@link #get}, without locking (for callers that already keep it to one thread). */
    public T unsafeGet(Supplier<? extends T> supplier) {
        if (!d_valid) {
            d_value = supplier.get();
            d_valid = true;
        }
        return d_value;
    }

    /** A new, empty cache (a copy does not share the cached value). */
    @Override
    public CachedValue<T> clone() {
        return new CachedValue<>();
    }

    public synchronized void set(T value) {
        d_value = value;
        d_valid = true;
    }

    public synchronized void clear() {
        d_value = null;
        d_valid = false;
    }
}
