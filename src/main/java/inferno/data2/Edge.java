package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * A mesh edge between two vertices, from n1 to n2.
 */
public class Edge implements Serializable {
    private static final long serialVersionUID = 1L;

    public final Vertex n1;
    public final Vertex n2;

    public Edge(Vertex n1, Vertex n2) {
        this.n1 = n1;
        this.n2 = n2;
    }

    /** The point at fraction t from n1 (t = 0) to n2 (t = 1). */
    public Point3d get(double t) {
        Point3d a = n1.p, b = n2.p;
        return new Point3d(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y), a.z + t * (b.z - a.z));
    }

    public Point3d midpoint() {
        return get(0.5);
    }

    public double length() {
        return n1.p.distance(n2.p);
    }

    @Override
    public String toString() {
        return "Edge[" + n1.p + "," + n2.p + "]";
    }
}
