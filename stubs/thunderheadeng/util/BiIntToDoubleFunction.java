// Small replacement of the vendor interface thunderheadeng.util.BiIntToDoubleFunction, written from its callers.
package thunderheadeng.util;

@FunctionalInterface
public interface BiIntToDoubleFunction {
    double applyAsDouble(int i1, int i2);
}
