package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

/**
 * A planned local path followed by an estimated tail to the final goal. Only the local part is
 * "known"; the fuzzy counts include the tail.
 */
public class PartialPath implements IPath, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private final Path d_local;
	private final TriPoint[] d_tail;
	private final double d_tailDist;

	public PartialPath(Path local, TriPoint[] tail, double tailDist) {
		d_local = local;
		// A null tail is taken as empty, so the fuzzy counts then equal the plain ones.
		d_tail = tail != null ? tail : new TriPoint[0];
		d_tailDist = tailDist;
	}

	@Override
	public int getNumPoints(boolean fuzzy) {
		return d_local.getNumPoints(false) + (fuzzy ? d_tail.length : 0);
	}

	@Override
	public IPathSeek pointAt(int ix) {
		int n = d_local.getNumPoints(false);
		if (ix < n)
			return d_local.pointAt(ix);
		// Tail points are wrapped afresh on each call and accept every edge. For example, with 3
		// planned points and 2 tail points, ix 4 gives d_tail[1]; ix must stay below the fuzzy
		// count.
		return new WaypointSeek(d_tail[ix - n], Filters.acceptAll(WingedEdge.class));
	}

	@Override
	public double length(boolean fuzzy) {
		// The tail length is the value given by the caller, not measured from the tail points.
		return d_local.length(false) + (fuzzy ? d_tailDist : 0);
	}

	@Override
	public Pair<ANode, DoorDir> getTargetDoor() {
		return d_local.getTargetDoor();
	}

	@Override
	public AStar.DebugInfo getDebugInfo() {
		return d_local.getDebugInfo();
	}
}
