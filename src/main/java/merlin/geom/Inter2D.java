package merlin.geom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import thunderheadeng.geometry.IParametric2D;

/** 2D intersections and angles (in the xy plane). */
public final class Inter2D {

	/** Pieces a curved boundary curve is split into when it is intersected. */
	private static final int CURVE_PIECES = 32;

	private Inter2D() {
	}

	/**
	 * The angle (radians, counter-clockwise positive, -pi..pi) from the direction center->from to
	 * the direction center->to, in the xy plane.
	 */
	public static double getAngle(Point3d center, Point3d from, Point3d to) {
		double ax = from.x - center.x, ay = from.y - center.y;
		double bx = to.x - center.x, by = to.y - center.y;
		// atan2 of the cross product over the dot product gives the signed angle. For example,
		// from (1,0) to (0,1) about the origin gives pi/2.
		return Math.atan2(ax * by - ay * bx, ax * bx + ay * by);
	}

	/**
	 * The spans of the line start + t * dir that lie inside a closed boundary made of the given
	 * curves, as {t begin, t end} pairs in increasing t (even-odd rule).
	 */
	public static List<double[]> trimLineToPoly(List<? extends IParametric2D> poly, Point2d start, Vector2d dir,
			double tol) {
		List<Double> ts = new ArrayList<>();
		for (IParametric2D curve : poly) {
			// Curved boundaries are approximated by 32 chords, so crossings on them are found only
			// to chord accuracy.
			int pieces = curve.isLinear() ? 1 : CURVE_PIECES;
			Point2d a = curve.get(0);
			for (int i = 1; i <= pieces; i++) {
				Point2d b = curve.get((double) i / pieces);
				// A piece's end point is counted only on a curve's last piece, so joints inside a
				// curve count once. The joint between two curves can still appear twice, which the
				// merge below removes.
				double t = isectLineSeg(start, dir, a, b, i == pieces);
				if (!Double.isNaN(t))
					ts.add(t);
				a = b;
			}
		}
		Collections.sort(ts);
		// a crossing at a shared end point of two pieces is one crossing
		double dirLen = dir.length();
		List<Double> unique = new ArrayList<>();
		for (double t : ts)
			if (unique.isEmpty() || Math.abs(t - unique.get(unique.size() - 1)) * dirLen > tol)
				unique.add(t);
		List<double[]> spans = new ArrayList<>();
		// Crossings pair up as entry and exit. For example, 1,3,5,7 give 1..3 and 5..7. An
		// unpaired last crossing is dropped.
		for (int i = 0; i + 1 < unique.size(); i += 2)
			spans.add(new double[] { unique.get(i), unique.get(i + 1) });
		return spans;
	}

	/** The line parameter where the line crosses the segment a..b (end b counted when lastPiece), or NaN. */
	private static double isectLineSeg(Point2d p, Vector2d d, Point2d a, Point2d b, boolean lastPiece) {
		double ex = b.x - a.x, ey = b.y - a.y;
		double den = d.x * ey - d.y * ex;
		// A parallel or near-parallel segment gives no crossing, even when it overlaps the line.
		if (Math.abs(den) < 1e-15)
			return Double.NaN;
		double wx = a.x - p.x, wy = a.y - p.y;
		// Solved by Cramer's rule: t is along the line, and s runs from 0 to 1 along the segment.
		double t = (wx * ey - wy * ex) / den;
		double s = (wx * d.y - wy * d.x) / den;
		if (s < 0 || s > 1 || (s == 1 && !lastPiece))
			return Double.NaN;
		return t;
	}
}
