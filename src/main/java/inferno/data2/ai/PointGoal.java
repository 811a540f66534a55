/*
 * Seeks a point supplied by an ITpSource until the agent is within a radius of it. begin creates
 * an Instance holding the goal. generateSteeringBehavior chooses a Shortest planner over a PathGen
 * point goal when the flag is set, or else LocallyQuickest with queue-size time estimates, and
 * wraps the result in seek steering. The goal is reached when the agent lies inside a
 * PointSeekArea of that radius and the straight segment to the point is unobstructed on the mesh.
 */
package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.PointSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathGen;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

/**
 * Moves the agent to the given location from any direction.
 */
public class PointGoal implements ISeekGoal, Serializable  {
	static final long serialVersionUID = 1L;
	public final ITpSource ptSrc; 
	public final double radius;
	/**
	 * Only the three-argument constructor sets this, and equals and hashCode do not read it, so
	 * goals differing only in planner compare equal.
	 */
	private boolean useShortestPlanner = false;

	public PointGoal(ITpSource ptSrc, double radius) {
		this.ptSrc = ptSrc;
		this.radius = radius;
	}
	
	public PointGoal(ITpSource ptSrc, double radius, boolean useShortestPlanner) {
		this(ptSrc, radius);
		this.useShortestPlanner = useShortestPlanner;
	}
	
	/**
	 * Uses the same two inputs as equals, the source's current TriPoint and the radius, so equal
	 * goals hash alike.
	 */
	@Override public int hashCode() {
		return 1714717917 + ptSrc.getTriPoint().hashCode()+theUtil.hashCode(radius);
	}
	
	@Override public boolean equals(Object obj) {
		if (obj==this) return true;
		if (!(obj instanceof PointGoal)) return false;
		PointGoal pg = (PointGoal)obj;
		return ptSrc.getTriPoint().equals(pg.ptSrc.getTriPoint()) && radius==pg.radius;
	}
	
	@Override public boolean isImmediate() {
		return false;
	}
	
	@Override public Instance begin(KB kb, OccAgent agent) {
		return new Instance(this);
	}


	public static class Instance implements ISeekGoalInstance {
		private static final long serialVersionUID = 1L;
		private PointGoal pointGoal;
		private transient IProgressNote d_progress;

		public Instance(PointGoal pointGoal) {
			this.pointGoal = pointGoal;
		}
		
		@Override public PointGoal getGoal() {
			return pointGoal;
		}
		
		@Override public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
			IPathPlanner pathPlanner;
			
			if(pointGoal.useShortestPlanner) {
				PathGen.PointGoal pg = new PathGen.PointGoal(pointGoal.ptSrc);
				pathPlanner = new Shortest(pg, false);				
			} else {
				pathPlanner = new LocallyQuickest(agent, new LocalTimeEstimate.QueueSizes(), new PointTarget(pointGoal.ptSrc));
			} 
			return SteerUtil.newSeekSteer(kb, agent, pathPlanner);
		}
		
		@Override public ISeekArea end(KB kb, OccAgent agent) {
			return getSeekArea(kb, agent);
		}
		
		/**
		 * A fresh area on each call; end returns the same area so the agent's next goal starts
		 * from the target point.
		 */
		@Override public ISeekArea getSeekArea(KB kb, OccAgent occ) {
			return new PointSeekArea(pointGoal.ptSrc, pointGoal.radius, 0);
		}
		
		/**
		 * Both checks must pass: with radius 1, an agent 0.5 from the point but with a wall
		 * between is not reached.
		 */
		@Override public boolean isReached(KB kb, OccAgent agent) {
			if (getSeekArea(kb,agent).contains(kb,agent.getLoc())) {
				return !kb.getMesh().isPathObstructed(agent.getLoc(), pointGoal.ptSrc.getTriPoint(),	0.0, EdgeFilters.acceptAll()); 
			} else {
				return false;
			}
		}
		
		@Override public void doorCrossed(OccAgent agent, DoorQueue crossedDoor) {}
		@Override public IProgressNote getProgress(KB kb, OccAgent occ) {
			// Each note is derived from the previous one; the field is transient, so after
			// deserialization the chain restarts from null.
			d_progress = GoalUtil.getSeekProgress(kb,occ,d_progress);
			return d_progress;
		}
		@Override public boolean canInterrupt(KB kb, OccAgent agent) { return true; }
	}
}
