// Small replacement of the vendor class thunderheadeng.scene3d.picking.GeomType, written from its callers.
package thunderheadeng.scene3d.picking;

/** Kind of geometry a pick hit lies on. */
public enum GeomType {
    VERTEX(false, false),
    EDGE(false, false),
    FACE(true, false),
    FACE_EDGE(true, false),
    FACE_VERTEX(true, false),
    INFINITE(false, true);

    /** The hit comes from a face or its boundary. */
    public final boolean fromFace;
    /** The hit is derived (a midpoint, an intersection, a guide), not on stored geometry. */
    public final boolean isCalculated;

    GeomType(boolean fromFace, boolean isCalculated) {
        this.fromFace = fromFace;
        this.isCalculated = isCalculated;
    }
}
