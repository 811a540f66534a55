/*
 * Pairs a triangle, which may be null, with one of its winged edges and derives the edge's
 * direction relative to that triangle.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.Objects;

public class TriEdge implements Serializable
{
        static final long serialVersionUID = 1L;

    public final Tri tri;
    public final WingedEdge edge;

    public TriEdge(Tri tri, WingedEdge edge)
    {
        this.tri = tri;
        this.edge = edge;
    }

    @Override
    public int hashCode() {
        // Null members hash as 0, in line with the null-tolerant equals below.
        return Objects.hashCode(tri) + Objects.hashCode(edge);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (!(obj instanceof TriEdge))
            return false;
        TriEdge edge = (TriEdge)obj;
        return Objects.equals(tri, edge.tri)
            && Objects.equals(this.edge, edge.edge);
    }

    public EdgeDir getDirTo() { return EdgeDir.getTo(edge, tri); }
    public EdgeDir getDirFrom() { return EdgeDir.getFrom(edge, tri); }
    /**
     * With no triangle, it asks the edge for an adjacent triangle, passing null.
     */
    public Tri getValidTri() { return (tri == null) ? edge.getAdjTri(null) : tri; }
}
