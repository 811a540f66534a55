// Small replacement of the vendor class thunderheadeng.util.LinkedIdentityHashSet, written from its callers.
package thunderheadeng.util;

import java.util.Collection;
import java.util.Map;

/** A set whose members are compared by identity (==) and kept in insertion order. */
public class LinkedIdentityHashSet<T> extends AIdentityHashSet<T> {
    private static final long serialVersionUID = 1L;

    public LinkedIdentityHashSet() {
        super(new LinkedIdentityHashMap<>());
    }

    public LinkedIdentityHashSet(int expectedSize) {
        super(new LinkedIdentityHashMap<>(expectedSize));
    }

    public LinkedIdentityHashSet(Collection<? extends T> items) {
        this(items.size());
        addAll(items);
    }

    @Override
    Map<T, Boolean> newMap(int expectedSize) {
        return new LinkedIdentityHashMap<>(expectedSize);
    }

    @Override
    public LinkedIdentityHashSet<T> clone() {
        return (LinkedIdentityHashSet<T>) super.clone();
    }
}
