// Small replacement of the vendor interface thunderheadeng.util.TriFunction, written from its callers.
package thunderheadeng.util;

@FunctionalInterface
public interface TriFunction<T1, T2, T3, R> {
    R apply(T1 t1, T2 t2, T3 t3);
}
