// Small replacement of the vendor class thunderheadeng.geometry.objs.APrimitive, written from its callers.
package thunderheadeng.geometry.objs;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.Pair;

/** Base of single primitives: one primitive of its type, not explodable, any transform accepted. */
public abstract class APrimitive implements IPrimitive {
    private static final long serialVersionUID = 1L;

    @Override public IGeom optimize(IPointOptimizer pointOptimizer) { return this; }
    @Override public IDOF getDOF() { return IDOF.FREE; }
    @Override public IDOF getRetainingDOF() { return IDOF.FREE; }
    @Override public boolean isAxisAlignedBlock(TransformInfo parentXform) { return false; }
    @Override public boolean isShell() { return false; }
    @Override public int getNumPrims(int types) { return (types & getPrimType()) != 0 ? 1 : 0; }

    @Override
    public Iterator<Byte> iteratePrimTypes(int offset) {
        return offset == 0 ? Collections.singleton((byte) getPrimType()).iterator() : Collections.emptyIterator();
    }

    @Override public boolean canExplode() { return false; }

    @Override
    public Collection<IGeom> explode(Collection<IGeom> prims) {
        prims.add(this);
        return prims;
    }

    @Override
    public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) {
        Containment c = test.test(getBoundingBox(new AABox()));
        if (c != Containment.OUTSIDE) result.mark(new FoundPrimitive(0, this), c);
    }

    @Override
    public void getAll(IResult<? super IPrimitive> result) {
        result.mark(this, Containment.INSIDE);
    }

    // ---- picking helpers ----

    /** Reports where the ray meets the polygon (loops, even-odd) as a face hit, and its boundary edges and corners
     *  the tester accepts. */
    protected static void pickPolygon(IFace face, Point3d[][] loops, Plane3d plane, IIsectCollector isects, IIsectFilter filter,
            Object source, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
        if (plane == null) return;
        if (filter == null || filter.acceptGeomType(source, GeomType.FACE)) {
            double t = Inter3D.linePlaneIntersectionT(rayBegin, rayDirN, plane, 1e-12);
            if (!Double.isNaN(t) && t >= 0 && t <= maxDist) {
                Point3d p = Util3D.linePoint(rayBegin, rayDirN, t);
                if (inLoops(loops, p, 1e-9)) {
                    Vector3d n = plane.getNormal();
                    isects.addFace(source, p, 0, () -> face, () -> n, NO_ELEMENTS);
                }
            }
        }
        boolean edges = filter == null || filter.acceptGeomType(source, GeomType.FACE_EDGE);
        boolean verts = filter == null || filter.acceptGeomType(source, GeomType.FACE_VERTEX);
        for (Point3d[] loop : loops) {
            if (edges) pickSegments(loop, true, GeomType.FACE_EDGE, isects, source, rayBegin, rayDirN, maxDist, tester);
            if (verts) for (Point3d v : loop) pickPoint(v, GeomType.FACE_VERTEX, isects, source, rayBegin, rayDirN, maxDist, tester);
        }
    }

    /** Reports the points of the segments nearest the ray that the tester accepts. */
    protected static void pickSegments(Point3d[] pts, boolean closed, GeomType type, IIsectCollector isects, Object source,
            Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
        int n = closed ? pts.length : pts.length - 1;
        for (int m = 0; m < n; m++) {
            Point3d a = pts[m], b = pts[(m + 1) % pts.length];
            double[] st = Inter3D.rayLineSegProximityT(rayBegin, rayDirN, maxDist, a, b, 1e-9);
            if (st == null) continue;
            Point3d p = Util3D.linesegPoint(a, b, st[1]);
            if (tester == null || tester.test(new AABox(p)) != Containment.OUTSIDE) isects.addNonFace(source, p, type, 0, NO_ELEMENTS);
        }
    }

    /** Reports the point when the tester accepts it and it lies ahead on the ray. */
    protected static void pickPoint(Point3d p, GeomType type, IIsectCollector isects, Object source, Point3d rayBegin,
            Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
        double t = Util3D.tOnLine(rayBegin, rayDirN, p);
        if (t < 0 || t > maxDist) return;
        if (tester == null || tester.test(new AABox(p)) != Containment.OUTSIDE) isects.addNonFace(source, p, type, 0, NO_ELEMENTS);
    }

    /** True when some part of the segment lies in the hull (Cyrus-Beck clipping). */
    protected static boolean segmentInHull(Point3d a, Point3d b, ConvexHull hull) {
        double t0 = 0, t1 = 1;
        Vector3d d = Util3D.vector(a, b);
        for (Plane3d pl : hull.getPlanes()) {
            double da = pl.dot(a), dd = pl.x * d.x + pl.y * d.y + pl.z * d.z;
            if (dd == 0) {
                if (da > 0) return false;
                continue;
            }
            double t = -da / dd;
            if (dd > 0) t1 = Math.min(t1, t);
            else t0 = Math.max(t0, t);
            if (t0 > t1) return false;
        }
        return true;
    }

    /** Reports the polygon as a face hit when some of it lies in the region. */
    protected static void pickPolygonBox(Point3d[][] loops, Plane3d plane, Object source, IIsectFilter filter, ConvexHull region,
            IBoxCollector isects) throws CancelObjectPicking {
        if (filter != null && !filter.acceptGeomType(source, GeomType.FACE)) return;
        AABox b = new AABox();
        for (Point3d[] l : loops) b.add(l);
        Containment c = region.test(b);
        if (c == Containment.OUTSIDE) return;
        boolean hit = c == Containment.INSIDE;
        for (Point3d[] l : loops) for (int m = 0; !hit && m < l.length; m++) hit = segmentInHull(l[m], l[(m + 1) % l.length], region);
        if (!hit) return;
        Point3d p = loops[0][0];
        Vector3d n = plane != null ? plane.getNormal() : new Vector3d(0, 0, 1);
        Supplier<Pair<Point3d, Vector3d>> pn = () -> new Pair<>(p, n);
        isects.addFace(source, 0, pn, NO_ELEMENTS);
    }

    /** Reports the segments as a hit when some of them lies in the region. */
    protected static void pickSegmentsBox(Point3d[] pts, boolean closed, GeomType type, Object source, IIsectFilter filter,
            ConvexHull region, IBoxCollector isects) throws CancelObjectPicking {
        if (filter != null && !filter.acceptGeomType(source, type)) return;
        int n = closed ? pts.length : pts.length - 1;
        if (pts.length == 1 && region.contains(pts[0])) {
            isects.addNonFace(source, 0, NO_ELEMENTS);
            return;
        }
        for (int m = 0; m < n; m++) {
            if (segmentInHull(pts[m], pts[(m + 1) % pts.length], region)) {
                isects.addNonFace(source, 0, NO_ELEMENTS);
                return;
            }
        }
    }

    /** Even-odd test of a point (in the loops' plane) against the loops, projected on their main plane. */
    protected static boolean inLoops(Point3d[][] loops, Point3d p, double eps) {
        boolean in = false;
        for (Point3d[] l : loops) {
            if (Inter3D.classifyPolyPoint(eps, p, l) == thunderheadeng.geometry.GeomConstants.PointClassify.ON_BOUNDARY) return true;
        }
        Vector3d n = Util3D.newellNormal(java.util.Arrays.asList(loops[0]));
        int drop = Util3D.getClosestAxis(n);
        double px = drop == 0 ? p.y : p.x, py = drop == 2 ? p.y : p.z;
        for (Point3d[] l : loops) {
            for (int i = 0, j = l.length - 1; i < l.length; j = i++) {
                double xi = drop == 0 ? l[i].y : l[i].x, yi = drop == 2 ? l[i].y : l[i].z;
                double xj = drop == 0 ? l[j].y : l[j].x, yj = drop == 2 ? l[j].y : l[j].z;
                if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) in = !in;
            }
        }
        return in;
    }
}
