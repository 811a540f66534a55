// Small replacement of the vendor class thunderheadeng.scene3d.picking.AngleGuides, written from its callers.
package thunderheadeng.scene3d.picking;

import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;

/**
 * Snap guides of an angle-snap basis: the lines through its origin along its x and y axes and
 * their diagonals. A ray picks the point of a guide nearest to it, within the guide tolerance.
 */
class AngleGuides implements IPickable, ISnapConstraint {
    /** How near a ray passes a guide to hit it, relative to its distance from the ray start. */
    private static final double TOL = 1e-2;
    private final Point3d d_origin = new Point3d();
    private final Vector3d[] d_dirs = new Vector3d[4];

    AngleGuides(Matrix4d basis) {
        d_origin.set(basis.m03, basis.m13, basis.m23);
        Vector3d x = new Vector3d(basis.m00, basis.m10, basis.m20);
        Vector3d y = new Vector3d(basis.m01, basis.m11, basis.m21);
        x.normalize();
        y.normalize();
        Vector3d d1 = new Vector3d(x), d2 = new Vector3d(x);
        d1.add(y);
        d2.sub(y);
        d1.normalize();
        d2.normalize();
        d_dirs[0] = x;
        d_dirs[1] = y;
        d_dirs[2] = d1;
        d_dirs[3] = d2;
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
            double maxDist, ITest<AABox> tester) {
        if (!filter.acceptGeomType(this, GeomType.INFINITE))
            return;
        for (Vector3d d : d_dirs) {
            Point3d[] pq = PickUtil.closestPoints(rayBegin, rayDirN, d_origin, d);
            if (pq != null && pq[0].distance(pq[1]) <= TOL * Math.max(1, rayBegin.distance(pq[0])))
                isects.addInfinite(this, pq[1], GeomType.INFINITE, null);
        }
    }

    @Override
    public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region) {
    }

    @Override
    public void getAll(Consumer<Object> result, IIsectFilter filter) {
    }

    @Override
    public java.util.Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p) {
        return java.util.Collections.emptyList();
    }

    @Override
    public thunderheadeng.util.Pair<Point3d, java.util.Collection<IsectInfo>> snapRay(Runnable validateProgress,
            Point3d rayBegin, Vector3d rayDir) {
        Point3d best = null;
        double bestDist = Double.MAX_VALUE;
        for (Vector3d d : d_dirs) {
            Point3d[] pq = PickUtil.closestPoints(rayBegin, rayDir, d_origin, d);
            if (pq != null && pq[1].distance(pq[0]) < bestDist) {
                bestDist = pq[1].distance(pq[0]);
                best = pq[1];
            }
        }
        return best == null ? null : new thunderheadeng.util.Pair<>(best, java.util.Collections.emptyList());
    }

    @Override
    public ISnapConstraint transform(Matrix4d xform) {
        return this;
    }
}
