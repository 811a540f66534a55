package inferno.sim;

import inferno.data2.SlopeSpeed;
import inferno.data2.Tri;
import inferno.data2.value.ConstFunction1d;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;

/**
 * Functions used by the movement model, with the SFPE handbook defaults: walking speed against
 * crowd density, and the speed on stairs against their slope (rise over run).
 */
public class KnownFuncs {

	private KnownFuncs() {}

	/**
	 * Speed (as a fraction of the free speed) against density (persons/m^2): free up to 0.54, then
	 * falling linearly, S = k (1 - 0.266 D), to a stop at 1/0.266 = 3.76.
	 */
	public static final IFunction1d SFPE_FUNDAMENTAL_DIAGRAM = PiecewiseFunction1d.newFunction(false,
			0.0, 1.0,
			0.54, 1.0,
			1 / 0.266, 0.0);

	/**
	 * Stair speed (as a fraction of the level speed, k = 1.40) against the stair slope: the SFPE
	 * k of 1.23, 1.08 and 1.00 for stairs of 6.5/12, 7/11 and 7.5/10 in. riser/tread.
	 */
	public static final IFunction1d SFPE_STAIR_FUNCTION = PiecewiseFunction1d.newFunction(false,
			6.5 / 12, 1.23 / 1.40,
			7.0 / 11, 1.08 / 1.40,
			7.5 / 10, 1.00 / 1.40);

	/** ramps are walked at level speed */
	public static final IFunction1d SFPE_RAMP_FUNCTION = new ConstFunction1d(1.0);

	/**
	 * Each function is passed twice, so both of SlopeSpeed's function pairs get the same SFPE
	 * curves.
	 */
	public static final SlopeSpeed SFPE_STAIR_SPEED = new SlopeSpeed(SFPE_STAIR_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM,
			SFPE_STAIR_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM);

	public static final SlopeSpeed SFPE_RAMP_SPEED = new SlopeSpeed(SFPE_RAMP_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM,
			SFPE_RAMP_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM);

	/** the value at x on the line through (x1, y1) and (x2, y2) */
	public static double linInterp(double x1, double y1, double x2, double y2, double x) {
		// Equal x values would divide by zero, so y1 is returned instead.
		if (x1 == x2)
			return y1;
		// Outside x1..x2 the line is extended. For example, (0, 0), (10, 5) at x = 4 gives 2.
		return y1 + (y2 - y1) * (x - x1) / (x2 - x1);
	}

	/** the number of persons that fit in the area at the density */
	public static int maxPersons(double area, double density) {
		// The small epsilon keeps a product meant to be whole from flooring one too low. For
		// example, 2.9999999999 gives 3, not 2.
		return (int) Math.floor(area * density + 1e-9);
	}

	/**
	 * The slope (rise over run) of the ground: the stair slope of a stair, else the triangle's own.
	 */
	public static double getTerrainSlope(Tri tri) {
		// A stair with stair data uses its nominal slope rather than the slope of the triangle.
		if (tri.terrain != null && tri.terrain.isStair() && tri.node.stairData != null)
			return tri.node.stairData.slope;
		return tri.actualSlope;
	}

	/** the speed fraction for the slope */
	public static double getSlopedSpeedFactor(IFunction1d frac, double slope) {
		return frac.get(slope);
	}
}
