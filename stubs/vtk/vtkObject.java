// Small replacement of the VTK Java class vtk.vtkObject (pure Java, no native library), written
// from its callers in inferno.io.fdsout.
package vtk;

public class vtkObject {
    /** Releases the native objects whose Java objects are gone; all objects are Java ones here. */
    public static final vtkJavaMemoryManager JAVA_OBJECT_MANAGER = new vtkJavaMemoryManager();
}
