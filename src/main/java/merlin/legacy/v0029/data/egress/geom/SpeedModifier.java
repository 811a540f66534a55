package merlin.legacy.v0029.data.egress.geom;

import java.io.Serializable;

/** Older form of the speed modifier of an obstacle (before version 0.30); part of older obstacles only. */
public class SpeedModifier implements Serializable {
	/**
	 * The id must stay 1 so stored modifiers still match this class.
	 */
	private static final long serialVersionUID = 1L;
}
