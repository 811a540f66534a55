// Small replacement of the vendor class thunderheadeng.geometry.objs.transform.MatrixXform, written from its callers.
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

/** A transform given by its matrix. */
public class MatrixXform implements ITransform {
    private static final long serialVersionUID = 1L;

    public final Matrix4d matrix;

    public MatrixXform(Matrix4d matrix) {
        this.matrix = new Matrix4d(matrix);
    }

    @Override public Matrix4d toMatrix(boolean inverse) {
        Matrix4d m = new Matrix4d(matrix);
        if (inverse) m.invert();
        return m;
    }
}
