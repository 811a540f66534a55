package merlin.util;

import java.util.Comparator;

import merlin.data.egress.agents.OccProfile;

/** Orders profiles by name, ignoring case; null comes first. */
public class OccProfileNameComparator implements Comparator<OccProfile> {
	@Override
	public int compare(OccProfile p1, OccProfile p2) {
		// The same instance, or two nulls, compare equal before either null check runs.
		if (p1 == p2)
			return 0;
		if (p1 == null)
			return -1;
		if (p2 == null)
			return 1;
		return String.CASE_INSENSITIVE_ORDER.compare(p1.getName(), p2.getName());
	}
}
