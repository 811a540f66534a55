package inferno.sim.ai;

import inferno.data2.ai.IGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.data2.ai.WaitForeverGoal;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.BehaviorSim;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

/**
 * Helpers for reaching an agent's AI core.
 */
public class AiUtil {

	private AiUtil() {}

	/** the AI core an agent starts with */
	public static IAiCore newCore(OccAgent agent) {
		// The agent is not read; every agent starts with a DefaultAiCore.
		return new DefaultAiCore();
	}

	/** the area the agent seeks now, or null when its core does not work through goals */
	public static ISeekArea getCurrentSeekArea(KB kb, OccAgent agent) {
		IAiCore core = agent.getAiCore(true);
		return core instanceof IGoalAiCore ? ((IGoalAiCore) core).getCurrentSeekArea(kb, agent) : null;
	}

	/** the agent's current goal instance (of its normal core, not the lost one) */
	public static IGoalInstance getCurrentGoalInstance(OccAgent agent) {
		IAiCore core = agent.getAiCore();
		if (core instanceof IGoalAiCore)
			return ((IGoalAiCore) core).getCurrentGoalInstance(agent);
		// A core that does not work through goals still yields a goal instance, never null.
		return getDefaultCurrGoal(agent);
	}

	/**
	 * Stands for the goal instance of an agent whose core has not started a goal yet: it reports
	 * the goal the agent's behavior is at, and does nothing.
	 */
	public static IGoalInstance getDefaultCurrGoal(OccAgent agent) {
		IGoal goal = WaitForeverGoal.INSTANCE;
		// With an empty behavior stack, or a goal index outside the behavior's goal list, the
		// agent is given the wait-forever goal.
		if (!agent.getOcc().behaviorStack.isEmpty()) {
			BehaviorSim.BehaviorInProgress curr = agent.getOcc().behaviorStack.peek();
			int ix = agent.getGoalIx();
			if (ix >= 0 && ix < curr.behavior.goals.size())
				goal = curr.behavior.goals.get(ix);
		}
		// A new instance on each call that holds only the goal, so callers can compare goals but
		// not instances.
		return new NotStartedGoalInstance(goal);
	}

	/**
	 * Inert placeholder: it never steers, is never reached or progressing, seeks no area and can
	 * always be interrupted.
	 */
	private static class NotStartedGoalInstance implements IGoalInstance {
		private final IGoal d_goal;

		NotStartedGoalInstance(IGoal goal) {
			d_goal = goal;
		}

		@Override
		public IGoal getGoal() {
			return d_goal;
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ) {
			return null;
		}

		@Override
		public boolean isReached(KB kb, OccAgent occ) {
			return false;
		}

		@Override
		public ISeekArea end(KB kb, OccAgent occ) {
			return null;
		}

		@Override
		public IdleInfo getIdleInfo(KB kb, OccAgent agent) {
			return IGoalInstance.unknownIdleStatus();
		}

		@Override
		public ISeekArea getSeekArea(KB kb, OccAgent occ) {
			return null;
		}

		@Override
		public IProgressNote getProgress(KB kb, OccAgent occ) {
			return IProgressNote.NOT_PROGRESSING;
		}

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue door) {
		}

		@Override
		public boolean canInterrupt(KB kb, OccAgent occ) {
			return true;
		}
	}
}
