// Small replacement of the vendor class thunderheadeng.geometry.objs.Point, written from its callers.
package thunderheadeng.geometry.objs;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/** A point primitive; its handle moves it. */
public class Point extends APrimitive implements IManipulatable {
    private static final long serialVersionUID = 1L;

    public final Point3d loc;

    public Point(Point3d loc) {
        this.loc = loc;
    }

    @Override public int getPrimType() { return POINTS; }

    @Override
    public Point optimize(IPointOptimizer o) {
        Point3d p = o.getExisting(loc);
        return p == loc ? this : new Point(p);
    }

    @Override
    public Point transform(TransformInfo ti, int options) {
        if (ti.isIdentity()) return this;
        return new Point(Util3D.xform(ti.getMatrix(), loc));
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        return aabb.add(loc);
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin,
            Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
        if (filter == null || filter.acceptGeomType(source, GeomType.VERTEX))
            pickPoint(loc, GeomType.VERTEX, isects, source, rayBegin, rayDirN, maxDist, tester);
    }

    @Override
    public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
            throws CancelObjectPicking {
        pickSegmentsBox(new Point3d[] { loc }, false, GeomType.VERTEX, source, filter, region, isects);
    }

    /** One handle: dragging it moves the point. */
    @Override
    public void generateManipHandles(Consumer<? super IHandle> handles) {
        handles.accept(new IHandle() {
            private Point3d d_loc = loc;

            @Override public IGeomNode getGeom() { return GeomNodeUtil.newNode(new Point(d_loc)); }
            @Override public Pair<SnapMode, thunderheadeng.scene3d.picking.IIsectFilter> getPickFilter() { return null; }
            @Override public ISnapConstraint getConstraint(Point3d handleLoc) { return null; }
            @Override public void begin(Point3d handleLoc, ISnapConstraint constraint) {}

            @Override public Object modify(Point3d newLoc) {
                d_loc = new Point3d(newLoc);
                return new Point(d_loc);
            }

            @Override public Object end() { return new Point(d_loc); }

            @Override public boolean equals(Object o) { return o == this || (o != null && o.getClass() == getClass()); }

            @Override public int hashCode() { return 1; }
        });
    }

    @Override
    public String toString() {
        return "Point" + loc;
    }
}
