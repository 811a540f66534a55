// Small replacement of the VTK Java class vtk.vtkDataArray (pure Java), written from its callers.
package vtk;

/** A named array of tuples of numbers, components stored one after another. */
public abstract class vtkDataArray extends vtkObject {
    private String d_name;
    private int d_numComps = 1;

    public void SetName(String name) {
        d_name = name;
    }

    public String GetName() {
        return d_name;
    }

    public void SetNumberOfComponents(int n) {
        // Unlike VTK, n is not clamped to at least 1; 0 breaks GetNumberOfTuples.
        d_numComps = n;
    }

    public int GetNumberOfComponents() {
        return d_numComps;
    }

    /** How many values are stored. */
    protected abstract int size();

    /** Resizes to n values, all set to fill. */
    protected abstract void allocate(int n, double fill);

    public abstract double GetValueAsDouble(int ix);

    public abstract void SetValueFromDouble(int ix, double v);

    public int GetNumberOfTuples() {
        return size() / d_numComps;
    }

    public double GetComponent(int tuple, int comp) {
        return GetValueAsDouble(tuple * d_numComps + comp);
    }

    /** The first component of a tuple. */
    public double GetTuple1(int tuple) {
        return GetComponent(tuple, 0);
    }

    /** A new empty array of the same type, name and components. */
    protected abstract vtkDataArray newInstance();

    vtkDataArray newLike(int numTuples, double fill) {
        vtkDataArray a = newInstance();
        a.SetName(d_name);
        a.SetNumberOfComponents(d_numComps);
        a.allocate(numTuples * d_numComps, fill);
        return a;
    }
}
