/*
 * Drives an agent toward a point that a target supplier provides, either following the target as
 * it moves or fixing its first location, and reports whether the target was reached. The outer
 * object holds only immutable settings: tracking mode, arrival distance, and the policies for when
 * no target is found or the target stops qualifying. These settings round-trip through JSON. begin
 * creates a per-agent Instance whose preMove runs a state machine from SEARCHING to SEEKING to one
 * of two finished states. Along the way it queues a steering behavior and a seek area that
 * generateSteeringBehavior and update each hand out once and then clear.
 */
package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.data2.TriPoint;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.IdleParams;
import inferno.data2.seekarea.PointSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;

import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;
import java.util.function.Function;

import org.json.simple.JSONObject;

import thunderheadeng.io.JsonUtil;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class DynamicTargetGoal implements ISeekGoal, Serializable {
	private static final long serialVersionUID = 1L;
	
	public final ITargetPtSupplier targetSupplier;
	
	/**
	 * isTracking false makes preMove replace the supplied source with its fixed tri-point when
	 * chosen; continuous true skips the arrival check, so the goal ends only through the
	 * unreachable policy.
	 */
	public static enum Tracking {
		/** Follow the supplied target; finish once within arrival distance. */
		DYNAMIC_ONCE(true, false),
		/** Follow the supplied target continuously; never finish by arriving. */
		DYNAMIC_CONTINUOUS(true, true),
		/** Seek only the target's initial location; finish once within arrival distance. */
		INITIAL_LOC(false, false);
		
		public final boolean isTracking;
		public final boolean continuous;
		private Tracking(boolean isTracking, boolean continuous) {
			this.isTracking = isTracking;
			this.continuous = continuous;
		}
	}
	public final Tracking tracking;
	
	/** Desired distance to target */
	public final double arrivalDist;
	
	public static enum TargetNotFound {
		/** Finish without reaching a target. */
		SKIP,
		/** Keep searching while more targets may still appear. */
		WAIT,
	}
	/** How to behave when target not found */
	public final TargetNotFound targetNotFound;
	
	public static enum TargetUnreachable {
		/** Finish without reaching the target. */
		SKIP,
		/** Wait for the target if it may become a target again, otherwise finish without reaching it. */
		WAIT,
		/** Start a new search for a target. */
		RESTART,
	}
	/** How to behave when target unreachable */
	public final TargetUnreachable targetUnreachable;
	
	public DynamicTargetGoal(ITargetPtSupplier targetSupplier, Tracking tracking, double arrivalDist, TargetNotFound targetNotFound, TargetUnreachable targetUnreachable) {
		this.targetSupplier = targetSupplier;
		this.tracking = tracking;
		this.arrivalDist = arrivalDist;
		this.targetNotFound = targetNotFound;
		this.targetUnreachable = targetUnreachable;
	}
	
	/**
	 * Classes must match exactly, so a subclass instance never equals a DynamicTargetGoal.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj == this)
			return true;
		else if(obj == null || !obj.getClass().equals(getClass()))
			return false;
		else {
			DynamicTargetGoal goal = (DynamicTargetGoal)obj;
			return goal.targetSupplier.equals(targetSupplier) &&
					goal.tracking == tracking &&
					goal.arrivalDist == arrivalDist &&
					goal.targetUnreachable == targetUnreachable &&
					goal.targetNotFound == targetNotFound;
		}
	}
	
	@Override
	public int hashCode() {
		// The constant is the same for every instance, so equal goals still hash equally.
		return 0x47823ab3 ^ Objects.hash(targetSupplier, tracking, arrivalDist, targetUnreachable, targetNotFound);
	}
	
	/**
	 * Enums are stored by name under the same keys fromJson reads; the target is serialized by the
	 * supplier itself.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject toJson(KB kb) {
		JSONObject jobj = new JSONObject();
		jobj.put("tracking", tracking.name());
		jobj.put("arrivalDist", arrivalDist);
		jobj.put("targetNotFound", targetNotFound.name());
		jobj.put("targetUnreachable", targetUnreachable.name());
		jobj.put("target", targetSupplier.toJson());
		return jobj;
	}
	
	public static DynamicTargetGoal fromJson(KB kb, JSONObject jobj, Function<String, Tag> getTag) throws IOException {
		JSONObject jtarget = (JSONObject)jobj.get("target");
		// The target JSON picks which supplier type reads it, and that type's reader builds the
		// supplier using the tag lookup.
		ITargetPtSupplier.InputFileInfo ifInfo = ITargetPtSupplier.InputFileInfo.findType(jtarget);
		ITargetPtSupplier target = ifInfo.fromJson.get(jtarget, getTag);
		
		return new DynamicTargetGoal(
				target,
				JsonUtil.getEnum(jobj, "tracking", Tracking.class),
				JsonUtil.getDouble(jobj, "arrivalDist"),
				JsonUtil.getEnum(jobj, "targetNotFound", TargetNotFound.class),
				JsonUtil.getEnum(jobj, "targetUnreachable", TargetUnreachable.class));
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public ISeekGoalInstance begin(KB kb, OccAgent agent) {
		return new Instance(this, kb, agent);
	}

	public static class Instance implements ISeekGoalInstance {
		private static final long serialVersionUID = 1L;
		
		public final DynamicTargetGoal goal;
		/**
		 * done is true only for the two finished states, and isReached returns it directly.
		 */
		private static enum State {
			SEARCHING(false),
			SEEKING(false),
			FINISHED_REACHED(true),
			FINISHED_NOT_REACHED(true);
			public final boolean done;
			private State(boolean done) {
				this.done = done;
			}
		}
		private State d_state = State.SEARCHING;
		/**
		 * Earliest sim time at which SEARCHING may query the supplier again; it is set to now at
		 * construction and on restart, so the first preMove queries at once.
		 */
		private double d_tNextChooseTarget;
		/**
		 * Null while searching for a new target; a non-null value in SEARCHING means waiting for
		 * this specific source to qualify again.
		 */
		private ITpSource d_currTarget = null;
		
		/**
		 * One-shot hand-offs: generateSteeringBehavior and update each consume and null their
		 * field, and needsNewSteeringBehavior reports a pending steer.
		 */
		private ISteeringBehavior d_nextSteering = null;
		private ISeekArea d_nextUpdateSeekArea = null;
		/**
		 * Transient, so after deserialization progress tracking starts over from null.
		 */
		private transient IProgressNote d_progressNote = null;
		
		/**
		 * The agent idles in its current room until the first search succeeds.
		 */
		public Instance(DynamicTargetGoal goal, KB kb, OccAgent occ) {
			this.goal = goal;
			d_nextSteering = createIdleSteer(kb, occ);
			
			d_tNextChooseTarget = kb.getCurrentSimTime();
		}

		@Override
		public ISeekGoal getGoal() {
			return goal;
		}

		@Override
		public boolean canInterrupt(KB kb, OccAgent agent) {
			return true;
		}
		
		/**
		 * While seeking, the current room is handed back as the area to hold, and this instance is
		 * its own resume packet.
		 */
		@Override
		public Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent) {
			ISeekArea area = null;
			if(isSeeking(kb, agent)) {
				area = IGoalInstance.getCurrentAreaAsRoom(kb, agent); //Return to non-seeking state for now
			}
			return new Pair<>(area, this);
		}
		
		/**
		 * SEEKING rebuilds seek steering toward the kept target; every other state falls back to
		 * idle steering.
		 */
		@Override
		public boolean resume(KB kb, OccAgent agent, Object resumePacket) {
			assert resumePacket == this;
			
			switch(d_state) {
			case SEEKING:
				pursueTarget(kb, agent);
				break;
			case SEARCHING:
			case FINISHED_REACHED:
			case FINISHED_NOT_REACHED:
				d_nextSteering = createIdleSteer(kb, agent);
				break; //switch
			}
			return true;
		}
		
		@Override
		public void processLost(KB kb, OccAgent agent) {
			assert d_state == State.SEEKING; //Otherwise, does not make sense to check "unreachable"
			assert d_currTarget != null;

			switch(goal.targetUnreachable) {
			case SKIP:
				d_state = State.FINISHED_NOT_REACHED;
				break;
			case WAIT: //change nothing - continue at same state as usual
				break;
			case RESTART:
				startSearch(kb, agent, null);
				break;
			}
		}
		
		/**
		 * Passing a target makes SEARCHING poll isTarget on it instead of asking the supplier;
		 * null forces a fresh supplier query on the next preMove.
		 */
		private void startSearch(KB kb, OccAgent agent, ITpSource target) {
			d_state = State.SEARCHING;
			d_tNextChooseTarget = kb.getCurrentSimTime();
			d_currTarget = target;
			d_nextSteering = createIdleSteer(kb, agent);
			d_nextUpdateSeekArea = IGoalInstance.getCurrentAreaAsRoom(kb, agent);
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
			ISteeringBehavior next = d_nextSteering;
			assert next != null;
			if(next == null) { update(kb, agent); next = d_nextSteering; assert next != null; }
			d_nextSteering = null;
			return next;
		}
		@Override
		public boolean needsNewSteeringBehavior(KB kb, OccAgent occ) {
			return d_nextSteering != null;
		}
		
		private static ISteeringBehavior createIdleSteer(KB kb, OccAgent agent) {
			return IGoalInstance.getCurrentAreaAsRoom(kb, agent)
					.getIdleSteer(kb, agent, new IdleParams(true, true));
		}
		
		/**
		 * Steers with a locally-quickest estimate based on queue sizes toward a PointTarget
		 * wrapping d_currTarget, so a live source keeps moving the goal point.
		 */
		private void pursueTarget(KB kb, OccAgent agent) {
			d_state = State.SEEKING;
			
			PointTarget target = new PointTarget(d_currTarget);
			LocallyQuickest lq = new LocallyQuickest(agent, new LocalTimeEstimate.QueueSizes(), target);
			d_nextSteering = SteerUtil.newSeekSteer(kb, agent, lq);
		}
		
		@Override
		public void preMove(KB kb, OccAgent agent, double dt) {
			switch(d_state) {
			case SEARCHING:
			{
				if(d_currTarget == null) {
					// The tolerance lets a time equal to the scheduled one within 1E-6 count as
					// due.
					if(!theUtil.ge(kb.getCurrentSimTime(), d_tNextChooseTarget, 1E-6))
						break;
					
					d_currTarget = goal.targetSupplier.get(kb, agent);
					if(d_currTarget != null) {
						// INITIAL_LOC freezes the target at its present location.
						if(!goal.tracking.isTracking)
							d_currTarget = d_currTarget.getTriPoint();
						pursueTarget(kb, agent);
						break;
					}
					
					// Reached only when the supplier returned null.
					switch(goal.targetNotFound) {
					case SKIP:
						d_state = State.FINISHED_NOT_REACHED;
						break;
						
					case WAIT:
						if(goal.targetSupplier.getHasMoreTargets(kb, agent)) {
							// The next query is spaced by the search interval, e.g. at time 10
							// with an interval of 1 it happens at 11; with no more targets
							// possible, the goal finishes unreached.
							d_tNextChooseTarget = kb.getCurrentSimTime() + kb.getParams().dynamictarget_search_dt;
						}
						else {
							d_state = State.FINISHED_NOT_REACHED;
						}
						break;
					}
				}
				else {
					// A target kept by a WAIT restart is pursued again once it qualifies; until
					// then the agent keeps idling without querying the supplier.
					if(goal.targetSupplier.isTarget(kb, agent, d_currTarget)) {
						pursueTarget(kb, agent);
						break;
					}
				}
			}
			break; //switch
						
			case SEEKING:
			{
				assert d_currTarget != null;
				
				//Arrived when within arrival distance and the direct path is unobstructed
				TriPoint srcPos = agent.getLoc();
				TriPoint destPos = d_currTarget.getTriPoint();
				// Squared distance is compared to the squared arrival distance, e.g. arrivalDist
				// 0.5 gives 0.25, and an agent 0.4 away gives 0.16, so it is reached if the mesh
				// path between them is unobstructed.
				if(!goal.tracking.continuous && 
						theUtil.le(srcPos.p.distanceSquared(destPos.p), goal.arrivalDist*goal.arrivalDist, 1E-6) &&
									!kb.getMesh().isPathObstructed(srcPos, destPos, 0.0, Predicates.alwaysTrue())) {
					d_state = State.FINISHED_REACHED;
					break;
				}				
				
				// A frozen point cannot stop being a target, so INITIAL_LOC only checks arrival.
				if(!goal.tracking.isTracking) break;
				
				// A tracked target that no longer qualifies triggers the unreachable policy.
				if(!goal.targetSupplier.isTarget(kb, agent, d_currTarget)) {
					// Finishing unreached also queues idle steering and the current room, so the
					// agent has something to do next.
					Runnable startNotReached = () -> {
						d_state = State.FINISHED_NOT_REACHED;
						d_nextSteering = createIdleSteer(kb, agent);
						d_nextUpdateSeekArea = IGoalInstance.getCurrentAreaAsRoom(kb, agent);
					};
					
					switch(goal.targetUnreachable) {
					case SKIP:
						startNotReached.run();
						break;
						
					case WAIT:
						if(goal.targetSupplier.getIsFutureTarget(kb, agent, d_currTarget)) {
							// The target is kept so SEARCHING resumes pursuit as soon as isTarget
							// holds again.
							startSearch(kb, agent, d_currTarget);
						}
						else {
							startNotReached.run();
						}
						break;
						
					case RESTART:
						startSearch(kb, agent, null);
						break;
					}
				}
			}
			break;
			}
		}
		
		@Override
		public ISeekArea update(KB kb, OccAgent occ) {
			// Returns the queued area once; later calls return null until another area is queued.
			ISeekArea area = d_nextUpdateSeekArea;
			d_nextUpdateSeekArea = null;
			return area;
		}
		@Override
		public boolean isReached(KB kb, OccAgent occ) {
			return d_state.done;
		}
		@Override
		public ISeekArea end(KB kb, OccAgent occ) {
			// A reached goal leaves a point area of radius arrivalDist around the target;
			// otherwise no area.
			if(d_state == State.FINISHED_REACHED) {
				assert d_currTarget != null;
				TriPoint loc = d_currTarget.getTriPoint();
				return new PointSeekArea(loc, goal.arrivalDist, 0);
			}
			else {
				return null;
			}
		}
		@Override
		public IdleInfo getIdleInfo(KB kb, OccAgent agent) {
			// SEARCHING blocks idling with an infinite time, while FINISHED_NOT_REACHED allows
			// idling from now.
			switch(d_state) {
			case SEARCHING:
				return new IdleInfo(Double.POSITIVE_INFINITY); //Disallow going idle
				
			case SEEKING:
			case FINISHED_REACHED:
				return null; //No opinion
				
			case FINISHED_NOT_REACHED:
				return new IdleInfo(kb.getCurrentSimTime());
				
			default:
				assert false;
				return ISeekGoalInstance.super.getIdleInfo(kb, agent);
			}
		}
		@Override
		public void doorCrossed(OccAgent agent, DoorQueue door) {}
		
		@Override
		public ISeekArea getSeekArea(KB kb, OccAgent occ) {
			// The area is only known once a target is held.
			switch(d_state) {
			case SEARCHING:
			case FINISHED_NOT_REACHED:
				return null; //We do not know
				
			case SEEKING:
			case FINISHED_REACHED:
				{
					assert d_currTarget != null;
					TriPoint loc = d_currTarget.getTriPoint();
					return new PointSeekArea(loc, goal.arrivalDist, 0);
				}
				
			default:
				assert false;
				return null;
			}
		}
		
		@Override
		public IProgressNote getProgress(KB kb, OccAgent occ) {
			switch(d_state) {
			case SEARCHING:
				return IProgressNote.NOT_PROGRESSING;
				
			case SEEKING:
				// The previous note is passed back so each new note is built from the one before
				// it.
				d_progressNote = GoalUtil.getSeekProgress(kb, occ, d_progressNote);
				return d_progressNote;
				
			case FINISHED_REACHED:
			case FINISHED_NOT_REACHED:
				return IProgressNote.PROGRESSING;
				
			default:
				assert false;
				return IProgressNote.NOT_PROGRESSING;
			}
		}
	}
	
}
