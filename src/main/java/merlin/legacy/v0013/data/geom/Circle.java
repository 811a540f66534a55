package merlin.legacy.v0013.data.geom;

/** Older form of a circle (before version 0.13). */
public class Circle extends AOutlinedShape {
	/**
	 * The id must stay 1 so stored circles still match this class.
	 */
	private static final long serialVersionUID = 1L;
}
