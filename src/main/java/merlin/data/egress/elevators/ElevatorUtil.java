package merlin.data.egress.elevators;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.IEgressOccupiable;

/** Finds the floors elevator levels serve. */
public final class ElevatorUtil {

	private ElevatorUtil() {
	}

	/**
	 * The floor that holds the object in the model's hierarchy (for an elevator level, the floor it
	 * serves), null when it is on none.
	 */
	public static Floor getFloor(MerlinData md, Object obj) {
		if (md == null || obj == null)
			return null;
		if (obj instanceof ElevatorRoom) {
			// an elevator level is on no floor itself: it serves the floor its doors open to
			Floor floor = getFloor(md, (ElevatorRoom) obj, false);
			// Enabled doors are preferred; disabled ones are tried only when no enabled door leads
			// to a floor.
			return floor != null ? floor : getFloor(md, (ElevatorRoom) obj, true);
		}
		// Walks up the parents to the nearest enclosing floor.
		for (Object cur = md.hierarchy.getParent(obj); cur != null; cur = md.hierarchy.getParent(cur)) {
			if (cur instanceof Floor)
				return (Floor) cur;
		}
		return null;
	}

	/**
	 * The floor an elevator level serves: the floor of the rooms its elevator doors open to.
	 * @param includeDisabled also look through doors that are disabled
	 */
	public static Floor getFloor(MerlinData md, ElevatorRoom level, boolean includeDisabled) {
		if (md == null || level == null)
			return null;
		for (ElevatorDoor door : level.getElevatorDoors()) {
			if (!includeDisabled && !door.isEnabled())
				continue;
			Floor floor = getFloor(md, level, door);
			if (floor != null)
				return floor;
		}
		return null;
	}

	/** The floor of the room that the elevator door joins to the level, null when there is none. */
	public static Floor getFloor(MerlinData md, ElevatorRoom level, ElevatorDoor door) {
		// Takes whichever side of the door is not this level.
		IEgressOccupiable other = door.getRoom1() == level ? door.getRoom2() : door.getRoom1();
		// A door to another level gives no floor; following it could recurse back and forth
		// between levels.
		if (other == null || other instanceof ElevatorRoom)
			return null;
		return getFloor(md, other);
	}
}
