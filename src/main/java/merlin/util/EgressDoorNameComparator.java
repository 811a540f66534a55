package merlin.util;

import java.util.Comparator;

import merlin.data.egress.geom.EgressDoor;

/** Orders doors by name, ignoring case; null (no door) comes first. */
public class EgressDoorNameComparator implements Comparator<EgressDoor> {
	@Override
	public int compare(EgressDoor d1, EgressDoor d2) {
		// The identity check comes first, so two nulls compare equal.
		if (d1 == d2)
			return 0;
		if (d1 == null)
			return -1;
		if (d2 == null)
			return 1;
		// Doors whose names differ only in case compare equal.
		return String.CASE_INSENSITIVE_ORDER.compare(d1.getName(), d2.getName());
	}
}
