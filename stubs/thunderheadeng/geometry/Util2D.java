// Small replacement of the vendor class thunderheadeng.geometry.Util2D, written from its callers.
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/** Small 2D vector helpers. */
public final class Util2D {
    private Util2D() {}

    public static Vector2d vector(Point2d from, Point2d to) {
        return new Vector2d(to.x - from.x, to.y - from.y);
    }

    /** Normalizes v in place when longer than eps and returns its length before; returns 0 (leaving v as it is)
     *  when it is not longer than eps. */
    public static double safeNormalize(Vector2d v, double eps) {
        double len = v.length();
        if (len <= eps || len == 0) return 0;
        v.scale(1.0 / len);
        return len;
    }

    public static double cross(double ax, double ay, double bx, double by) {
        return ax * by - ay * bx;
    }

    public static double cross(Vector2d a, Vector2d b) {
        return cross(a.x, a.y, b.x, b.y);
    }

    /** Signed angle (-PI..PI) turning from a to b, positive counter-clockwise. */
    public static double sAngle(double ax, double ay, double bx, double by) {
        return Math.atan2(cross(ax, ay, bx, by), ax * bx + ay * by);
    }

    /** Signed angle (-PI..PI) turning from a to b, positive counter-clockwise. */
    public static double angle(Vector2d a, Vector2d b) {
        return sAngle(a.x, a.y, b.x, b.y);
    }

    public static double distanceSq(double x1, double y1, double x2, double y2) {
        double dx = x2 - x1, dy = y2 - y1;
        return dx * dx + dy * dy;
    }

    public static Point2d linePoint(Point2d p, Vector2d dir, double t) {
        return new Point2d(p.x + dir.x * t, p.y + dir.y * t);
    }

    public static Point2d linePoint(Point2d p1, Point2d p2, double t) {
        return new Point2d(p1.x + (p2.x - p1.x) * t, p1.y + (p2.y - p1.y) * t);
    }

    public static Point2d round(Point2d p, int places) {
        double f = Math.pow(10, places);
        return new Point2d(Math.round(p.x * f) / f, Math.round(p.y * f) / f);
    }

    /** Signed area, positive for counter-clockwise points. */
    public static double simplePolygonArea(Point2d[] pts) {
        double a = 0;
        for (int m = 0; m < pts.length; m++) {
            Point2d p = pts[m], q = pts[(m + 1) % pts.length];
            a += p.x * q.y - q.x * p.y;
        }
        return a * 0.5;
    }

    /** Random unit vector. */
    public static Vector2d newRandomVec2D(Random r) {
        double a = r.nextDouble() * 2 * Math.PI;
        return new Vector2d(Math.cos(a), Math.sin(a));
    }

    /** Random unit vector (never zero). */
    public static Vector2d newRandomNonZeroVec2D(Random r) {
        return newRandomVec2D(r);
    }

    /** Convex hull, counter-clockwise (Andrew's monotone chain). */
    public static List<Point2d> convexHull(Collection<Point2d> points) {
        List<Point2d> pts = new ArrayList<>(points);
        pts.sort((a, b) -> a.x != b.x ? Double.compare(a.x, b.x) : Double.compare(a.y, b.y));
        int n = pts.size();
        if (n < 3) return pts;
        Point2d[] h = new Point2d[2 * n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            while (k >= 2 && turn(h[k - 2], h[k - 1], pts.get(i)) <= 0) k--;
            h[k++] = pts.get(i);
        }
        for (int i = n - 2, t = k + 1; i >= 0; i--) {
            while (k >= t && turn(h[k - 2], h[k - 1], pts.get(i)) <= 0) k--;
            h[k++] = pts.get(i);
        }
        List<Point2d> r = new ArrayList<>();
        for (int i = 0; i < k - 1; i++) r.add(h[i]);
        return r;
    }

    private static double turn(Point2d o, Point2d a, Point2d b) {
        return cross(a.x - o.x, a.y - o.y, b.x - o.x, b.y - o.y);
    }

    /** Minimum-area enclosing rectangle (4 corners, counter-clockwise); one side lies on a hull edge. */
    public static Point2d[] getMinimumBoundingBox(Collection<Point2d> points) {
        List<Point2d> hull = convexHull(points);
        Point2d[] best = null;
        double bestArea = Double.MAX_VALUE;
        int n = hull.size();
        for (int i = 0; i < Math.max(n, 1); i++) {
            double ux = 1, uy = 0;
            if (n >= 2) {
                Point2d a = hull.get(i), b = hull.get((i + 1) % n);
                double len = Math.hypot(b.x - a.x, b.y - a.y);
                if (len == 0) continue;
                ux = (b.x - a.x) / len;
                uy = (b.y - a.y) / len;
            }
            double minU = Double.MAX_VALUE, maxU = -Double.MAX_VALUE, minV = Double.MAX_VALUE, maxV = -Double.MAX_VALUE;
            for (Point2d p : hull) {
                double u = p.x * ux + p.y * uy, v = -p.x * uy + p.y * ux;
                minU = Math.min(minU, u); maxU = Math.max(maxU, u);
                minV = Math.min(minV, v); maxV = Math.max(maxV, v);
            }
            double area = (maxU - minU) * (maxV - minV);
            if (area < bestArea) {
                bestArea = area;
                best = new Point2d[] {
                    new Point2d(minU * ux - minV * uy, minU * uy + minV * ux),
                    new Point2d(maxU * ux - minV * uy, maxU * uy + minV * ux),
                    new Point2d(maxU * ux - maxV * uy, maxU * uy + maxV * ux),
                    new Point2d(minU * ux - maxV * uy, minU * uy + maxV * ux) };
            }
        }
        if (best == null) best = new Point2d[] { new Point2d(), new Point2d(), new Point2d(), new Point2d() };
        return best;
    }
}
