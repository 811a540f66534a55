// Small replacement of the vendor class thunderheadeng.geometry.objs.transform.RotateXform, written from its callers.
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util;

/** Rotation by angle (radians, right hand rule) about an axis through the origin. */
public class RotateXform implements ITransform {
    private static final long serialVersionUID = 1L;

    public final Vector3d axis;
    public final double angle;

    public RotateXform(double ax, double ay, double az, double angle) {
        this.axis = new Vector3d(ax, ay, az);
        if (axis.lengthSquared() > 0) axis.normalize();
        this.angle = angle;
    }

    @Override public Matrix4d toMatrix(boolean inverse) {
        return Util.rotMat(axis.x, axis.y, axis.z, inverse ? -angle : angle);
    }

    @Override public boolean isIdentity() { return angle == 0 || axis.lengthSquared() == 0; }
    @Override public boolean isInvertible() { return true; }
}
