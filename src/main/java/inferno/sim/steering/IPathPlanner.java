package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPath;

import java.util.function.Predicate;

/**
 * Plans the paths that a {@link PathFollow} follows.
 */
public interface IPathPlanner {

	/**
	 * Extra state that a planner may report along with a path.
	 */
	interface IStatus {
	}

	/** the planner's current status, or null when it has none to report */
	IStatus getStatus(KB kb, OccAgent agent);

	/** called when the agent crosses a door */
	void doorCrossed(double t, OccAgent agent, DoorQueue queue);

	/**
	 * @return true when a new path should be generated
	 */
	boolean update(KB kb, OccAgent agent, boolean forceNewPath);

	/**
	 * @return a path from the agent's location, or null when there is none
	 */
	IPath getPath(KB kb, OccAgent agent, boolean forceNewPath);

	/** the edges the agent may cross while following the current path */
	Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent agent);

	/** tells the planner which room the agent now plans in */
	default void setRoom(ANode room, OccAgent agent) {
	}
}
