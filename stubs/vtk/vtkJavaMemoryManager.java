// Small replacement of the VTK Java memory manager (pure Java): with no native objects, the
// garbage collector of the JVM frees everything, so there is nothing to collect here.
package vtk;

public class vtkJavaMemoryManager {
    /** Deletes native objects no longer referenced from Java: there are none. */
    public void gc(boolean debug) {
    }
}
