// Small replacement of the VTK Java class vtk.vtkPoints (pure Java), written from its callers.
package vtk;

/** Point coordinates, kept in an array of 3-component tuples. */
public class vtkPoints extends vtkObject {
    private vtkDataArray d_data = new vtkFloatArray();

    public void SetData(vtkDataArray data) {
        // VTK logs and ignores this; here it throws.
        if (data.GetNumberOfComponents() != 3)
            throw new IllegalArgumentException("Points need 3 components, not " + data.GetNumberOfComponents());
        d_data = data;
    }

    public int GetNumberOfPoints() {
        return d_data.GetNumberOfTuples();
    }

    public double[] GetPoint(int ix) {
        return new double[] { d_data.GetComponent(ix, 0), d_data.GetComponent(ix, 1), d_data.GetComponent(ix, 2) };
    }
}
