// Small replacement of the vendor class thunderheadeng.geometry.nmt.Edge, written from its callers.
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;

/** A model edge from v1 to v2 along its curve, and the faces it bounds (one entry per use). */
public class Edge extends AModelObj {
    private static final long serialVersionUID = 1L;

    public Vertex v1, v2;
    public IParametric3D curve;
    public final List<Face> faces = new ArrayList<>();

    public Edge(Vertex v1, Vertex v2) {
        this.v1 = v1;
        this.v2 = v2;
        this.curve = new LineSeg3D(v1.loc, v2.loc);
    }

    public double length() {
        return v1.loc.distance(v2.loc);
    }

    /** The other end of the edge. */
    public Vertex other(Vertex v) {
        return v == v1 ? v2 : v1;
    }

    @Override
    public String toString() {
        return "Edge[" + v1.loc + " - " + v2.loc + "]";
    }
}
