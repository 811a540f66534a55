package merlin.legacy.v0013.data.geom;

/** Older form of a ellipse (before version 0.13). */
public class Ellipse extends AOutlinedShape {
	/**
	 * The id must stay 1 so stored ellipses still match this class.
	 */
	private static final long serialVersionUID = 1L;
}
