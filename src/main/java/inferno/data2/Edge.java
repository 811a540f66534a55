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
        // t outside [0, 1] is not clamped and extrapolates past the ends.
        return new Point3d(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y), a.z + t * (b.z - a.z));
    }

    /** The fraction from n1 (0) to n2 (1), clamped to [0, 1], of the point nearest to p. */
    public double get(Point3d p) {
        Point3d a = n1.p, b = n2.p;
        double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        double len2 = dx * dx + dy * dy + dz * dz;
        // On a zero-length edge every point is equally near, so n1 (0) is returned instead of
        // dividing by zero.
        if (len2 == 0) return 0;
        // Projection onto the edge: a=(0,0,0), b=(2,0,0), p=(3,1,0) gives 6/4 = 1.5, clamped to 1.
        double t = ((p.x - a.x) * dx + (p.y - a.y) * dy + (p.z - a.z) * dz) / len2;
        return Math.max(0, Math.min(1, t));
    }

    public Point3d midpoint() {
        return get(0.5);
    }

    public double length() {
        // Length in 3D, z included.
        return n1.p.distance(n2.p);
    }

    @Override
    public String toString() {
        return "Edge[" + n1.p + "," + n2.p + "]";
    }
}
