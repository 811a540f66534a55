package inferno.sim;

import java.awt.Color;

/**
 * A group of occupants that travel together, or a template of such groups.
 */
public interface IOccGroup {

	/**
	 * OccGroupType.createEmptyGroup numbers a new group one above the highest group ID in use.
	 */
	int getID();

	/** the largest distance (m) members keep from each other */
	double getMaxDistance();

	/** how long (s) members slow down to let the others catch up */
	double getSlowdownTime();

	/**
	 * When true, OccGroup.update makes a remaining member leader whenever the group has none.
	 */
	boolean requiresLeader();

	Color getColor();

	/** whether members keep social distance from each other */
	boolean respectSocialDist();

	/** lets the agent join this group (or a group of this template) during the simulation */
	void joinDynamically(OccAgent agent);
}
