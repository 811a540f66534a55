package merlin.legacy.v0013.data.geom;

/** Older form of a convex polygon (before version 0.13). */
public class ConvexPoly extends AOutlinedShape {
	/**
	 * The id must stay 1 so stored polygons still match this class.
	 */
	private static final long serialVersionUID = 1L;
}
