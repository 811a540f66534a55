/*
 * Idle goal that waits until sim time reaches the next multiple of a fixed interval, using a
 * WaitGoalInstance in AVOID mode.
 */
package inferno.data2.ai;

import common.data.WaitMode;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

/**
 * A wait until the next time interval.
 */
public class WaitIntervalGoal implements IIdleGoal, Serializable {
	static final long serialVersionUID = 1;

	private final double d_interval;

	public WaitIntervalGoal(double interval) {
		d_interval = interval;
	}

	@Override
	public int hashCode() {
		return -1842135061 + theUtil.hashCode(d_interval);
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || obj instanceof WaitIntervalGoal && ((WaitIntervalGoal)obj).d_interval == d_interval;
	}
	@Override
	public boolean isImmediate() {
		return false;
	}
	@Override
	public IIdleGoalInstance begin(KB kb,
			OccAgent agent) {
		double currTime = kb.getCurrentSimTime();
		// Rounds up to a multiple of the interval. With interval 10, time 23 gives 30. Time 20
		// gives 20, which equals the current time, so the check below moves it on to 30 and the
		// wait is never empty.
		double nextTime = Math.ceil(currTime/d_interval)*d_interval;
		if (theUtil.eq(nextTime, currTime, 0)) {
			nextTime += d_interval;
		}
		return new WaitGoalInstance(this, WaitMode.AVOID, nextTime);
	}
}
