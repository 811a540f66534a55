// Small replacement of the vendor interface thunderheadeng.util.QuadFunction, written from its callers.
package thunderheadeng.util;

@FunctionalInterface
public interface QuadFunction<T1, T2, T3, T4, R> {
    R apply(T1 t1, T2 t2, T3 t3, T4 t4);
}
