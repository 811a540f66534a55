// Small replacement of the vendor class thunderheadeng.util.Filters, written from its callers.
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** Serializable filters that accept or reject members of collections, comparing by value. */
public class Filters extends Predicates {

    private static final class InSet<T> extends APredicate<T> {
        private static final long serialVersionUID = 1L;
        private final Set<?> d_set;
        private final boolean d_accept;

        InSet(Set<?> set, boolean accept) {
            d_set = set;
            d_accept = accept;
        }

        @Override
        public boolean test(T t) {
            return d_set.contains(t) == d_accept;
        }

        @Override
        public int hashCode() {
            return d_set.hashCode() ^ (d_accept ? 1 : 2);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof InSet && ((InSet<?>) o).d_accept == d_accept && ((InSet<?>) o).d_set.equals(d_set);
        }
    }

    private static final class Cached<T> extends APredicate<T> {
        private static final long serialVersionUID = 1L;
        private final Predicate<? super T> d_pred;
        private final transient Map<T, Boolean> d_results = new LinkedIdentityHashMap<>();

        Cached(Predicate<? super T> pred) {
            d_pred = pred;
        }

        @Override
        public boolean test(T t) {
            if (d_results == null)
                return d_pred.test(t);
            synchronized (d_results) {
                Boolean r = d_results.get(t);
                if (r == null)
                    d_results.put(t, r = d_pred.test(t));
                return r;
            }
        }
    }

    private static Set<?> toSet(Collection<?> objs) {
        return objs instanceof Set ? (Set<?>) objs : new HashSet<>(objs);
    }

    public static <T> Predicate<T> acceptAll() {
        return alwaysTrue();
    }

    public static <T> Predicate<T> acceptAll(Class<T> type) {
        return alwaysTrue();
    }

    public static <T> Predicate<T> rejectAll() {
        return alwaysFalse();
    }

    public static <T> Predicate<T> rejectAll(Class<T> type) {
        return alwaysFalse();
    }

    /** Accepts the members of the collection. */
    public static <T> Predicate<T> accept(Collection<?> objs) {
        return new InSet<>(toSet(objs), true);
    }

    public static <T> Predicate<T> accept(Collection<?> objs, Class<T> type) {
        return accept(objs);
    }

    /** Accepts the given objects. */
    @SafeVarargs
    public static <T> Predicate<T> accept(T... objs) {
        return new InSet<>(new HashSet<>(Arrays.asList(objs)), true);
    }

    /** Rejects the members of the collection. */
    public static <T> Predicate<T> reject(Collection<?> objs) {
        return new InSet<>(toSet(objs), false);
    }

    public static <T> Predicate<T> reject(Collection<?> objs, Class<T> type) {
        return reject(objs);
    }

    /** Rejects the given objects. */
    @SafeVarargs
    public static <T> Predicate<T> reject(T... objs) {
        return new InSet<>(new HashSet<>(Arrays.asList(objs)), false);
    }

    /** A filter that remembers the answer of the predicate for each object. */
    public static <T> Predicate<T> cache(Predicate<? super T> pred) {
        return new Cached<>(pred);
    }
}
