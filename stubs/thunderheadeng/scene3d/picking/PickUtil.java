// Helper of the small replacement of the vendor package thunderheadeng.scene3d.picking: ray math.
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;

final class PickUtil {
    private PickUtil() {
    }

    /** Closest points of the ray p + s*u (s >= 0) and the line q + t*v; null when parallel. */
    static Point3d[] closestPoints(Point3d p, Vector3d u, Point3d q, Vector3d v) {
        Vector3d w = new Vector3d(p.x - q.x, p.y - q.y, p.z - q.z);
        double a = u.dot(u), b = u.dot(v), c = v.dot(v), d = u.dot(w), e = v.dot(w);
        double den = a * c - b * b;
        if (Math.abs(den) < 1e-12 * a * c)
            return null;
        double s = Math.max(0, (b * e - c * d) / den);
        double t = (e + b * s) / c;
        return new Point3d[] { along(p, u, s), along(q, v, t) };
    }

    static Point3d along(Point3d p, Vector3d v, double t) {
        return new Point3d(p.x + v.x * t, p.y + v.y * t, p.z + v.z * t);
    }

    /** Where the line p + t*dir meets the plane; null when parallel. Negative t allowed when both. */
    static Point3d isectPlane(Plane3d plane, Point3d p, Vector3d dir, boolean both) {
        double den = plane.x * dir.x + plane.y * dir.y + plane.z * dir.z;
        if (Math.abs(den) < 1e-12)
            return null;
        double t = -(plane.x * p.x + plane.y * p.y + plane.z * p.z + plane.w) / den;
        if (t < 0 && !both)
            return null;
        return along(p, dir, t);
    }

    /** Orthogonal projection of p onto the plane. */
    static Point3d projectOnPlane(Plane3d plane, Point3d p) {
        double nn = plane.x * plane.x + plane.y * plane.y + plane.z * plane.z;
        double t = -(plane.x * p.x + plane.y * p.y + plane.z * p.z + plane.w) / nn;
        return new Point3d(p.x + plane.x * t, p.y + plane.y * t, p.z + plane.z * t);
    }

    /** Orthogonal projection of p onto the line q + t*v. */
    static Point3d projectOnLine(Point3d q, Vector3d v, Point3d p) {
        double t = ((p.x - q.x) * v.x + (p.y - q.y) * v.y + (p.z - q.z) * v.z) / v.dot(v);
        return along(q, v, t);
    }
}
