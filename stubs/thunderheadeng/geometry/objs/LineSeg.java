// Small replacement of the vendor class thunderheadeng.geometry.objs.LineSeg, written from its callers.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;

/** Straight segment from p1 (t=0) to p2 (t=1). */
public class LineSeg extends APrimitive implements ICurve {
    private static final long serialVersionUID = 1L;

    public final Point3d p1, p2;

    public LineSeg(Point3d p1, Point3d p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public double length() { return p1.distance(p2); }
    public double lengthSq() { return p1.distanceSquared(p2); }

    @Override public Point3d evaluate(double t) { return Util3D.linesegPoint(p1, p2, t); }

    /** Parameter of the projection of p on the segment's line (not clamped). */
    public double getT(Point3d p) { return Util3D.tOnLineSeg(p1, p2, p); }

    @Override
    public Vector3d getTangent(double t, Orient orient, boolean normalize) {
        Vector3d v = orient == Orient.NEGATIVE ? Util3D.vector(p2, p1) : Util3D.vector(p1, p2);
        if (normalize) Util3D.safeNormalize(v, 0);
        return v;
    }

    @Override
    public Mesh getSegments(double error) {
        return new Mesh(new Point3d[] { p1, p2 }, new int[] { 0, 1 }, (byte) 1);
    }

    @Override
    public Point3d project(Point3d p, double tol) {
        return Inter3D.nearestPointOnLineSeg(p1, p2, p);
    }

    @Override
    public LineSeg optimize(IPointOptimizer o) {
        Point3d a = o.getExisting(p1), b = o.getExisting(p2);
        return a == p1 && b == p2 ? this : new LineSeg(a, b);
    }

    @Override
    public LineSeg transform(TransformInfo ti, int options) {
        if (ti.isIdentity()) return this;
        return new LineSeg(Util3D.xform(ti.getMatrix(), p1), Util3D.xform(ti.getMatrix(), p2));
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        return aabb.add(p1).add(p2);
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin,
            Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
        if (filter == null || filter.acceptGeomType(source, GeomType.EDGE))
            pickSegments(new Point3d[] { p1, p2 }, false, GeomType.EDGE, isects, source, rayBegin, rayDirN, maxDist, tester);
        if (filter == null || filter.acceptGeomType(source, GeomType.VERTEX)) {
            pickPoint(p1, GeomType.VERTEX, isects, source, rayBegin, rayDirN, maxDist, tester);
            pickPoint(p2, GeomType.VERTEX, isects, source, rayBegin, rayDirN, maxDist, tester);
        }
    }

    @Override
    public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
            throws CancelObjectPicking {
        pickSegmentsBox(new Point3d[] { p1, p2 }, false, GeomType.EDGE, source, filter, region, isects);
    }

    /** Same end points (in either order when ignoreOrient). */
    public boolean equals(LineSeg o, boolean ignoreOrient) {
        if (o == null) return false;
        return (p1.equals(o.p1) && p2.equals(o.p2)) || (ignoreOrient && p1.equals(o.p2) && p2.equals(o.p1));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LineSeg && equals((LineSeg) o, false);
    }

    @Override
    public int hashCode() {
        return p1.hashCode() * 31 + p2.hashCode();
    }

    @Override
    public String toString() {
        return "LineSeg(" + p1 + ", " + p2 + ")";
    }
}
