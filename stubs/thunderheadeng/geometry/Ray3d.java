// Small replacement of the vendor class thunderheadeng.geometry.Ray3d, written from its callers.
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Ray begin + t*dirN; t is a distance along the ray, up to maxDist. */
public class Ray3d implements IParametric3D {
    private static final long serialVersionUID = 1L;

    public final Point3d begin;
    public final Vector3d dir;
    public final double maxDist;

    public Ray3d(Point3d begin, Vector3d dirN, double maxDist) {
        this.begin = begin;
        this.dir = dirN;
        this.maxDist = maxDist;
    }

    @Override public Point3d get(double t) { return Util3D.linePoint(begin, dir, t); }
    @Override public Vector3d getTangent(double t) { return new Vector3d(dir); }
    @Override public boolean isLinear() { return true; }
    @Override public Ray3d transform(Matrix4d xform) { return new Ray3d(Util3D.xform(xform, begin), Util3D.xform(xform, dir), maxDist); }
    @Override public Ray3d reverse() { return new Ray3d(get(maxDist), Util3D.negate(dir), maxDist); }
}
