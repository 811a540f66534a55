package merlin.data.egress.agents;

import merlin.data.egress.geom.IEgressOccupiable;

/** The occupants of a space and the occupant load set on it. */
public class Occupancy {

	private final IEgressOccupiable d_comp;

	public Occupancy(IEgressOccupiable comp) {
		d_comp = comp;
	}

	/** The space's load as area per occupant; the manager's default when it has none. */
	public IOccArea getOccDensity(OccAreaMgr mgr) {
		IOccCount count = d_comp.getCapacity();
		// A fixed count is not an area per occupant, so the manager's default is reported.
		return count instanceof IOccArea ? (IOccArea) count : mgr.getDefault();
	}

	/** The number of occupants placed in the space. */
	public int getNumOccupants() {
		return d_comp.getOccupants().size();
	}

	/** How occupants are spread when they are added to the space (see OccupancySpec). */
	public int getSpacing() {
		// Always random spacing, whatever the space.
		return OccupancySpec.OCCSPAC_RANDOM;
	}
}
