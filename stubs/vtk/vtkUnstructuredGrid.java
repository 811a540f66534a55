// Small replacement of the VTK Java class vtk.vtkUnstructuredGrid (pure Java), written from its
// callers: only its points are used (as probe locations), it has no cells.
package vtk;

public class vtkUnstructuredGrid extends vtkDataSet {
    private vtkPoints d_points = new vtkPoints();

    public void SetPoints(vtkPoints points) {
        d_points = points;
    }

    @Override
    public int GetNumberOfPoints() {
        return d_points.GetNumberOfPoints();
    }

    @Override
    public double[] GetPoint(int ix) {
        return d_points.GetPoint(ix);
    }

    @Override
    Interp findInterp(double x, double y, double z) {
        return null;   // no cells
    }
}
