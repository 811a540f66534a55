package inferno.data2.ai;

import inferno.data2.OccTarget;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.IdleParams;
import inferno.data2.seekarea.OccTargetsSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.OccTargetSteeringBehavior;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import thunderheadeng.util.Pair;

/**
 * Seek goal that moves the agent to one of a set of occupant targets.
 */
public class OccTargetGoal implements ISeekGoal, Serializable {
	static final long serialVersionUID = 1L;
	public final Collection<OccTarget> targets;
	/** Preference for targets based on distance. */
	public final DistancePref distPref;
	/** the agent's priority preferences for targets. Agents will visit targets to satisfy this constraint.*/
	public final PriorityPref priorityPref;
	
	/**Determines preference for targets based on distance. */
	public static enum DistancePref {RANDOM, NEAREST};
	/** Determines how priority preference is given. */
	public static enum PriorityPref {NONE,LOWER,HIGHER};
	
	public OccTargetGoal(Collection<OccTarget> targets, DistancePref choice, PriorityPref priority) {
		this.targets = targets;
		this.distPref = choice;
		this.priorityPref = priority;
	}
	
	@Override public int hashCode() {
		// Targets are hashed as a set so goals with the same targets in a different order hash
		// alike, matching equals.
		return 0x00742398 ^ Objects.hash(GoalUtil.setHashCode(targets),distPref,priorityPref);
	}
	
	@Override public boolean equals(Object obj) {
		// Targets compare as sets, so order and the cached sorted list play no part in equality.
		return obj==this || obj instanceof OccTargetGoal && GoalUtil.setsEqual(targets, ((OccTargetGoal)obj).targets) 
				&& ((OccTargetGoal)obj).distPref==distPref && ((OccTargetGoal)obj).priorityPref==priorityPref;
	}
	
	@Override public boolean isImmediate() {
		return false;
	}
	
	@Override public ISeekGoalInstance begin(KB kb, OccAgent agent) {
		return new Instance(kb,this, getLocs(kb));
	}

	//cached list of targets
	private transient List<OccTarget> d_targets;
	
	// Returns the given targets sorted by priority, or all targets when none are given.
	public synchronized List<OccTarget> getLocs(KB kb) {
		// The list is built once per goal object and reused by every instance it begins; it is
		// transient, so it is rebuilt after deserialization.
		if (d_targets==null) {
			// An empty target collection means any target in the model is acceptable.
			if (targets.isEmpty()) { //any target
				d_targets = kb.getAllOccTargets();
			} else { //specific targets
				d_targets = new ArrayList<>(targets);
				// Sorted ascending by priority so steering and seek areas see targets in priority
				// order; the caller's collection is copied, not sorted in place.
				Collections.sort(d_targets, (t1,t2) -> Double.compare(t1.priority, t2.priority));
			}
			assert !d_targets.isEmpty(); // otherwise there's no solution.
		}
		return d_targets;
	}


	protected static class Instance implements ISeekGoalInstance, Serializable {
		static final long serialVersionUID = 1L;
		private final OccTargetGoal d_goal;
		private final List<OccTarget> d_targets;
		private OccTargetSteeringBehavior d_steering;
		private OccTarget d_reachedLoc; 
		private transient IProgressNote d_prevProgress;
		
		public Instance(KB kb, OccTargetGoal goal, List<OccTarget> targets) {
			d_goal = goal;
			d_targets = targets;
		}

		@Override public ISeekGoal getGoal() {
			return d_goal;
		}

		@Override public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
			// Each instance builds its steering once; the other methods read d_steering and assume
			// this has already run.
			assert d_steering==null; 
			d_steering = new OccTargetSteeringBehavior(kb, agent, d_goal.distPref, d_goal.priorityPref, d_targets, IdleParams.DEFAULT,IdleParams.DEFAULT);			
			return d_steering;
		}
		
		//true if the agent is in a group with other members, false otherwise.
		private static boolean isInGroup(KB kb, OccAgent agent) { 
			// A group of size one counts as alone, so a lone grouped agent still has to reach a
			// target.
			return agent.getGroup().filter(g -> g.getCurrentSize()>1).isPresent();
		}
		
		/** Reached once the steering idles at a target, or when the agent is in a group.
	    */
		@Override public boolean isReached(KB kb, OccAgent agent) {
			// Being in a real group ends the goal at once, even with no target reached.
			return d_reachedLoc!=null || isInGroup(kb,agent) ;
		}

		protected OccTargetsSeekArea asSeekArea() {
			return new OccTargetsSeekArea(d_goal.distPref, d_goal.priorityPref, d_targets, 0);
		}

		@Override public ISeekArea end(KB kb, OccAgent agent) {
			// Only a reached target yields a seek area; ending early, such as through a group,
			// gives none.
			if (d_reachedLoc==null) return null; //no target reached

			return asSeekArea();
		}

		@Override public ISeekArea getSeekArea(KB kb, OccAgent occ) {
			OccTarget t = d_steering.getCurrentTarget();
			if (t!=null) return asSeekArea();
			else return null;
		}

		@Override
		public IdleInfo getIdleInfo(KB kb, OccAgent agent) {
			OccTarget t = d_steering.getCurrentTarget();
			// While steering still has a current target the agent is not treated as idle here;
			// with none, idle status is unknown.
			if(t != null) {
				return null;
			}
			else {
				return IGoalInstance.unknownIdleStatus();
			}			
		}
		
		@Override public ISeekArea update(KB kb, OccAgent agent) {
			// The target is latched once steering idles there and stays set, so isReached remains
			// true afterwards.
			if (d_steering.getState()==OccTargetSteeringBehavior.State.IDLING) {
				d_reachedLoc=d_steering.getCurrentTarget();
			}
			return null;
		}
		
		@Override public boolean isAlwaysTerminal() { return false; }
		
		@Override public boolean canInterrupt(KB kb, OccAgent agent) { return true; }
		@Override public Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent) {
			// An interrupt hands back the full target set as the area to resume, with no extra
			// state.
			return new Pair<>(asSeekArea(), null);
		}
		@Override public void doorCrossed(OccAgent agent, DoorQueue crossedDoor) {}
		@Override public IProgressNote getProgress(KB kb, OccAgent occ) {
			d_prevProgress = GoalUtil.getSeekProgress(kb, occ, d_prevProgress);
			return d_prevProgress;
		}

	}
}
