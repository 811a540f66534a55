// Small replacement of the vendor class thunderheadeng.geometry.objs.elem.ElementPoly, written from its callers.
package thunderheadeng.geometry.objs.elem;

import java.util.Arrays;

/** One value per primitive. */
public class ElementPoly<T> implements IElemSource<T> {
    private static final long serialVersionUID = 1L;

    public final T[] values;

    public ElementPoly(T[] values) {
        this.values = values;
    }

    @Override public T get(int prim, int vert) { return values[Math.min(Math.max(prim, 0), values.length - 1)]; }
    @Override public int getNumPrims() { return values.length; }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof ElementPoly && Arrays.equals(((ElementPoly<?>) o).values, values));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }
}
