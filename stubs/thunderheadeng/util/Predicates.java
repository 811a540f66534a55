// Small replacement of the vendor class thunderheadeng.util.Predicates, written from its callers.
package thunderheadeng.util;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.function.Predicate;

/** Serializable predicates that compare by value, and tests for the constant ones. */
public class Predicates {

    private static final class AlwaysTrue extends APredicate<Object> {
        private static final long serialVersionUID = 1L;
        static final AlwaysTrue INSTANCE = new AlwaysTrue();

        @Override
        public boolean test(Object t) {
            return true;
        }

        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }

        @Override
        public String toString() {
            return "alwaysTrue";
        }
    }

    private static final class AlwaysFalse extends APredicate<Object> {
        private static final long serialVersionUID = 1L;
        static final AlwaysFalse INSTANCE = new AlwaysFalse();

        @Override
        public boolean test(Object t) {
            return false;
        }

        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }

        @Override
        public String toString() {
            return "alwaysFalse";
        }
    }

    private static final class And<T> extends APredicate<T> {
        private static final long serialVersionUID = 1L;
        private final Predicate<? super T>[] d_preds;

        And(Predicate<? super T>[] preds) {
            d_preds = preds;
        }

        @Override
        public boolean test(T t) {
            for (Predicate<? super T> p : d_preds)
                if (!p.test(t))
                    return false;
            return true;
        }

        @Override
        public int hashCode() {
            return 0x3a1 ^ Arrays.hashCode(d_preds);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof And && Arrays.equals(d_preds, ((And<?>) o).d_preds);
        }
    }

    private static final class Or<T> extends APredicate<T> {
        private static final long serialVersionUID = 1L;
        private final Predicate<? super T>[] d_preds;

        Or(Predicate<? super T>[] preds) {
            d_preds = preds;
        }

        @Override
        public boolean test(T t) {
            for (Predicate<? super T> p : d_preds)
                if (p.test(t))
                    return true;
            return false;
        }

        @Override
        public int hashCode() {
            return 0x5b7 ^ Arrays.hashCode(d_preds);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Or && Arrays.equals(d_preds, ((Or<?>) o).d_preds);
        }
    }

    /** The predicate that accepts everything. */
    @SuppressWarnings("unchecked")
    public static <T> Predicate<T> alwaysTrue() {
        return (Predicate<T>) (Predicate<?>) AlwaysTrue.INSTANCE;
    }

    /** The predicate that rejects everything. */
    @SuppressWarnings("unchecked")
    public static <T> Predicate<T> alwaysFalse() {
        return (Predicate<T>) (Predicate<?>) AlwaysFalse.INSTANCE;
    }

    /** True if the predicate is known to accept everything. */
    public static boolean alwaysTrue(Predicate<?> pred) {
        return pred instanceof AlwaysTrue;
    }

    /** True if the predicate is known to reject everything. */
    public static boolean alwaysFalse(Predicate<?> pred) {
        return pred instanceof AlwaysFalse;
    }

    /** The predicate with the constant answer. */
    public static <T> Predicate<T> always(boolean answer) {
        return answer ? alwaysTrue() : alwaysFalse();
    }

    /** Accepts what every predicate accepts. */
    @SafeVarargs
    public static <T> Predicate<T> and(Predicate<? super T>... preds) {
        java.util.List<Predicate<? super T>> kept = new java.util.ArrayList<>();
        for (Predicate<? super T> p : preds) {
            if (alwaysFalse(p))
                return alwaysFalse();
            if (!alwaysTrue(p))
                kept.add(p);
        }
        if (kept.isEmpty())
            return alwaysTrue();
        @SuppressWarnings("unchecked")
        Predicate<? super T>[] arr = kept.toArray(new Predicate[0]);
        return new And<T>(arr);
    }

    /** Accepts what at least one predicate accepts. */
    @SafeVarargs
    public static <T> Predicate<T> or(Predicate<? super T>... preds) {
        java.util.List<Predicate<? super T>> kept = new java.util.ArrayList<>();
        for (Predicate<? super T> p : preds) {
            if (alwaysTrue(p))
                return alwaysTrue();
            if (!alwaysFalse(p))
                kept.add(p);
        }
        if (kept.isEmpty())
            return alwaysFalse();
        @SuppressWarnings("unchecked")
        Predicate<? super T>[] arr = kept.toArray(new Predicate[0]);
        return new Or<T>(arr);
    }
}
