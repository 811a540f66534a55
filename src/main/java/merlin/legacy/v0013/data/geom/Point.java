package merlin.legacy.v0013.data.geom;

/** Older form of a point (before version 0.13). */
public class Point extends AGeom {
	/**
	 * The id must stay 1 so stored points still match this class.
	 */
	private static final long serialVersionUID = 1L;
}
