// Small replacement of the vendor class thunderheadeng.geometry.objs.IPolygon, written from its callers.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Triangulation;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.Pair;

/** A flat polygon face: loops of points, the first its outer boundary (counter-clockwise about its front), the
 *  others holes. */
public interface IPolygon extends IPlanarFace {
    int getNumLoops();

    int getNumPoints(int loop);

    Point3d getPoint(int loop, int ix);

    /** Number of points of all loops. */
    default int getNumVerts() {
        int n = 0;
        for (int l = 0; l < getNumLoops(); l++) n += getNumPoints(l);
        return n;
    }

    /** The points of one loop. */
    default Point3d[] getLoopPoints(int loop) {
        Point3d[] pts = new Point3d[getNumPoints(loop)];
        for (int m = 0; m < pts.length; m++) pts[m] = getPoint(loop, m);
        return pts;
    }

    default Point3d[][] getAllLoops() {
        Point3d[][] loops = new Point3d[getNumLoops()][];
        for (int l = 0; l < loops.length; l++) loops[l] = getLoopPoints(l);
        return loops;
    }

    @Override
    default Plane3d getPlane(boolean ccw) {
        Plane3d p = Util3D.simplePolygonPlane(Arrays.asList(getLoopPoints(0)), ccw, 0);
        return p != null ? p : new Plane3d(0, 0, ccw ? 1 : -1, ccw ? -getPoint(0, 0).z : getPoint(0, 0).z);
    }

    /** Centroid of the polygon's area (holes taken out). */
    default Point3d getCentroid() {
        Vector3d n = getNormal(true);
        double total = 0;
        Point3d c = new Point3d();
        for (int l = 0; l < getNumLoops(); l++) {
            Point3d[] pts = getLoopPoints(l);
            double a = Util3D.newellNormal(Arrays.asList(pts)).dot(n) * 0.5;
            Point3d lc = Util3D.simplePolygonCentroid(pts);
            c.scaleAdd(a, lc, c);
            total += a;
        }
        if (total == 0) return Util3D.simplePolygonCentroid(getLoopPoints(0));
        c.scale(1 / total);
        return c;
    }

    default Vector3d getNormal(boolean ccw) {
        return getPlane(ccw).getNormal();
    }

    /** The unit normal, or null when the polygon has no area. */
    default Vector3d getNormalIfValid(boolean ccw) {
        Plane3d p = Util3D.simplePolygonPlane(Arrays.asList(getLoopPoints(0)), ccw, 1e-12);
        return p == null ? null : p.getNormal();
    }

    @Override
    default AABox getBoundingBox(AABox aabb) {
        for (int l = 0; l < getNumLoops(); l++) aabb.add(getLoopPoints(l));
        return aabb;
    }

    @Override
    default Point3d project(Point3d p) {
        return getPlane(true).projectOntoPlane(p);
    }

    @Override
    default PointClassify classify(Point3d p, double tol) {
        Plane3d plane = getPlane(true);
        if (Math.abs(plane.distance(p)) > tol) return PointClassify.OUTSIDE;
        Point3d q = plane.projectOntoPlane(p);
        for (int l = 0; l < getNumLoops(); l++)
            if (Inter3D.classifyPolyPoint(tol, q, getLoopPoints(l)) == PointClassify.ON_BOUNDARY) return PointClassify.ON_BOUNDARY;
        return APrimitive.inLoops(getAllLoops(), q, 1e-9) ? PointClassify.INSIDE : PointClassify.OUTSIDE;
    }

    @Override
    default void getBoundary(List<ICurve> boundary) {
        for (int l = 0; l < getNumLoops(); l++) {
            Point3d[] pts = getLoopPoints(l);
            for (int m = 0; m < pts.length; m++) boundary.add(new LineSeg(pts[m], pts[(m + 1) % pts.length]));
        }
    }

    @Override
    default Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw) {
        Plane3d plane = getPlane(ccw);
        List<Point3d[]> loops = new ArrayList<>(Arrays.asList(getAllLoops()));
        Triangulation t = Triangulation.triangulate(plane, loops, null);
        return new Pair<>(new Mesh(t.verts, t.tris, (byte) 2), true);
    }

    /** Random points inside the polygon (on its boundary too when asked); the supplier gives null when it finds none. */
    default Supplier<Point3d> getPointGenerator(Random rand, boolean includeBoundary, double tol) {
        Mesh tris = triangulate(tol, true).v1;
        int n = tris.indices.length / 3;
        double[] acc = new double[n];
        double total = 0;
        for (int m = 0; m < n; m++) {
            Point3d a = tris.vertices[tris.indices[3 * m]], b = tris.vertices[tris.indices[3 * m + 1]], c = tris.vertices[tris.indices[3 * m + 2]];
            total += Util3D.cross(Util3D.vector(a, b), Util3D.vector(a, c)).length() / 2;
            acc[m] = total;
        }
        final double sum = total;
        return () -> {
            if (n == 0 || sum <= 0) return null;
            for (int tries = 0; tries < 100; tries++) {
                double r = rand.nextDouble() * sum;
                int m = 0;
                while (m < n - 1 && acc[m] < r) m++;
                Point3d a = tris.vertices[tris.indices[3 * m]], b = tris.vertices[tris.indices[3 * m + 1]], c = tris.vertices[tris.indices[3 * m + 2]];
                double u = rand.nextDouble(), v = rand.nextDouble();
                if (u + v > 1) { u = 1 - u; v = 1 - v; }
                Point3d p = new Point3d(a.x + (b.x - a.x) * u + (c.x - a.x) * v, a.y + (b.y - a.y) * u + (c.y - a.y) * v,
                        a.z + (b.z - a.z) * u + (c.z - a.z) * v);
                if (includeBoundary || classify(p, tol) == PointClassify.INSIDE) return p;
            }
            return null;
        };
    }

    @Override
    default void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin,
            Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
        APrimitive.pickPolygon(this, getAllLoops(), getPlane(true), isects, filter, source, rayBegin, rayDirN, maxDist, tester);
    }

    @Override
    default void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
            throws CancelObjectPicking {
        APrimitive.pickPolygonBox(getAllLoops(), getPlane(true), source, filter, region, isects);
    }

    @Override
    default IPolygon toPoly(double error) {
        return this;
    }
}
