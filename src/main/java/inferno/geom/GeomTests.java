package inferno.geom;

import java.math.BigDecimal;

/**
 * Robust geometric predicates: a floating point result is used when its error bound shows that
 * its sign is right, otherwise the value is worked out exactly.
 */
public class GeomTests
{
	/** Half of the distance from 1.0 to the next double. */
	protected static final double epsilon = Math.ulp(1.0) / 2;
	/** Relative error bound of the fast orientation test. */
	protected static final double ccwerrboundA = (3.0 + 16.0 * epsilon) * epsilon;

	/**
	 * True if diff, the computed value of a - b, can be trusted: it is not zero and larger than
	 * the rounding error allowed by errbound.
	 */
	protected static boolean testDiff(double a, double b, double diff, double errbound)
	{
		return diff != 0 && Math.abs(diff) > errbound * (Math.abs(a) + Math.abs(b));
	}

	/**
	 * Twice the signed area of triangle a, b, c: positive if the points turn counterclockwise,
	 * negative if clockwise, and exactly 0 if they are colinear.
	 */
	public static double orient2d(double ax, double ay, double bx, double by, double cx, double cy)
	{
		double detleft = (ax - cx) * (by - cy);
		double detright = (ay - cy) * (bx - cx);
		double det = detleft - detright;
		double detsum = Math.abs(detleft) + Math.abs(detright);
		// The fast result is kept only when it beats the error bound on the two products; a zero
		// always takes the slow path.
		if (Math.abs(det) >= ccwerrboundA * detsum && det != 0)
			return det;
		return orient2dExact(ax, ay, bx, by, cx, cy);
	}

	private static double orient2dExact(double ax, double ay, double bx, double by, double cx, double cy)
	{
		// Slow path: BigDecimal differences and products are not rounded; only the final
		// doubleValue rounds.
		BigDecimal acx = BigDecimal.valueOf(ax).subtract(BigDecimal.valueOf(cx));
		BigDecimal bcy = BigDecimal.valueOf(by).subtract(BigDecimal.valueOf(cy));
		BigDecimal acy = BigDecimal.valueOf(ay).subtract(BigDecimal.valueOf(cy));
		BigDecimal bcx = BigDecimal.valueOf(bx).subtract(BigDecimal.valueOf(cx));
		return acx.multiply(bcy).subtract(acy.multiply(bcx)).doubleValue();
	}
}
