package merlin.geom;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.objs.LineSeg;

/**
 * The units model geometry is stored in, and helpers for spans along edges.
 */
public final class Geometry {

	/**
	 * Geometry is stored in SI units. The other units are derived from metres, seconds and
	 * radians.
	 */
	public static final Unit LENGTH_UNIT = SI.METER;
	public static final Unit AREA_UNIT = LENGTH_UNIT.pow(2);
	public static final Unit ANGLE_UNIT = SI.RADIAN;
	public static final Unit VEL_UNIT = LENGTH_UNIT.divide(SI.SECOND);
	public static final Unit ACCEL_UNIT = LENGTH_UNIT.divide(SI.SECOND.pow(2));

	private Geometry() {
	}

	/**
	 * Fits the span t1..t2 (parameters along the edge, in either order) into minT..maxT. With
	 * slide the span is moved to fit and keeps its width when it can; without it the span is
	 * clipped.
	 *
	 * @param minWidth the smallest width (in the edge's length unit) the result may have
	 * @return the span as {low t, high t}, or null when it is empty or narrower than minWidth
	 */
	public static double[] getEdgeSegment(LineSeg edge, double t1, double t2, double minT, double maxT,
			double minWidth, boolean slide) {
		double lo = Math.min(t1, t2);
		double hi = Math.max(t1, t2);
		if (slide) {
			if (lo < minT) {
				// Slides the span to fit. For example, 0.8..1.2 in 0..1 becomes 0.6..1.0 and keeps
				// its width of 0.4.
				hi += minT - lo;
				lo = minT;
			}
			if (hi > maxT) {
				lo -= hi - maxT;
				hi = maxT;
			}
		}
		// A span wider than minT..maxT slides past minT, and this clamp trims it to the whole
		// range. For example, -0.5..1.5 gives 0..1.
		lo = Math.max(lo, minT);
		hi = Math.min(hi, maxT);
		// Without slide, a span lying wholly outside the range ends up inverted or empty.
		if (hi <= lo)
			return null;
		// The width is in length units: a parameter width times the edge length. For example, 0.1
		// on a 5 m edge is 0.5 m.
		if ((hi - lo) * edge.length() < minWidth)
			return null;
		return new double[] { lo, hi };
	}
}
