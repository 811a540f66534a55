/*
 * A seek goal that is reached once the agent's current node is one of a given collection of rooms.
 * begin wraps the goal in an Instance, and the Instance does the per-agent work. It builds seek
 * steering from a LocallyQuickest planner aimed at a RoomTarget over the same rooms. It checks
 * arrival against the rooms and returns a RoomSeekArea over them when asked or when ended. Each
 * getProgress call passes the previous progress note back into GoalUtil.getSeekProgress, so the
 * notes form a chain per instance.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.RoomSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.locallyquickest.IGlobalTarget;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.RoomTarget;

import java.io.Serializable;
import java.util.Collection;

public class RoomGoal implements ISeekGoal, Serializable {

	private static final long serialVersionUID = 3650842319151241671L;
	
	/**
	 * Kept as passed, not copied; equals and hashCode compare it as a set through GoalUtil.
	 */
	private final Collection<ANode> d_rooms;
	
	public RoomGoal(Collection<ANode> rooms) {
		// Only an assertion, so with assertions off a null room is stored without complaint.
		assert !rooms.contains(null) : "Room goal list contains null.";
		d_rooms = rooms;
	}
	
	@Override
	public int hashCode() {
		return -1883596 + GoalUtil.setHashCode(d_rooms);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof RoomGoal))
			return false;
		RoomGoal rg = (RoomGoal)obj;
		return GoalUtil.setsEqual(d_rooms, rg.d_rooms);
	}
	
	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public Instance begin(KB kb, OccAgent agent) {
		return new Instance(this);
	}

	public Collection<ANode> getRooms() {
		return d_rooms;
	}

	public IPathPlanner getPathPlanner(KB kb, OccAgent agent) {
		IGlobalTarget target = new RoomTarget(d_rooms);
		// A fresh planner is built on every call; it ranks routes by local time estimates based on
		// queue sizes, toward whichever goal room it reaches.
		return new LocallyQuickest(agent, new LocalTimeEstimate.QueueSizes(), target);
	}
	
	public static class Instance implements Serializable, ISeekGoalInstance {
		
		private static final long serialVersionUID = 1L;

		private final RoomGoal d_goal;
		
		/**
		 * Transient, so after deserialization it is null and the next getProgress starts a new
		 * chain with no previous note.
		 */
		private transient IProgressNote d_progress;
		
		public Instance(RoomGoal goal) {
			d_goal = goal;
		}

		@Override
		public RoomGoal getGoal() {
			return d_goal;
		}
		
		@Override
		public boolean isReached(KB kb, OccAgent occ) {
			// Reached as soon as the agent's current node is contained in the room collection,
			// using that collection's contains.
			return d_goal.d_rooms.contains(occ.getOcc().curNode);
		}

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue crossedDoor) {
		}

		@Override
		public ISeekArea end(KB kb, OccAgent occ) {
			return new RoomSeekArea(d_goal.d_rooms);
		}

		@Override
		public ISeekArea getSeekArea(KB kb, OccAgent occ) {
			return new RoomSeekArea(d_goal.d_rooms);
		}
		
		@Override
		public IProgressNote getProgress(KB kb, OccAgent occ) {
			// The previous note is passed in so the new note can be compared against it, then
			// stored for the next call.
			d_progress = GoalUtil.getSeekProgress(kb, occ, d_progress);
			return d_progress;
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
			IPathPlanner planner = d_goal.getPathPlanner(kb, agent);
			return SteerUtil.newSeekSteer(kb, agent, planner);
		}
		
		@Override
		public boolean canInterrupt(KB kb, OccAgent agent) {
			return true;
		}
	}

}
