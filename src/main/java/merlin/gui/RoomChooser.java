package merlin.gui;

import java.util.Set;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;

/**
 * Chooses rooms (occupiable components) on all floors of the model; only enabled ones are offered.
 */
public class RoomChooser extends SetChooser<IEgressOccupiable> {
	private static final long serialVersionUID = 1L;

	public RoomChooser(MerlinData md) {
		// Searches md.floors, so rooms of every floor are offered. Disabled rooms are left out.
		super(md, Intl.intl("Rooms"), Intl.intl("none"), OPT_SHOW_GROUPS, md.floors, IEgressOccupiable.class,
				room -> room.isEnabled());
	}

	public Set<IEgressOccupiable> getRooms() {
		return getObjs();
	}

	public void setRooms(Set<IEgressOccupiable> rooms) {
		setObjs(rooms);
	}
}
