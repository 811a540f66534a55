// Small replacement of the vendor class thunderheadeng.geometry.Util, written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/** Matrices, parameter clamping and unit helpers. */
public final class Util {
    private Util() {}

    public static Matrix4d translateMat(double x, double y, double z) {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        m.setTranslation(new Vector3d(x, y, z));
        return m;
    }

    public static Matrix4d scaleMat(double x, double y, double z) {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        m.m00 = x;
        m.m11 = y;
        m.m22 = z;
        return m;
    }

    /** Rotation by angle (radians, right hand rule) about the axis (ax, ay, az). */
    public static Matrix4d rotMat(double ax, double ay, double az, double angle) {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        m.setRotation(new AxisAngle4d(ax, ay, az, angle));
        return m;
    }

    /** Maps the local XY plane (z = 0) onto the plane: local z runs along the plane normal. */
    public static Matrix4d getLocalToWorldXform(Plane3d plane) {
        Vector3d n = plane.getNormal();
        n.normalize();
        Vector3d ref = Math.abs(n.z) > 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 0, 1);
        Vector3d u = new Vector3d(n);
        u.scale(-ref.dot(n));
        u.add(ref);
        u.normalize();
        Vector3d v = new Vector3d();
        v.cross(n, u);
        if (Math.abs(n.z) <= 0.9) {
            // keep local y pointing up for vertical planes: u horizontal, v upwards
            Vector3d h = new Vector3d();
            h.cross(new Vector3d(0, 0, 1), n);
            if (h.lengthSquared() > 0) {
                h.normalize();
                u.set(h);
                v.cross(n, u);
            }
        }
        javax.vecmath.Point3d o = plane.getPoint();
        return new Matrix4d(u.x, v.x, n.x, o.x, u.y, v.y, n.y, o.y, u.z, v.z, n.z, o.z, 0, 0, 0, 1);
    }

    public static Matrix4d getWorldToLocalXform(Plane3d plane) {
        Matrix4d m = getLocalToWorldXform(plane);
        m.invert();
        return m;
    }

    public static double clampT(double t, double min, double max) {
        return t < min ? min : (t > max ? max : t);
    }

    /** t clamped to [min,max] when within eps of that range, else NaN. */
    public static double clampTIfValid(double t, double min, double max, double eps) {
        if (Double.isNaN(t) || t < min - eps || t > max + eps) return Double.NaN;
        return clampT(t, min, max);
    }

    /** Clamps every value in place when all lie within eps of [min,max]; false (unchanged) otherwise. */
    public static boolean clampTIfValid(double[] ts, double min, double max, double eps) {
        for (double t : ts) if (Double.isNaN(t) || t < min - eps || t > max + eps) return false;
        clampTs(ts, min, max);
        return true;
    }

    public static void clampTs(double[] ts, double min, double max) {
        for (int m = 0; m < ts.length; m++) ts[m] = clampT(ts[m], min, max);
    }

    /** The pair ordered low to high (sorted in place). */
    public static double[] rectify(double[] range) {
        if (range != null && range.length >= 2 && range[0] > range[1]) {
            double t = range[0];
            range[0] = range[1];
            range[1] = t;
        }
        return range;
    }

    /** True when min - eps <= v <= max + eps. */
    public static boolean checkRange(double min, double max, double v, double eps) {
        return v >= min - eps && v <= max + eps;
    }

    public static double inchesToMeters(double in) {
        return in * 0.0254;
    }

    public static double feetToMeters(double ft) {
        return ft * 0.3048;
    }
}
