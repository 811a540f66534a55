// Small replacement of the vendor class thunderheadeng.util.CachedFunction, written from its callers.
package thunderheadeng.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/** A function that remembers its result for each argument. */
public class CachedFunction<T, R> implements Function<T, R> {
    private final Function<? super T, ? extends R> d_fn;
    private final Map<T, R> d_cache = new HashMap<>();

    public CachedFunction(Function<? super T, ? extends R> fn) {
        d_fn = fn;
    }

    @Override
    public synchronized R apply(T t) {
        if (d_cache.containsKey(t))
            return d_cache.get(t);
        R r = d_fn.apply(t);
        d_cache.put(t, r);
        return r;
    }
}
