// Small replacement of the vendor class thunderheadeng.geometry.Spline2D, written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.Point2d;

/** 2D Bezier curve through its control points (p1, controls..., p2). */
public class Spline2D extends AParametric2D {
    private static final long serialVersionUID = 1L;

    public final Point2d[] points;

    public Spline2D(Point2d... points) {
        this.points = points;
    }

    @Override
    public Point2d get(double t) {
        Point2d[] p = new Point2d[points.length];
        for (int m = 0; m < p.length; m++) p[m] = new Point2d(points[m]);
        for (int k = p.length - 1; k > 0; k--)
            for (int m = 0; m < k; m++) p[m].interpolate(p[m], p[m + 1], t);
        return p.length > 0 ? p[0] : new Point2d();
    }

    @Override
    public boolean isLinear() {
        return points.length <= 2;
    }

    /** Cubic Bezier p1, c1, c2, p2. */
    public static class Cubic extends Spline2D {
        private static final long serialVersionUID = 1L;

        public Cubic(Point2d p1, Point2d c1, Point2d c2, Point2d p2) {
            super(p1, c1, c2, p2);
        }
    }

    /** Quadratic Bezier p1, c1, p2. */
    public static class Quadratic extends Spline2D {
        private static final long serialVersionUID = 1L;

        public Quadratic(Point2d p1, Point2d c1, Point2d p2) {
            super(p1, c1, p2);
        }
    }
}
