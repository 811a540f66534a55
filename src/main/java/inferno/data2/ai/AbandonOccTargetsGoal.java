package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * Immediate goal that cancels the occ's occ target reservations, without actually
 * implementing an "abandon target" behavior
 *
 */
public class AbandonOccTargetsGoal implements IIdleGoal, Serializable {
	private static final long serialVersionUID = 1L;

	public enum Which {
		/** The occ will give up on only its most recent target */
		MOST_RECENT,
		/** The occ will give up on all its targets */
		ALL
	}

	public final Which which;

	public AbandonOccTargetsGoal(Which which) {
		this.which = which;
	}

	@Override
	public int hashCode() {
		// Equality depends only on which, so the hash mixes a constant with which.
		return 0xaf98382 ^ which.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!obj.getClass().equals(getClass())) {
			return false;
		}

		AbandonOccTargetsGoal g = (AbandonOccTargetsGoal) obj;
		return g.which == this.which;
	}

	@Override
	public boolean isImmediate() {
		return true;
	}

	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent agent) {
		return new Instance(this);
	}

	public static class Instance implements IImmediateGoalInstance {
		private static final long serialVersionUID = 1L;
		public final AbandonOccTargetsGoal goal;

		public Instance(AbandonOccTargetsGoal goal) {
			this.goal = goal;
		}

		@Override
		public IIdleGoal getGoal() {
			return goal;
		}

		@Override
		public ISeekArea end(KB kb, OccAgent occ) {
			switch (this.goal.which) {
				case MOST_RECENT:
					// The target is cancelled only if this occ still holds its reservation.
					if (occ.getOcc().mostRecentOccTarget != null
							&& occ.getOcc().mostRecentOccTarget.isReserved(occ)) {
						kb.getOccTargets().cancelReservation(kb, occ, occ.getOcc().mostRecentOccTarget);
					}
					break;
				case ALL:
					kb.getOccTargets().cancelReservations(kb, occ, true, true);
					break;
			}

			// Returning null means this immediate goal produces no seek area.
			return null;
		}

	}
}
