package merlin.legacy.v0013.data.geom;

/** Older form of a 2D polyline (before version 0.13). */
public class PolyLine2d extends AGeom {
	/**
	 * The id must stay 1 so stored polylines still match this class.
	 */
	private static final long serialVersionUID = 1L;
}
