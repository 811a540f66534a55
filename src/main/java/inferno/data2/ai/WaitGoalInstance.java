/*
 * Instance shared by the timed waits: it holds the creating goal, the wait mode used for idle
 * steering, and an absolute end time. It is reached once sim time reaches that end and reports the
 * same value as its end time. It can be interrupted and resumed with itself as the packet. Because
 * the end is absolute, time spent interrupted still counts toward the wait.
 */
package inferno.data2.ai;

import common.data.WaitMode;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;

import java.io.Serializable;

import thunderheadeng.util.Pair;

class WaitGoalInstance implements IIdleGoalInstance, Serializable {
	static final long serialVersionUID = 1;
	private final IIdleGoal d_goal;
	private final WaitMode d_mode;
	
	/**
	 * Absolute simulation time in seconds, not a remaining duration.
	 */
	private final double d_tEnd;
	public WaitGoalInstance(IIdleGoal goal, WaitMode mode, double tEnd) {
		d_goal = goal;
		d_tEnd = tEnd;
		d_mode = mode;
	}
	@Override
	public IIdleGoal getGoal() {
		return d_goal;
	}
	public double getTEnd() {
		return d_tEnd;
	}
	public WaitMode getWaitMode() {
		return d_mode;
	}
	@Override
	public ISteeringBehavior generateSteeringBehavior (KB kb,
			OccAgent agent) {
		return SteerUtil.newIdleSteer(kb, agent, GoalUtil.toIdleParams(d_mode));
	}

	@Override
	public boolean isReached(KB kb,
		OccAgent agent
	) {
		// Uses >= so an end time at or before the current time is reached on the first check.
		return kb.getCurrentSimTime() >= d_tEnd;
	}

	@Override
	public void doorCrossed(OccAgent agent,
		DoorQueue crossedDoor
	) {
		//no door info needed
	}

	@Override
	public double getEndTime(KB kb) {
		return d_tEnd;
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
}
