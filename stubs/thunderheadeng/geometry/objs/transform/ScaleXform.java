// Small replacement of the vendor class thunderheadeng.geometry.objs.transform.ScaleXform, written from its callers.
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.Util;

/** Scale by (x, y, z) about the origin. */
public class ScaleXform implements ITransform {
    private static final long serialVersionUID = 1L;

    public final double x, y, z;

    public ScaleXform(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public Matrix4d toMatrix(boolean inverse) {
        return inverse ? Util.scaleMat(1 / x, 1 / y, 1 / z) : Util.scaleMat(x, y, z);
    }

    @Override public boolean isIdentity() { return x == 1 && y == 1 && z == 1; }
    @Override public boolean isInvertible() { return x != 0 && y != 0 && z != 0; }
}
