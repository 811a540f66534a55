package common.geom;

import javax.vecmath.Vector3d;

/**
 * Angles between directions in the plan view.
 */
public final class Trig {

	private Trig() {}

	/**
	 * The signed angle in the XY plane from ref to v, counterclockwise positive, from -pi to pi.
	 */
	public static double angle(Vector3d ref, Vector3d v) {
		// Cross and dot carry the same length factors, so atan2 cancels them and gives the angle;
		// z is ignored.
		return Math.atan2(ref.x * v.y - ref.y * v.x, ref.x * v.x + ref.y * v.y);
	}
}
