// Small replacement of the vendor class thunderheadeng.util.IdentityHashSet, written from its callers.
package thunderheadeng.util;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

/** A set whose members are compared by identity (==). */
public class IdentityHashSet<T> extends AIdentityHashSet<T> {
    private static final long serialVersionUID = 1L;

    public IdentityHashSet() {
        super(new IdentityHashMap<>());
    }

    public IdentityHashSet(int expectedSize) {
        super(new IdentityHashMap<>(Math.max(expectedSize, 1)));
    }

    public IdentityHashSet(Collection<? extends T> items) {
        this(items.size());
        addAll(items);
    }

    @Override
    Map<T, Boolean> newMap(int expectedSize) {
        return new IdentityHashMap<>(Math.max(expectedSize, 1));
    }

    @Override
    public IdentityHashSet<T> clone() {
        return (IdentityHashSet<T>) super.clone();
    }
}
