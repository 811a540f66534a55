// Small replacement of the vendor class thunderheadeng.geometry.Inter3D, written from its callers.
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants.PointClassify;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.search.Containment;

/** 3D nearest-point, intersection and containment tests. */
public final class Inter3D {
    private Inter3D() {}

    // ---- lines and segments ----

    /** Parameter t of the point p0 + t*dir nearest p. */
    public static double nearestTOnLine(Point3d p0, Vector3d dir, Point3d p) {
        return Util3D.tOnLine(p0, dir, p);
    }

    public static Point3d nearestPointOnLine(Point3d p0, Vector3d dir, Point3d p) {
        return Util3D.linePoint(p0, dir, nearestTOnLine(p0, dir, p));
    }

    public static double distSqToNearestPtOnLine(Point3d p0, Vector3d dir, Point3d p) {
        return nearestPointOnLine(p0, dir, p).distanceSquared(p);
    }

    /** Parameter (0..1) of the point of segment a-b nearest p. */
    public static double nearestTOnLineSeg(Point3d a, Point3d b, Point3d p) {
        return Util.clampT(Util3D.tOnLineSeg(a, b, p), 0, 1);
    }

    public static Point3d nearestPointOnLineSeg(Point3d a, Point3d b, Point3d p) {
        return Util3D.linesegPoint(a, b, nearestTOnLineSeg(a, b, p));
    }

    public static double distSqToNearestPtOnLineSeg(Point3d a, Point3d b, Point3d p) {
        return nearestPointOnLineSeg(a, b, p).distanceSquared(p);
    }

    /** Parameters {t1, t2} of the closest points of the lines p1 + t1*d1 and p2 + t2*d2; null when parallel. */
    public static double[] lineLineProximityT(Point3d p1, Vector3d d1, Point3d p2, Vector3d d2, double eps) {
        double a = d1.dot(d1), b = d1.dot(d2), c = d2.dot(d2);
        Vector3d r = Util3D.vector(p2, p1);
        double d = d1.dot(r), e = d2.dot(r);
        double den = a * c - b * b;
        if (a == 0 || c == 0 || Math.abs(den) <= eps * eps * a * c) return null;
        return new double[] { (b * e - c * d) / den, (a * e - b * d) / den };
    }

    /** Closest parameters {s on a-b, t on c-d}, each within [0,1], of two segments. */
    public static double[] segSegClosestT(Point3d a, Point3d b, Point3d c, Point3d dd) {
        Vector3d d1 = Util3D.vector(a, b), d2 = Util3D.vector(c, dd), r = Util3D.vector(c, a);
        double A = d1.dot(d1), E = d2.dot(d2), F = d2.dot(r);
        double s, t;
        if (A == 0 && E == 0) return new double[] { 0, 0 };
        if (A == 0) {
            s = 0;
            t = Util.clampT(F / E, 0, 1);
        } else {
            double C = d1.dot(r);
            if (E == 0) {
                t = 0;
                s = Util.clampT(-C / A, 0, 1);
            } else {
                double B = d1.dot(d2), den = A * E - B * B;
                s = den != 0 ? Util.clampT((B * F - C * E) / den, 0, 1) : 0;
                t = (B * s + F) / E;
                if (t < 0) {
                    t = 0;
                    s = Util.clampT(-C / A, 0, 1);
                } else if (t > 1) {
                    t = 1;
                    s = Util.clampT((B - C) / A, 0, 1);
                }
            }
        }
        return new double[] { s, t };
    }

    /** Fills st with the parameters of the closest points of segments a-b and c-d; returns their squared distance. */
    public static double getNearestTLinesegLineSeg(double ax, double ay, double az, double bx, double by, double bz, double cx,
            double cy, double cz, double dx, double dy, double dz, double eps, double[] st) {
        Point3d a = new Point3d(ax, ay, az), b = new Point3d(bx, by, bz), c = new Point3d(cx, cy, cz), d = new Point3d(dx, dy, dz);
        double[] r = segSegClosestT(a, b, c, d);
        st[0] = r[0];
        st[1] = r[1];
        return Util3D.linesegPoint(a, b, r[0]).distanceSquared(Util3D.linesegPoint(c, d, r[1]));
    }

    /** Parameters {s, t} where segments a-b and c-d meet (closest points within distEps, parameters within tEps of
     *  [0,1], then clamped); null when they do not meet or are parallel. */
    public static double[] getLineSegLineSegIntersection(Point3d a, Point3d b, Point3d c, Point3d d, double distEps, double tEps) {
        Vector3d d1 = Util3D.vector(a, b), d2 = Util3D.vector(c, d);
        double[] st = lineLineProximityT(a, d1, c, d2, 1e-12);
        if (st == null) return null;
        if (!Util.clampTIfValid(st, 0, 1, tEps)) return null;
        if (Util3D.linesegPoint(a, b, st[0]).distance(Util3D.linesegPoint(c, d, st[1])) > distEps) return null;
        return st;
    }

    /** Range {t0 <= t1} of segment a1-a2 (its parameters) overlapped by the collinear segment b1-b2; null when they
     *  are not collinear within distEps or overlap by no more than lenEps. */
    public static double[] lineSeglineSegOverlap(Point3d a1, Point3d a2, Point3d b1, Point3d b2, double distEps, double lenEps) {
        Vector3d dir = Util3D.vector(a1, a2);
        double len = dir.length();
        if (len == 0) return null;
        if (distSqToNearestPtOnLine(a1, dir, b1) > distEps * distEps || distSqToNearestPtOnLine(a1, dir, b2) > distEps * distEps)
            return null;
        double t1 = Util3D.tOnLine(a1, dir, b1), t2 = Util3D.tOnLine(a1, dir, b2);
        double lo = Math.max(0, Math.min(t1, t2)), hi = Math.min(1, Math.max(t1, t2));
        if ((hi - lo) * len <= lenEps) return null;
        return new double[] { lo, hi };
    }

    /** Closest points of the line p + t*dir and segment s1-s2 into onLine and onSeg; false when parallel. */
    public static boolean lineLineSegProximity(Point3d onLine, Point3d onSeg, Point3d p, Vector3d dir, Point3d s1, Point3d s2) {
        Vector3d sd = Util3D.vector(s1, s2);
        double[] st = lineLineProximityT(p, dir, s1, sd, 1e-12);
        if (st == null) return false;
        double t = Util.clampT(st[1], 0, 1);
        onSeg.set(Util3D.linesegPoint(s1, s2, t));
        onLine.set(nearestPointOnLine(p, dir, onSeg));
        return true;
    }

    /** {ray t (0..maxDist), segment t (0..1), distance} of the closest approach of ray and segment; null when the
     *  closest ray point is out of range or they are parallel. */
    public static double[] rayLineSegProximityT(Point3d rayBegin, Vector3d rayDirN, double maxDist, Point3d a, Point3d b,
            double eps) {
        double[] st = lineLineProximityT(rayBegin, rayDirN, a, Util3D.vector(a, b), 1e-12);
        if (st == null) return null;
        double s = Util.clampT(st[1], 0, 1);
        Point3d ps = Util3D.linesegPoint(a, b, s);
        double t = nearestTOnLine(rayBegin, rayDirN, ps);
        if (t < -eps || t > maxDist + eps) return null;
        return new double[] { t, s, Util3D.linePoint(rayBegin, rayDirN, t).distance(ps) };
    }

    // ---- planes ----

    /** Parameter t where p + t*dir meets the plane; NaN when parallel (within eps). */
    public static double linePlaneIntersectionT(Point3d p, Vector3d dir, Plane3d plane, double eps) {
        double den = plane.x * dir.x + plane.y * dir.y + plane.z * dir.z;
        if (Math.abs(den) <= eps * dir.length() * plane.getNormal().length() || den == 0) return Double.NaN;
        return -plane.dot(p) / den;
    }

    public static Point3d linePlaneIntersection(Point3d p, Vector3d dir, Plane3d plane, double eps) {
        double t = linePlaneIntersectionT(p, dir, plane, eps);
        return Double.isNaN(t) ? null : Util3D.linePoint(p, dir, t);
    }

    public static boolean linePlaneIntersection(Point3d result, Point3d p, Vector3d dir, Plane3d plane, double eps) {
        Point3d r = linePlaneIntersection(p, dir, plane, eps);
        if (r == null) return false;
        result.set(r);
        return true;
    }

    /** Where the ray p + t*dir (t >= 0) meets the plane; null when parallel or behind. */
    public static Point3d rayPlaneIntersection(Point3d p, Vector3d dir, Plane3d plane, double eps) {
        double t = linePlaneIntersectionT(p, dir, plane, eps);
        if (Double.isNaN(t) || t < -eps) return null;
        return Util3D.linePoint(p, dir, Math.max(t, 0));
    }

    /** Where segment p1-p2 crosses the plane; null when parallel to it or not reaching it. */
    public static Point3d lineSegPlaneIntersection(Point3d p1, Point3d p2, Plane3d plane, double eps) {
        double t = linePlaneIntersectionT(p1, Util3D.vector(p1, p2), plane, 1e-12);
        if (Double.isNaN(t) || t < -eps || t > 1 + eps) return null;
        return Util3D.linesegPoint(p1, p2, Util.clampT(t, 0, 1));
    }

    /** Where the line p1 + t*dirN meets the plane z = zval, into result; false when parallel. */
    public static boolean lineZPlaneIntersection(Point3d result, Point3d p1, Vector3d dirN, double zval, double eps) {
        if (Math.abs(dirN.z) <= eps) return false;
        double t = (zval - p1.z) / dirN.z;
        result.set(Util3D.linePoint(p1, dirN, t));
        return true;
    }

    // ---- boxes, spheres, capsules ----

    /** Parameters {tmin, tmax} where p + t*dir runs inside the box; null when it misses. */
    public static double[] lineAABoxIsect(Point3d p, Vector3d dir, Point3d min, Point3d max, double eps) {
        double tmin = Double.NEGATIVE_INFINITY, tmax = Double.POSITIVE_INFINITY;
        double[] o = { p.x, p.y, p.z }, d = { dir.x, dir.y, dir.z }, lo = { min.x, min.y, min.z }, hi = { max.x, max.y, max.z };
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) <= 1e-300) {
                if (o[i] < lo[i] - eps || o[i] > hi[i] + eps) return null;
            } else {
                double t1 = (lo[i] - eps - o[i]) / d[i], t2 = (hi[i] + eps - o[i]) / d[i];
                tmin = Math.max(tmin, Math.min(t1, t2));
                tmax = Math.min(tmax, Math.max(t1, t2));
                if (tmin > tmax) return null;
            }
        }
        return new double[] { tmin, tmax };
    }

    /** OUTSIDE when the sphere misses the box, INSIDE when the box lies within it, else INTERSECTS. */
    public static Containment testSphereAABB(Point3d c, double r, Point3d min, Point3d max) {
        double dx = Math.max(0, Math.max(min.x - c.x, c.x - max.x));
        double dy = Math.max(0, Math.max(min.y - c.y, c.y - max.y));
        double dz = Math.max(0, Math.max(min.z - c.z, c.z - max.z));
        if (dx * dx + dy * dy + dz * dz > r * r) return Containment.OUTSIDE;
        double fx = Math.max(Math.abs(min.x - c.x), Math.abs(max.x - c.x)), fy = Math.max(Math.abs(min.y - c.y), Math.abs(max.y - c.y)),
                fz = Math.max(Math.abs(min.z - c.z), Math.abs(max.z - c.z));
        return fx * fx + fy * fy + fz * fz <= r * r ? Containment.INSIDE : Containment.INTERSECTS;
    }

    /** Point of triangle abc nearest p. */
    public static Point3d nearestPointOnTri(Point3d a, Point3d b, Point3d c, Point3d p) {
        Vector3d ab = Util3D.vector(a, b), ac = Util3D.vector(a, c), ap = Util3D.vector(a, p);
        double d1 = ab.dot(ap), d2 = ac.dot(ap);
        if (d1 <= 0 && d2 <= 0) return new Point3d(a);
        Vector3d bp = Util3D.vector(b, p);
        double d3 = ab.dot(bp), d4 = ac.dot(bp);
        if (d3 >= 0 && d4 <= d3) return new Point3d(b);
        double vc = d1 * d4 - d3 * d2;
        if (vc <= 0 && d1 >= 0 && d3 <= 0) return Util3D.linePoint(a, ab, d1 / (d1 - d3));
        Vector3d cp = Util3D.vector(c, p);
        double d5 = ab.dot(cp), d6 = ac.dot(cp);
        if (d6 >= 0 && d5 <= d6) return new Point3d(c);
        double vb = d5 * d2 - d1 * d6;
        if (vb <= 0 && d2 >= 0 && d6 <= 0) return Util3D.linePoint(a, ac, d2 / (d2 - d6));
        double va = d3 * d6 - d5 * d4;
        if (va <= 0 && (d4 - d3) >= 0 && (d5 - d6) >= 0)
            return Util3D.linesegPoint(b, c, (d4 - d3) / ((d4 - d3) + (d5 - d6)));
        double den = va + vb + vc;
        if (den == 0) return new Point3d(a);
        double v = vb / den, w = vc / den;
        return new Point3d(a.x + ab.x * v + ac.x * w, a.y + ab.y * v + ac.y * w, a.z + ab.z * v + ac.z * w);
    }

    public static boolean testTriSphere(Point3d a, Point3d b, Point3d c, Point3d center, double radius) {
        return nearestPointOnTri(a, b, c, center).distanceSquared(center) <= radius * radius;
    }

    /** Entry and exit parameters (into t) of the ray o + t*v through the capsule around the segment centred on c along
     *  the unit axis a with length capLen, of radius r; false when the ray misses it. */
    public static boolean rayCapsuleIsect(double ox, double oy, double oz, double vx, double vy, double vz, double cx, double cy,
            double cz, double ax, double ay, double az, double capLen, double r, double[] t, double eps) {
        Point3d o = new Point3d(ox, oy, oz);
        Vector3d v = new Vector3d(vx, vy, vz), axis = new Vector3d(ax, ay, az);
        double h = capLen * 0.5;
        Point3d e1 = new Point3d(cx - ax * h, cy - ay * h, cz - az * h), e2 = new Point3d(cx + ax * h, cy + ay * h, cz + az * h);
        double tmin = Double.POSITIVE_INFINITY, tmax = Double.NEGATIVE_INFINITY;
        for (Point3d e : new Point3d[] { e1, e2 }) {
            double[] s = raySphere(o, v, e, r);
            if (s != null) {
                tmin = Math.min(tmin, s[0]);
                tmax = Math.max(tmax, s[1]);
            }
        }
        // cylinder part: distance to the axis line <= r while the axis parameter is within the segment
        Vector3d w = Util3D.vector(e1, o);
        Vector3d vp = new Vector3d(v), wp = new Vector3d(w);
        vp.scaleAdd(-v.dot(axis), axis, v);
        wp.scaleAdd(-w.dot(axis), axis, w);
        double A = vp.dot(vp), B = 2 * vp.dot(wp), C = wp.dot(wp) - r * r;
        if (A > 1e-300) {
            double disc = B * B - 4 * A * C;
            if (disc >= 0) {
                double sq = Math.sqrt(disc);
                for (double tc : new double[] { (-B - sq) / (2 * A), (-B + sq) / (2 * A) }) {
                    double s = w.dot(axis) + tc * v.dot(axis);
                    if (s >= -eps && s <= capLen + eps) {
                        tmin = Math.min(tmin, tc);
                        tmax = Math.max(tmax, tc);
                    }
                }
            }
        }
        if (tmin > tmax) return false;
        t[0] = tmin;
        t[1] = tmax;
        return true;
    }

    private static double[] raySphere(Point3d o, Vector3d v, Point3d c, double r) {
        Vector3d f = Util3D.vector(c, o);
        double a = v.dot(v), b = 2 * f.dot(v), cc = f.dot(f) - r * r;
        if (a == 0) return cc <= 0 ? new double[] { 0, 0 } : null;
        double disc = b * b - 4 * a * cc;
        if (disc < 0) return null;
        double s = Math.sqrt(disc);
        return new double[] { (-b - s) / (2 * a), (-b + s) / (2 * a) };
    }

    // ---- polygons ----

    /** Index of the axis dropped when projecting a polygon of this normal to 2D. */
    private static int dropAxis(Vector3d n) {
        return Util3D.getClosestAxis(n);
    }

    private static double u(Point3d p, int drop) { return drop == 0 ? p.y : p.x; }
    private static double v(Point3d p, int drop) { return drop == 2 ? p.y : p.z; }

    /** Classifies p (assumed in the polygon's plane) against a simple polygon, within eps of its boundary. */
    public static PointClassify classifyPolyPoint(double eps, Point3d p, Point3d[] poly) {
        if (poly.length < 3) return PointClassify.OUTSIDE;
        Vector3d n = Util3D.newellNormal(java.util.Arrays.asList(poly));
        int drop = dropAxis(n);
        for (int m = 0; m < poly.length; m++)
            if (distSqToNearestPtOnLineSeg(poly[m], poly[(m + 1) % poly.length], p) <= eps * eps)
                return PointClassify.ON_BOUNDARY;
        double px = u(p, drop), py = v(p, drop);
        boolean in = false;
        for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
            double xi = u(poly[i], drop), yi = v(poly[i], drop), xj = u(poly[j], drop), yj = v(poly[j], drop);
            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) in = !in;
        }
        return in ? PointClassify.INSIDE : PointClassify.OUTSIDE;
    }

    /** True when p lies in (or within eps of the boundary of) the simple polygon, in its plane's projection. */
    public static boolean pointInPoly(double eps, Point3d p, Point3d[] poly) {
        return classifyPolyPoint(eps, p, poly).positive;
    }

    public static PointClassify classifyConvexPolyPoint(double eps, Point3d p, Point3d[] poly) {
        return classifyPolyPoint(eps, p, poly);
    }

    /** True when the planar polygon meets the box (within eps). */
    public static boolean faceAABoxIsect(double eps, AABox box, Point3d[] poly) {
        AABox pb = new AABox(poly);
        if (!pb.intersects(box, eps)) return false;
        for (Point3d p : poly) if (box.contains(p, eps)) return true;
        for (int m = 0; m < poly.length; m++) {
            Point3d a = poly[m], b = poly[(m + 1) % poly.length];
            double[] r = lineAABoxIsect(a, Util3D.vector(a, b), box.getMin(), box.getMax(), eps);
            if (r != null && r[1] >= 0 && r[0] <= 1) return true;
        }
        if (poly.length < 3) return false;
        Plane3d plane = Util3D.simplePolygonPlane(java.util.Arrays.asList(poly), true, 0);
        if (plane == null) return false;
        Point3d[] v = box.getVerts();
        int[][] edges = { { 0, 1 }, { 1, 2 }, { 2, 3 }, { 3, 0 }, { 4, 5 }, { 5, 6 }, { 6, 7 }, { 7, 4 }, { 0, 4 }, { 1, 5 }, { 2, 6 }, { 3, 7 } };
        for (int[] e : edges) {
            Point3d ip = lineSegPlaneIntersection(v[e[0]], v[e[1]], plane, eps);
            if (ip != null && pointInPoly(eps, ip, poly)) return true;
        }
        return false;
    }

    /** True when two convex planar polygons overlap by more than eps (separating axis test). */
    public static boolean testConvexPolyConvexPoly(Point3d[] a, Plane3d pa, Point3d[] b, Plane3d pb, double eps) {
        List<Vector3d> axes = new ArrayList<>();
        Vector3d na = pa.getNormal(), nb = pb.getNormal();
        axes.add(na);
        axes.add(nb);
        for (Point3d[] poly : new Point3d[][] { a, b }) {
            for (int m = 0; m < poly.length; m++) {
                Vector3d e = Util3D.vector(poly[m], poly[(m + 1) % poly.length]);
                axes.add(Util3D.cross(e, na));
                axes.add(Util3D.cross(e, nb));
                for (int k = 0; k < (poly == a ? b.length : a.length); k++) {
                    Point3d[] o = poly == a ? b : a;
                    axes.add(Util3D.cross(e, Util3D.vector(o[k], o[(k + 1) % o.length])));
                }
            }
        }
        for (Vector3d ax : axes) {
            double len = ax.length();
            if (len < 1e-12) continue;
            ax.scale(1 / len);
            double amin = Double.MAX_VALUE, amax = -Double.MAX_VALUE, bmin = Double.MAX_VALUE, bmax = -Double.MAX_VALUE;
            for (Point3d p : a) { double d = ax.x * p.x + ax.y * p.y + ax.z * p.z; amin = Math.min(amin, d); amax = Math.max(amax, d); }
            for (Point3d p : b) { double d = ax.x * p.x + ax.y * p.y + ax.z * p.z; bmin = Math.min(bmin, d); bmax = Math.max(bmax, d); }
            if (amax <= bmin + eps || bmax <= amin + eps) return false;
        }
        return true;
    }

    /** Classifies p against the closed solid bounded by the polygons, by counting the polygons the ray p + t*dir
     *  (t > 0) crosses; null when the ray grazes a polygon's boundary or lies in its plane (ambiguous). */
    public static PointClassify testPointInSolid(RTree<? extends IPolygon> solid, boolean closed, Point3d p, Vector3d dir,
            double eps) {
        AABox bounds = solid.getBoundingBox();
        if (!bounds.isValid() || !bounds.contains(p, eps)) return PointClassify.OUTSIDE;
        double far = bounds.getMin().distance(bounds.getMax()) + p.distance(bounds.getCenter()) + 1;
        Vector3d dn = Util3D.normalize(dir);
        Point3d end = Util3D.linePoint(p, dn, far);
        AABox rayBox = new AABox(p, end);
        List<IPolygon> polys = new ArrayList<>();
        solid.find(rayBox, (poly, c) -> polys.add(poly));
        int crossings = 0;
        for (IPolygon poly : polys) {
            Plane3d plane = poly.getPlane(true);
            if (plane == null) continue;
            double dist = plane.distance(p);
            double t = linePlaneIntersectionT(p, dn, plane, 1e-9);
            if (Double.isNaN(t)) {
                if (Math.abs(dist) <= eps) return null;
                continue;
            }
            if (t <= eps) continue;
            Point3d ip = Util3D.linePoint(p, dn, t);
            PointClassify pc = poly.classify(ip, eps);
            if (pc == PointClassify.ON_BOUNDARY) return null;
            if (pc == PointClassify.INSIDE) crossings++;
        }
        return (crossings % 2 == 1) ? PointClassify.INSIDE : PointClassify.OUTSIDE;
    }
}
