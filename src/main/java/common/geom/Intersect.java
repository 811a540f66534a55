package common.geom;

import java.util.Arrays;

import javax.vecmath.Point3d;

/**
 * Plan view (XY) polygon helpers.
 */
public final class Intersect {

	/**
	 * Holds static helpers only; never instantiated.
	 */
	private Intersect() {}

	/**
	 * The convex hull of the points in XY, clockwise as seen from above, starting at the point
	 * with the lowest x (then lowest y). Points inside the hull or on its edges are left out.
	 */
	public static Point3d[] findConvexHull(Point3d[] points) {
		// Sorts a copy, so the caller's array keeps its order.
		Point3d[] p = points.clone();
		Arrays.sort(p, (a, b) -> a.x != b.x ? Double.compare(a.x, b.x) : Double.compare(a.y, b.y));
		int n = p.length;
		// With fewer than three points, the points come back sorted by x then y, not as a hull.
		if (n < 3) return p;
		// The lower chain pushes at most n points and the upper chain at most n - 1, so 2n slots
		// are enough.
		Point3d[] hull = new Point3d[2 * n];
		int k = 0;
		// lower then upper chain, counterclockwise (monotone chain)
		for (int i = 0; i < n; i++) {
			while (k >= 2 && cross(hull[k - 2], hull[k - 1], p[i]) <= 0) k--;
			hull[k++] = p[i];
		}
		for (int i = n - 2, t = k + 1; i >= 0; i--) {
			while (k >= t && cross(hull[k - 2], hull[k - 1], p[i]) <= 0) k--;
			hull[k++] = p[i];
		}
		// The upper chain ends by pushing p[0] again, so the last slot repeats the first and is
		// dropped.
		int size = k - 1;
		Point3d[] result = new Point3d[size];
		// reverse to clockwise, keeping the first point first
		result[0] = hull[0];
		for (int i = 1; i < size; i++) result[i] = hull[size - i];
		return result;
	}

	private static double cross(Point3d o, Point3d a, Point3d b) {
		return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
	}
}
