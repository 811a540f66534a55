// Small replacement of the vendor class thunderheadeng.geometry.objs.transform.TransformInfo, written from its callers.
package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.objs.IDOF;

/** A transform with its matrix worked out once. */
public class TransformInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public final ITransform xform;
    private final Matrix4d d_matrix;
    private final boolean d_identity;

    public TransformInfo(ITransform xform) {
        this.xform = xform;
        this.d_matrix = xform.toMatrix(false);
        this.d_identity = xform.isIdentity();
    }

    public TransformInfo(Matrix4d matrix) {
        this(new MatrixXform(matrix));
    }

    /** A copy of the transform's matrix. */
    public Matrix4d getMatrix() {
        return new Matrix4d(d_matrix);
    }

    public boolean isIdentity() {
        return d_identity;
    }

    /** True when geometry with these degrees of freedom accepts this transform. */
    public boolean isAccepted(IDOF dof) {
        return dof.accept(this);
    }

    /** This transform applied after other. */
    public TransformInfo concatenate(ITransform other) {
        return new TransformInfo(xform.concatenate(other));
    }

    public TransformInfo concatenate(TransformInfo other) {
        return concatenate(other.xform);
    }
}
