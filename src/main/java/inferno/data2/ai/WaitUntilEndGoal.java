/*
 * Idle goal that waits until the whole simulation has nothing left to do: every occupant source is
 * finished and no active agent has more to do. The finished flag and the time it was computed live
 * on the goal, not the instance, so all instances from one goal share one result per time step.
 * preMove has to run before isReached for the flag to be current. On end, the occupant is tagged
 * REMOVED and its removeWhenFinished flag is cleared.
 */
package inferno.data2.ai;

import common.data.WaitMode;

import inferno.data2.PredefTag;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;

import java.io.Serializable;
import java.util.Objects;

import thunderheadeng.util.Pair;

public class WaitUntilEndGoal implements IIdleGoal, Serializable {
	static final long serialVersionUID = 1;

	public final WaitMode mode;
	
	/**
	 * Sim time of the last calcFinished run. Starting at negative infinity makes the first preMove
	 * compute.
	 */
	private double d_calcTime = Double.NEGATIVE_INFINITY;
	/**
	 * Cached result read by isReached; it stays false until preMove has computed it.
	 */
	private boolean d_finished = false;

	public WaitUntilEndGoal (WaitMode mode) {
		this.mode = mode;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null || !obj.getClass().equals(getClass())) {
			return false;
		}
		return ((WaitUntilEndGoal)obj).mode == mode;
	}

	@Override
	public int hashCode() {
		return 0x0FA73BA3 ^ Objects.hash(mode);
	}
	@Override
	public boolean isImmediate() {
		return false;
	}
	@Override
	public IIdleGoalInstance begin(KB kb,
			OccAgent agent) {
		return new Instance(this);
	}


	public static class Instance implements IIdleGoalInstance {
		private static final long serialVersionUID = 4771359501271989083L;


		private WaitUntilEndGoal goal;
		public Instance(WaitUntilEndGoal waitUntilTaggedGoal) {
			this.goal = waitUntilTaggedGoal;
		}

		@Override
		public boolean isAlwaysTerminal() {
			return true;
		}

		@Override
		public WaitUntilEndGoal getGoal() {
			return this.goal;
		}

		@Override
		public boolean isSkippable(KB kb,
			OccAgent agent
		) {
			return true;
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
			return SteerUtil.newIdleSteer(kb, agent, GoalUtil.toIdleParams(goal.mode));
		}

		@Override
		public boolean canInterrupt(KB kb, OccAgent agent) {
			return true;
		}

		@Override
		public Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent) {
			return new Pair<>(null, this);
		}

		@Override
		public boolean resume(KB kb, OccAgent agent, Object resumePacket) {
			return true;
		}

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue door) {
			//no door info needed
		}

		@Override
		public IProgressNote getProgress(KB kb,
			OccAgent occ
		) {
			return IProgressNote.NOT_PROGRESSING;
		}


		@Override
		public synchronized void preMove(KB kb, OccAgent agent, double dt) {
			// Exact double comparison, so calls are skipped only at the identical sim time.
			if (goal.d_calcTime == kb.getCurrentSimTime()) {
				return; //shouldn't re-calculate more than once per time instant
			}
			goal.d_finished = calcFinished(kb);
			goal.d_calcTime = kb.getCurrentSimTime();
		}

		@Override
		public boolean isReached(KB kb,
			OccAgent occ
		) {
			return goal.d_finished;
		}

		@Override
		public double getEndTime(KB kb) {
			return Double.POSITIVE_INFINITY;
		}

		private boolean calcFinished(KB kb) {
			double simTime = kb.getCurrentSimTime();
			// allMatch and noneMatch are both true on empty streams, so having no sources and no
			// active agents counts as finished.
			return kb.getOccSources().stream().allMatch(os->os.isFinished(simTime)) &&
				kb.getActiveAgents().stream().noneMatch(agent->agent.getHasMoreToDo(kb));
		}

		@Override
		public ISeekArea end(KB kb,
			OccAgent occ
		) {
			// Tags and flags the occupant before delegating. Whatever seek area the default end
			// returns is passed through unchanged.
			kb.tag(PredefTag.REMOVED, occ);
			occ.getOcc().removeWhenFinished = false;
			return IIdleGoalInstance.super.end(kb, occ);
		}
	}

}
