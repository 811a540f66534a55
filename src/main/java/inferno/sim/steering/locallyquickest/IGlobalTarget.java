package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Estimate.DoorToGoalValue;

import java.util.Collection;
import java.util.concurrent.Future;

/**
 * The final target of a locally-quickest planner (rooms, doors or a point), which offers the local
 * targets of the room the agent is in and the distance from each of them to itself.
 */
public interface IGlobalTarget {

	/** whether the target never moves or changes */
	boolean isStatic(KB kb);

	/**
	 * Updates a changing target.
	 *
	 * @return the number of changes since the last update
	 */
	int update(KB kb, OccAgent agent);

	/** forgets what was cached, after the mesh changed */
	void invalidate();

	/** the targets in the current room that lead on to this target */
	Collection<? extends ILocalTarget> getLocalTargets(KB kb, OccAgent agent, ANode currentRoom);

	/** whether the local target is part of this target itself */
	boolean isLocalTarget(ILocalTarget target);

	/** the distance from a door of the current room to this target */
	Future<DoorToGoalValue> getDistFromLocalTarget(KB kb, OccAgent agent, LocalDoorTarget localDoor, ANode currentRoom);
}
