// Small replacement of the vendor class thunderheadeng.util.Sets, written from its callers.
package thunderheadeng.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;

/** Builds sets of the kinds named by the suffix: HS hash, LHS linked hash, IHS identity, LIHS linked identity. */
public class Sets {

    @SafeVarargs
    public static <T> HashSet<T> fromArrayHS(T... items) {
        HashSet<T> s = new HashSet<>();
        Collections.addAll(s, items);
        return s;
    }

    @SafeVarargs
    public static <T> LinkedHashSet<T> fromArrayLHS(T... items) {
        LinkedHashSet<T> s = new LinkedHashSet<>();
        Collections.addAll(s, items);
        return s;
    }

    @SafeVarargs
    public static <T> IdentityHashSet<T> fromArrayIHS(T... items) {
        IdentityHashSet<T> s = new IdentityHashSet<>();
        Collections.addAll(s, items);
        return s;
    }

    @SafeVarargs
    public static <T> LinkedIdentityHashSet<T> fromArrayLIHS(T... items) {
        LinkedIdentityHashSet<T> s = new LinkedIdentityHashSet<>();
        Collections.addAll(s, items);
        return s;
    }

    /** A new linked hash set of the members of the collection followed by the items. */
    @SafeVarargs
    public static <T> LinkedHashSet<T> appendLHS(Collection<? extends T> base, T... items) {
        LinkedHashSet<T> s = new LinkedHashSet<>(base);
        Collections.addAll(s, items);
        return s;
    }
}
