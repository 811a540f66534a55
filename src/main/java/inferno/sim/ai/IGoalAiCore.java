package inferno.sim.ai;

import inferno.data2.OccTarget;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.OccTargetSteeringBehavior;

import java.util.Collection;
import java.util.List;

/**
 * An AI core that works through goals: a goal instance at a time, each with the area it seeks.
 */
public interface IGoalAiCore extends IAiCore {

	IGoalInstance getCurrentGoalInstance(OccAgent agent);

	/** the areas sought so far, oldest first */
	Collection<ISeekArea> getSeekHistory();

	ISeekArea getCurrentSeekArea(KB kb, OccAgent agent);

	/**
	 * The area the core seeks now: the goal instance's area; without one (or when the goal has
	 * none), the core's current area, else the last area sought, else the agent's own location.
	 */
	static ISeekArea calcCurrentSeekArea(IGoalAiCore core, KB kb, OccAgent agent, IGoalInstance ginst) {
		// A goal instance without an area falls through to the core's own sources, in the order
		// below.
		if (ginst != null) {
			ISeekArea area = ginst.getSeekArea(kb, agent);
			if (area != null)
				return area;
		}
		ISeekArea curr = core.getCurrentSeekArea(kb, agent);
		if (curr != null)
			return curr;
		Collection<ISeekArea> history = core.getSeekHistory();
		if (history != null && !history.isEmpty()) {
			ISeekArea last = null;
			// A List gives its last element directly; any other collection is walked to its end,
			// which relies on it iterating oldest first.
			if (history instanceof List)
				last = ((List<ISeekArea>) history).get(history.size() - 1);
			else
				for (ISeekArea a : history)
					last = a;
			return last;
		}
		return IGoalInstance.getCurrentAreaAsPoint(kb, agent);
	}

	/**
	 * The target the agent is using: the one its steering stands idle at, or null.
	 */
	static OccTarget calcOccTargetInUse(KB kb, OccAgent agent, IGoalInstance ginst) {
		// Without a goal instance no target counts as in use, whatever the steering does; kb is
		// not read.
		if (ginst == null)
			return null;
		ISteeringBehavior steer = agent.getAiCore(true).getSteering(agent);
		if (steer instanceof OccTargetSteeringBehavior) {
			OccTargetSteeringBehavior ots = (OccTargetSteeringBehavior) steer;
			// A target still being approached is not in use yet; only the idling state counts.
			if (ots.getState() == OccTargetSteeringBehavior.State.IDLING)
				return ots.getCurrentTarget();
		}
		return null;
	}
}
