// Small replacement of the VTK Java class vtk.vtkPointData (pure Java), written from its callers.
package vtk;

import java.util.ArrayList;
import java.util.List;

/** The arrays of values given at the points of a data set, in the order they were added. */
public class vtkPointData extends vtkObject {
    private final List<vtkDataArray> d_arrays = new ArrayList<>();

    /** Adds an array; one of the same name is replaced in place. */
    public void AddArray(vtkDataArray array) {
        for (int i = 0; i < d_arrays.size(); i++) {
            String name = d_arrays.get(i).GetName();
            if (name != null && name.equals(array.GetName())) {
                d_arrays.set(i, array);
                return;
            }
        }
        d_arrays.add(array);
    }

    public int GetNumberOfArrays() {
        return d_arrays.size();
    }

    public vtkDataArray GetArray(int ix) {
        return (ix < 0 || ix >= d_arrays.size()) ? null : d_arrays.get(ix);
    }

    public vtkDataArray GetArray(String name) {
        for (vtkDataArray a : d_arrays) {
            if (name.equals(a.GetName()))
                return a;
        }
        return null;
    }
}
