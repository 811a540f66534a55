package merlin.legacy.v0117.inferno.data2.ai;

import inferno.data2.ai.AssistedEvacTeam;

/** Older home of the simulator's assisted-evacuation role (before version 0.118). */
public class AssistedEvacuationData {

	/** Older form of an occupant's role in assisted evacuation. */
	public enum AssistedEvacuationRoleType {
		ASSISTING, NEEDS_ASSISTANCE, NONE;

		/** The current role. */
		public AssistedEvacTeam.AssistedEvacuationRoleType convert() {
			// Maps by constant name. The current enum must keep ASSISTING, NEEDS_ASSISTANCE and
			// NONE, or valueOf throws IllegalArgumentException.
			return AssistedEvacTeam.AssistedEvacuationRoleType.valueOf(name());
		}
	}
}
