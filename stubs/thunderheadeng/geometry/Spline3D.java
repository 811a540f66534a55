// Small replacement of the vendor class thunderheadeng.geometry.Spline3D, written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Bezier curves from p1 (t=0) to p2 (t=1) with control points. */
public abstract class Spline3D implements IParametric3D {
    private static final long serialVersionUID = 1L;

    public abstract Point3d getP1();
    public abstract Point3d getC1();
    public abstract Point3d getC2();
    public abstract Point3d getP2();

    @Override public boolean isLinear() { return false; }

    /** Quadratic Bezier p1, c1, p2 (its only control point is both c1 and c2). */
    public static class Quadratic extends Spline3D {
        private static final long serialVersionUID = 1L;
        private final Point3d p1, c1, p2;

        public Quadratic(Point3d p1, Point3d c1, Point3d p2) {
            this.p1 = p1;
            this.c1 = c1;
            this.p2 = p2;
        }

        @Override public Point3d getP1() { return p1; }
        @Override public Point3d getC1() { return c1; }
        @Override public Point3d getC2() { return c1; }
        @Override public Point3d getP2() { return p2; }

        @Override public Point3d get(double t) {
            double s = 1 - t, a = s * s, b = 2 * s * t, c = t * t;
            return new Point3d(a * p1.x + b * c1.x + c * p2.x, a * p1.y + b * c1.y + c * p2.y, a * p1.z + b * c1.z + c * p2.z);
        }

        @Override public Vector3d getTangent(double t) {
            double s = 1 - t;
            return new Vector3d(2 * s * (c1.x - p1.x) + 2 * t * (p2.x - c1.x), 2 * s * (c1.y - p1.y) + 2 * t * (p2.y - c1.y),
                    2 * s * (c1.z - p1.z) + 2 * t * (p2.z - c1.z));
        }

        @Override public Quadratic transform(Matrix4d m) {
            return new Quadratic(Util3D.xform(m, p1), Util3D.xform(m, c1), Util3D.xform(m, p2));
        }

        @Override public Quadratic reverse() { return new Quadratic(p2, c1, p1); }
    }

    /** Cubic Bezier p1, c1, c2, p2. */
    public static class Cubic extends Spline3D {
        private static final long serialVersionUID = 1L;
        private final Point3d p1, c1, c2, p2;

        public Cubic(Point3d p1, Point3d c1, Point3d c2, Point3d p2) {
            this.p1 = p1;
            this.c1 = c1;
            this.c2 = c2;
            this.p2 = p2;
        }

        @Override public Point3d getP1() { return p1; }
        @Override public Point3d getC1() { return c1; }
        @Override public Point3d getC2() { return c2; }
        @Override public Point3d getP2() { return p2; }

        @Override public Point3d get(double t) {
            double s = 1 - t, a = s * s * s, b = 3 * s * s * t, c = 3 * s * t * t, d = t * t * t;
            return new Point3d(a * p1.x + b * c1.x + c * c2.x + d * p2.x, a * p1.y + b * c1.y + c * c2.y + d * p2.y,
                    a * p1.z + b * c1.z + c * c2.z + d * p2.z);
        }

        @Override public Vector3d getTangent(double t) {
            double s = 1 - t, a = 3 * s * s, b = 6 * s * t, c = 3 * t * t;
            return new Vector3d(a * (c1.x - p1.x) + b * (c2.x - c1.x) + c * (p2.x - c2.x),
                    a * (c1.y - p1.y) + b * (c2.y - c1.y) + c * (p2.y - c2.y),
                    a * (c1.z - p1.z) + b * (c2.z - c1.z) + c * (p2.z - c2.z));
        }

        @Override public Cubic transform(Matrix4d m) {
            return new Cubic(Util3D.xform(m, p1), Util3D.xform(m, c1), Util3D.xform(m, c2), Util3D.xform(m, p2));
        }

        @Override public Cubic reverse() { return new Cubic(p2, c2, c1, p1); }
    }
}
