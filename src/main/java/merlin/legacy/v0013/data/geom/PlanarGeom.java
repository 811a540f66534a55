package merlin.legacy.v0013.data.geom;

/** Older form of a planar geometry (before version 0.13). */
public class PlanarGeom extends AGeom {
	/**
	 * The id must stay 1 so stored geometry still matches this class.
	 */
	private static final long serialVersionUID = 1L;
}
