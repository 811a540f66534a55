package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;

import java.util.List;

/**
 * The lead of a formation: agents moving as one (an occupant and the helpers attached to it).
 */
public interface IFormationLeaderAgent {

	/** the agent leading the formation */
	OccAgent getOccAgent();

	/** all agents of the formation, the leading one first */
	List<OccAgent> getFormation();

	/**
	 * The number of agents in the formation, the leading one included. Use
	 * getFormationCorrespondingOccCount for the number of occupants.
	 */
	int getFormationSize();

	/** the number of occupants the formation stands for */
	int getFormationCorrespondingOccCount();

	/** whether members of the formation pass the door without queueing (part of it is already through) */
	boolean isFreePassDoor(DoorQueue door);

	/** whether part of the formation, but not all of it, is in the node */
	boolean isPartiallyInNodeFormation(ANode node);

	/** whether a member of the formation is in a node with a limit on its occupants */
	boolean formationInLimitedNode();

	/** tells the formation that one of its members crossed a door */
	void formationCrossingDoor(DoorQueue door, OccAgent agent, DoorDir dir);
}
