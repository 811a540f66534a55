// Small replacement of the vendor class thunderheadeng.geometry.objs.transform.ITransform, written from its callers.
package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** An affine transform of geometry. */
public interface ITransform extends Serializable {
    /** Moves points and vectors by a transform. */
    interface ITransformer {
        Point3d transformNew(Point3d p);

        Vector3d transformNew(Vector3d v);
    }

    /** The matrix of the transform, or of its inverse. */
    Matrix4d toMatrix(boolean inverse);

    default boolean isIdentity() {
        Matrix4d m = toMatrix(false);
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 4; c++) if (Math.abs(m.getElement(r, c) - (r == c ? 1 : 0)) > 1e-12) return false;
        return true;
    }

    default boolean isInvertible() {
        return Math.abs(toMatrix(false).determinant()) > 1e-300;
    }

    default TransformInfo getInfo() {
        return new TransformInfo(this);
    }

    /** This transform applied after other (matrix this * other). */
    default ITransform concatenate(ITransform other) {
        return TransformUtil.concat(this, other);
    }

    default ITransformer getTransformer() {
        Matrix4d m = toMatrix(false);
        return new ITransformer() {
            @Override public Point3d transformNew(Point3d p) {
                Point3d r = new Point3d(p);
                m.transform(r);
                return r;
            }

            @Override public Vector3d transformNew(Vector3d v) {
                Vector3d r = new Vector3d(v);
                m.transform(r);
                return r;
            }
        };
    }
}
