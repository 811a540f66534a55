package merlin.legacy.v0013.data.geom;

/** Older form of a 2D shape with an outline (before version 0.13). */
public abstract class AOutlinedShape extends AGeom {
	/**
	 * The id must stay 1 so stored shapes still match this class.
	 */
	private static final long serialVersionUID = 1L;
}
