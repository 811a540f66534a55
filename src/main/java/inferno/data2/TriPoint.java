package inferno.data2;

import inferno.geom.Inter;
import inferno.sim.steering.ITpSource;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * A point on the navigation mesh: the triangle that holds it, its location, and, when the point
 * lies on an edge of that triangle, the edge.
 */
public class TriPoint implements Serializable, ITpSource {
    private static final long serialVersionUID = 1L;

    public final Tri tri;
    public final Point3d p;
    /** The edge the point lies on, or null if it is not known to lie on one. */
    public final WingedEdge edge;

    public TriPoint(Tri tri, Point3d p) {
        this(tri, p, null);
    }

    public TriPoint(Tri tri, Point3d p, WingedEdge edge) {
        this.tri = tri;
        this.p = p;
        this.edge = edge;
    }

    /** The edge this point was made on, or null. */
    public WingedEdge getEdge() {
        return edge;
    }

    /**
     * The edge this point was made on, or else the edge of its triangle that the point lies on
     * within tol (measured in XY), or null.
     */
    public WingedEdge getEdge(double tol) {
        // A stored edge is returned without checking tol, and without a triangle there is nothing
        // to search.
        if (edge != null || tri == null) return edge;
        WingedEdge best = null;
        // Starting at tol lets only edges within tol qualify; because of <=, ties go to the later
        // edge.
        double bestDist = tol;
        for (WingedEdgeUse eu : tri.eu) {
            if (eu == null) continue;
            // Height is ignored, so an edge directly above or below can match.
            double dist = Inter.distToLineSeg2d(p, eu.wedge.p1(), eu.wedge.p2());
            if (dist <= bestDist) {
                bestDist = dist;
                best = eu.wedge;
            }
        }
        return best;
    }

    /** True if both points are in the same triangle and within tol of each other. */
    public boolean tolEquals(TriPoint o, double tol) {
        if (o == this) return true;
        if (o == null || o.tri != tri) return false;
        // The same Point3d object, or both null, counts as equal.
        if (p == o.p) return true;
        if (p == null || o.p == null) return false;
        // epsilonEquals tests each coordinate on its own, so tol bounds the largest axis
        // difference, not the straight-line distance.
        return p.epsilonEquals(o.p, tol);
    }

    /** A fixed point is its own source. */
    @Override
    public boolean isStatic() {
        return true;
    }

    @Override
    public TriPoint getTriPoint() {
        return this;
    }

    /** Equal to another fixed source at the same place in the same triangle. */
    @Override
    public boolean isEqual(ITpSource src) {
        // A tolerance of 0 requires identical coordinates in the same triangle.
        return src != null && src.isStatic() && tolEquals(src.getTriPoint(), 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof TriPoint)) return false;
        TriPoint o = (TriPoint) obj;
        // edge is ignored, so points differing only in their edge are equal; hashCode matches by
        // using tri and p alone.
        return o.tri == tri && java.util.Objects.equals(o.p, p);
    }

    @Override
    public int hashCode() {
        return 0x3a91 ^ java.util.Objects.hash(tri, p);
    }

    @Override
    public String toString() {
        return "TriPoint[" + p + (tri != null ? ", tri " + tri.id : "") + (edge != null ? ", edge " + edge.id : "") + "]";
    }
}
