// Interface of the geometry loader that the FDS/PSM import takes from another program at run time
// (written from its callers); PyroLoader reads an .fds file's obstructions into it.
package pyroloader;

import java.util.List;
import java.util.Map;

/** A node of a geometry tree: a geometry, a transform and child nodes. */
public interface IPyroGeomNode {
    /** Per-primitive-vertex element kinds. */
    final class Elem<T> {
        public final String name;
        public final Class<T> type;

        public Elem(String name, Class<T> type) {
            this.name = name;
            this.type = type;
        }
    }

    Elem<Boolean> CREASE = new Elem<>("crease", Boolean.class);
    Elem<Boolean> CCW = new Elem<>("ccw", Boolean.class);
    Elem<PyroPoint3d> NORMAL = new Elem<>("normal", PyroPoint3d.class);

    IPyroGeom getGeom();

    /** The 4x4 transform to the parent, row by row. */
    double[] getTransform();

    IPyroGeomNode[] getChildren();

    /** The elements of each primitive (one array per primitive, null for none). */
    <T> T[][] getElements(double[] parentXform, Elem<T> elem, List<IPyroPrimProps> props);

    /** The texture coordinates of each primitive, by UV set name. */
    Map<String, PyroPoint2d[][]> getUVElements(double[] parentXform, List<IPyroPrimProps> props);
}
