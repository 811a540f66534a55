// Small replacement of the VTK Java class vtk.vtkFloatArray (pure Java), written from its callers.
package vtk;

public class vtkFloatArray extends vtkDataArray {
    private float[] d_values = new float[0];

    /** Takes a copy of the values. */
    public void SetJavaArray(float[] values) {
        d_values = values.clone();
    }

    /** A copy of the values. */
    public float[] GetJavaArray() {
        return d_values.clone();
    }

    @Override
    protected int size() {
        return d_values.length;
    }

    @Override
    protected void allocate(int n, double fill) {
        d_values = new float[n];
        java.util.Arrays.fill(d_values, (float) fill);
    }

    @Override
    public double GetValueAsDouble(int ix) {
        return d_values[ix];
    }

    @Override
    public void SetValueFromDouble(int ix, double v) {
        d_values[ix] = (float) v;
    }

    @Override
    protected vtkDataArray newInstance() {
        return new vtkFloatArray();
    }
}
