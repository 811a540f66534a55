// Small replacement of the vendor class thunderheadeng.geometry.IParametric3D, written from its callers.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A 3D curve p(t), t running from 0 (start) to 1 (end). */
public interface IParametric3D extends Serializable {
    Point3d get(double t);

    /** Derivative dp/dt at t (not normalized). */
    Vector3d getTangent(double t);

    boolean isLinear();

    /** The curve moved by an affine transform. */
    IParametric3D transform(Matrix4d xform);

    /** The same curve run the other way. */
    IParametric3D reverse();

    /** The curve in the 2D frame of a plane, given the plane's world-to-local transform. */
    default IParametric2D projectToPlane(Plane3d plane, Matrix4d wlXform) {
        Point3d a = get(0), b = get(1);
        wlXform.transform(a);
        wlXform.transform(b);
        return new LineSeg2D(new javax.vecmath.Point2d(a.x, a.y), new javax.vecmath.Point2d(b.x, b.y));
    }

    default Point3d getMidpoint() {
        return get(0.5);
    }

    /** Arc length (sampled when not straight). */
    default double length() {
        if (isLinear()) return get(0).distance(get(1));
        double len = 0;
        Point3d prev = get(0);
        for (int m = 1; m <= 64; m++) {
            Point3d p = get(m / 64.0);
            len += prev.distance(p);
            prev = p;
        }
        return len;
    }

    default double lengthSq() {
        return get(0).distanceSquared(get(1));
    }
}
