// Small replacement of the vendor class thunderheadeng.util.CachedSupplier, written from its callers.
package thunderheadeng.util;

import java.util.function.Supplier;

/** A supplier that asks its source once and then returns the same value. */
public class CachedSupplier<T> implements Supplier<T> {
    private final Supplier<? extends T> d_src;
    private T d_value;
    private boolean d_valid;

    public CachedSupplier(Supplier<? extends T> src) {
        d_src = src;
    }

    @Override
    public synchronized T get() {
        if (!d_valid) {
            d_value = d_src.get();
            d_valid = true;
        }
        return d_value;
    }
}
