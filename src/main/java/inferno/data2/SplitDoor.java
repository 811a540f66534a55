package inferno.data2;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;

/**
 * A door node cut into traversable and untraversable sections, in the door parameterization of
 * its {@link DoorGeom} (0 at one end of the door, 1 at the other).
 */
public class SplitDoor extends ASplitComponent<ANode> {
	private static final long serialVersionUID = 1L;

	public SplitDoor(ANode door, double[] splits) {
		super(door, splits);
	}

	@Override
	public Pair<Integer, Point3d> getDetailed(double t) {
		Pair<Integer, Point3d> result = comp.getDoorGeom().get(t);
		// Outside crossable sections the edge index is kept but the point is null, so callers
		// learn which edge t falls on without getting a place to stand.
		return isCrossable(t) ? result : new Pair<>(result.v1, null);
	}

	@Override
	public Pair<Integer, Double> getDetailed(Point3d p, int edgeHint) {
		return comp.getDoorGeom().get(p, edgeHint);
	}

	@Override
	public TriPoint findClosest(TriPoint triQuery) {
		Pair<WingedEdge, Point3d> nearest = comp.getDoorGeom().getNearestInfoOnDoor(triQuery.p);
		WingedEdge edge = nearest.v1;
		// The query's triangle is kept if it borders the nearest edge. Otherwise t1 is used, or t2
		// when t1 is null.
		Tri tri = triQuery.tri == edge.t1 || triQuery.tri == edge.t2 ? triQuery.tri
				: edge.t1 != null ? edge.t1 : edge.t2;
		return new TriPoint(tri, nearest.v2, edge);
	}
}
