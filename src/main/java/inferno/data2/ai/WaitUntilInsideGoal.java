/*
 * Idle goal that waits until the occupant's current node is one of a given collection of nodes.
 * The Instance's update records the matching node. From then on the instance is reached, offers a
 * RoomSeekArea over just that node, and gives no idle info, so the seek area is used instead. end
 * returns that same seek area. The instance cannot be interrupted, and it idles with default
 * parameters while waiting.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.IdleParams;
import inferno.data2.seekarea.RoomSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

public class WaitUntilInsideGoal implements IIdleGoal, Serializable {
	static final long serialVersionUID = 1;
	
	private final Collection<ANode> d_goals;
	public WaitUntilInsideGoal(Collection<ANode> goals) {
		d_goals = goals;
	}
	@Override
	public int hashCode() {
		// Hashing and equality both go through the GoalUtil set helpers, so the two must be kept
		// consistent with each other.
		return 2245153 + GoalUtil.setHashCode(d_goals);
	}
	@Override
	public boolean equals(Object obj) {
		return obj == this ||
				(obj instanceof WaitUntilInsideGoal && GoalUtil.setsEqual(d_goals, ((WaitUntilInsideGoal)obj).d_goals));
	}
	@Override
	public boolean isImmediate() {
		return false;
	}
	public Collection<ANode> getGoals() {
		return d_goals;
	}
	@Override
	public IIdleGoalInstance begin(KB kb,
			OccAgent agent) {
		return new Instance(this);
	}
	public static class Instance implements IIdleGoalInstance {
		static final long serialVersionUID = 1;

		private WaitUntilInsideGoal waitUntilInsideGoal;
		/**
		 * Null until update finds the occupant in a goal node. It is never cleared, so the
		 * instance stays reached even if the occupant moves on.
		 */
		private ANode d_reachedNode;
		public Instance(WaitUntilInsideGoal waitUntilInsideGoal) {
			this.waitUntilInsideGoal = waitUntilInsideGoal;
		}
		@Override
		public IIdleGoal getGoal() {
			return waitUntilInsideGoal;
		}
		@Override
		public ISteeringBehavior generateSteeringBehavior(
			KB kb,
			OccAgent agent
		) {
			return SteerUtil.newIdleSteer(kb, agent, IdleParams.DEFAULT);
		}
		@Override
		public boolean canInterrupt(KB kb, OccAgent agent) {
			return false; //not certain end position!
		}
		@Override
		public ISeekArea update(KB kb,
				OccAgent agent) {
			// Only records the node; update itself never supplies a seek area.
			if (waitUntilInsideGoal.d_goals.contains(agent.getOcc().curNode)) {
				d_reachedNode = agent.getOcc().curNode;
			}
			return null;
		}
		@Override
		public ISeekArea getSeekArea(KB kb,
			OccAgent occ
		) {
			if (d_reachedNode != null) {
				return new RoomSeekArea(Collections.singleton(d_reachedNode)); //which provides an area which may contain values
			}
			return null;
		}
		@Override
		public IdleInfo getIdleInfo(KB kb,
			OccAgent agent
		) {
			if (d_reachedNode != null) {
				return null; //there's a seekarea, which should be used instead here.
			}
			return IIdleGoalInstance.super.getIdleInfo(kb, agent);
		}
		@Override
		public boolean isReached(KB kb,
			OccAgent occ
		) {
			return d_reachedNode != null;
		}
		@Override
		public ISeekArea end(KB kb,
			OccAgent occ
		) {
			// Only valid once reached. With assertions off, an early call returns null from
			// getSeekArea.
			assert(d_reachedNode != null);
			return getSeekArea(kb, occ);
		}
		@Override
		public void doorCrossed(OccAgent agent,
			DoorQueue crossedDoor
		) {
			//ignore
		}
		@Override
		public double getEndTime(KB kb) {
			//will break before this
			return Double.POSITIVE_INFINITY;
		}
	}
}
