/*
 * Idle goal that waits until the selected occupant sources have finished and the selected agents
 * each carry at least one tag accepted by the tag filter. The result and the time it was computed
 * are cached on the goal, so instances sharing one goal compute at most once per sim time in
 * preMove. isReached only reads that cache. Instances idle by the wait mode, can be interrupted
 * and resumed as themselves, report no progress, and have no finite end time.
 */
package inferno.data2.ai;

import common.data.WaitMode;

import inferno.data2.Tag;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.occsource.OccSource;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class WaitUntilTaggedGoal implements IIdleGoal, Serializable {
	static final long serialVersionUID = 1;

	/**
	 * Selects the sources that must be finished. A filter that Predicates.alwaysFalse recognises
	 * skips the source check entirely.
	 */
	public final Predicate<OccSource> occSourceFilter;
	/**
	 * Selects the agents that must be tagged. alwaysTrue and alwaysFalse filters take special
	 * paths in calcFinished.
	 */
	public final Predicate<OccAgent> occFilter;
	public final Predicate<Tag> tagFilter;
	public final WaitMode mode;

	/**
	 * Last computation time; negative infinity forces a computation on the first preMove.
	 */
	private double d_calcTime = Double.NEGATIVE_INFINITY;
	private boolean d_finished = false;

	public WaitUntilTaggedGoal(WaitMode mode, Predicate<OccSource> occSourceFilter, Predicate<OccAgent> occFilter, Predicate<Tag> stateFilter) {
		this.mode = mode;
		this.occSourceFilter = occSourceFilter;
		this.occFilter = occFilter;
		this.tagFilter = stateFilter;
	}
	@Override
	public boolean equals(Object obj) {
		return obj == this || (
			(obj instanceof WaitUntilTaggedGoal)
			&& ((WaitUntilTaggedGoal)obj).mode == mode
			&& ((WaitUntilTaggedGoal)obj).occSourceFilter.equals(occSourceFilter)
			&& ((WaitUntilTaggedGoal)obj).occFilter.equals(occFilter)
			&& ((WaitUntilTaggedGoal)obj).tagFilter.equals(tagFilter)
		);
	}
	@Override
	public int hashCode() {
		return 0x5483FE5 ^ Objects.hash(occSourceFilter, occFilter, tagFilter, mode);
	}
	@Override
	public boolean isImmediate() {
		return false;
	}
	@Override
	public IIdleGoalInstance begin(KB kb,
			OccAgent agent) {
		return new Instance(this);
	}


	public static class Instance implements IIdleGoalInstance {
		private static final long serialVersionUID = 4771359501271989083L;


		private WaitUntilTaggedGoal waitUntilTaggedGoal;
		public Instance(WaitUntilTaggedGoal waitUntilTaggedGoal) {
			this.waitUntilTaggedGoal = waitUntilTaggedGoal;
		}

		@Override
		public WaitUntilTaggedGoal getGoal() {
			return this.waitUntilTaggedGoal;
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior (KB kb,
				OccAgent agent) {
			return SteerUtil.newIdleSteer(kb, agent, GoalUtil.toIdleParams(waitUntilTaggedGoal.mode));
		}

		@Override
		public boolean canInterrupt(KB kb, OccAgent agent) {
			return true; //not certain end position! could interrupt and immediately finish and not too much screwage
		}

		@Override
		public Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent) {
			return new Pair<>(null, this);
		}

		@Override
		public boolean resume(KB kb, OccAgent agent, Object resumePacket) {
			return true;
		}

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue door) {
			//no door info needed
		}

		@Override
		public IProgressNote getProgress(KB kb,
			OccAgent occ
		) {
			return IProgressNote.NOT_PROGRESSING;
		}


		@Override
		public synchronized void preMove(KB kb, OccAgent agent, double dt) {
			if (waitUntilTaggedGoal.d_calcTime == kb.getCurrentSimTime()) {
				return; //shouldn't re-calculate more than once per time instant
			}
			waitUntilTaggedGoal.d_calcTime = kb.getCurrentSimTime();
			waitUntilTaggedGoal.d_finished = calcFinished(kb);
		}

		@Override
		public boolean isReached(KB kb,
			OccAgent occ
		) {
			return waitUntilTaggedGoal.d_finished;
		}

		@Override
		public double getEndTime(KB kb) {
			return Double.POSITIVE_INFINITY;
		}


		private boolean calcFinished(KB kb) {
			double simTime = kb.getCurrentSimTime();
			// Every source that passes the filter must be finished at the current time; the first
			// unfinished one ends the check with false.
			if (!Predicates.alwaysFalse(waitUntilTaggedGoal.occSourceFilter)) {
				for (OccSource os : theUtil.filter(kb.getOccSources(), waitUntilTaggedGoal.occSourceFilter)) {
					if (!os.isFinished(simTime)) {
						return false;
					}
				}
			}
			// When every agent qualifies, the indices from all matching tags are merged into one
			// bit set, and its count is compared with the number of agents ever. Example: 5 agents
			// ever, and tags covering {0,2,4} and {2,3}, give a count of 4, so the wait is not
			// finished.
			if (Predicates.alwaysTrue(waitUntilTaggedGoal.occFilter)) {
				//then we need to collect all tags, sadly
				BitSet taggedAgents = new BitSet();
				for (Tag tag : kb.getTags()) {
					if (waitUntilTaggedGoal.tagFilter.test(tag)) {
						tag.getTaggedAgents().forEach(taggedAgents::set);
					}
				}
				return taggedAgents.cardinality() == kb.getAllAgentsEver().size();
			} else if (!Predicates.alwaysFalse(waitUntilTaggedGoal.occFilter)) {
				// Matching tags are filtered once into a list that is reused for each agent.
				// Candidates come from all agents ever, not only active ones, and each needs at
				// least one matching tag.
				List<Tag> tags = new ArrayList<>(theUtil.filter(kb.getTags(), waitUntilTaggedGoal.tagFilter));
				for (OccAgent agent : theUtil.filter(kb.getAllAgentsEver(), waitUntilTaggedGoal.occFilter)) {
					if (tags.stream().noneMatch(t->t.isTagged(agent))) {
						return false;
					}
				}
			}
			// Reached when no check failed. If the agent filter rejects everything, only the
			// source check decides the result.
			return true;
		}
	}
}
