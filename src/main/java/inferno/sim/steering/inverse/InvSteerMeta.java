package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Predicate;

/**
 * The state that inverse steering keeps from one steering update to the next, carried in the
 * meta field of the agent's last {@link inferno.sim.steering.Steer}.
 */
public class InvSteerMeta implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/** when the raised priority ends (0: not raised) */
	public final double tRaisedPriorityEnd;
	/** before this time the agent may not raise its priority again */
	public final double tRaisedPriorityBegin;
	/** the agents that the raised priority applies to */
	public final Predicate<OccAgent> raisedPriorityFilter;
	/** what the agent's senses remember, or null */
	public final Senses.Memory senseMemory;
	/**
	 * What the behaviors remembered last update; Memento.DEFAULT until inverse steering has run.
	 */
	public final Memento memento;
	/**
	 * Whether the tight geometry shape was in use at the last update.
	 */
	public final boolean tightGeometry;
	/** when the agent got stuck on walls (NaN: not stuck) */
	public final double tStuckOnWallsBegin;
	public final boolean isLaneLeader;

	/**
	 * Every field is final, so a changed state needs a new meta.
	 */
	public InvSteerMeta(double tRaisedPriorityEnd, double tRaisedPriorityBegin, Predicate<OccAgent> raisedPriorityFilter,
			Senses.Memory senseMemory, Memento memento, boolean tightGeometry, double tStuckOnWallsBegin, boolean isLaneLeader) {
		this.tRaisedPriorityEnd = tRaisedPriorityEnd;
		this.tRaisedPriorityBegin = tRaisedPriorityBegin;
		this.raisedPriorityFilter = raisedPriorityFilter;
		this.senseMemory = senseMemory;
		this.memento = memento;
		this.tightGeometry = tightGeometry;
		this.tStuckOnWallsBegin = tStuckOnWallsBegin;
		this.isLaneLeader = isLaneLeader;
	}

	/**
	 * A meta whose raised priority has run out is stale.
	 */
	public boolean isValidMeta(KB kb) {
		// A value of 0 marks a priority never raised, so such a meta never goes stale; otherwise
		// it stays valid up to and including tRaisedPriorityEnd.
		return tRaisedPriorityEnd == 0 || kb.getCurrentSimTime() <= tRaisedPriorityEnd;
	}

	/**
	 * What a behavior remembers of the previous update.
	 */
	public static class Memento implements java.io.Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * One shared instance; it is immutable, so every agent can use it.
		 */
		public static final Memento DEFAULT = new Memento(false);

		/** whether the agent was separating from others */
		public final boolean separating;

		public Memento(boolean separating) {
			this.separating = separating;
		}
	}
}
