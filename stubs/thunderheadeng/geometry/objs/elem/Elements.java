// Small replacement of the vendor class thunderheadeng.geometry.objs.elem.Elements, written from its callers.
package thunderheadeng.geometry.objs.elem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/** The kinds of values attached to primitives (texture coordinates, facing, creases, normals) and their defaults. */
public final class Elements {
    private Elements() {}

    /** Which way a face's points run seen from its front. */
    public enum Orient {
        CW, CCW;

        public boolean isCCW() {
            return this == CCW;
        }
    }

    /** A kind of element: its key, its default source and the class of its values. */
    public static class ElemProp<T> extends IPropertySet.Prop<IElemSource<T>> {
        private static final long serialVersionUID = 1L;

        /** Class of the element values. */
        public final Class<T> type;

        public ElemProp(Object key, IElemSource<T> defVal, Class<T> type) {
            super(key, defVal);
            this.type = type;
        }
    }

    /** No texture coordinates. */
    public static final IElemSource<Point2d> NO_UV = new ElementUniform<>(null);
    public static final IElemSource<Orient> CCW = new ElementUniform<>(Orient.CCW);
    public static final IElemSource<Orient> CW = new ElementUniform<>(Orient.CW);
    /** Every edge is a crease. */
    public static final IElemSource<Boolean> ALL_CREASE = new ElementUniform<>(Boolean.TRUE);
    public static final IElemSource<Vector3d> NO_NORMAL = new ElementUniform<>(null);

    public static final ElemProp<Point2d> UV = new ElemProp<>("uv", NO_UV, Point2d.class);
    public static final ElemProp<Orient> ORIENT = new ElemProp<>("orient", CCW, Orient.class);
    public static final ElemProp<Boolean> CREASE = new ElemProp<>("crease", ALL_CREASE, Boolean.class);
    public static final ElemProp<Vector3d> NORMAL = new ElemProp<>("normal", NO_NORMAL, Vector3d.class);

    static final List<ElemProp<?>> ALL_PROPS = Arrays.asList(UV, ORIENT, CREASE, NORMAL);

    /** An empty element set (every element at its default); not to be changed. */
    public static final IPropertySet NONE = new PropertySet();

    public static IPropertySet newElements() {
        return new PropertySet();
    }

    /** The set with elements equal to their defaults removed. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static IPropertySet finalizeElements(IPropertySet elems) {
        for (ElemProp prop : ALL_PROPS)
            if (elems.isDefined(prop) && prop.getDefault() != null && prop.getDefault().equals(elems.get(prop))) elems.remove(prop);
        return elems;
    }

    /** Element sets of older files: kept as they are unless an element is missing its source. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static IPropertySet fixLegacy(IPropertySet elems) {
        if (elems == null) return newElements();
        for (ElemProp prop : ALL_PROPS) {
            if (elems.isDefined(prop) && elems.get(prop) == null) {
                IPropertySet fixed = newElements();
                for (ElemProp p : ALL_PROPS) if (elems.isDefined(p) && elems.get(p) != null) fixed.set(p, elems.get(p));
                return fixed;
            }
        }
        return elems;
    }

    /** The elements of primitives offset .. offset+count-1, renumbered from 0. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static IPropertySet subset(IPropertySet elems, int offset, int count) {
        IPropertySet r = newElements();
        for (ElemProp prop : ALL_PROPS) {
            if (!elems.isDefined(prop)) continue;
            IElemSource src = (IElemSource) elems.get(prop);
            if (src == null || src.getNumPrims() < 0) {
                r.set(prop, src);
                continue;
            }
            r.set(prop, new Sub<>(src, offset, count));
        }
        return r;
    }

    private static final class Sub<T> implements IElemSource<T> {
        private static final long serialVersionUID = 1L;
        private final IElemSource<T> src;
        private final int offset, count;

        Sub(IElemSource<T> src, int offset, int count) {
            this.src = src;
            this.offset = offset;
            this.count = count;
        }

        @Override public T get(int prim, int vert) { return src.get(prim + offset, vert); }
        @Override public int getNumPrims() { return count; }
    }

    /** Creases of a triangle mesh, per triangle vertex (the edge starting there): true where the edge bounds one
     *  triangle only or the triangles on its sides are not coplanar. */
    public static IElemSource<Boolean> generateCreasesFromFacets(thunderheadeng.geometry.objs.IGeom geom, IElemSource<Orient> orient) {
        if (!(geom instanceof Mesh) || ((Mesh) geom).primtype == 1) return ALL_CREASE;
        Mesh mesh = (Mesh) geom;
        int vpp = mesh.getNumVertsPerPrim();
        int n = mesh.indices.length / vpp;
        Map<Long, int[]> edgePrims = new HashMap<>();
        Vector3d[] normals = new Vector3d[n];
        for (int p = 0; p < n; p++) {
            Point3d a = mesh.vertices[mesh.indices[p * vpp]], b = mesh.vertices[mesh.indices[p * vpp + 1 % vpp]],
                    c = mesh.vertices[mesh.indices[p * vpp + (2 % vpp)]];
            normals[p] = Util3D.normalize(Util3D.cross(Util3D.vector(a, b), Util3D.vector(a, c)));
            for (int v = 0; v < vpp; v++) {
                long k = key(mesh.indices[p * vpp + v], mesh.indices[p * vpp + (v + 1) % vpp]);
                int[] prims = edgePrims.get(k);
                edgePrims.put(k, prims == null ? new int[] { p } : new int[] { prims[0], p });
            }
        }
        Boolean[] vals = { Boolean.FALSE, Boolean.TRUE };
        int[] ixes = new int[n * vpp];
        for (int p = 0; p < n; p++)
            for (int v = 0; v < vpp; v++) {
                int[] prims = edgePrims.get(key(mesh.indices[p * vpp + v], mesh.indices[p * vpp + (v + 1) % vpp]));
                boolean crease = prims.length < 2 || normals[prims[0]].dot(normals[prims[1]]) < 1 - 1e-9;
                ixes[p * vpp + v] = crease ? 1 : 0;
            }
        return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, vals, ixes, vpp).optimize(Boolean.class);
    }

    private static long key(int a, int b) {
        return ((long) Math.min(a, b) << 32) | (Math.max(a, b) & 0xffffffffL);
    }
}
