// Small replacement of the vendor class thunderheadeng.util.SoftCachedValue, written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.function.Supplier;

/** A value computed on demand and held by a soft reference, so memory pressure may drop it. */
public class SoftCachedValue<T> implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private transient SoftReference<T> d_ref;

    public SoftCachedValue() {
    }

    public synchronized T get(Supplier<? extends T> supplier) {
        T val = d_ref == null ? null : d_ref.get();
        if (val == null) {
            val = supplier.get();
            d_ref = new SoftReference<>(val);
        }
        return val;
    }

    /** A new, empty cache (a copy does not share the cached value). */
    @Override
    public SoftCachedValue<T> clone() {
        return new SoftCachedValue<>();
    }

    public synchronized void clear() {
        d_ref = null;
    }
}
