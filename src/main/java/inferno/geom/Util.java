package inferno.geom;

import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Spline3D;
import thunderheadeng.util.Pair;

/**
 * Geometry helpers of the simulator: triangles, projections along Z onto sloped planes, 2D
 * vector math, exact segment crossings, and the seek curves and wall sliders of agents.
 */
public final class Util
{
	/**
	 * Static helpers only; no instances.
	 */
	private Util() {}

	/** (i + 1) mod 3 for i = 0, 1, 2. */
	public static final int[] PLUS1MOD3 = { 1, 2, 0 };

	/** Outcome of a coplanar line/segment crossing test. */
	public static enum CopLineLine { INTERSECT, COLINEAR, PARALLEL, NONE }

	// ---- triangles ----

	public static Point3d triCenter(Point3d a, Point3d b, Point3d c) {
		return new Point3d((a.x + b.x + c.x) / 3, (a.y + b.y + c.y) / 3, (a.z + b.z + c.z) / 3);
	}

	/** Unit normal of triangle a, b, c (right hand rule), or a zero vector if it is degenerate. */
	public static Vector3d triNormal(Point3d a, Point3d b, Point3d c) {
		Vector3d u = new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
		Vector3d v = new Vector3d(c.x - a.x, c.y - a.y, c.z - a.z);
		Vector3d n = new Vector3d();
		n.cross(u, v);
		double len = n.length();
		// A degenerate triangle leaves n zero. Plane3d(Vector3d, Point3d) then yields the all-zero
		// plane.
		if (len > 0) n.scale(1 / len);
		return n;
	}

	public static double triArea(Point3d a, Point3d b, Point3d c) {
		Vector3d u = new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
		Vector3d v = new Vector3d(c.x - a.x, c.y - a.y, c.z - a.z);
		Vector3d n = new Vector3d();
		n.cross(u, v);
		return 0.5 * n.length();
	}

	/** Rise over run of a plane with the given normal; infinite for a vertical plane. */
	public static double getSlope(Vector3d normal) {
		double run = Math.abs(normal.z);
		double rise = Math.hypot(normal.x, normal.y);
		// abs(z) gives downward normals the same slope. Horizontal planes and a zero normal give
		// 0. Example: normal (0.6, 0, 0.8) gives slope 0.75.
		if (run == 0) return rise == 0 ? 0 : Double.POSITIVE_INFINITY;
		return rise / run;
	}

	/** The winged edge shared by two triangles, or null. */
	public static WingedEdge getSharedEdge(Tri t1, Tri t2) {
		for (WingedEdgeUse eu : t1.eu) {
			// Unused sides of a triangle hold null. The match may be on either wing of the edge.
			if (eu != null && (eu.wedge.t1 == t2 || eu.wedge.t2 == t2)) return eu.wedge;
		}
		return null;
	}

	/** The point reached from p along vec after t, in triangle tri. */
	public static TriPoint traceInTri(Tri tri, Point3d p, Vector3d vec, double t) {
		return new TriPoint(tri, new Point3d(p.x + vec.x * t, p.y + vec.y * t, p.z + vec.z * t));
	}

	/** The point reached from enterLoc along vel after t, staying in its triangle. */
	public static TriPoint traverseSingleTriangle(TriPoint enterLoc, Vector3d vel, double t) {
		return traceInTri(enterLoc.tri, enterLoc.p, vel, t);
	}

	// ---- projections along Z ----

	/** z on the plane at (x, y). */
	private static double planeZ(Plane3d plane, double x, double y) {
		// Both callers check plane.z != 0 first, so the 0 for a vertical plane is never stored.
		return plane.z == 0 ? 0 : -(plane.x * x + plane.y * y + plane.w) / plane.z;
	}

	/** Sets v.z so that v lies in the plane (keeping x and y); returns v. */
	public static Vector3d projectAlongZEq(Plane3d plane, Vector3d v) {
		// x and y stay unchanged, so the horizontal length is kept. Example: normal (0, -0.6, 0.8)
		// and v (0, 1, 0) give v.z = 0.75. A vertical plane leaves v untouched.
		if (plane.z != 0) v.z = -(plane.x * v.x + plane.y * v.y) / plane.z;
		return v;
	}

	public static Vector3d projectAlongZ(Plane3d plane, Vector3d v) {
		// Works on a copy; the caller's v is unchanged.
		return projectAlongZEq(plane, new Vector3d(v));
	}

	/** Sets out to v projected along Z into the plane, normalized if asked; returns out. */
	public static Vector3d projectAlongZ(Vector3d v, Plane3d plane, Vector3d out, boolean normalize) {
		out.set(v);
		projectAlongZEq(plane, out);
		if (normalize) Inter.normalizeEq(out);
		return out;
	}

	/** Moves p along Z onto the plane; returns p. */
	public static Point3d projectAlongZEq(Point3d p, Plane3d plane) {
		if (plane.z != 0) p.z = planeZ(plane, p.x, p.y);
		return p;
	}

	/** Sets out to p moved along Z onto the plane (out may be p); returns out. */
	public static Point3d projectAlongZ(Point3d p, Point3d out, Plane3d plane) {
		out.set(p);
		return projectAlongZEq(out, plane);
	}

	/** The length along dir that covers a horizontal length t. */
	public static double projectTAlongZ(Vector3d dir, double t) {
		double len2d = Math.hypot(dir.x, dir.y);
		// A vertical dir has no horizontal extent, so t is returned unscaled.
		if (len2d == 0) return t;
		// Example: dir (3, 4, 12) has length2d 5 and length 13, so t = 10 becomes 26.
		return t * dir.length() / len2d;
	}

	/** v with its component along the plane normal removed, normalized if asked. */
	public static Vector3d project(Vector3d v, thunderheadeng.geometry.Plane3d plane, boolean normalize) {
		// Copied because n is scaled below. Dividing by the squared length lets the normal be of
		// any length; a zero normal leaves v as it is.
		Vector3d n = new Vector3d(plane.getNormal());
		double nlen2 = n.lengthSquared();
		Vector3d result = new Vector3d(v);
		if (nlen2 > 0) {
			n.scale(v.dot(n) / nlen2);
			result.sub(n);
		}
		if (normalize) Inter.normalizeEq(result);
		return result;
	}

	// ---- vectors ----

	/** Normalizes v unless its length is at most tol; returns the length it had (0 if left alone). */
	public static double safeNormalize(Vector3d v, double tol) {
		double len = v.length();
		// The len == 0 test also covers a negative tol. A return of 0 tells the caller v was not
		// scaled.
		if (len <= tol || len == 0) return 0;
		v.scale(1 / len);
		return len;
	}

	public static boolean isValid(Vector3d v) {
		return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
	}

	public static double dot2d(Vector3d a, Vector3d b) {
		return a.x * b.x + a.y * b.y;
	}

	public static double length2d(Vector3d v) {
		return Math.hypot(v.x, v.y);
	}

	public static double dist2d(Point3d a, Point3d b) {
		return Math.hypot(b.x - a.x, b.y - a.y);
	}

	public static double distSq2d(Point3d a, Point3d b) {
		double dx = b.x - a.x, dy = b.y - a.y;
		return dx * dx + dy * dy;
	}

	public static double distSquared2d(Point3d a, Point3d b) {
		return distSq2d(a, b);
	}

	/** The vector from a to b in XY (z = 0). */
	public static Vector3d vector2d(Point3d a, Point3d b) {
		return new Vector3d(b.x - a.x, b.y - a.y, 0);
	}

	public static boolean epsilonEquals2d(Point3d a, Point3d b, double eps) {
		return Math.abs(a.x - b.x) <= eps && Math.abs(a.y - b.y) <= eps;
	}

	/** The angle between a and b in XY, from 0 to pi. */
	public static double angle2d(Vector3d a, Vector3d b) {
		return Math.abs(sAngle2d(a, b));
	}

	/** The signed angle in XY from a to b, counterclockwise positive, from -pi to pi. */
	public static double sAngle2d(Vector3d a, Vector3d b) {
		// The cross and dot products give atan2 the sine and cosine of the angle times both
		// lengths. A zero vector gives 0.
		return Math.atan2(a.x * b.y - a.y * b.x, a.x * b.x + a.y * b.y);
	}

	public static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	public static <T> boolean containsAny(Collection<? extends T> c1, Collection<? extends T> c2) {
		for (T o : c2)
			if (c1.contains(o)) return true;
		return false;
	}

	// ---- exact coplanar crossings (XY) ----

	/**
	 * Crossing of segment a1-a2 with segment b1-b2, using exact orientation tests. On INTERSECT
	 * st[0] is the fraction along a and st[1] the fraction along b.
	 */
	public static CopLineLine copLineSegLineSegExact(Point3d a1, Point3d a2, Point3d b1, Point3d b2, double[] st) {
		return copExact(a1, a2, b1, b2, st, true);
	}

	/** Like copLineSegLineSegExact, but a1-a2 is taken as an infinite line. */
	public static CopLineLine copLineLineSegExact(Point3d a1, Point3d a2, Point3d b1, Point3d b2, double[] st) {
		return copExact(a1, a2, b1, b2, st, false);
	}

	private static CopLineLine copExact(Point3d a1, Point3d a2, Point3d b1, Point3d b2, double[] st, boolean aIsSeg) {
		double ob1 = PreciseGeom.orient2d(a1.x, a1.y, a2.x, a2.y, b1.x, b1.y);
		double ob2 = PreciseGeom.orient2d(a1.x, a1.y, a2.x, a2.y, b2.x, b2.y);
		// Both ends of b lie on line a. st is not written, and overlap is not checked.
		if (ob1 == 0 && ob2 == 0) return CopLineLine.COLINEAR;
		// b must reach both sides of line a
		if ((ob1 > 0 && ob2 > 0) || (ob1 < 0 && ob2 < 0)) return CopLineLine.NONE;
		// For an infinite line a, only b has to straddle it.
		if (aIsSeg) {
			double oa1 = PreciseGeom.orient2d(b1.x, b1.y, b2.x, b2.y, a1.x, a1.y);
			double oa2 = PreciseGeom.orient2d(b1.x, b1.y, b2.x, b2.y, a2.x, a2.y);
			if ((oa1 > 0 && oa2 > 0) || (oa1 < 0 && oa2 < 0)) return CopLineLine.NONE;
		}
		// The orientation tests above decide the crossing exactly; st holds the computed
		// fractions.
		if (!PreciseGeom.isectLineLine(a1.x, a1.y, a2.x, a2.y, b1.x, b1.y, b2.x, b2.y, st))
			return CopLineLine.PARALLEL;
		// Clamped so rounding cannot place the crossing beyond an endpoint the exact tests
		// accepted. For a line, st[0] is left free.
		st[1] = Math.max(0, Math.min(1, st[1]));
		if (aIsSeg) st[0] = Math.max(0, Math.min(1, st[0]));
		return CopLineLine.INTERSECT;
	}

	// ---- walls, sliding and seek curves ----

	/**
	 * The normal of a wall in XY pointing from the wall towards p, with the point of the wall
	 * nearest to p. Returns null if p lies on the wall line and the wall has no length.
	 */
	public static Pair<Vector3d, Point3d> getWallNorm(WingedEdge wall, Point3d p) {
		Point3d a = wall.p1(), b = wall.p2();
		Point3d near = Inter.nearPointOnLineSeg(p, a, b);
		Vector3d n = new Vector3d(p.x - near.x, p.y - near.y, 0);
		// About a length of 1e-12: p counts as on the wall.
		if (n.lengthSquared() < 1e-24) {
			double ex = b.x - a.x, ey = b.y - a.y;
			if (ex == 0 && ey == 0) return null;
			// p is on the wall: use the normal on the side of the wall's triangle
			n.set(-ey, ex, 0);
			if (wall.t1 == null && wall.t2 != null) n.negate();
		}
		n.normalize();
		return new Pair<>(n, near);
	}

	/**
	 * Like {@link #getWallNorm(WingedEdge, Point3d)}. The filter is the crossing filter the wall
	 * was found with; it does not change the normal.
	 */
	public static Pair<Vector3d, Point3d> getWallNorm(WingedEdge wall, Predicate<PathChange> filter, Point3d p) {
		return getWallNorm(wall, p);
	}

	/** The walls within the agent's geometry radius, to slide along. */
	public static WallSlider getWallSlider(KB kb, OccAgent agent, Predicate<PathChange> filter) {
		return getWallSlider(kb, agent, agent.getGeometryRadius(), filter);
	}

	/** The walls (boundaries the filter does not let through) within radius of the agent, to slide along. */
	public static WallSlider getWallSlider(KB kb, OccAgent agent, double radius, Predicate<PathChange> filter) {
		TriPoint loc = agent.getLoc();
		// The 1% plus 1e-6 margin keeps walls at exactly the radius, and those met with a zero
		// radius. Example: radius 0.25 searches 0.2535.
		List<Mesh.EdgeDist> close = kb.getMesh().getCloseBoundaries(loc.tri, loc.p, agent.getOcc().curNode,
				radius * 1.01 + 1e-6, filter);
		List<WingedEdge> walls = new ArrayList<>(close.size());
		// Only the edges are kept; the distances are dropped.
		for (Mesh.EdgeDist ed : close) walls.add(ed.edge);
		return new WallSlider(loc.p, filter, walls);
	}

	/**
	 * The direction dir slid along the walls of the slider, or null if the walls leave it as it
	 * is. With normalize the slid direction has unit length; with projectToTri it is put back onto
	 * the plane of the agent's triangle.
	 */
	public static Vector3d getSlideDir(OccAgent agent, Vector3d dir, WallSlider slider, boolean normalize, boolean projectToTri) {
		if (slider == null) return null;
		// slide gets a copy, so dir is never changed here.
		Vector3d out = slider.slide(new Vector3d(dir), normalize);
		// null means the walls did not bend dir (within 1e-12 per component), so callers keep
		// their own vector.
		if (out.epsilonEquals(dir, 1e-12)) return null;
		// Keeps the slid x and y and sets z so the direction lies in the triangle's plane.
		if (projectToTri) projectAlongZEq(agent.getLoc().tri.plane, out);
		return out;
	}

	/** The seek curve of an agent following curve, sliding along the walls the edge filter does not let through. */
	public static SeekCurve generateSeekCurve(KB kb, OccAgent agent, IParametric3D curve, boolean seeking,
			Predicate<WingedEdge> edgeFilter) {
		// One filter serves both: it picks the walls to slide along and becomes the seek curve's
		// crossing filter.
		Predicate<PathChange> pathFilter = PathFilters.filterEdges(edgeFilter);
		return new SeekCurve(curve, getWallSlider(kb, agent, pathFilter), pathFilter, seeking);
	}

	/** A cubic curve from p1 to p2 with control points c1 and c2. */
	public static IParametric3D newCurve(Point3d p1, Point3d c1, Point3d c2, Point3d p2) {
		return new Spline3D.Cubic(p1, c1, c2, p2);
	}
}
