// Small replacement of the vendor class thunderheadeng.geometry.objs.transform.TranslateXform, written from its callers.
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.Util;

/** Translation by (x, y, z). */
public class TranslateXform implements ITransform {
    private static final long serialVersionUID = 1L;

    public final double x, y, z;

    public TranslateXform(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public Matrix4d toMatrix(boolean inverse) {
        return inverse ? Util.translateMat(-x, -y, -z) : Util.translateMat(x, y, z);
    }

    @Override public boolean isIdentity() { return x == 0 && y == 0 && z == 0; }
    @Override public boolean isInvertible() { return true; }
}
