// Small replacement of the vendor interface thunderheadeng.util.QuintFunction, written from its callers.
package thunderheadeng.util;

@FunctionalInterface
public interface QuintFunction<T1, T2, T3, T4, T5, R> {
    R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5);
}
