package inferno.geom;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.logging.Level;
import java.util.logging.Logger;

import thunderheadeng.delaunay.GeomTests;

public class PreciseGeom
extends GeomTests
{
	private static final Logger LOGGER = Logger.getLogger(PreciseGeom.class.getName());
	
	/**
	 * Determines if two lines intersect, and stores t values for the parameterized lines.
	 * Falls back to exact arithmetic when the floating point result may be inaccurate.
	 * 
	 * @param st array of size 2 set to the two parameterization t's for each line on intersection
	 * @return true if the lines intersect
	 */
	public static boolean isectLineLine(
		double p1x, double p1y,
		double p2x, double p2y,
		double p3x, double p3y,
		double p4x, double p4y,
		double[] st
	) {
		// The st array must hold at least two entries; on success st[0] and st[1] receive the
		// parameters of the first and second line.
		assert st.length >= 2;
		
		double v1x = p2x - p1x;
		double v1y = p2y - p1y;
		
		double v2x = p4x - p3x;
		double v2y = p4y - p3y;
		
		double detleft = ( v2y )*( v1x );
		double detright = ( v2x )*( v1y );
		double denom = detleft - detright;
		
		// Zero or unreliable floating-point differences (checked against the counter-clockwise
		// error bound) switch to exact BigDecimal arithmetic.
		if( denom == 0 ||
			! testDiff(p2x, p1x, v1x, ccwerrboundA) ||
			! testDiff(p2y, p1y, v1y, ccwerrboundA) ||
			! testDiff(p4x, p3x, v2x, ccwerrboundA) ||
			! testDiff(p4y, p3y, v2y, ccwerrboundA) ||
			! testDiff(detleft, detright, denom, ccwerrboundA)
		) {
			try {
				return isectLineLineBig(p1x, p1y, p2x, p2y, p3x, p3y, p4x, p4y, st);
			} catch( Throwable t ) {
				// Any failure in the exact path is logged and reported as no intersection, leaving
				// st unchanged.
				LOGGER.log(Level.INFO, t.toString(), t);
				return false;
			}
		}
		
		double idenom = 1.0 / denom;
		
		double ydiff = p1y - p3y;
		double xdiff = p1x - p3x;
		// Cramer's rule. Lines p1 + t1*v1 and p3 + t2*v2 meet where both parameters solve the 2x2
		// system with determinant denom.
		double t1 = (v2x*ydiff - v2y*xdiff)*idenom;
		double t2 = (v1x*ydiff - v1y*xdiff)*idenom;
		
		st[0] = t1;
		st[1] = t2;
		
		return true;
	}
	
	/**
	 * Line-line intersection computed with BigDecimal arithmetic.
	 * 
	 * @return true if the lines are not parallel
	 * @throws ArithmeticException
	 */
	static public boolean isectLineLineBig(
		double l1ax, double l1ay,
		double l1bx, double l1by,
		double l2ax, double l2ay,
		double l2bx, double l2by,
		double st[]
	) throws ArithmeticException {
		// Subtraction and multiplication of decimal doubles stay exact with unlimited precision.
		// Only the final division is rounded.
		MathContext mc = MathContext.UNLIMITED;
		
		BigDecimal l1bxd, l1byd,l2bxd,l2byd,l1axd,l1ayd,l2axd,p2yd;
		l1bxd = BigDecimal.valueOf(l1bx);
		l1byd = BigDecimal.valueOf(l1by);
		l2bxd = BigDecimal.valueOf(l2bx);
		l2byd = BigDecimal.valueOf(l2by);
		l1axd = BigDecimal.valueOf(l1ax);
		l1ayd = BigDecimal.valueOf(l1ay);
		l2axd = BigDecimal.valueOf(l2ax);
		p2yd = BigDecimal.valueOf(l2ay);
		
		BigDecimal v1xd, v1yd, v2xd, v2yd, denom;
		
		v1xd = l1bxd.subtract(l1axd, mc);
		v1yd = l1byd.subtract(l1ayd, mc);
		v2xd = l2bxd.subtract(l2axd, mc);
		v2yd = l2byd.subtract(p2yd, mc);
		
		denom = ( v2yd ).multiply( v1xd, mc )
			.subtract( v2xd.multiply( v1yd, mc ), mc );
		
		// An exactly zero determinant means parallel or colinear lines; st is left untouched.
		if( denom.compareTo(BigDecimal.ZERO) == 0 ) {
			return false;
		}
		
		BigDecimal ydiff = l1ayd.subtract(p2yd, mc);
		BigDecimal xdiff = l1axd.subtract(l2axd, mc);
		BigDecimal t1 = (v2xd.multiply(ydiff, mc)).subtract( v2yd.multiply(xdiff, mc), mc );
		BigDecimal t2 = (v1xd.multiply(ydiff, mc)).subtract( v1yd.multiply(xdiff, mc), mc );
		
		
		// Division can give an infinite expansion, so it is rounded to 34 digits before converting
		// to double.
		t1 = t1.divide(denom, MathContext.DECIMAL128);
		t2 = t2.divide(denom, MathContext.DECIMAL128);
		
		st[0] = t1.doubleValue();
		st[1] = t2.doubleValue();
		
		return true;
	}
}
