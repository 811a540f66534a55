// Small replacement of the vendor class thunderheadeng.geometry.objs.PolyLine, written from its callers.
package thunderheadeng.geometry.objs;

import java.util.List;

import javax.vecmath.Matrix4d;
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

/** Connected straight segments through verts; t runs 0..1 over the whole line, equally per segment. */
public class PolyLine extends APrimitive implements ICurve {
    private static final long serialVersionUID = 1L;

    public final Point3d[] verts;

    public PolyLine(Point3d[] verts) {
        this.verts = verts;
    }

    public PolyLine(List<Point3d> verts) {
        this(verts.toArray(new Point3d[verts.size()]));
    }

    private int segs() { return Math.max(1, verts.length - 1); }

    @Override
    public Point3d evaluate(double t) {
        if (verts.length == 1) return new Point3d(verts[0]);
        double s = Math.max(0, Math.min(1, t)) * segs();
        int i = Math.min((int) s, segs() - 1);
        return Util3D.linesegPoint(verts[i], verts[i + 1], s - i);
    }

    @Override
    public Vector3d getTangent(double t, Orient orient, boolean normalize) {
        if (verts.length < 2) return new Vector3d();
        int i = Math.min((int) (Math.max(0, Math.min(1, t)) * segs()), segs() - 1);
        Vector3d v = Util3D.vector(verts[i], verts[i + 1]);
        if (orient == Orient.NEGATIVE) v.negate();
        if (normalize) Util3D.safeNormalize(v, 0);
        return v;
    }

    @Override
    public Mesh getSegments(double error) {
        int[] ix = new int[2 * (verts.length - 1)];
        for (int m = 0; m + 1 < verts.length; m++) {
            ix[2 * m] = m;
            ix[2 * m + 1] = m + 1;
        }
        return new Mesh(verts, ix, (byte) 1);
    }

    @Override
    public Point3d project(Point3d p, double tol) {
        Point3d best = verts.length > 0 ? verts[0] : null;
        double bestD = best == null ? 0 : best.distanceSquared(p);
        for (int m = 0; m + 1 < verts.length; m++) {
            Point3d q = Inter3D.nearestPointOnLineSeg(verts[m], verts[m + 1], p);
            if (q.distanceSquared(p) < bestD) {
                bestD = q.distanceSquared(p);
                best = q;
            }
        }
        return best;
    }

    @Override
    public PolyLine optimize(IPointOptimizer o) {
        Point3d[] r = new Point3d[verts.length];
        boolean same = true;
        for (int m = 0; m < r.length; m++) {
            r[m] = o.getExisting(verts[m]);
            same &= r[m] == verts[m];
        }
        return same ? this : new PolyLine(r);
    }

    @Override
    public PolyLine transform(TransformInfo ti, int options) {
        if (ti.isIdentity()) return this;
        Matrix4d m = ti.getMatrix();
        Point3d[] r = new Point3d[verts.length];
        for (int k = 0; k < r.length; k++) r[k] = Util3D.xform(m, verts[k]);
        return new PolyLine(r);
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        return aabb.add(verts);
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin,
            Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
        if (filter == null || filter.acceptGeomType(source, GeomType.EDGE))
            pickSegments(verts, false, GeomType.EDGE, isects, source, rayBegin, rayDirN, maxDist, tester);
        if (filter == null || filter.acceptGeomType(source, GeomType.VERTEX))
            for (Point3d v : verts) pickPoint(v, GeomType.VERTEX, isects, source, rayBegin, rayDirN, maxDist, tester);
    }

    @Override
    public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
            throws CancelObjectPicking {
        pickSegmentsBox(verts, false, GeomType.EDGE, source, filter, region, isects);
    }
}
