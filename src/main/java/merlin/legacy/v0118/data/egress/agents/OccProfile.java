package merlin.legacy.v0118.data.egress.agents;

import java.io.Serializable;

import merlin.data.AssistedEvacTeam;

/**
 * Older form of the occupant profile's assisted-evacuation role; read from older models and turned
 * into teams and assistance needs when they are loaded.
 */
public class OccProfile {

	public static class AssistedEvacRole implements Serializable {
		/** The id older files are mapped to when they are read (see MerlinOIS). */
		private static final long serialVersionUID = -2393726934323289716L;

		public enum Type {
			/**
			 * Constants are read back by name. Renaming one breaks reading older models;
			 * reordering does not.
			 */
			NONE, ASSISTING, NEEDS_ASSISTANCE
		}

		/**
		 * Shared role for occupants with no assisted-evacuation role: no team, no assistance
		 * needed.
		 */
		public static final AssistedEvacRole NONE = new AssistedEvacRole(Type.NONE, null, false);

		public final Type type;
		/** The team an assisting occupant belongs to. */
		public final AssistedEvacTeam d_assistWithTeam;
		public final boolean d_requiresAssistance;

		public AssistedEvacRole(Type type, AssistedEvacTeam assistWithTeam, boolean requiresAssistance) {
			this.type = type;
			this.d_assistWithTeam = assistWithTeam;
			this.d_requiresAssistance = requiresAssistance;
		}
	}
}
