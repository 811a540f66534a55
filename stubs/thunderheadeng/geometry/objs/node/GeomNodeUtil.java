// Small replacement of the vendor class thunderheadeng.geometry.objs.node.GeomNodeUtil, written from its callers.
package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiFunction;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.ElementBuilder;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.ElementsBuilder;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MatrixXform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.util.IPropertySet;

/** Making geometry nodes, and the work behind flattening them and changing their elements. */
public final class GeomNodeUtil {
    private GeomNodeUtil() {}

    /** A plain node. */
    private static final class GeomNode extends AGeomNode {
        private static final long serialVersionUID = 1L;
        private final List<IGeomNode> d_children;

        GeomNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children) {
            super(xform, geom, elements);
            d_children = children.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(children));
        }

        @Override public Collection<? extends IGeomNode> getChildren() { return d_children; }

        /** An empty node is read back as EMPTY_NODE (callers compare it by identity). */
        private Object readResolve() {
            if (EMPTY_NODE != null && d_children.isEmpty() && getLocalGeom() == EmptyGeom.INSTANCE && getLocalTransform().isIdentity()
                    && getLocalElements().equals(EMPTY_NODE.getLocalElements()))
                return EMPTY_NODE;
            return this;
        }

        @Override public IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children) {
            return new GeomNode(xform, geom, elements, children);
        }
    }

    /** A node with nothing in it. */
    public static final IGeomNode EMPTY_NODE = new GeomNode(TransformUtil.IDENTITY, EmptyGeom.INSTANCE, Elements.NONE, Collections.emptyList());

    public static IGeomNode newNode(IGeom geom) {
        return newNode(geom, Elements.newElements());
    }

    public static IGeomNode newNode(IGeom geom, IPropertySet elements) {
        return new GeomNode(TransformUtil.IDENTITY, geom, elements, Collections.emptyList());
    }

    /** A node grouping the given ones. */
    public static IGeomNode newNode(Collection<? extends IGeomNode> children) {
        return new GeomNode(TransformUtil.IDENTITY, EmptyGeom.INSTANCE, Elements.newElements(), children);
    }

    public static IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children) {
        return new GeomNode(xform, geom, elements, children);
    }

    private static final Map<IGeomNode, IGeomNode> s_flat = Collections.synchronizedMap(new WeakHashMap<>());

    /** The tree as one leaf: every node's geometry moved by its accumulated transform, elements joined in order. */
    static IGeomNode flatten(IGeomNode node) {
        if (node.isLeaf() && node.getLocalTransform().isIdentity()) return node;
        IGeomNode cached = s_flat.get(node);
        if (cached != null) return cached;
        List<IGeom> geoms = new ArrayList<>();
        ElementsBuilder elems = new ElementsBuilder();
        Matrix4d id = new Matrix4d();
        id.setIdentity();
        collect(node, id, geoms, elems);
        IGeom geom = geoms.isEmpty() ? EmptyGeom.INSTANCE : (geoms.size() == 1 ? geoms.get(0) : new GeomGroup(geoms));
        IGeomNode flat = newNode(geom, elems.finish());
        s_flat.put(node, flat);
        return flat;
    }

    private static void collect(IGeomNode node, Matrix4d parent, List<IGeom> geoms, ElementsBuilder elems) {
        Matrix4d m = new Matrix4d(parent);
        if (!node.getLocalTransform().isIdentity()) m.mul(node.getLocalTransform().toMatrix(false));
        IGeom g = node.getLocalGeom();
        int n = g.getNumPrims(7);
        if (n > 0) {
            boolean identity = m.equals(identity());
            geoms.add(identity ? g : g.transform(new TransformInfo(new MatrixXform(m)), 0));
            elems.add(node.getLocalElements(), n);
        }
        for (IGeomNode c : node.getChildren()) collect(c, m, geoms, elems);
    }

    private static Matrix4d identity() {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        return m;
    }

    /** The tree with each primitive's source of prop replaced (see IGeomNode.applyElements). */
    static <T> IGeomNode applyElements(IGeomNode node, Elements.ElemProp<T> prop, BiFunction<Integer, IElemSource<T>, IElemSource<T>> perPrim) {
        int[] counter = { 0 };
        return applyElements(node, prop, perPrim, counter);
    }

    private static <T> IGeomNode applyElements(IGeomNode node, Elements.ElemProp<T> prop,
            BiFunction<Integer, IElemSource<T>, IElemSource<T>> perPrim, int[] counter) {
        int n = node.getLocalGeom().getNumPrims(7);
        IPropertySet elems = node.getLocalElements();
        if (n > 0) {
            IElemSource<T> old = elems.isDefined(prop) ? elems.get(prop) : prop.getDefault();
            ElementBuilder<T> b = new ElementBuilder<>(prop.getDefault());
            for (int p = 0; p < n; p++) {
                IElemSource<T> src = perPrim.apply(counter[0]++, old == null ? null : old.getPrimSource(p));
                b.add(src, 1);
            }
            elems = copy(elems);
            elems.setIfNotDefault(prop, b.finish());
        }
        List<IGeomNode> children = new ArrayList<>();
        for (IGeomNode c : node.getChildren()) children.add(applyElements(c, prop, perPrim, counter));
        return node.newNode(node.getLocalTransform(), node.getLocalGeom(), elems, children);
    }

    /** The tree with each node's source of prop replaced by f(node index, old source); the same node when nothing
     *  changes. */
    static <T> IGeomNode mapElements(IGeomNode node, Elements.ElemProp<T> prop, BiFunction<Integer, IElemSource<T>, IElemSource<T>> f) {
        return mapElements(node, prop, f, new int[] { 0 });
    }

    private static <T> IGeomNode mapElements(IGeomNode node, Elements.ElemProp<T> prop, BiFunction<Integer, IElemSource<T>, IElemSource<T>> f,
            int[] counter) {
        IPropertySet elems = node.getLocalElements();
        boolean changed = false;
        if (node.getLocalGeom().getNumPrims(7) > 0) {
            IElemSource<T> old = elems.isDefined(prop) ? elems.get(prop) : prop.getDefault();
            IElemSource<T> nu = f.apply(counter[0]++, old);
            if (nu != old && (nu == null || !nu.equals(old))) {
                elems = copy(elems);
                elems.setIfNotDefault(prop, nu);
                changed = true;
            }
        }
        List<IGeomNode> children = new ArrayList<>();
        for (IGeomNode c : node.getChildren()) {
            IGeomNode nc = mapElements(c, prop, f, counter);
            changed |= nc != c;
            children.add(nc);
        }
        return changed ? node.newNode(node.getLocalTransform(), node.getLocalGeom(), elems, children) : node;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static IPropertySet copy(IPropertySet elems) {
        IPropertySet r = Elements.newElements();
        for (Elements.ElemProp p : new Elements.ElemProp[] { Elements.UV, Elements.ORIENT, Elements.CREASE, Elements.NORMAL })
            if (elems.isDefined(p)) r.set(p, elems.get(p));
        return r;
    }
}
