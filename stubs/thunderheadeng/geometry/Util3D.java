// Small replacement of the vendor class thunderheadeng.geometry.Util3D, written from its callers.
package thunderheadeng.geometry;

import java.util.List;
import java.util.Random;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** Small 3D vector helpers; all return new objects unless stated. */
public final class Util3D implements GeomConstants {
    public static final Vector3d VEC_ZERO = VEC3D_ZERO;

    private Util3D() {}

    public static Vector3d vector(Point3d from, Point3d to) {
        return new Vector3d(to.x - from.x, to.y - from.y, to.z - from.z);
    }

    /** Unit vector from one point to another (zero if the points coincide). */
    public static Vector3d vectorN(Point3d from, Point3d to) {
        Vector3d v = vector(from, to);
        safeNormalize(v, 0);
        return v;
    }

    public static Point3d getMidPoint(Point3d p1, Point3d p2) {
        return new Point3d((p1.x + p2.x) * 0.5, (p1.y + p2.y) * 0.5, (p1.z + p2.z) * 0.5);
    }

    /** Normalizes v in place when longer than eps and returns its length before; returns 0 (leaving v as it is)
     *  when it is not longer than eps. */
    public static double safeNormalize(Vector3d v, double eps) {
        double len = v.length();
        if (len <= eps || len == 0) return 0;
        v.scale(1.0 / len);
        return len;
    }

    public static Vector3d normalize(Vector3d v) {
        Vector3d r = new Vector3d(v);
        safeNormalize(r, 0);
        return r;
    }

    public static Point3d add(Point3d p, Tuple3d v) {
        return new Point3d(p.x + v.x, p.y + v.y, p.z + v.z);
    }

    public static Vector3d add(Vector3d a, Vector3d b) {
        return new Vector3d(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    public static Point3d sub(Point3d p, Vector3d v) {
        return new Point3d(p.x - v.x, p.y - v.y, p.z - v.z);
    }

    public static Vector3d sub(Vector3d a, Vector3d b) {
        return new Vector3d(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public static Vector3d scale(Vector3d v, double s) {
        return new Vector3d(v.x * s, v.y * s, v.z * s);
    }

    public static Point3d scale(Point3d p, double s) {
        return new Point3d(p.x * s, p.y * s, p.z * s);
    }

    /** p - q as a point (the offset of p from q). */
    public static Point3d sub(Point3d p, Point3d q) {
        return new Point3d(p.x - q.x, p.y - q.y, p.z - q.z);
    }

    public static double dot(Vector3d v, Tuple3d p) {
        return v.x * p.x + v.y * p.y + v.z * p.z;
    }

    public static javax.vecmath.Point2d to2d(Point3d p) {
        return new javax.vecmath.Point2d(p.x, p.y);
    }

    /** True when the direction runs along the plane (at right angles to its normal) within eps. */
    public static boolean areParallel(Plane3d plane, Vector3d dir, double eps) {
        Vector3d n = plane.getNormal();
        double l = n.length() * dir.length();
        return l == 0 || Math.abs(n.dot(dir)) / l <= eps;
    }

    /** True when the directions are parallel and point the same way, within eps. */
    public static boolean testSameDir(Vector3d v1, Vector3d v2, double eps) {
        return testParallel(v1, v2, eps) && v1.dot(v2) > 0;
    }

    /** The smallest rotation turning the direction from onto to; opposite directions turn half way about axis. */
    public static Quat4d shortestArc(Vector3d from, Vector3d to, Vector3d axis, double eps) {
        return shortestArcN(normalize(from), normalize(to), axis, eps);
    }

    /** shortestArc for unit vectors. */
    public static Quat4d shortestArcN(Vector3d from, Vector3d to, Vector3d axis, double eps) {
        double d = from.dot(to);
        if (d >= 1 - eps) return new Quat4d(0, 0, 0, 1);
        if (d <= -1 + eps) return toQuat(axis.x, axis.y, axis.z, Math.PI);
        Vector3d c = cross(from, to);
        c.normalize();
        return toQuat(c.x, c.y, c.z, Math.acos(Math.max(-1, Math.min(1, d))));
    }

    public static Vector3d negate(Vector3d v) {
        return new Vector3d(-v.x, -v.y, -v.z);
    }

    public static Vector3d cross(Vector3d a, Vector3d b) {
        Vector3d r = new Vector3d();
        r.cross(a, b);
        return r;
    }

    public static boolean isVecZero(Vector3d v) {
        return v.x == 0 && v.y == 0 && v.z == 0;
    }

    public static Point3d xform(Matrix4d m, Point3d p) {
        Point3d r = new Point3d(p);
        m.transform(r);
        return r;
    }

    public static Vector3d xform(Matrix4d m, Vector3d v) {
        Vector3d r = new Vector3d(v);
        m.transform(r);
        return r;
    }

    /** p + dir*t */
    public static Point3d linePoint(Point3d p, Vector3d dir, double t) {
        return new Point3d(p.x + dir.x * t, p.y + dir.y * t, p.z + dir.z * t);
    }

    /** p1 + (p2-p1)*t */
    public static Point3d linesegPoint(Point3d p1, Point3d p2, double t) {
        return new Point3d(p1.x + (p2.x - p1.x) * t, p1.y + (p2.y - p1.y) * t, p1.z + (p2.z - p1.z) * t);
    }

    /** Parameter of the projection of p on the line start + t*dir. */
    public static double tOnLine(Point3d start, Vector3d dir, Point3d p) {
        double lsq = dir.lengthSquared();
        if (lsq == 0) return 0;
        return ((p.x - start.x) * dir.x + (p.y - start.y) * dir.y + (p.z - start.z) * dir.z) / lsq;
    }

    /** Parameter (0 at p1, 1 at p2, not clamped) of the projection of p on the segment's line. */
    public static double tOnLineSeg(Point3d p1, Point3d p2, Point3d p) {
        return tOnLine(p1, vector(p1, p2), p);
    }

    /** Rounds each coordinate to the given number of decimal places. */
    public static Point3d round(Point3d p, int places) {
        double f = Math.pow(10, places);
        return new Point3d(Math.round(p.x * f) / f, Math.round(p.y * f) / f, Math.round(p.z * f) / f);
    }

    /** Signed angle (-PI..PI) turning from v1 to v2, positive counter-clockwise about axis. */
    public static double angle(Vector3d v1, Vector3d v2, Vector3d axis) {
        Vector3d c = cross(v1, v2);
        double a = Math.atan2(c.length(), v1.dot(v2));
        return c.dot(axis) < 0 ? -a : a;
    }

    /** Angle (0..2PI) turning from v1 to v2 counter-clockwise about axis. */
    public static double angle0To2PI(Vector3d v1, Vector3d v2, Vector3d axis) {
        double a = angle(v1, v2, axis);
        return a < 0 ? a + 2 * Math.PI : a;
    }

    /** Angle (0..PI/2) between two undirected lines. */
    public static double lineAngle(Vector3d d1, Vector3d d2) {
        double a = d1.angle(d2);
        if (Double.isNaN(a)) return 0;
        return a > Math.PI / 2 ? Math.PI - a : a;
    }

    /** Angle (0..PI/2) between a direction and a plane. */
    public static double angleWithPlane(Plane3d plane, Vector3d dir, double eps) {
        Vector3d n = plane.getNormal();
        double nl = n.length(), dl = dir.length();
        if (nl <= eps || dl <= eps) return 0;
        double s = Math.abs(n.dot(dir)) / (nl * dl);
        return Math.asin(Math.min(1, s));
    }

    /** True when the directions are parallel or opposite within eps (on the sine of their angle). */
    public static boolean testParallel(Vector3d v1, Vector3d v2, double eps) {
        double l = v1.length() * v2.length();
        if (l == 0) return true;
        return cross(v1, v2).length() / l <= eps;
    }

    /** Index (0 x, 1 y, 2 z) of the axis the vector is most aligned with. */
    public static int getClosestAxis(Vector3d v) {
        double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
        if (ax >= ay && ax >= az) return 0;
        return ay >= az ? 1 : 2;
    }

    /** Rotates v about axis by angle (right hand rule); returns a new vector. */
    public static Vector3d rotate(Vector3d v, Vector3d axis, double angle) {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        m.setRotation(new AxisAngle4d(axis, angle));
        return xform(m, v);
    }

    public static Quat4d toQuat(double ax, double ay, double az, double angle) {
        Quat4d q = new Quat4d();
        q.set(new AxisAngle4d(ax, ay, az, angle));
        return q;
    }

    /** Rotation q1 followed by rotation q2. */
    public static Quat4d concatenate(Quat4d q1, Quat4d q2) {
        Quat4d q = new Quat4d();
        q.mul(q2, q1);
        return q;
    }

    /** Swaps coordinates so that min holds the smaller and max the larger of each. */
    public static void rectify(Point3d min, Point3d max) {
        if (min.x > max.x) { double t = min.x; min.x = max.x; max.x = t; }
        if (min.y > max.y) { double t = min.y; min.y = max.y; max.y = t; }
        if (min.z > max.z) { double t = min.z; min.z = max.z; max.z = t; }
    }

    public static Vector3d newRandomVector(Random r) {
        Vector3d v = new Vector3d();
        do {
            v.set(r.nextDouble() * 2 - 1, r.nextDouble() * 2 - 1, r.nextDouble() * 2 - 1);
        } while (v.lengthSquared() > 1 || v.lengthSquared() < 1e-12);
        v.normalize();
        return v;
    }

    /** Newell normal (length = twice the area) of a simple polygon, counter-clockwise positive. */
    public static Vector3d newellNormal(List<Point3d> pts) {
        Vector3d n = new Vector3d();
        int len = pts.size();
        for (int m = 0; m < len; m++) {
            Point3d a = pts.get(m), b = pts.get((m + 1) % len);
            n.x += (a.y - b.y) * (a.z + b.z);
            n.y += (a.z - b.z) * (a.x + b.x);
            n.z += (a.x - b.x) * (a.y + b.y);
        }
        return n;
    }

    public static double simplePolygonArea(List<Point3d> pts) {
        return newellNormal(pts).length() * 0.5;
    }

    /** Area-weighted centroid of a simple planar polygon. */
    public static Point3d simplePolygonCentroid(Point3d[] pts) {
        Point3d c = new Point3d();
        if (pts.length == 0) return c;
        Vector3d n = newellNormal(java.util.Arrays.asList(pts));
        double total = 0;
        Point3d o = pts[0];
        for (int m = 1; m + 1 < pts.length; m++) {
            Vector3d cr = cross(vector(o, pts[m]), vector(o, pts[m + 1]));
            double a = n.lengthSquared() > 0 ? cr.dot(n) : cr.length();
            c.x += a * (o.x + pts[m].x + pts[m + 1].x) / 3;
            c.y += a * (o.y + pts[m].y + pts[m + 1].y) / 3;
            c.z += a * (o.z + pts[m].z + pts[m + 1].z) / 3;
            total += a;
        }
        if (total == 0) {
            c.set(0, 0, 0);
            for (Point3d p : pts) c.add(p);
            c.scale(1.0 / pts.length);
        } else {
            c.scale(1.0 / total);
        }
        return c;
    }

    public static Plane3d simplePolygonPlane(List<Point3d> pts, boolean ccw) {
        return simplePolygonPlane(pts, ccw, 0);
    }

    /** Plane of a simple polygon whose normal points to the side from which the points run
     *  counter-clockwise (clockwise if ccw is false); null if degenerate (normal not above eps). */
    public static Plane3d simplePolygonPlane(List<Point3d> pts, boolean ccw, double eps) {
        Vector3d n = newellNormal(pts);
        double len = n.length();
        if (len <= eps || len == 0) return null;
        n.scale((ccw ? 1 : -1) / len);
        Point3d c = new Point3d();
        for (Point3d p : pts) c.add(p);
        c.scale(1.0 / pts.size());
        return new Plane3d(n, c);
    }

    public static boolean areCoplanar(double eps, Point3d... pts) {
        if (pts.length < 4) return true;
        Plane3d plane = simplePolygonPlane(java.util.Arrays.asList(pts), true, 0);
        if (plane == null) return true;
        for (Point3d p : pts) if (Math.abs(plane.distance(p)) > eps) return false;
        return true;
    }

    /** True when the planar polygon turns the same way at every vertex (collinear ones allowed). */
    public static boolean isConvex(double eps, Point3d... pts) {
        int len = pts.length;
        if (len < 3) return false;
        Vector3d n = newellNormal(java.util.Arrays.asList(pts));
        if (n.lengthSquared() == 0) return false;
        n.normalize();
        for (int m = 0; m < len; m++) {
            Point3d a = pts[m], b = pts[(m + 1) % len], c = pts[(m + 2) % len];
            Vector3d e1 = vector(a, b), e2 = vector(b, c);
            double l = e1.length() * e2.length();
            if (l == 0) continue;
            if (cross(e1, e2).dot(n) / l < -eps) return false;
        }
        return true;
    }
}
