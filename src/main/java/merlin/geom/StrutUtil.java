package merlin.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.LineSeg;

/**
 * Struts: the four-sided shapes that join a span of one edge to a span of another (doors between
 * rooms, stairs and ramps between floors). A strut's boundary lists the two points on the first edge
 * and then the two points on the second edge, each pair in the order of the given parameters; a
 * strut whose two spans are the same line (a thin door) has only the first two points.
 */
public final class StrutUtil {

	/** Points closer than this are the same point. */
	private static final double EPS = 1e-9;

	private StrutUtil() {
	}

	/** A span of an edge: its middle (as an edge parameter) and its width (a length). */
	public static class StrutParam {
		public final double t;
		public final double width;

		public StrutParam(double t, double width) {
			this.t = t;
			this.width = width;
		}
	}

	/** The span t1..t2 of the edge as a middle and a width; null when there is no span. */
	public static StrutParam toStrutParam(LineSeg edge, double[] ts) {
		if (ts == null)
			return null;
		// For example, 0.2..0.6 on a 5 m edge gives a middle of 0.4 and a width of 2 m.
		return new StrutParam((ts[0] + ts[1]) * 0.5, Math.abs(ts[1] - ts[0]) * edge.length());
	}

	/**
	 * The parameter on <code>to</code> of the point across from <code>p</code> (a point of
	 * <code>from</code>): its perpendicular projection onto the line of <code>to</code>. NaN when
	 * the edges are degenerate.
	 */
	public static double getCorrespondingT(LineSeg from, LineSeg to, Point3d p) {
		// Degenerate edges give NaN instead of dividing by zero.
		if (from.lengthSq() < EPS * EPS || to.lengthSq() < EPS * EPS)
			return Double.NaN;
		Vector3d dir = new Vector3d();
		dir.sub(to.p2, to.p1);
		Vector3d v = new Vector3d();
		v.sub(p, to.p1);
		// Not clamped. A result outside 0..1 lies off the edge, and callers test for that with
		// onEdge.
		return v.dot(dir) / dir.lengthSquared();
	}

	/** A thin strut on one edge: the span of the given width around the middle parameter. */
	public static Point3d[] calcStrutBoundary(LineSeg edge, StrutParam param) {
		if (param == null)
			return null;
		double len = edge.length();
		// A zero or negative width, or an edge too short to measure, gives no strut.
		if (len < EPS || param.width <= 0)
			return null;
		// The half width is converted to a parameter. For example, 1 m on a 4 m edge is 0.125
		// either side. It is not clamped to the edge.
		double half = param.width * 0.5 / len;
		return new Point3d[] { edge.evaluate(param.t - half), edge.evaluate(param.t + half) };
	}

	/** A strut of the given width on both edges, around the middle parameter of the first edge. */
	public static Point3d[] calcStrutBoundary(LineSeg edge1, LineSeg edge2, double midt, double width) {
		return calcStrutBoundary(edge1, edge2, midt, width, width);
	}

	/**
	 * A strut around the middle parameter of the first edge: width1 wide on the first edge and
	 * width2 wide on the second, centred across from it. Null when the spans do not lie on the
	 * edges.
	 */
	public static Point3d[] calcStrutBoundary(LineSeg edge1, LineSeg edge2, double midt, double width1,
			double width2) {
		double len1 = edge1.length();
		double len2 = edge2.length();
		if (len1 < EPS || len2 < EPS)
			return null;
		// midt2 is the middle of the second span, across from the middle of the first.
		double midt2 = getCorrespondingT(edge1, edge2, edge1.evaluate(midt));
		if (Double.isNaN(midt2))
			return null;
		// The half widths are converted separately, because the two edges may differ in length.
		double h1 = width1 * 0.5 / len1;
		double h2 = width2 * 0.5 / len2;
		// keep both spans running the same way
		Vector3d d1 = edge1.getTangent(0, thunderheadeng.geometry.objs.ICurve.Orient.POSITIVE, true);
		Vector3d d2 = edge2.getTangent(0, thunderheadeng.geometry.objs.ICurve.Orient.POSITIVE, true);
		// For edges running opposite ways, the second span is flipped so that p3 stays across from
		// p1.
		double s = d1.dot(d2) < 0 ? -1 : 1;
		double t1e1 = midt - h1, t2e1 = midt + h1;
		double t1e2 = midt2 - s * h2, t2e2 = midt2 + s * h2;
		// Each end point may lie up to 1e-6 in parameter beyond an edge end.
		if (!onEdge(t1e1) || !onEdge(t2e1) || !onEdge(t1e2) || !onEdge(t2e2))
			return null;
		return calcStrutBoundaryFull(edge1, edge2, t1e1, t2e1, t1e2, t2e2);
	}

	/**
	 * The strut joining the span t1e1..t2e1 of the first edge to the span t1e2..t2e2 of the second.
	 * Null when both spans are empty.
	 */
	public static Point3d[] calcStrutBoundaryFull(LineSeg edge1, LineSeg edge2, double t1e1, double t2e1,
			double t1e2, double t2e2) {
		Point3d p1 = edge1.evaluate(t1e1);
		Point3d p2 = edge1.evaluate(t2e1);
		Point3d p3 = edge2.evaluate(t1e2);
		Point3d p4 = edge2.evaluate(t2e2);
		// Null only when both spans shrink to points. One empty span still gives four points, two
		// of them equal.
		if (p1.distance(p2) < EPS && p3.distance(p4) < EPS)
			return null;
		// Spans that coincide form a thin door, so only two points are returned.
		if (p1.distance(p3) < EPS && p2.distance(p4) < EPS)
			return new Point3d[] { p1, p2 };
		return new Point3d[] { p1, p2, p3, p4 };
	}

	/**
	 * The span t1..t2 of the first edge fitted onto it (see {@link Geometry#getEdgeSegment}) as a
	 * strut parameter, provided the span across from it lies on the second edge; else null.
	 */
	public static StrutParam calcStrutParam(LineSeg edge1, LineSeg edge2, double t1, double t2, double minWidth,
			boolean slide) {
		// The span is fitted within 0..1 of the first edge.
		double[] ts = Geometry.getEdgeSegment(edge1, t1, t2, 0, 1, minWidth, slide);
		if (ts == null)
			return null;
		double c1 = getCorrespondingT(edge1, edge2, edge1.evaluate(ts[0]));
		double c2 = getCorrespondingT(edge1, edge2, edge1.evaluate(ts[1]));
		// Both ends must project onto the second edge, so the whole span faces it.
		if (Double.isNaN(c1) || Double.isNaN(c2) || !onEdge(c1) || !onEdge(c2))
			return null;
		return toStrutParam(edge1, ts);
	}

	private static boolean onEdge(double t) {
		// The tolerance is in parameter units, not length. On a 10 m edge it is 10 micrometres.
		return t >= -1e-6 && t <= 1 + 1e-6;
	}
}
