package merlin.legacy.v0013.data.geom;

/** Older form of a circular arc (before version 0.13). */
public class CircularArc extends AGeom {
	/**
	 * The id must stay 1 so stored arcs still match this class.
	 */
	private static final long serialVersionUID = 1L;
}
