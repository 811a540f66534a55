// Small replacement of the vendor class thunderheadeng.geometry.nmt.EdgeUse, written from its callers.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/** An edge used by a face loop, run from v1 to v2 (orient true) or the other way. */
public class EdgeUse implements Serializable {
    private static final long serialVersionUID = 1L;

    public final Edge edge;
    public final boolean orient;

    public EdgeUse(Edge edge, boolean orient) {
        this.edge = edge;
        this.orient = orient;
    }

    public Vertex v1() {
        return orient ? edge.v1 : edge.v2;
    }

    public Vertex v2() {
        return orient ? edge.v2 : edge.v1;
    }

    /** The edge's curve in the direction of use. */
    public IParametric3D curve() {
        return orient ? edge.curve : edge.curve.reverse();
    }

    public Vector3d getTangent(double t) {
        return curve().getTangent(t);
    }

    public EdgeUse reverse() {
        return new EdgeUse(edge, !orient);
    }

    @Override
    public String toString() {
        return "EdgeUse[" + v1().loc + " -> " + v2().loc + "]";
    }
}
