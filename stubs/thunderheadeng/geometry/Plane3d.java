// Small replacement of the vendor class thunderheadeng.geometry.Plane3d, written from its callers.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The plane x*px + y*py + z*pz + w = 0; (x,y,z) is its normal, dot(p) the signed distance
 *  (scaled by the normal's length). */
public class Plane3d implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public double x, y, z, w;

    public Plane3d(double x, double y, double z, double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public Plane3d(Plane3d p) {
        this(p.x, p.y, p.z, p.w);
    }

    /** Plane through point with the given normal. */
    public Plane3d(Vector3d normal, Point3d point) {
        this(normal.x, normal.y, normal.z, -(normal.x * point.x + normal.y * point.y + normal.z * point.z));
    }

    /** Plane through counter-clockwise points (unit normal by the right hand rule). */
    public Plane3d(Point3d p1, Point3d p2, Point3d p3) {
        this(true, p1, p2, p3);
    }

    /** Plane of a polygon; its unit normal faces where the points run counter-clockwise (clockwise
     *  if ccw is false). */
    public Plane3d(boolean ccw, Point3d... pts) {
        Vector3d n = Util3D.newellNormal(java.util.Arrays.asList(pts));
        if (n.lengthSquared() > 0) n.normalize();
        if (!ccw) n.negate();
        Point3d c = new Point3d();
        for (Point3d p : pts) c.add(p);
        if (pts.length > 0) c.scale(1.0 / pts.length);
        x = n.x;
        y = n.y;
        z = n.z;
        w = -n.dot(new Vector3d(c));
    }

    public Vector3d getNormal() {
        return new Vector3d(x, y, z);
    }

    /** Signed distance of p (in units of the normal's length). */
    public double dot(Point3d p) {
        return x * p.x + y * p.y + z * p.z + w;
    }

    /** Signed distance of p, true distance even for a non-unit normal. */
    public double distance(Point3d p) {
        double len = Math.sqrt(x * x + y * y + z * z);
        return len == 0 ? dot(p) : dot(p) / len;
    }

    public Plane3d negate() {
        return new Plane3d(-x, -y, -z, -w);
    }

    /** The same plane with a unit normal. */
    public Plane3d normalize() {
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len == 0) return new Plane3d(this);
        return new Plane3d(x / len, y / len, z / len, w / len);
    }

    public boolean epsilonEquals(Plane3d p, double eps) {
        Plane3d a = normalize(), b = p.normalize();
        return Math.abs(a.x - b.x) <= eps && Math.abs(a.y - b.y) <= eps && Math.abs(a.z - b.z) <= eps
                && Math.abs(a.w - b.w) <= eps;
    }

    /** Closest point of the plane to p. */
    public Point3d projectOntoPlane(Point3d p) {
        double nsq = x * x + y * y + z * z;
        if (nsq == 0) return new Point3d(p);
        double d = dot(p) / nsq;
        return new Point3d(p.x - x * d, p.y - y * d, p.z - z * d);
    }

    /** The point of the plane nearest the origin. */
    public Point3d getPointOnPlane() {
        return getPoint();
    }

    /** Some point on the plane. */
    public Point3d getPoint() {
        return projectOntoPlane(new Point3d());
    }

    /** This plane moved by an affine transform. */
    public Plane3d transformBy(Matrix4d m) {
        Point3d p = Util3D.xform(m, getPoint());
        Matrix4d inv = new Matrix4d(m);
        inv.invert();
        inv.transpose();
        Vector3d n = new Vector3d(x, y, z);
        inv.transform(n);
        double len = Math.sqrt(x * x + y * y + z * z);
        double nl = n.length();
        if (nl > 0) n.scale(len / nl);
        return new Plane3d(n, p);
    }

    @Override
    public Plane3d clone() {
        return new Plane3d(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Plane3d)) return false;
        Plane3d p = (Plane3d) o;
        return p.x == x && p.y == y && p.z == z && p.w == w;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(x, y, z, w);
    }

    @Override
    public String toString() {
        return "Plane3d(" + x + ", " + y + ", " + z + ", " + w + ")";
    }
}
