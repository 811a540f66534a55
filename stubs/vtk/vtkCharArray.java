// Small replacement of the VTK Java class vtk.vtkCharArray (pure Java), written from its callers.
package vtk;

public class vtkCharArray extends vtkDataArray {
    private char[] d_values = new char[0];

    public void SetJavaArray(char[] values) {
        d_values = values.clone();
    }

    public char[] GetJavaArray() {
        return d_values.clone();
    }

    @Override
    protected int size() {
        return d_values.length;
    }

    @Override
    protected void allocate(int n, double fill) {
        d_values = new char[n];
        java.util.Arrays.fill(d_values, (char) fill);
    }

    @Override
    public double GetValueAsDouble(int ix) {
        return d_values[ix];
    }

    @Override
    public void SetValueFromDouble(int ix, double v) {
        d_values[ix] = (char) v;
    }

    @Override
    protected vtkDataArray newInstance() {
        return new vtkCharArray();
    }
}
