/*
 * Contract for a region an occupant agent seeks: equality against another area, the idle steering
 * used there, destination rooms or point, urgency, room filling on detach and point containment.
 */
package inferno.data2.seekarea;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.util.Collection;

public interface ISeekArea {

	public boolean isEqual(ISeekArea obj);
	public ISteeringBehavior getIdleSteer(KB kb, OccAgent occ, IdleParams idleParams);
	public boolean shouldFillRoomOnDetach(KB kb, OccAgent occ);
	public Collection<ANode> getDestinationRooms();
	public TriPoint getDestinationLoc(KB kb, OccAgent occ);
	public boolean isUrgent(KB kb, OccAgent occ);

	/**
	 * Returns whether or not the seek area contains the specified point.
	 */
	public boolean contains(KB kb, TriPoint p);

}
