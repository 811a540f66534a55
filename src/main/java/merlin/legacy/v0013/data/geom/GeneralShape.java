package merlin.legacy.v0013.data.geom;

/** Older form of a general 2D shape (before version 0.13). */
public class GeneralShape extends AOutlinedShape {
	/**
	 * The id must stay 1 so stored shapes still match this class.
	 */
	private static final long serialVersionUID = 1L;
}
