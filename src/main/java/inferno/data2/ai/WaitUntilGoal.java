/*
 * Idle goal that waits until an absolute time supplied by an IEventTime source and steers by a
 * wait mode. begin asks the source for its event time, using a Random from genRandom, and wraps
 * that time in a WaitGoalInstance. A time that is already past is reached on the first check.
 */
package inferno.data2.ai;

import common.data.WaitMode;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Objects;
import java.util.Random;

public class WaitUntilGoal implements IIdleGoal, Serializable {
	static final long serialVersionUID = 1;
	
	private static final long s_delaySeed = 11242279853998L;
	
	public final WaitMode mode;
	public final IEventTime waitSrc;
	public WaitUntilGoal(WaitMode mode, IEventTime waitSrc) {
		// Auto sources are not accepted; this is only checked when assertions are enabled.
		assert(!(waitSrc instanceof IEventTime.Auto));
		this.mode = mode;
		this.waitSrc = waitSrc;
	}
	@Override
	public boolean equals(Object obj) {
		return obj==this || (
			obj instanceof WaitUntilGoal &&
				((WaitUntilGoal) obj).waitSrc.equals(this.waitSrc) &&
				((WaitUntilGoal) obj).mode.equals(this.mode)
		);
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 31 * hash + Objects.hash(waitSrc, mode);
		return hash;
	}
	@Override
	public boolean isImmediate() {
		return false;
	}
	@Override
	public IIdleGoalInstance begin(KB kb,
			OccAgent agent) {
		double simTime = kb.getCurrentSimTime();
		double waitUntilTime = waitSrc.getEventTime(kb, genRandom(kb, agent, simTime));
		assert(!Double.isNaN(waitUntilTime));
		return new WaitGoalInstance(this, mode, waitUntilTime);
	}
	private static Random genRandom(KB kb, OccAgent oa, double currTime) {
		// The same occupant at the same whole second of sim time gets the same random sequence, so
		// the event time it draws is repeatable.
		return new Random (oa.getOcc().rseed ^s_delaySeed ^(long)currTime);
	}

}
