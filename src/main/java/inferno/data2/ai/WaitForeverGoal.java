/*
 * Defines an idle goal whose instances are never reached and have an infinite end time, so the
 * agent keeps idling until something outside the goal stops it. begin wraps the goal in an
 * Instance. That Instance wanders around the agent's current location and counts as progressing
 * only while the knowledge base holds events. Interrupting it hands back the Instance itself as
 * the resume data, and resume always accepts it.
 */
package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.IdleParams;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.Wander;

import java.io.Serializable;

import thunderheadeng.util.Pair;

/**
 * Waits forever. Or at least a really really long time.
 */
public class WaitForeverGoal implements IIdleGoal, Serializable {
	static final long serialVersionUID = 1;

	/**
	 * Shared instance. Because equals accepts any WaitForeverGoal and hashCode is constant, every
	 * instance acts as the same key anyway.
	 */
	public static final WaitForeverGoal INSTANCE = new WaitForeverGoal();

	protected WaitForeverGoal() {
	}

	@Override
	public int hashCode() {
		return 82467088;
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || obj instanceof WaitForeverGoal;
	}

	@Override
	public IIdleGoalInstance begin(KB kb,
		OccAgent agent
	) {
		return new Instance(this);
	}
	/**
	 * A wait forever goal is never reached.
	 */
	@Override
	public boolean isImmediate() {
		return false;
	}

	private static class ProgressNote implements IProgressNote {
		public static final ProgressNote INSTANCE = new ProgressNote();
		@Override
		public boolean isMakingProgress(KB kb,
			Object src,
			IProgressNote prevProgress
		) {
			// Ignores the previous note: any pending event in the knowledge base counts as
			// progress, and an empty event list counts as none.
			return !kb.getEvents().isEmpty();
		}
	}

	public static class Instance implements IIdleGoalInstance {
		static final long serialVersionUID = 1;
		private WaitForeverGoal waitForeverGoal;

		public Instance (WaitForeverGoal waitForeverGoal) {
			this.waitForeverGoal = waitForeverGoal;
		}

		@Override
		public IIdleGoal getGoal() {
			return waitForeverGoal;
		}

		@Override
		public boolean canInterrupt(KB kb, OccAgent agent
		) {
			return true;
		}

		@Override
		public Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent
		) {
			return new Pair<>(null, this);
		}

		@Override
		public boolean resume(KB kb, OccAgent agent, Object resumePacket
		) {
			return true;
		}

		@Override
		public double getEndTime(KB kb) {
			//will break before this
			return Double.POSITIVE_INFINITY;
		}

		@Override
		public boolean isReached(KB kb,
			OccAgent agent
		) {
			return false;
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb,
			OccAgent agent
		) {
			// The wander behaviour is built by the supplier, and the pair anchors it at the
			// agent's location read each time this runs.
			return SteerUtil.newIdleSteer(kb, agent, IdleParams.DEFAULT, () -> new Wander(), () -> new Pair<>(agent.getLoc(), null));
		}

		@Override
		public void doorCrossed(OccAgent agent,
			DoorQueue crossedDoor
		) {
			//ignore
		}

		@Override
		public IProgressNote getProgress(KB kb,
			OccAgent occ
		) {
			return ProgressNote.INSTANCE;
		}
	}
}
