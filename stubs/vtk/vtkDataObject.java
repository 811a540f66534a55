// Small replacement of the VTK Java class vtk.vtkDataObject (pure Java), written from its callers.
package vtk;

/** Any data a filter takes or makes. */
public class vtkDataObject extends vtkObject {
}
