/*
 * Idle goal that waits for a duration drawn from a distribution in seconds and steers by a wait
 * mode. begin samples the duration with getWaitTime and returns a WaitGoalInstance whose absolute
 * end is the current sim time plus that duration.
 */
package inferno.data2.ai;

import common.data.WaitMode;

import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Objects;
import java.util.Random;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

public class WaitGoal implements IIdleGoal, Serializable {
	static final long serialVersionUID = 1;
	public final IDistributedVal<UnitDouble> time;
	public final WaitMode mode;
	/**
	 * Fixed-duration form: a ConstantCurve returns the same seconds on every sample.
	 */
	public WaitGoal(WaitMode mode, double seconds) {
		this(mode, new ConstantCurve(new UnitDouble(seconds, SI.SECOND)));
	}

	public WaitGoal(WaitMode mode, IDistributedVal<UnitDouble> timeDistribution) {
		this.time = timeDistribution;
		this.mode = mode;
	}

	@Override
	public int hashCode() {
		return 54521850 + Objects.hash(time, mode);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof WaitGoal)) {
			return false;
		}
		WaitGoal wg = (WaitGoal)obj;
		return time.equals(wg.time) && mode == wg.mode;
	}
	@Override
	public boolean isImmediate() {
		return false;
	}

	private static final long s_delaySeed = 275670542901161L;
	/**
	 * The seed mixes the occupant's rseed, a fixed constant and the sim time truncated to whole
	 * seconds. The same occupant starting at times 12.2 and 12.9 therefore gets the same seed and
	 * draws the same wait.
	 */
	public double getWaitTime(KB kb, Occupant occ) {
		Random rnd = new Random();

		long seed = occ.rseed ^s_delaySeed;
		seed ^= (long) kb.getCurrentSimTime();
		rnd.setSeed(seed);

		return time.getValue(rnd).get(SI.SECOND);
	}
	@Override
	public IIdleGoalInstance begin(KB kb,
			OccAgent agent) {
		double time = getWaitTime(kb, agent.getOcc());
		return new WaitGoalInstance(this, mode, kb.getCurrentSimTime()+time);
	}
}
