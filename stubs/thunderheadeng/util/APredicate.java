// Small replacement of the vendor class thunderheadeng.util.APredicate, written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

/** Base of the serializable predicates (filters kept in models and simulation snapshots). */
public abstract class APredicate<T> implements Predicate<T>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public abstract boolean test(T t);

    /** The opposite test, serializable as this one is. */
    @Override
    public Predicate<T> negate() {
        return new Not<>(this);
    }

    private static final class Not<T> extends APredicate<T> {
        private static final long serialVersionUID = 1L;
        private final Predicate<T> d_pred;

        Not(Predicate<T> pred) {
            d_pred = pred;
        }

        @Override
        public boolean test(T t) {
            return !d_pred.test(t);
        }

        @Override
        public Predicate<T> negate() {
            return d_pred;
        }

        @Override
        public int hashCode() {
            return ~d_pred.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Not && d_pred.equals(((Not<?>) o).d_pred);
        }
    }
}
