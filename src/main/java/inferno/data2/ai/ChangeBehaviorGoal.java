/*
 * An immediate goal that swaps an occupant's behavior for one drawn at random from an urn. When
 * the instance ends, it samples with a time-based random and pushes the result onto the occupant's
 * behavior stack. Profile queries visit every behavior the urn could yield, skipping null entries.
 * Two goals are equal when their urns are equal.
 */
package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

import java.io.Serializable;
import java.util.Collections;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

import thunderheadeng.util.stat.IUrn;

/**
 * An immediate goal that changes an occupants behavior. The behavior is sampled from an
 * urn of behaviors.
 *
 */
public class ChangeBehaviorGoal implements IIdleGoal, Serializable {
	private static final long serialVersionUID = 1;

	private IUrn<BehaviorSim> d_behaviors;

	public ChangeBehaviorGoal(IUrn<BehaviorSim> behaviors) {
		d_behaviors = behaviors;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj == null || !obj.getClass().equals(this.getClass())) {
			return false;
		}

		ChangeBehaviorGoal goal = (ChangeBehaviorGoal) obj;
		return d_behaviors.equals(goal.d_behaviors);
	}

	@Override
	public int hashCode() {
		return 0xaf783 ^ d_behaviors.hashCode();
	}

	@Override
	public boolean isImmediate() {
		return true;
	}

	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent agent) {
		return new Instance(this);
	}

	public BehaviorSim getSampledBehavior(Random rnd) {
		return d_behaviors.getValue(rnd);
	}

	public IUrn<BehaviorSim> getBehaviorUrn() {
		return d_behaviors;
	}

	/**
	 * These are the weight map's keys, so every weighted behavior is included, possibly null,
	 * which the loops below skip.
	 */
	public Set<BehaviorSim> getAllTargetBehaviors() {
		return Collections.unmodifiableSet(d_behaviors.getWeights().keySet());
	}

	@Override
	public <T> void getFutureProfileValues(Set<? super BehaviorSim> visitedBehaviors,
			OccProfileSim.IOccProp<T> prop, Consumer<? super T> result) {
		for (BehaviorSim behavior : this.getAllTargetBehaviors()) {
			if (behavior == null) {
				continue;
			}
			// The shared visitedBehaviors set is passed on to each candidate behavior.
			behavior.getFutureProfileValues(visitedBehaviors, prop, result);
		}
	}

	@Override
	public void getReferencedProfiles(Set<? super BehaviorSim> visitedBehaviors,
			Consumer<? super OccProfileSim> allUsedProfiles) {
		for (BehaviorSim behavior : this.getAllTargetBehaviors()) {
			if (behavior == null) {
				continue;
			}
			behavior.getReferencedProfiles(visitedBehaviors, allUsedProfiles);
		}
	}

	public static class Instance implements IImmediateGoalInstance {
		private static final long serialVersionUID = 1L;

		private ChangeBehaviorGoal d_goal;

		public Instance(ChangeBehaviorGoal goal) {
			d_goal = goal;
		}

		@Override
		public IIdleGoal getGoal() {
			return d_goal;
		}

		@Override
		public ISeekArea end(KB kb, OccAgent agent) {
			// The random comes from the knowledge base for this occupant, combined with a fixed
			// constant.
			Random rnd = kb.getTimeBasedRandom(agent.getOcc(), 12058180617034L);

			BehaviorSim newBehavior = d_goal.d_behaviors.getValue(rnd);
			if (newBehavior != null) {
				// The new behavior is pushed rather than replacing the old one, so the previous
				// behavior stays beneath it on the stack; a null sample leaves the stack
				// unchanged.
				agent.getOcc().behaviorStack.push(new BehaviorSim.BehaviorInProgress(newBehavior, -1));
			}

			return null;
		}
	}
}
