package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;

import thunderheadeng.util.Pair;

/**
 * A sequence of points for an agent to seek. The "fuzzy" variants also count the part of a path
 * that is only estimated (the tail beyond the planned part).
 */
public interface IPath {

	int getNumPoints(boolean fuzzy);

	/**
	 * ix may run up to the fuzzy count; indexes past the planned part give points of the estimated
	 * tail.
	 */
	IPathSeek pointAt(int ix);

	double length(boolean fuzzy);

	/** the door the planned part of the path ends at (with its crossing direction), or null */
	Pair<ANode, DoorDir> getTargetDoor();

	default AStar.DebugInfo getDebugInfo() {
		return null;
	}
}
