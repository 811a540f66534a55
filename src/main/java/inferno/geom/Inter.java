package inferno.geom;

import inferno.data2.IAgentBodyShape;
import inferno.data2.PolygonShape;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Vector arithmetic and intersection tests used by the simulator. Methods ending in Eq change
 * their first argument and return it; the others return new objects.
 */
public final class Inter
{
	private Inter() {}

	// ---- vector arithmetic ----

	public static Vector3d vector(Point3d from, Point3d to) {
		return new Vector3d(to.x - from.x, to.y - from.y, to.z - from.z);
	}

	public static Vector3d add(Vector3d a, Vector3d b) {
		return new Vector3d(a.x + b.x, a.y + b.y, a.z + b.z);
	}

	public static Point3d add(Point3d p, Vector3d v) {
		return new Point3d(p.x + v.x, p.y + v.y, p.z + v.z);
	}

	public static Vector3d sub(Vector3d a, Vector3d b) {
		return new Vector3d(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	public static Vector3d scale(Vector3d v, double s) {
		return new Vector3d(v.x * s, v.y * s, v.z * s);
	}

	public static Vector3d scaleEq(Vector3d v, double s) {
		v.scale(s);
		return v;
	}

	/** A unit vector along v, or a zero vector if v has no length. */
	public static Vector3d normalize(Vector3d v) {
		return normalizeEq(new Vector3d(v));
	}

	public static Vector3d normalizeEq(Vector3d v) {
		double len = v.length();
		if (len > 0) v.scale(1 / len);
		return v;
	}

	public static double dist(Point3d a, Point3d b) {
		return a.distance(b);
	}

	/** The angle between two vectors, from 0 to pi. */
	public static double angleAbs(Vector3d a, Vector3d b) {
		double la = a.length(), lb = b.length();
		if (la == 0 || lb == 0) return 0;
		double c = a.dot(b) / (la * lb);
		return Math.acos(Math.max(-1, Math.min(1, c)));
	}

	/** Turns t in place about the vertical axis through center by angle radians (counterclockwise). */
	public static void rotateTuple2D(Tuple3d t, double angle, Tuple3d center) {
		double c = Math.cos(angle), s = Math.sin(angle);
		double dx = t.x - center.x, dy = t.y - center.y;
		t.x = center.x + c * dx - s * dy;
		t.y = center.y + s * dx + c * dy;
	}

	// ---- points and segments ----

	/** The fraction along a-b, clamped to [0, 1], of the point nearest to p. */
	private static double tOnSeg(Point3d p, Point3d a, Point3d b) {
		double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
		double len2 = dx * dx + dy * dy + dz * dz;
		if (len2 == 0) return 0;
		double t = ((p.x - a.x) * dx + (p.y - a.y) * dy + (p.z - a.z) * dz) / len2;
		return Math.max(0, Math.min(1, t));
	}

	public static Point3d nearPointOnLineSeg(Point3d p, Point3d a, Point3d b) {
		double t = tOnSeg(p, a, b);
		return new Point3d(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y), a.z + t * (b.z - a.z));
	}

	public static double nearDistToLineSeg(Point3d p, Point3d a, Point3d b) {
		return p.distance(nearPointOnLineSeg(p, a, b));
	}

	/** Distance in XY from p to segment a-b. */
	public static double distToLineSeg2d(Point3d p, Point3d a, Point3d b) {
		return Math.sqrt(distSqToLineSeg2d(p.x, p.y, a.x, a.y, b.x, b.y));
	}

	private static double distSqToLineSeg2d(double px, double py, double ax, double ay, double bx, double by) {
		double dx = bx - ax, dy = by - ay;
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / len2));
		double ex = ax + t * dx - px, ey = ay + t * dy - py;
		return ex * ex + ey * ey;
	}

	/** True if p lies inside polygon poly in XY (even-odd rule); points on the outline count as inside. */
	public static boolean pointInPoly2d(Point3d p, Point3d[] poly) {
		boolean inside = false;
		for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
			Point3d a = poly[i], b = poly[j];
			if (distSqToLineSeg2d(p.x, p.y, a.x, a.y, b.x, b.y) == 0) return true;
			if ((a.y > p.y) != (b.y > p.y)
					&& p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x)
				inside = !inside;
		}
		return inside;
	}

	/**
	 * Closest points of the lines p1 + s*d1 and p2 + t*d2. Sets out1 (on the first line) and out2
	 * (on the second), either of which may be null. Returns false if the lines are parallel
	 * within tol (compared with the squared sine of their angle times their squared lengths).
	 */
	public static boolean lineLineProximity(Point3d p1, Vector3d d1, Point3d p2, Vector3d d2, Point3d out1, Point3d out2, double tol) {
		double[] st = lineLineParams(p1, d1, p2, d2, tol);
		if (st == null) return false;
		if (out1 != null) out1.set(p1.x + st[0] * d1.x, p1.y + st[0] * d1.y, p1.z + st[0] * d1.z);
		if (out2 != null) out2.set(p2.x + st[1] * d2.x, p2.y + st[1] * d2.y, p2.z + st[1] * d2.z);
		return true;
	}

	private static double[] lineLineParams(Point3d p1, Vector3d d1, Point3d p2, Vector3d d2, double tol) {
		double a = d1.dot(d1), b = d1.dot(d2), c = d2.dot(d2);
		double rx = p1.x - p2.x, ry = p1.y - p2.y, rz = p1.z - p2.z;
		double d = d1.x * rx + d1.y * ry + d1.z * rz;
		double e = d2.x * rx + d2.y * ry + d2.z * rz;
		double denom = a * c - b * b;
		if (denom <= tol * Math.max(1e-300, a * c) || denom == 0) return null;
		double s = (b * e - c * d) / denom;
		double t = (a * e - b * d) / denom;
		return new double[] { s, t };
	}

	/**
	 * Closest points of segments a1-a2 and b1-b2 when they are reached inside both segments
	 * (within tol of their ends). Sets outA and outB (either may be null) and returns true in
	 * that case; returns false if the segments are parallel or the closest points of their lines
	 * lie outside them.
	 */
	public static boolean lineSegLineSegProximity(Point3d a1, Point3d a2, Point3d b1, Point3d b2, Point3d outA, Point3d outB, double tol) {
		Vector3d da = vector(a1, a2), db = vector(b1, b2);
		double[] st = lineLineParams(a1, da, b1, db, 1e-12);
		if (st == null) return false;
		if (st[0] < -tol || st[0] > 1 + tol || st[1] < -tol || st[1] > 1 + tol) return false;
		double s = Math.max(0, Math.min(1, st[0])), t = Math.max(0, Math.min(1, st[1]));
		if (outA != null) outA.set(a1.x + s * da.x, a1.y + s * da.y, a1.z + s * da.z);
		if (outB != null) outB.set(b1.x + t * db.x, b1.y + t * db.y, b1.z + t * db.z);
		return true;
	}

	/**
	 * Where the ray p + t*v (t >= 0) crosses segment a-b, all in one plane (XY is used). Sets
	 * t[0] to the ray parameter and t[1] to the segment parameter. Returns null if they do not
	 * cross within eps.
	 */
	public static Point3d copRayLineSeg(Point3d p, Vector3d v, Point3d a, Point3d b, double[] t, double eps) {
		double ex = b.x - a.x, ey = b.y - a.y;
		double denom = v.x * ey - v.y * ex;
		if (denom == 0) return null;
		double wx = a.x - p.x, wy = a.y - p.y;
		double s = (wx * ey - wy * ex) / denom;
		double u = (wx * v.y - wy * v.x) / denom;
		if (s < -eps || u < -eps || u > 1 + eps) return null;
		t[0] = Math.max(0, s);
		t[1] = Math.max(0, Math.min(1, u));
		return new Point3d(p.x + t[0] * v.x, p.y + t[0] * v.y, p.z + t[0] * v.z);
	}

	/** Where the line p + t*dir meets the plane, or null if it is parallel to it within tol. */
	public static Point3d linePlane(Point3d p, Vector3d dir, Plane3d plane, double tol) {
		double denom = plane.x * dir.x + plane.y * dir.y + plane.z * dir.z;
		if (Math.abs(denom) <= tol || denom == 0) return null;
		double t = -plane.dot(p) / denom;
		return new Point3d(p.x + t * dir.x, p.y + t * dir.y, p.z + t * dir.z);
	}

	/** True if p lies within tol of the plane and inside (or on) triangle a, b, c in XY within tol. */
	public static boolean pointOnPoly(Point3d p, Plane3d plane, double tol, Point3d a, Point3d b, Point3d c) {
		if (plane.distance(p) > tol) return false;
		Point3d[] tri = { a, b, c };
		if (pointInPoly2d(p, tri)) return true;
		double tolSq = tol * tol;
		return distSqToLineSeg2d(p.x, p.y, a.x, a.y, b.x, b.y) <= tolSq
				|| distSqToLineSeg2d(p.x, p.y, b.x, b.y, c.x, c.y) <= tolSq
				|| distSqToLineSeg2d(p.x, p.y, c.x, c.y, a.x, a.y) <= tolSq;
	}

	/** True if the line through p along dirN meets the box (min, max). */
	public static boolean lineAABB(Point3d p, Vector3d dirN, Point3d min, Point3d max) {
		double tmin = Double.NEGATIVE_INFINITY, tmax = Double.POSITIVE_INFINITY;
		double[] o = { p.x, p.y, p.z }, d = { dirN.x, dirN.y, dirN.z };
		double[] lo = { min.x, min.y, min.z }, hi = { max.x, max.y, max.z };
		for (int i = 0; i < 3; i++) {
			if (d[i] == 0) {
				if (o[i] < lo[i] || o[i] > hi[i]) return false;
				continue;
			}
			double t1 = (lo[i] - o[i]) / d[i], t2 = (hi[i] - o[i]) / d[i];
			tmin = Math.max(tmin, Math.min(t1, t2));
			tmax = Math.min(tmax, Math.max(t1, t2));
			if (tmin > tmax) return false;
		}
		return true;
	}

	// ---- polygons in XY ----

	private static boolean segsCross2d(Point3d a, Point3d b, Point3d c, Point3d d, double tol) {
		double d1 = cross2d(c, d, a), d2 = cross2d(c, d, b), d3 = cross2d(a, b, c), d4 = cross2d(a, b, d);
		if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) return true;
		double tolSq = tol * tol;
		return distSqToLineSeg2d(a.x, a.y, c.x, c.y, d.x, d.y) <= tolSq
				|| distSqToLineSeg2d(b.x, b.y, c.x, c.y, d.x, d.y) <= tolSq
				|| distSqToLineSeg2d(c.x, c.y, a.x, a.y, b.x, b.y) <= tolSq
				|| distSqToLineSeg2d(d.x, d.y, a.x, a.y, b.x, b.y) <= tolSq;
	}

	private static double cross2d(Point3d a, Point3d b, Point3d p) {
		return (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
	}

	/** True if segment a-b touches polygon poly (within tol) in XY, crossing its outline or lying inside it. */
	public static boolean isectLineSegPoly(Point3d a, Point3d b, Point3d[] poly, double tol) {
		for (int i = 0; i < poly.length; i++)
			if (segsCross2d(a, b, poly[i], poly[(i + 1) % poly.length], tol)) return true;
		return poly.length > 2 && (pointInPoly2d(a, poly) || pointInPoly2d(b, poly));
	}

	/** True if two polygons overlap in XY (within tol). */
	private static boolean polysOverlap2d(Point3d[] p1, Point3d[] p2, double tol) {
		for (int i = 0; i < p1.length; i++)
			if (isectLineSegPoly(p1[i], p1[(i + 1) % p1.length], p2, tol)) return true;
		return p1.length > 0 && p2.length > 2 && pointInPoly2d(p1[0], p2)
				|| p2.length > 0 && p1.length > 2 && pointInPoly2d(p2[0], p1);
	}

	/** True if two convex quadrilaterals overlap in XY (touching within tol counts). */
	public static boolean testRectRect2d(Point3d[] r1, Point3d[] r2, double tol) {
		return polysOverlap2d(r1, r2, tol);
	}

	/**
	 * Sweeps convex polygon poly1 along dir against convex polygon poly2 (separating axes in XY).
	 * On overlap sets t[0] and t[1] to the first and last multiples of dir at which they touch,
	 * and returns true if that interval reaches t >= 0.
	 */
	public static boolean movingCPolyCPoly2d(Point3d[] poly1, Vector3d dir, Point3d[] poly2, double[] t, double tol) {
		double tEnter = Double.NEGATIVE_INFINITY, tExit = Double.POSITIVE_INFINITY;
		for (int k = 0; k < 2; k++) {
			Point3d[] poly = k == 0 ? poly1 : poly2;
			for (int i = 0; i < poly.length; i++) {
				Point3d a = poly[i], b = poly[(i + 1) % poly.length];
				double nx = -(b.y - a.y), ny = b.x - a.x;
				double len = Math.hypot(nx, ny);
				if (len == 0) continue;
				nx /= len;
				ny /= len;
				double min1 = Double.POSITIVE_INFINITY, max1 = Double.NEGATIVE_INFINITY;
				for (Point3d p : poly1) { double d = p.x * nx + p.y * ny; min1 = Math.min(min1, d); max1 = Math.max(max1, d); }
				double min2 = Double.POSITIVE_INFINITY, max2 = Double.NEGATIVE_INFINITY;
				for (Point3d p : poly2) { double d = p.x * nx + p.y * ny; min2 = Math.min(min2, d); max2 = Math.max(max2, d); }
				double speed = dir.x * nx + dir.y * ny;
				// poly1 projected moves by speed*t; overlap needs min1+speed*t <= max2 and max1+speed*t >= min2
				if (Math.abs(speed) <= 1e-15) {
					if (max1 < min2 - tol || min1 > max2 + tol) return false;
					continue;
				}
				double ta = (min2 - tol - max1) / speed, tb = (max2 + tol - min1) / speed;
				tEnter = Math.max(tEnter, Math.min(ta, tb));
				tExit = Math.min(tExit, Math.max(ta, tb));
				if (tEnter > tExit) return false;
			}
		}
		if (tExit < 0) return false;
		t[0] = tEnter;
		t[1] = tExit;
		return true;
	}

	// ---- agent body shapes ----

	private static Point3d[] outline(IAgentBodyShape s) {
		return s instanceof PolygonShape ? ((PolygonShape) s).getPoints() : new Point3d[] { s.getCenter() };
	}

	private static double rounding(IAgentBodyShape s) {
		return s instanceof PolygonShape ? 0 : s.getOccRadius();
	}

	/** True if the two shapes overlap in XY. */
	public static boolean shapesOverlap(IAgentBodyShape s1, IAgentBodyShape s2) {
		return shapesOverlap(s1, s2, 0);
	}

	/** True if the two shapes, grown by tol, overlap in XY. */
	public static boolean shapesOverlap(IAgentBodyShape s1, IAgentBodyShape s2, double tol) {
		return getOccGap(s1, s2) <= tol;
	}

	/**
	 * The gap in XY between the outlines of two shapes; 0 or less if they overlap (for two
	 * cylinders, the negative overlap depth).
	 */
	public static double getOccGap(IAgentBodyShape s1, IAgentBodyShape s2) {
		Point3d[] p1 = outline(s1), p2 = outline(s2);
		double r = rounding(s1) + rounding(s2);
		if (p1.length > 2 && p2.length > 2 && polysOverlap2d(p1, p2, 0)) return 0;
		if (p1.length > 2 && pointInPoly2d(p2[0], p1) || p2.length > 2 && pointInPoly2d(p1[0], p2)) return -r;
		double best = Double.POSITIVE_INFINITY;
		for (int i = 0; i < p1.length; i++)
			for (int j = 0; j < p2.length; j++) {
				Point3d a = p1[i], b = p1[(i + 1) % p1.length], c = p2[j], d = p2[(j + 1) % p2.length];
				best = Math.min(best, distSqToLineSeg2d(a.x, a.y, c.x, c.y, d.x, d.y));
				best = Math.min(best, distSqToLineSeg2d(c.x, c.y, a.x, a.y, b.x, b.y));
			}
		return Math.sqrt(best) - r;
	}

	/**
	 * The distance between the centers of two shapes, across the path of one of them, at which
	 * they just pass each other.
	 */
	public static double getDistToMoveFromPath(IAgentBodyShape s1, IAgentBodyShape s2) {
		double r1 = s1 instanceof PolygonShape ? s1.getEnclosingRadius() : s1.getOccRadius();
		double r2 = s2 instanceof PolygonShape ? s2.getEnclosingRadius() : s2.getOccRadius();
		return r1 + r2;
	}

	/**
	 * The first time at which two shapes moving at constant velocities touch in XY, or positive
	 * infinity if they never do. Shapes that already overlap (by more than tol; two polygons at
	 * any depth) give a hit only while they still close in: for two cylinders the (negative) time
	 * at which they met, else 0.
	 */
	public static double getOccCollision(IAgentBodyShape s1, Vector3d v1, IAgentBodyShape s2, Vector3d v2, double tol) {
		Point3d[] p1 = outline(s1), p2 = outline(s2);
		double r = rounding(s1) + rounding(s2);
		double vx = v1.x - v2.x, vy = v1.y - v2.y;
		if (p1.length == 1 && p2.length == 1) {
			// two cylinders: |dp + dv t| = r
			double dx = p1[0].x - p2[0].x, dy = p1[0].y - p2[0].y;
			double a = vx * vx + vy * vy, b = 2 * (dx * vx + dy * vy), c = dx * dx + dy * dy - r * r;
			double disc = b * b - 4 * a * c;
			if (a == 0 || disc < 0) return Double.POSITIVE_INFINITY;
			double sq = Math.sqrt(disc);
			double t1 = (-b - sq) / (2 * a), t2 = (-b + sq) / (2 * a);
			if (t2 < 0) return Double.POSITIVE_INFINITY;
			if (t1 < 0) return b < 0 ? t1 : Double.POSITIVE_INFINITY;
			return t1;
		}
		if (vx * vx + vy * vy == 0) return Double.POSITIVE_INFINITY;
		double gap0 = getOccGap(s1, s2);
		// two polygons give a gap of 0 at any overlap depth: they close in while their centers near
		boolean polys = p1.length > 2 && p2.length > 2;
		if (polys && gap0 <= 0) {
			Point3d c1 = s1.getCenter(), c2 = s2.getCenter();
			return (c2.x - c1.x) * vx + (c2.y - c1.y) * vy > 0 ? 0 : Double.POSITIVE_INFINITY;
		}
		if (gap0 < -tol) {
			double h = 1e-3;
			double gap1 = getOccGap(s1.move(scale(v1, h)), s2.move(scale(v2, h)));
			return gap1 < gap0 ? 0 : Double.POSITIVE_INFINITY;
		}
		double best = Double.POSITIVE_INFINITY;
		// points of s1 moving along +v against the outline of s2, and points of s2 moving along -v against s1
		for (int k = 0; k < 2; k++) {
			Point3d[] pts = k == 0 ? p1 : p2, poly = k == 0 ? p2 : p1;
			double dx = k == 0 ? vx : -vx, dy = k == 0 ? vy : -vy;
			for (Point3d p : pts) {
				for (int j = 0; j < poly.length; j++) {
					Point3d a = poly[j], b = poly[(j + 1) % poly.length];
					best = Math.min(best, rayCapsule2d(p.x, p.y, dx, dy, a, b, r));
				}
			}
		}
		return best;
	}

	/** The first t >= 0 at which (px,py) + t*(dx,dy) is within r of segment a-b, or infinity. */
	private static double rayCapsule2d(double px, double py, double dx, double dy, Point3d a, Point3d b, double r) {
		double best = Math.min(rayCircle2d(px, py, dx, dy, a.x, a.y, r), rayCircle2d(px, py, dx, dy, b.x, b.y, r));
		double ex = b.x - a.x, ey = b.y - a.y;
		double len = Math.hypot(ex, ey);
		if (len == 0) return best;
		double nx = -ey / len, ny = ex / len;
		for (int side = -1; side <= 1; side += 2) {
			// the side of the capsule offset by r along its normal
			double ox = a.x + side * r * nx, oy = a.y + side * r * ny;
			double denom = dx * ey - dy * ex;
			if (denom == 0) continue;
			double wx = ox - px, wy = oy - py;
			double s = (wx * ey - wy * ex) / denom;
			double u = (wx * dy - wy * dx) / denom;
			if (s >= 0 && u >= 0 && u <= 1) best = Math.min(best, s);
		}
		return best;
	}

	private static double rayCircle2d(double px, double py, double dx, double dy, double cx, double cy, double r) {
		double fx = px - cx, fy = py - cy;
		double a = dx * dx + dy * dy, b = 2 * (fx * dx + fy * dy), c = fx * fx + fy * fy - r * r;
		if (c <= 0) return 0;
		double disc = b * b - 4 * a * c;
		if (disc < 0 || a == 0) return Double.POSITIVE_INFINITY;
		double t = (-b - Math.sqrt(disc)) / (2 * a);
		return t >= 0 ? t : Double.POSITIVE_INFINITY;
	}
}
