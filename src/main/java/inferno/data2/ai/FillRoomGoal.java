/*
 * Keeps an agent in its room or rooms until it has stood still for a short settle time, or until a
 * time limit runs out and only stopping is required. Two shared constants cover the two settings,
 * and readResolve maps deserialized copies back to them. Each Instance decides lazily, on its
 * first preMove or steering request, whether it has anything to do; if not, it finishes
 * immediately and steers by keeping its velocity. Otherwise generateSteeringBehavior records which
 * rooms count and returns idle steering, and each preMove calls calcIsReached to test presence,
 * stillness and elapsed time.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.IdleParams;
import inferno.data2.seekarea.RoomSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.MaintainVel;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.LinkedIdentityHashSet;

/** Fill node when arriving at node. */
public class FillRoomGoal implements IIdleGoal, Serializable {
	static final long serialVersionUID = 1L;
	
	/**
	 * Required stopped duration before finishing; calcIsReached drops it to zero once the give-up
	 * time passes.
	 */
	private static final double SETTLE_TIME = 2.0; //Give small amount of extra time at goal.
	
	public static final FillRoomGoal ALWAYS = new FillRoomGoal(false);
	public static final FillRoomGoal ONLY_IF_NECESSARY = new FillRoomGoal(true);
	
	/** If true, only fill room if the agent has an assisted evacuation client module and the current seek area asks to fill the room on detach. */
	public final boolean onlyIfNeeded;
	private FillRoomGoal(boolean onlyIfNeeded) {
		this.onlyIfNeeded = onlyIfNeeded;
	}
	/**
	 * Keeps the two constants unique after deserialization, so identity comparisons with them
	 * still hold.
	 */
	private Object readResolve() throws ObjectStreamException {
		if(onlyIfNeeded)
			return ONLY_IF_NECESSARY;
		else
			return ALWAYS;
	}
	
	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent agent) {
		return new Instance(this, kb, agent);
	}

	private static class Instance implements IIdleGoalInstance, Serializable {
		static final long serialVersionUID = 1L;
		
		public final FillRoomGoal goal;
		
		/**
		 * Rooms that count as being in the room, replaced on each steering request; while empty,
		 * calcIsReached returns false.
		 */
		public Set<ANode> nodes = Collections.emptySet();
		
		/**
		 * Starts at construction time.
		 */
		private double d_tEnter; //Arrival time in the room; NaN while outside
		/** Estimate of how long to take settling */
		private double d_tMax = Double.NaN;
		/**
		 * Boxed so that null marks not yet computed; once computed from nodes it is kept for the
		 * life of the instance.
		 */
		private Double d_basicTimeEstimate;
		/** When last stopped. If positive infinity, we have not stopped yet. */
		private double d_tStopped = Double.POSITIVE_INFINITY;
		private State d_state;
		
		private static enum State {
			UNKNOWN(false),
			FILLING(false),
			IMMEDIATELY_FINISHED(true),
			FINISHED(true);
			
			public final boolean finished;
			private State(boolean finished) {
				this.finished = finished;
			}
		}
		
		public Instance(FillRoomGoal goal, KB kb, OccAgent agent) {
			this.goal = goal;
			d_tEnter = kb.getCurrentSimTime();
			d_state = State.UNKNOWN;
		}
		
		@Override
		public FillRoomGoal getGoal() {
			return goal;
		}
		
		@Override
		public boolean canInterrupt(KB kb, OccAgent agent) { return false; }
		
		@Override
		public boolean wasImmediate() {
			return d_state == State.IMMEDIATELY_FINISHED;
		}
		/**
		 * Runs its check only while UNKNOWN; with onlyIfNeeded, a missing module or a seek area
		 * that does not ask to fill the room finishes at once.
		 */
		private void initState(KB kb, OccAgent agent) {
			if(d_state == State.UNKNOWN) {
				if(goal.onlyIfNeeded &&
						(!agent.getAssistedEvacClientModule().isPresent() || 
						  !AiUtil.getCurrentSeekArea(kb, agent).shouldFillRoomOnDetach(kb, agent))) {
					d_state = State.IMMEDIATELY_FINISHED;
					return;
				}
				d_state = State.FILLING;
			}
		}
		
		@Override
		public void preMove(KB kb, OccAgent agent, double dt) {
			IIdleGoalInstance.super.preMove(kb, agent, dt);
			
			initState(kb, agent);
			if(d_state == State.IMMEDIATELY_FINISHED) return;
			
			if(calcIsReached(kb, agent))
				d_state = State.FINISHED;
		}
		
		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
			initState(kb, agent);
			if(d_state == State.IMMEDIATELY_FINISHED) return new MaintainVel();
			
			ISeekArea area = AiUtil.getCurrentSeekArea(kb, agent);
			// With reactive steering the seek area's destination rooms count, wrapped in an
			// identity-based linked set if not already a Set; with none, only the current node
			// counts.
			if(kb.getParams().reactive_steering) {
				Collection<ANode> areaRooms = area.getDestinationRooms();
				if(!areaRooms.isEmpty()) {
					nodes = (areaRooms instanceof Set) ? (Set<ANode>)areaRooms : new LinkedIdentityHashSet<>(areaRooms);
					return area.getIdleSteer(kb, agent, IdleParams.DEFAULT);
				}
				else {
					nodes = Collections.singleton(agent.getOcc().curNode);
					return new RoomSeekArea(nodes).getIdleSteer(kb, agent, IdleParams.DEFAULT);
				}
			}
			else {
				nodes = Collections.singleton(agent.getOcc().curNode);
				return area.getIdleSteer(kb, agent, IdleParams.DEFAULT);
			}
		}
		
		/**
		 * For each room, takes the 2D diagonal of its bounding box over max speed and doubles it,
		 * then uses the largest, or 10 if there are no rooms; e.g. a diagonal of 12 at speed 1.2
		 * gives 20.
		 */
		private double getBasicTimeEstimate(KB kb, OccAgent agent) {
			if(d_basicTimeEstimate == null) {
				double maxSpeed = OccAgent.getMaxVel(kb, agent.getOcc(), 0, null);
				d_basicTimeEstimate = nodes.stream()
					.mapToDouble((node) -> {
						AABox roomBounds = node.getGeometryBounds();
						double roomDist = Util3D.to2d(roomBounds.getMin()).distance(Util3D.to2d(roomBounds.getMax()));
						return (roomDist/maxSpeed) * 2.0; //Make it a bit more forgiving
					})
					.max()
					.orElse(10.0);
			}
			return d_basicTimeEstimate;
		}
		
		private boolean calcIsReached(KB kb, OccAgent occ) {
			//Calculate time limit
			double timeLimit = occ.getSteeringBehavior().getTimeLimit(kb, occ) * 2; //Be a bit more liberal with the time limit
			// A zero or infinite steering limit gives no usable bound, so the room estimate is
			// used instead.
			if(timeLimit == 0 || Double.isInfinite(timeLimit)) {
				timeLimit = getBasicTimeEstimate(kb, occ);
			}
			
			// The first limit is at least 5 and afterwards only grows, e.g. 3 becomes 5, and a
			// later 8 raises it to 8.
			if(Double.isNaN(d_tMax))
				d_tMax = Math.max(5.0, timeLimit);
			else if(timeLimit > d_tMax)
				d_tMax = timeLimit;
			
			// Leaving resets the entry time, so re-entering restarts the give-up clock.
			if(!nodes.contains(occ.getOcc().curNode)) {
				d_tEnter = Double.NaN;
				return false; //Must be in room
			}
			else if(Double.isNaN(d_tEnter)) {
				d_tEnter = kb.getCurrentSimTime(); //Arrival time!
			}
			
			double t = kb.getCurrentSimTime();
			double settleTime = SETTLE_TIME;
			double tGiveUp = d_tEnter + d_tMax;
			if(kb.getCurrentSimTime() >= tGiveUp) {
				settleTime = 0.0; //Ok, just give up and leave.
			}
			
			// Either the last steering velocity or the actual velocity below 0.001 in magnitude
			// counts as stopped.
			boolean stopped =
					occ.getLastSteer().vel.lengthSquared() <= 1E-6 ||
					occ.getVel().lengthSquared() <= 1E-6;
			
			// Stopping counts only without avoidance or while avoidance is waiting; min keeps the
			// first stop time, e.g. stopped at 30 with settle 2 finishes from 32.
			if(stopped && (occ.getAvoidOcc() == null || occ.getAvoidOcc().isWaiting(kb))) {
				d_tStopped = Math.min(d_tStopped, t);
				double tStopElapsed = t - d_tStopped;
				if(tStopElapsed >= settleTime)
					return true;
			}
			else {
				// Any movement restarts the stop timer.
				d_tStopped = Double.POSITIVE_INFINITY;
			}
			return false;
		}
		
		@Override
		public boolean isReached(KB kb, OccAgent occ) {
			return d_state.finished;
		}
		
		@Override
		public void doorCrossed(OccAgent agent, DoorQueue door) {}
		
		@Override
		public IdleInfo getIdleInfo(KB kb, OccAgent agent) {
			return IIdleGoalInstance.super.getIdleInfo(kb, agent);
		}
		
		@Override
		public double getEndTime(KB kb) {
			// An immediate finish ends now; the end stays unknown until a limit is set and the
			// agent is inside.
			if(d_state == State.IMMEDIATELY_FINISHED) 
				return kb.getCurrentSimTime(); //Include current time
			else if(Double.isNaN(d_tMax) || Double.isNaN(d_tEnter))
				return Double.POSITIVE_INFINITY;
			else
				return d_tEnter + d_tMax;
		}
	}
}
