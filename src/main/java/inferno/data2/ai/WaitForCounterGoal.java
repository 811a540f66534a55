/*
 * An idle goal that waits until a counter satisfies a predicate. The Instance idles with
 * parameters derived from the wait mode. It checks the counter against the condition each time
 * isReached is called. It can be interrupted and resumed without any saved state, and its end time
 * is infinite.
 */
package inferno.data2.ai;

import common.data.WaitMode;

import inferno.data2.Counter;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;
import java.util.function.Predicate;

import thunderheadeng.util.Pair;

public class WaitForCounterGoal implements IIdleGoal, Serializable {

	static final long serialVersionUID = 1L;

	public final WaitMode mode;

	public final Counter counter;
	/**
	 * Compared with equals, which for a lambda is identity, so two goals built from separate
	 * lambdas are not equal.
	 */
	public final Predicate<BigDecimal> condition;

	public WaitForCounterGoal(WaitMode mode, Counter counter, Predicate<BigDecimal> condition) {
		this.mode = mode;
		this.counter = counter;
		this.condition = condition;
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this ||
			   obj instanceof WaitForCounterGoal &&
			   ((WaitForCounterGoal)obj).mode == mode  &&
			   ((WaitForCounterGoal)obj).counter.equals(counter) &&
			   ((WaitForCounterGoal)obj).condition.equals(condition);

	}

	@Override
	public int hashCode() {
		return 0xAF3F6 ^ Objects.hash(counter, condition, mode);
	}

	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent agent) {
		return new Instance(this);
	}

	@Override
	public boolean isImmediate() {
		return false;
	}


	public static class Instance implements IIdleGoalInstance {

		static final long serialVersionUID = 1L;

		private WaitForCounterGoal waitForCounterGoal;

		public Instance(WaitForCounterGoal waitForCounterGoal) {
			this.waitForCounterGoal = waitForCounterGoal;
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
			// Idle parameters are derived from the wait mode through GoalUtil on each call.
			return SteerUtil.newIdleSteer(kb, agent, GoalUtil.toIdleParams(this.waitForCounterGoal.mode));
		}

		@Override
		public boolean canInterrupt(KB kb, OccAgent agent) {
			return true;
		}

		@Override
		public Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent) {
			// Interrupting yields no seek area and passes the instance itself as the resume
			// packet.
			return new Pair<>(null, this);
		}

		@Override
		public boolean resume(KB kb, OccAgent agent, Object resumePacket) {
			// The packet is ignored and resuming always succeeds, because waiting keeps no
			// progress state.
			return true;
		}

		@Override
		public IIdleGoal getGoal() {
			return this.waitForCounterGoal;
		}

		@Override
		public boolean isReached(KB kb, OccAgent occ) {
			// Re-evaluated on every call, so the goal is reached only while the counter currently
			// satisfies the condition.
			return this.waitForCounterGoal.counter.test(this.waitForCounterGoal.condition);
		}

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue door) {
			//Not applicable.
		}

		@Override
		public IProgressNote getProgress(KB kb, OccAgent occ) {
			// Uses the interface's default progress report.
			return IIdleGoalInstance.super.getProgress(kb, occ);
		}

		@Override
		public double getEndTime(KB kb) {
			// No fixed end, since the counter may never meet the condition.
			return Double.POSITIVE_INFINITY;
		}
	}
}
