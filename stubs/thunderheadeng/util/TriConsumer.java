// Small replacement of the vendor interface thunderheadeng.util.TriConsumer, written from its callers.
package thunderheadeng.util;

@FunctionalInterface
public interface TriConsumer<T1, T2, T3> {
    void accept(T1 t1, T2 t2, T3 t3);
}
