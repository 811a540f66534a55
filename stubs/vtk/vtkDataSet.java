// Small replacement of the VTK Java class vtk.vtkDataSet (pure Java), written from its callers.
package vtk;

/** Data with points in space and values at those points. */
public abstract class vtkDataSet extends vtkDataObject {
    private vtkPointData d_pointData = new vtkPointData();

    public abstract int GetNumberOfPoints();

    public abstract double[] GetPoint(int ix);

    public vtkPointData GetPointData() {
        return d_pointData;
    }

    void setPointData(vtkPointData pd) {
        d_pointData = pd;
    }

    /**
     * The points of the cell that holds (x, y, z) with their interpolation weights, or null when
     * no cell holds it.
     */
    abstract Interp findInterp(double x, double y, double z);

    /** Point indices and their weights. */
    static final class Interp {
        final int[] ids;
        final double[] weights;

        Interp(int[] ids, double[] weights) {
            this.ids = ids;
            this.weights = weights;
        }
    }
}
