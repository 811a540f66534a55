// Small replacement of the vendor class thunderheadeng.geometry.TriInterpolator3d, written from its callers.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Linear interpolation of values given at a triangle's corners (barycentric weights). */
public class TriInterpolator3d implements Serializable {
    private static final long serialVersionUID = 1L;

    public final Point3d p1, p2, p3;
    private final Vector3d d_e1, d_e2;
    private final double d_d00, d_d01, d_d11, d_den;

    public TriInterpolator3d(Point3d p1, Point3d p2, Point3d p3) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        d_e1 = Util3D.vector(p1, p2);
        d_e2 = Util3D.vector(p1, p3);
        d_d00 = d_e1.dot(d_e1);
        d_d01 = d_e1.dot(d_e2);
        d_d11 = d_e2.dot(d_e2);
        d_den = d_d00 * d_d11 - d_d01 * d_d01;
    }

    /** Barycentric weights {w1, w2, w3} of p projected onto the triangle's plane. */
    public double[] getWeights(Point3d p) {
        if (d_den == 0) return new double[] { 1, 0, 0 };
        Vector3d v = Util3D.vector(p1, p);
        double d20 = v.dot(d_e1), d21 = v.dot(d_e2);
        double b = (d_d11 * d20 - d_d01 * d21) / d_den;
        double c = (d_d00 * d21 - d_d01 * d20) / d_den;
        return new double[] { 1 - b - c, b, c };
    }

    public double interpolate(double v1, double v2, double v3, Point3d p) {
        double[] w = getWeights(p);
        return w[0] * v1 + w[1] * v2 + w[2] * v3;
    }

    /** Gradient (in the triangle's plane) of the linear field with the corner values. */
    public Vector3d gradient(double v1, double v2, double v3) {
        Vector3d g = new Vector3d();
        if (d_den == 0) return g;
        double a = v2 - v1, b = v3 - v1;
        double ca = (d_d11 * a - d_d01 * b) / d_den, cb = (d_d00 * b - d_d01 * a) / d_den;
        g.scaleAdd(ca, d_e1, g);
        g.scaleAdd(cb, d_e2, g);
        return g;
    }
}
