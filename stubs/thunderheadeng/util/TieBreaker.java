// Small replacement of the vendor class thunderheadeng.util.TieBreaker, written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders as the given comparator, but gives distinct objects that compare equal an order of their
 * own (by identity), so that sorted maps keep them all.
 */
public class TieBreaker<T> implements Comparator<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private final Comparator<? super T> d_comp;

    public TieBreaker(Comparator<? super T> comp) {
        d_comp = comp;
    }

    @Override
    public int compare(T a, T b) {
        int c = d_comp.compare(a, b);
        if (c != 0 || a == b)
            return c;
        c = Integer.compare(System.identityHashCode(a), System.identityHashCode(b));
        return c != 0 ? c : 1;
    }
}
