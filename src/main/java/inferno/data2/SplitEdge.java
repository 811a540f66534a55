package inferno.data2;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;

/**
 * A winged edge cut into traversable and untraversable sections; the scalar location runs from
 * 0 at n1 to 1 at n2.
 */
public class SplitEdge extends ASplitComponent<WingedEdge> {
	private static final long serialVersionUID = 1L;

	public SplitEdge(WingedEdge edge, double[] splits) {
		super(edge, splits);
	}

	@Override
	public Pair<Integer, Point3d> getDetailed(double t) {
		// The index is always 0 for a single edge. The point is null where t lies in an
		// untraversable section.
		return new Pair<>(0, isCrossable(t) ? comp.get(t) : null);
	}

	@Override
	public Pair<Integer, Double> getDetailed(Point3d p, int edgeHint) {
		return new Pair<>(0, comp.base.get(p));
	}

	@Override
	public TriPoint findClosest(TriPoint triQuery) {
		double t = comp.base.get(triQuery.p);
		// Keeps the query's triangle if it borders this edge, else t1, or t2 when t1 is null.
		Tri tri = triQuery.tri == comp.t1 || triQuery.tri == comp.t2 ? triQuery.tri
				: comp.t1 != null ? comp.t1 : comp.t2;
		// The returned point is the query projected onto the edge, not the query point itself.
		return new TriPoint(tri, comp.get(t), comp);
	}
}
