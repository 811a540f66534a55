package merlin.legacy.v0013.data.geom;

/** Older form of a 2D line segment (before version 0.13). */
public class LineSeg2d extends AGeom {
	/**
	 * The id must stay 1 so stored segments still match this class.
	 */
	private static final long serialVersionUID = 1L;
}
