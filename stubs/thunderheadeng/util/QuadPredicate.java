// Small replacement of the vendor interface thunderheadeng.util.QuadPredicate, written from its callers.
package thunderheadeng.util;

@FunctionalInterface
public interface QuadPredicate<T1, T2, T3, T4> {
    boolean test(T1 t1, T2 t2, T3 t3, T4 t4);
}
