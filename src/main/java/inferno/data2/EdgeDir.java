package inferno.data2;

/**
 * The direction in which an edge is crossed, relative to its winged edge: POS crosses from its
 * right triangle (t2) into its left triangle (t1), NEG the other way.
 */
public enum EdgeDir {
    POS, NEG;

    public EdgeDir reverse() {
        return this == POS ? NEG : POS;
    }

    /** The direction of crossing the edge into the given triangle, or null if it is not beside the edge. */
    public static EdgeDir getTo(WingedEdge edge, Tri tri) {
        // A null triangle gives null, not an exception.
        if (tri == null) return null;
        // t1 is tested first; if both sides are the same triangle, the result is POS, as in
        // getFrom.
        if (tri == edge.t1) return POS;
        if (tri == edge.t2) return NEG;
        return null;
    }

    /** The direction of crossing the edge out of the given triangle, or null if it is not beside the edge. */
    public static EdgeDir getFrom(WingedEdge edge, Tri tri) {
        if (tri == null) return null;
        if (tri == edge.t2) return POS;
        if (tri == edge.t1) return NEG;
        return null;
    }
}
