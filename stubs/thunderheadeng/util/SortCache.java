// Small replacement of the vendor class thunderheadeng.util.SortCache, written from its callers.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** A copy of the order of some objects, with the index of each object found quickly (by identity). */
public class SortCache<T> {
    private final List<T> d_items;
    private final Map<Object, Integer> d_index = new IdentityHashMap<>();

    public SortCache(Collection<? extends T> items) {
        d_items = new ArrayList<>(items);
        for (int i = d_items.size() - 1; i >= 0; i--)
            d_index.put(d_items.get(i), i);
    }

    public int size() {
        return d_items.size();
    }

    public T get(int index) {
        return d_items.get(index);
    }

    /** The index of the object, or -1. */
    public int indexOf(Object obj) {
        Integer i = d_index.get(obj);
        return i == null ? -1 : i;
    }
}
