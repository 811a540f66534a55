package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.util.Pair;

/**
 * A planned path: its seek points in order, the last one being the goal.
 */
public class Path implements IPath, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private final List<IPathSeek> d_points;
	/**
	 * Transient, so a deserialized path has no debug info.
	 */
	private final transient AStar.DebugInfo d_dbgInfo;
	private final double d_length;

	public Path(List<? extends IPathSeek> points, AStar.DebugInfo dbgInfo) {
		// The list is copied, so later changes to the caller's list leave the points and the
		// length unchanged.
		d_points = new ArrayList<>(points);
		d_dbgInfo = dbgInfo;
		double len = 0;
		// The length is the sum of straight 3D distances between successive seek points, and 0 for
		// fewer than two points. E.g. (0,0,0), (3,4,0), (3,4,2) give 5 + 2 = 7.
		for (int m = 1; m < d_points.size(); m++)
			len += d_points.get(m - 1).getSeekPt().p.distance(d_points.get(m).getSeekPt().p);
		d_length = len;
	}

	@Override
	public int getNumPoints(boolean fuzzy) {
		// A planned path has no estimated tail, so both counts are the same.
		return d_points.size();
	}

	@Override
	public IPathSeek pointAt(int ix) {
		return d_points.get(ix);
	}

	@Override
	public double length(boolean fuzzy) {
		return d_length;
	}

	/** the last point of the path */
	public IPathSeek getGoal() {
		return d_points.isEmpty() ? null : d_points.get(d_points.size() - 1);
	}

	@Override
	public Pair<ANode, DoorDir> getTargetDoor() {
		IPathSeek goal = getGoal();
		return goal == null ? null : goal.getTargetDoor();
	}

	@Override
	public AStar.DebugInfo getDebugInfo() {
		return d_dbgInfo;
	}

	@Override
	public String toString() {
		return "Path" + d_points;
	}
}
