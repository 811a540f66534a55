// Small replacement of the vendor class thunderheadeng.geometry.nmt.Vertex, written from its callers.
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/** A model vertex: its location, the edges that end at it, and the face it lies in when it has no edges. */
public class Vertex extends AModelObj {
    private static final long serialVersionUID = 1L;

    public Point3d loc;
    public final List<Edge> edges = new ArrayList<>();
    public Face face;

    public Vertex(Point3d loc) {
        this.loc = loc;
    }

    @Override
    public String toString() {
        return "Vertex" + loc;
    }
}
