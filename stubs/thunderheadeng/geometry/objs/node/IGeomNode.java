// Small replacement of the vendor class thunderheadeng.geometry.objs.node.IGeomNode, written from its callers.
package thunderheadeng.geometry.objs.node;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TriFunction;

/**
 * A node of a geometry tree: a local transform applied to the node's own geometry (with its
 * per-primitive elements) and to its children. Nodes are not changed; changes make new nodes.
 */
public interface IGeomNode extends Serializable {
    ITransform getLocalTransform();

    IGeom getLocalGeom();

    /** Per-primitive elements of the local geometry (Elements properties). */
    IPropertySet getLocalElements();

    Collection<? extends IGeomNode> getChildren();

    /** A node of this one's kind with the given parts. */
    IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children);

    default boolean isLeaf() {
        return getChildren().isEmpty();
    }

    /** Primitives of the types (bits 1 faces, 2 curves, 4 points) in the whole tree. */
    default int getNumPrims(int types) {
        int n = getLocalGeom().getNumPrims(types);
        for (IGeomNode c : getChildren()) n += c.getNumPrims(types);
        return n;
    }

    /** Transforms the whole tree accepts (what its geometries all accept). */
    default thunderheadeng.geometry.objs.IDOF getDOF() {
        java.util.List<thunderheadeng.geometry.objs.IDOF> dofs = new java.util.ArrayList<>();
        if (getLocalGeom().getNumPrims(7) > 0) dofs.add(getLocalGeom().getDOF());
        for (IGeomNode c : getChildren()) dofs.add(c.getDOF());
        return dofs.isEmpty() ? thunderheadeng.geometry.objs.IDOF.FREE : thunderheadeng.geometry.objs.IDOF.group(dofs);
    }

    /** True when the node's own geometry (localOnly) or the whole tree has no primitives. */
    default boolean isGeomEmpty(boolean localOnly) {
        return localOnly ? getLocalGeom().getNumPrims(7) == 0 : getNumPrims(7) == 0;
    }

    /** Adds the bounds of the whole tree (transforms applied) to aabb and returns it. */
    default AABox getBoundingBox(AABox aabb) {
        return flatten().getLocalGeom().getBoundingBox(aabb);
    }

    /** The whole tree as one leaf: transforms applied to the geometry, elements joined. */
    default IGeomNode flatten() {
        return GeomNodeUtil.flatten(this);
    }

    /** The whole tree as one leaf (options are not used). */
    default IGeomNode flatten(int options) {
        return flatten();
    }

    /** Elements of the flattened tree. */
    default <T> IElemSource<T> getElements(Elements.ElemProp<T> prop) {
        IPropertySet el = flatten().getLocalElements();
        return el.isDefined(prop) ? el.get(prop) : prop.getDefault();
    }

    /**
     * The tree moved by the transform (this node when it is the identity): a leaf's geometry is
     * moved itself, a tree keeps the transform on its root.
     */
    default IGeomNode transform(TransformInfo ti) {
        if (ti.isIdentity()) return this;
        ITransform xform = ti.xform.concatenate(getLocalTransform());
        if (isLeaf())
            return newNode(TransformUtil.IDENTITY, getLocalGeom().transform(xform.getInfo(), 0), getLocalElements(), getChildren());
        return newNode(xform, getLocalGeom(), getLocalElements(), getChildren());
    }

    /** Same as transform. */
    default IGeomNode quickTransform(TransformInfo ti) {
        return transform(ti);
    }

    /** The geometry to pick against. */
    default IGeomNode getPickable(Runnable validateProgress, boolean wireframe) {
        return this;
    }

    /** The tree without children that hold no primitives. */
    default IGeomNode prune() {
        java.util.List<IGeomNode> kept = new java.util.ArrayList<>();
        boolean changed = false;
        for (IGeomNode c : getChildren()) {
            IGeomNode p = c.prune();
            if (p.getNumPrims(7) == 0) {
                changed = true;
                continue;
            }
            changed |= p != c;
            kept.add(p);
        }
        return changed ? newNode(getLocalTransform(), getLocalGeom(), getLocalElements(), kept) : this;
    }

    /** The tree with each primitive's element source of prop replaced by perPrim(primitive index, old source). */
    default <T> IGeomNode applyElements(Elements.ElemProp<T> prop, BiFunction<Integer, IElemSource<T>, IElemSource<T>> perPrim) {
        return GeomNodeUtil.applyElements(this, prop, perPrim);
    }

    default IGeomNode applyUVElements(String uvset, BiFunction<Integer, IElemSource<Point2d>, IElemSource<Point2d>> perPrim) {
        return applyElements(Elements.UV, perPrim);
    }

    /** The tree with each node's whole UV source replaced by f(uv set, node index, old source). */
    default IGeomNode applyUVElements(TriFunction<String, Integer, IElemSource<Point2d>, IElemSource<Point2d>> f) {
        return GeomNodeUtil.mapElements(this, Elements.UV, (ix, old) -> f.apply("uvset", ix, old));
    }

    /** The tree with nodes lacking texture coordinates given def. */
    default IGeomNode applyDefaultUVElements(IElemSource<Point2d> def) {
        return GeomNodeUtil.mapElements(this, Elements.UV, (ix, old) -> old == null || old == Elements.NO_UV ? def : old);
    }

    /** The tree with every node's texture coordinates set to uv (this node when nothing changes). */
    default IGeomNode initUVElements(IElemSource<Point2d> uv) {
        return GeomNodeUtil.mapElements(this, Elements.UV, (ix, old) -> uv);
    }

    /** Handles of the node's own geometry (when it can be manipulated), each giving a new node. */
    static void generateLocalHandles(IGeomNode node, Consumer<? super IHandle> handles) {
        IGeom geom = node.getLocalGeom();
        if (geom instanceof IManipulatable) ((IManipulatable) geom).generateManipHandles(h -> handles.accept(new Handle(node, h)));
    }

    /** A handle of a node's geometry: its results are the node with the changed geometry. */
    class Handle implements IHandle {
        public final IGeomNode node;
        public final IHandle base;

        public Handle(IGeomNode node, IHandle base) {
            this.node = node;
            this.base = base;
        }

        private IGeomNode wrap(Object geom) {
            if (geom instanceof IGeomNode) return (IGeomNode) geom;
            return node.newNode(node.getLocalTransform(), (IGeom) geom, node.getLocalElements(), node.getChildren());
        }

        @Override public IGeomNode getGeom() { return base.getGeom().transform(node.getLocalTransform().getInfo()); }
        @Override public Pair<SnapMode, IIsectFilter> getPickFilter() { return base.getPickFilter(); }
        @Override public ISnapConstraint getConstraint(Point3d handleLoc) { return base.getConstraint(handleLoc); }
        @Override public void begin(Point3d handleLoc, ISnapConstraint constraint) { base.begin(handleLoc, constraint); }
        @Override public Object modify(Point3d newLoc) throws ManipException { return wrap(base.modify(toLocal(newLoc))); }
        @Override public Object end() { return wrap(base.end()); }

        private Point3d toLocal(Point3d p) {
            return node.getLocalTransform().isIdentity() ? p : thunderheadeng.geometry.Util3D.xform(node.getLocalTransform().toMatrix(true), p);
        }

        @Override public boolean equals(Object o) {
            return o instanceof Handle && ((Handle) o).node == node && ((Handle) o).base.equals(base);
        }

        @Override public int hashCode() { return System.identityHashCode(node); }
    }
}
