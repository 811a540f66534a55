/*
 * Holds two flags for idle steering, avoidOthers and isCollidable, which can be built from a
 * WaitMode's avoid and collide.
 */
package inferno.data2.seekarea;

import common.data.WaitMode;

import java.io.Serializable;

public class IdleParams implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final IdleParams DEFAULT = new IdleParams(true, true);

	public final boolean avoidOthers, isCollidable;

	public IdleParams(boolean avoidOthers, boolean isCollidable) {
		this.avoidOthers = avoidOthers;
		this.isCollidable = isCollidable;
	}
	
	/**
	 * Returns the shared DEFAULT instance when both mode flags are true, so equal inputs may yield
	 * the same object.
	 */
	public static IdleParams from(WaitMode mode) {
		if (mode.avoid && mode.collide) {
			return DEFAULT;
		}
		return new IdleParams(mode.avoid, mode.collide);
	}

}
