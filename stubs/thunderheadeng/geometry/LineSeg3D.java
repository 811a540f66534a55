// Small replacement of the vendor class thunderheadeng.geometry.LineSeg3D, written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Straight segment from p1 (t=0) to p2 (t=1). */
public class LineSeg3D implements IParametric3D, Cloneable {
    private static final long serialVersionUID = 1L;

    public final Point3d p1, p2;

    public LineSeg3D(Point3d p1, Point3d p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    @Override public Point3d get(double t) { return Util3D.linesegPoint(p1, p2, t); }
    @Override public Vector3d getTangent(double t) { return Util3D.vector(p1, p2); }
    @Override public boolean isLinear() { return true; }
    @Override public LineSeg3D transform(Matrix4d xform) { return new LineSeg3D(Util3D.xform(xform, p1), Util3D.xform(xform, p2)); }
    @Override public LineSeg3D reverse() { return new LineSeg3D(p2, p1); }
    @Override public Point3d getMidpoint() { return Util3D.getMidPoint(p1, p2); }
    @Override public double lengthSq() { return p1.distanceSquared(p2); }
    public double length() { return p1.distance(p2); }

    @Override
    public LineSeg3D clone() {
        return new LineSeg3D(new Point3d(p1), new Point3d(p2));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LineSeg3D && ((LineSeg3D) o).p1.equals(p1) && ((LineSeg3D) o).p2.equals(p2);
    }

    @Override
    public int hashCode() {
        return p1.hashCode() * 31 + p2.hashCode();
    }

    @Override
    public String toString() {
        return "LineSeg3D(" + p1 + ", " + p2 + ")";
    }
}
