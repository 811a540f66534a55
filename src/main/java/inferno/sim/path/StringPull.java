package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.SplitEdge;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntFunction;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;

/**
 * String pulling (the funnel algorithm): the shortest line from a start point through a chain of
 * crossed edges ("portals"), each cut down to the part an agent of a given radius can pass.
 * The work is done in the xy plane; the points keep the heights of the edges they lie on.
 */
public class StringPull {

	private StringPull() {}

	/**
	 * Cross products below this count as zero, and the two lines are then treated as parallel.
	 */
	private static final double EPS = 1e-12;

	private static class Portal {
		final Point3d left, right;
		final Tri tri;
		final WingedEdge edge;

		Portal(Point3d left, Point3d right, Tri tri, WingedEdge edge) {
			this.left = left;
			this.right = right;
			this.tri = tri;
			this.edge = edge;
		}
	}

	/**
	 * @param edges the crossed edges in order, each with the triangle entered
	 * @param goalReached the goal reached on the last edge, or null if the goal lies beyond it
	 * @return the corner points from the start point to the end, or an empty list when a crossed
	 *         edge has no part wide enough for the radius
	 */
	public static List<TriPoint> stringPullFixedStartPoint(Mesh mesh, List<TriEdge> edges, PathGen.GoalDest goalReached,
			TriPoint startPt, PathGen.IPathGoal goal, double radius) {
		// Indexed by edge id; a null entry is an edge not shortened for the radius, which is then
		// used whole.
		SplitEdge[] sedges = mesh.getShortenedEdges(radius);

		// the end of the straight line, used to pick the passable section of each edge
		Point3d aim;
		TriPoint endPt = null;
		// True when the goal is reached on the last crossed edge itself, so the path ends on that
		// edge rather than beyond it.
		boolean endsOnEdge = goalReached != null && goalReached.edge != null && !edges.isEmpty()
				&& edges.get(edges.size() - 1).edge == goalReached.edge;
		if (!endsOnEdge) {
			// With no crossed edges, the goal is projected from the start point; otherwise from
			// the passable middle of the last edge.
			Point3d from = edges.isEmpty() ? startPt.p : edgeMid(edges.get(edges.size() - 1).edge, sedges);
			endPt = goalReached != null ? goal.project(goalReached, sedges, from) : null;
			// If the reached goal yields no point, any goal is projected instead. If that fails
			// too, there is no end point and the aim is the projection's starting point.
			if (endPt == null) {
				Pair<PathGen.GoalDest, TriPoint> projected = goal.project(sedges, from);
				endPt = projected != null ? projected.v2 : null;
			}
			aim = endPt != null ? endPt.p : from;
		} else {
			aim = edgeMid(goalReached.edge, sedges);
		}

		List<Portal> portals = new ArrayList<>(edges.size());
		Point3d prev = startPt.p;
		for (TriEdge te : edges) {
			WingedEdge edge = te.edge;
			SplitEdge sedge = sedges[edge.id];
			Point3d a, b;
			if (sedge == null) {
				a = new Point3d(edge.base.n1.p);
				b = new Point3d(edge.base.n2.p);
			} else {
				if (!sedge.isTravellable())
					return Collections.emptyList();
				// Each edge's section is picked where the line from the previous portal middle
				// (the start point, for the first edge) to the aim crosses it.
				Point3d[] seg = sedge.findSegment(crossing(prev, aim, edge.base.n1.p, edge.base.n2.p));
				// No section, or a section missing an end, means the radius cannot pass this edge.
				if (seg == null || seg[0] == null || seg[1] == null)
					return Collections.emptyList();
				a = seg[0];
				b = seg[1];
			}
			// orient the portal: "left" is on the left hand when walking across the edge
			Point3d mid = new Point3d((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
			double fx, fy;
			// Forward runs from the portal middle toward the entered triangle's centre; with no
			// triangle, from the previous point through the portal.
			if (te.tri != null) {
				Point3d c = te.tri.getCenter();
				fx = c.x - mid.x;
				fy = c.y - mid.y;
			} else {
				fx = mid.x - prev.x;
				fy = mid.y - prev.y;
			}
			// cross >= 0 puts a on the left of forward. E.g. forward (1,0) with a - mid = (0,1)
			// gives 1*1 - 0*0 = 1, so a is left.
			double cross = fx * (a.y - mid.y) - fy * (a.x - mid.x);
			portals.add(cross >= 0 ? new Portal(a, b, te.tri, edge) : new Portal(b, a, te.tri, edge));
			prev = mid;
		}

		int n = portals.size();
		if (endsOnEdge) {
			// the last edge is the goal: end at its passable point nearest the edge before it
			Portal p = portals.get(n - 1);
			// The end is the point of the goal portal nearest the middle of the portal before it,
			// or nearest the start point when the goal portal is the only one.
			Point3d before = n >= 2 ? mid(portals.get(n - 2)) : startPt.p;
			Tri tri = triOf(p);
			// past a door the end lies in the triangle beyond the edge: the other one than the
			// point before it (an exit edge has only one)
			Tri prevTri = n >= 2 ? triOf(portals.get(n - 2)) : startPt.tri;
			if (tri == prevTri && !p.edge.isExit())
				tri = p.edge.t1 == prevTri ? p.edge.t2 : p.edge.t1;
			endPt = new TriPoint(tri, nearestOnSeg(p.left, p.right, before), p.edge);
			// The goal portal leaves the funnel; the end point stands in for it.
			n--;
		}

		// corners of the pulled string, each with the index of the portal it lies on
		List<Integer> cornerIxs = new ArrayList<>();
		List<Point3d> corners = new ArrayList<>();
		// -1 marks the start point, which lies on no portal.
		cornerIxs.add(-1);
		corners.add(startPt.p);
		if (endPt != null) {
			// funnel over the portals, then the end point as a zero-width portal
			Point3d end = endPt.p;
			// n changes above, so it is copied to an effectively final local for the lambdas.
			int last = n;
			funnel(startPt.p, n + 1, i -> i < last ? portals.get(i).left : end, i -> i < last ? portals.get(i).right : end,
					corners, cornerIxs);
			// The end point gets index n, past every real portal, so the loop below never takes it
			// for a portal's corner.
			cornerIxs.add(n);
			corners.add(endPt.p);
		}

		// one point per crossed edge, in the triangle entered there, as the path followers expect
		List<TriPoint> result = new ArrayList<>(n + 2);
		result.add(startPt);
		int c = 0;
		for (int k = 0; k < n; k++) {
			Portal portal = portals.get(k);
			// Moves c to the last corner at or before portal k; corners come in increasing portal
			// order.
			while (c + 1 < corners.size() && cornerIxs.get(c + 1) <= k)
				c++;
			Point3d p;
			// A corner on this portal is used as is. Between two corners, the string crosses the
			// portal where their segment meets it. Past the last corner (no end point), the portal
			// point nearest the previous result is used.
			if (cornerIxs.get(c) == k)
				p = corners.get(c);
			else if (c + 1 < corners.size())
				p = crossing(corners.get(c), corners.get(c + 1), portal.left, portal.right);
			else
				p = nearestOnSeg(portal.left, portal.right, result.get(result.size() - 1).p);
			result.add(new TriPoint(triOf(portal), p, portal.edge));
		}
		// The end point is added unless the last portal point already equals it. It is always
		// added when ending on an edge or when there are no portals.
		if (endPt != null && (endsOnEdge || result.size() == 1 || !result.get(result.size() - 1).p.equals(endPt.p)))
			result.add(endPt);
		return result;
	}

	private static Tri triOf(Portal portal) {
		// An edge landed on without entering a triangle takes its first non-null side.
		return portal.tri != null ? portal.tri : portal.edge.t1 != null ? portal.edge.t1 : portal.edge.t2;
	}

	/** where the segment a-b crosses the portal l-r (in xy), clamped to the portal */
	private static Point3d crossing(Point3d a, Point3d b, Point3d l, Point3d r) {
		double dx = b.x - a.x, dy = b.y - a.y;
		double ex = r.x - l.x, ey = r.y - l.y;
		double denom = dx * ey - dy * ex;
		// For parallel lines, the portal point nearest a is used.
		if (Math.abs(denom) < EPS)
			return nearestOnSeg(l, r, a);
		double wx = l.x - a.x, wy = l.y - a.y;
		// t runs along the portal from l (0) to r (1) and is clamped to it. E.g. a=(0,-1),
		// b=(0,1), l=(-1,0), r=(1,0) give t = -2 / -4 = 0.5, the portal middle.
		double t = (wx * dy - wy * dx) / denom;
		return edgePoint(l, r, Math.max(0, Math.min(1, t)));
	}

	private static Point3d mid(Portal p) {
		return new Point3d((p.left.x + p.right.x) / 2, (p.left.y + p.right.y) / 2, (p.left.z + p.right.z) / 2);
	}

	/**
	 * Tests whether the line from {@code from} to {@code to} passes through the passable part of
	 * the edge. On return {@code st[0]} holds the parameter along the line and {@code st[1]} the
	 * parameter along the edge.
	 *
	 * @return true with the crossing point, or false with the passable point of the edge nearest
	 *         to where the line meets it
	 */
	public static Pair<Boolean, Point3d> classifySPEdge(Point3d from, Point3d to, WingedEdge edge, SplitEdge[] sedges, double[] st) {
		Point3d e1 = edge.base.n1.p, e2 = edge.base.n2.p;
		double dx = to.x - from.x, dy = to.y - from.y;
		double ex = e2.x - e1.x, ey = e2.y - e1.y;
		double denom = dx * ey - dy * ex;
		double t;
		if (Math.abs(denom) < EPS) {
			// parallel: use the edge point nearest the target
			double len2 = ex * ex + ey * ey;
			t = len2 == 0 ? 0 : ((to.x - e1.x) * ex + (to.y - e1.y) * ey) / len2;
			// NaN marks the parallel case, which then never counts as a crossing.
			st[0] = Double.NaN;
		} else {
			double wx = e1.x - from.x, wy = e1.y - from.y;
			st[0] = (wx * ey - wy * ex) / denom;
			t = (wx * dy - wy * dx) / denom;
		}
		// Only the edge parameter is clamped, so st[1] lies in [0, 1]; st[0] can fall outside the
		// from-to segment.
		t = Math.max(0, Math.min(1, t));
		st[1] = t;
		SplitEdge sedge = sedges[edge.id];
		// An unshortened edge is crossed wherever the lines meet.
		if (sedge == null)
			return new Pair<>(!Double.isNaN(st[0]), edgePoint(e1, e2, t));
		if (!Double.isNaN(st[0]) && sedge.isCrossable(t))
			return new Pair<>(true, edgePoint(e1, e2, t));
		// An edge with no passable part gives back the clamped point itself, with false.
		if (!sedge.isTravellable())
			return new Pair<>(false, edgePoint(e1, e2, t));
		double closest = sedge.findClosest(t);
		return new Pair<>(false, edgePoint(e1, e2, closest));
	}

	/**
	 * The funnel over {@code count} portals given by their left and right ends (the last one the end
	 * point as a zero-width portal): adds to {@code corners} each corner of the pulled string after
	 * the start point, the end point not included, and to {@code cornerIxs} (when not null) the index
	 * of the portal each lies on.
	 */
	public static void funnel(Point3d start, int count, IntFunction<Point3d> lefts, IntFunction<Point3d> rights,
			List<Point3d> corners, List<Integer> cornerIxs) {
		// apexIx is the portal of the current apex. After each new corner, the scan restarts at
		// the portal after it, so later portals are tested again against the new apex.
		Point3d apex = start;
		int apexIx = -1;
		// the sides of the funnel, right (0) and left (1), and the portals their points lie on
		Point3d[] side = { start, start };
		int[] sideIx = { -1, -1 };
		int i = 0;
		while (i < count) {
			Point3d[] p = { rights.apply(i), lefts.apply(i) };
			boolean restart = false;
			// tighten the right side, then the left one (the mirror image: the signs turned)
			for (int s = 0; s < 2 && !restart; s++) {
				double sign = s == 0 ? 1 : -1;
				// For the right side (s 0), a point left of or on apex->side narrows the funnel;
				// points outside it are ignored. The left side uses the mirrored test.
				if (sign * area(apex, side[s], p[s]) >= 0) {
					// A side still at the apex takes any point; otherwise the point must not pass
					// the other side, or the two sides cross.
					if (apex.equals(side[s]) || sign * area(apex, side[1 - s], p[s]) < 0) {
						side[s] = p[s];
						sideIx[s] = i;
					} else {
						// this side crosses the other one: the other side's point is a corner
						apex = side[1 - s];
						apexIx = sideIx[1 - s];
						addCorner(cornerIxs, corners, apexIx, apex);
						side[0] = side[1] = apex;
						sideIx[0] = sideIx[1] = apexIx;
						restart = true;
					}
				}
			}
			i = restart ? apexIx + 1 : i + 1;
		}
	}

	private static void addCorner(List<Integer> cornerIxs, List<Point3d> corners, int ix, Point3d p) {
		// Skips the start point (negative index) and a repeat of the last corner, so no point is
		// listed twice in a row.
		if (ix < 0 || corners.get(corners.size() - 1).equals(p))
			return;
		if (cornerIxs != null)
			cornerIxs.add(ix);
		corners.add(p);
	}

	/** twice the signed area of the triangle (a, b, c) in xy; positive when c is left of a->b */
	private static double area(Point3d a, Point3d b, Point3d c) {
		// E.g. a=(0,0), b=(1,0), c=(0,1) give 1, since c is left of a->b.
		return (b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y);
	}

	private static Point3d edgePoint(Point3d e1, Point3d e2, double t) {
		Point3d p = new Point3d();
		p.interpolate(e1, e2, t);
		return p;
	}

	private static Point3d edgeMid(WingedEdge edge, SplitEdge[] sedges) {
		SplitEdge sedge = sedges[edge.id];
		// An unshortened or impassable edge gives its geometric middle; otherwise the passable
		// point nearest the middle is used.
		double t = sedge == null || !sedge.isTravellable() ? 0.5 : sedge.findClosest(0.5);
		return edgePoint(edge.base.n1.p, edge.base.n2.p, t);
	}

	private static Point3d nearestOnSeg(Point3d a, Point3d b, Point3d p) {
		double ex = b.x - a.x, ey = b.y - a.y;
		double len2 = ex * ex + ey * ey;
		// A zero-length segment gives its first end.
		double t = len2 == 0 ? 0 : ((p.x - a.x) * ex + (p.y - a.y) * ey) / len2;
		return edgePoint(a, b, Math.max(0, Math.min(1, t)));
	}
}
