// Small replacement of the vendor class thunderheadeng.geometry.objs.elem.ElementMesh, written from its callers.
package thunderheadeng.geometry.objs.elem;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;

/** Values held once and picked by index, per primitive or per primitive vertex. */
public class ElementMesh<T> implements IElemSource<T> {
    private static final long serialVersionUID = 1L;

    public enum Mapping { PER_PRIM, PER_PRIM_VERTEX }

    public final Mapping mapping;
    public final T[] values;
    public final int[] indices;
    public final int vertsPerPrim;

    public ElementMesh(Mapping mapping, T[] values, int[] indices, int vertsPerPrim) {
        this.mapping = mapping;
        this.values = values;
        this.indices = indices;
        this.vertsPerPrim = Math.max(1, vertsPerPrim);
    }

    @Override
    public T get(int prim, int vert) {
        if (mapping == Mapping.PER_PRIM) return values[indices[prim]];
        return values[indices[prim * vertsPerPrim + Math.max(vert, 0)]];
    }

    @Override
    public int getNumPrims() {
        return mapping == Mapping.PER_PRIM ? indices.length : indices.length / vertsPerPrim;
    }

    /** The same values in the simplest form: uniform when all equal, per primitive when each primitive's vertices
     *  agree, else this. */
    @SuppressWarnings("unchecked")
    public IElemSource<T> optimize(Class<T> clazz) {
        boolean uniform = true;
        for (int ix : indices) uniform &= Objects.equals(values[ix], values[indices[0]]);
        if (indices.length == 0 || uniform) return new ElementUniform<>(indices.length == 0 ? null : values[indices[0]]);
        if (mapping == Mapping.PER_PRIM) return this;
        int n = getNumPrims();
        T[] per = (T[]) Array.newInstance(clazz, n);
        for (int p = 0; p < n; p++) {
            for (int v = 0; v < vertsPerPrim; v++) if (!Objects.equals(get(p, v), get(p, 0))) return this;
            per[p] = get(p, 0);
        }
        return new ElementPoly<>(per);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ElementMesh)) return false;
        ElementMesh<?> m = (ElementMesh<?>) o;
        return m.mapping == mapping && m.vertsPerPrim == vertsPerPrim && Arrays.equals(m.values, values) && Arrays.equals(m.indices, indices);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(indices) * 31 + Arrays.hashCode(values);
    }
}
