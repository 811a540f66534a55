/*
 * Steers an occupant through an ordered list of rooms by giving each run of consecutive rooms that
 * share a vertical center to a new RoomGoal, then passing every ISteeringBehavior call on to the
 * steering that goal generates. generateSeekCurve and getPathFollow build that delegate lazily,
 * while steer, doorCrossed and getTimeLimit call it directly, so one of the first two must run
 * before them. When the delegate throws LostException, the next room group is tried. Once the
 * groups run out, a flag makes the next lazy initialization end the delegate and restart from the
 * first room.
 */
package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.ai.RoomGoal;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import thunderheadeng.util.theUtil;

public class ElevatorSteeringBehavior implements ISteeringBehavior, Serializable {
	
	static final long serialVersionUID = 1L;
	private RoomGoal.Instance d_roomGoalInst;
	private ISteeringBehavior d_steering;
	private ElevatorRoomIterator d_roomIterator;
	/**
	 * Set once the room groups are used up; the next tryInitSteering ends the current delegate and
	 * rewinds the iterator before building a new one.
	 */
	private boolean d_needsReset = false;
	private KB d_kb;
	
	public ElevatorSteeringBehavior(List <ANode> rooms, KB kb) {
		d_kb = kb;
		d_roomIterator = new ElevatorRoomIterator(rooms);
	}
	
	@Override
	public void done(KB kb, OccAgent occ, boolean interrupted) {
		if(d_steering != null) {
			d_steering.done(kb, occ, interrupted);
		}
	}

	@Override
	public void doorCrossed(double t, OccAgent agent, DoorQueue door) {
		// Assumes a delegate already exists; it is created by generateSeekCurve or getPathFollow.
		d_steering.doorCrossed(t, agent, door);
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
		tryInitSteering(kb, agent);
		while (true) {
			try {
				return d_steering.generateSeekCurve(kb, agent);
			} catch (LostException e) {
				// Try steering to the next group of rooms; if none are left, reset on the next call
				if (initSteering(kb, agent)) {
					continue;
				}
				// Flag the reset and retry the current delegate once more; if it throws
				// LostException again, that exception leaves this method.
				d_needsReset = true;
				SeekCurve curve = d_steering.generateSeekCurve(kb, agent);
				return curve;
			}
		}
	}
	
	private void reset(OccAgent occ) {
		if(d_steering != null) {
			// Uses the stored KB because reset receives only the occupant.
			d_steering.done(d_kb, occ, false);
		}
		d_steering = null;
		d_roomGoalInst = null;
		d_roomIterator.index = 0;
		d_needsReset = false;
	}
	
	private void tryInitSteering(KB kb, OccAgent agent) {
		if(d_needsReset) {
			reset(agent);
		}
		if(d_steering == null) {
			initSteering(kb, agent);
		}
	}

	private boolean initSteering(KB kb, OccAgent agent) {
		//If there are rooms left...
		if(d_roomIterator.hasNext()) {
			//Make a goal for the next rooms at the same level
			RoomGoal roomGoal = new RoomGoal(d_roomIterator.nextRooms());
			//Begin rooms leads an occ through another steering behavior
			d_roomGoalInst = roomGoal.begin(kb, agent);
			// The old delegate is ended only after the new goal instance has begun.
			if(d_steering != null) {
				d_steering.done(kb, agent, false);
			}
			d_steering = d_roomGoalInst.generateSteeringBehavior(kb, agent);
			return true;
		}
		return false;
	}
	
	@Override
	public PathFollow getPathFollow(OccAgent agent) {
		tryInitSteering(d_kb, agent);
		if(d_steering == null) {
			return null;
		}
		return d_steering.getPathFollow(agent);
	}

	@Override
	public Steer steer(KB world, OccAgent agent, SeekCurve seek) {
		return d_steering.steer(world, agent, seek);
	}
	
	public RoomGoal.Instance getCurrentRoomGoal() {
		return d_roomGoalInst;
	}

	@Override
	public double getTimeLimit(KB kb, OccAgent agent) {
		return d_steering.getTimeLimit(kb, agent);
	}
	
	private class ElevatorRoomIterator implements Iterator<ANode>, Serializable {

		static final long serialVersionUID = 1L;
		private List<ANode> rooms;
		private int index;
		
		public ElevatorRoomIterator(List<ANode> rooms) {
			this.rooms = rooms;
			index = 0;
		}
		
		@Override
		public boolean hasNext() {
			return (index < rooms.size());
		}

		@Override
		public ANode next() {
			ANode ret = rooms.get(index);
			index++;
			return ret;
		}
		
		/**
		 * Collects the next room plus each following room whose bounds center z matches the
		 * previously added room within 1e-3, so z values 0, 0, 3, 3, 0 give the groups [0,0],
		 * [3,3] and [0]. It needs hasNext to be true, because next reads rooms.get(index).
		 */
		public List<ANode> nextRooms() {
			List<ANode> ret = new ArrayList<>();
			ANode curr = next();
			ret.add(curr);
			while (index < rooms.size() && theUtil.eq(curr.getGeometryBounds().getCenter().z, rooms.get(index).getGeometryBounds().getCenter().z, 1e-3)) {
				curr = next();
				ret.add(curr);
			}
			
			return ret;
		}
	}
}
