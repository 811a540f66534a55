package merlin.mv.displays;

import java.util.function.Predicate;

import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;

/** How an occupant is drawn: as a person, or as the vehicle of its profile. */
public enum AgentDisplayType {
	HUMAN,
	VEHICLE;

	/** The occupants drawn this way. */
	public Predicate<EgressAgent> getFilter() {
		// HUMAN selects every occupant that is not a vehicle, including those with no profile.
		return agent -> isVehicle(agent) == (this == VEHICLE);
	}

	private static boolean isVehicle(EgressAgent agent) {
		OccProfile profile = agent.getProfile();
		VehicleShape shape = profile == null ? null : profile.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
		// A missing profile, a missing shape and NONE all count as a person.
		// AgentDropperDisplay.getDisplayType applies the same rule.
		return shape != null && shape != VehicleShape.NONE;
	}
}
