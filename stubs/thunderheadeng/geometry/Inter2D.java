// Small replacement of the vendor class thunderheadeng.geometry.Inter2D, written from its callers.
package thunderheadeng.geometry;

import java.util.function.ToDoubleFunction;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

/** 2D nearest-point and intersection tests. */
public final class Inter2D {
    private Inter2D() {}

    /** Parameter t of the point of the line (x,y) + t*(dx,dy) nearest (px,py). */
    public static double nearestTOnLine(double x, double y, double dx, double dy, double px, double py) {
        double lsq = dx * dx + dy * dy;
        if (lsq == 0) return 0;
        return ((px - x) * dx + (py - y) * dy) / lsq;
    }

    public static double nearestTOnLine(Point2d p, Vector2d dir, Point2d q) {
        return nearestTOnLine(p.x, p.y, dir.x, dir.y, q.x, q.y);
    }

    /** Parameter (0..1) of the point of segment l1-l2 nearest (px,py). */
    public static double nearestTOnLineSeg(double px, double py, double l1x, double l1y, double l2x, double l2y) {
        double t = nearestTOnLine(l1x, l1y, l2x - l1x, l2y - l1y, px, py);
        return t < 0 ? 0 : (t > 1 ? 1 : t);
    }

    public static double nearestTOnLineSeg(Point2d p, Point2d l1, Point2d l2) {
        return nearestTOnLineSeg(p.x, p.y, l1.x, l1.y, l2.x, l2.y);
    }

    public static double distSqToNearestPtOnLine(double x, double y, double dx, double dy, double px, double py) {
        double t = nearestTOnLine(x, y, dx, dy, px, py);
        return Util2D.distanceSq(x + dx * t, y + dy * t, px, py);
    }

    public static double distSqToNearestPtOnLineSeg(double l1x, double l1y, double l2x, double l2y, double px, double py) {
        double t = nearestTOnLineSeg(px, py, l1x, l1y, l2x, l2y);
        return Util2D.distanceSq(l1x + (l2x - l1x) * t, l1y + (l2y - l1y) * t, px, py);
    }

    /** Parameters {s, t} where (px,py)+s*(vx,vy) meets (qx,qy)+t*(wx,wy); null when parallel. */
    public static double[] isectLineLine(double px, double py, double vx, double vy, double qx, double qy, double wx, double wy,
            double eps) {
        double den = Util2D.cross(vx, vy, wx, wy);
        double scale = Math.sqrt((vx * vx + vy * vy) * (wx * wx + wy * wy));
        if (Math.abs(den) <= eps * scale || den == 0) return null;
        double dx = qx - px, dy = qy - py;
        return new double[] { Util2D.cross(dx, dy, wx, wy) / den, Util2D.cross(dx, dy, vx, vy) / den };
    }

    public static double[] isectLineLine(Point2d p, Vector2d v, Point2d q, Vector2d w, double eps) {
        return isectLineLine(p.x, p.y, v.x, v.y, q.x, q.y, w.x, w.y, eps);
    }

    /** Parameters {t1 <= t2} where (px,py)+t*(dx,dy) crosses the circle; null when it misses. */
    public static double[] lineCircleIsect(double px, double py, double dx, double dy, double cx, double cy, double r,
            double eps) {
        double a = dx * dx + dy * dy;
        if (a == 0) return null;
        double fx = px - cx, fy = py - cy;
        double b = 2 * (fx * dx + fy * dy);
        double c = fx * fx + fy * fy - r * r;
        double disc = b * b - 4 * a * c;
        if (disc < -eps) return null;
        double s = Math.sqrt(Math.max(0, disc));
        return new double[] { (-b - s) / (2 * a), (-b + s) / (2 * a) };
    }

    /** True when (px,py) lies in the convex polygon (either winding), within eps of its edges. */
    public static boolean pointInConvexPoly(double eps, ToDoubleFunction<Point3d> xf, ToDoubleFunction<Point3d> yf, double px,
            double py, Point3d[] poly) {
        int sign = 0;
        int n = poly.length;
        for (int m = 0; m < n; m++) {
            double ax = xf.applyAsDouble(poly[m]), ay = yf.applyAsDouble(poly[m]);
            double bx = xf.applyAsDouble(poly[(m + 1) % n]), by = yf.applyAsDouble(poly[(m + 1) % n]);
            double len = Math.hypot(bx - ax, by - ay);
            if (len == 0) continue;
            double c = Util2D.cross(bx - ax, by - ay, px - ax, py - ay) / len;
            if (Math.abs(c) <= eps) continue;
            int s = c > 0 ? 1 : -1;
            if (sign == 0) sign = s;
            else if (s != sign) return false;
        }
        return true;
    }
}
