// Small replacement of the vendor class thunderheadeng.geometry.objs.elem.ElementUniform, written from its callers.
package thunderheadeng.geometry.objs.elem;

import java.util.Objects;

/** One value for every primitive and vertex. */
public class ElementUniform<T> implements IElemSource<T> {
    private static final long serialVersionUID = 1L;

    public final T value;

    public ElementUniform(T value) {
        this.value = value;
    }

    /** Read back as the shared constant it equals (callers compare those by identity). */
    private Object readResolve() {
        if (value == null) return Elements.NO_UV;
        if (equals(Elements.CCW)) return Elements.CCW;
        if (equals(Elements.CW)) return Elements.CW;
        if (equals(Elements.ALL_CREASE)) return Elements.ALL_CREASE;
        return this;
    }

    @Override public T get(int prim, int vert) { return value; }
    @Override public int getNumPrims() { return -1; }
    @Override public IElemSource<T> getPrimSource(int prim) { return this; }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof ElementUniform && Objects.equals(((ElementUniform<?>) o).value, value));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
