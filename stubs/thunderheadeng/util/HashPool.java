// Small replacement of the vendor class thunderheadeng.util.HashPool, written from its callers.
package thunderheadeng.util;

import java.util.HashMap;
import java.util.Map;

/** Pools equal values so that equal values share one instance. */
public class HashPool<T> {
    private final Map<T, T> d_pool = new HashMap<>();

    public HashPool() {
    }

    /** Returns the pooled instance equal to the value, pooling the value itself if there is none. */
    public synchronized T getExisting(T value) {
        if (value == null)
            return null;
        T existing = d_pool.putIfAbsent(value, value);
        return existing == null ? value : existing;
    }
}
