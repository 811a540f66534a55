/*
 * An idle goal in which the agent asks assisted evacuation teams for help and waits until its
 * assistance is complete. begin builds one AssistInfo holding the agent, an AttachToAgentGoal and
 * a PassiveModeGoal, adds it to every team, and only then returns the Instance. The Instance idles
 * according to the wait mode. It is reached when the agent's assisted evacuation client reports
 * fully occupied. It cannot be interrupted, reports no progress, and gives an infinite end time.
 */
package inferno.data2.ai;

import common.data.WaitMode;

import inferno.data2.seekarea.IdleParams;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;

public class WaitForAssistanceGoal implements IIdleGoal, Serializable {

	static final long serialVersionUID = 37965232822695345L;
	
	public final WaitMode waitMode;
	
	public final Set<AssistedEvacTeam> teams;
	
	public WaitForAssistanceGoal(WaitMode waitMode, AssistedEvacTeam... teams) {
		// Varargs teams are gathered by Sets.fromArrayLIHS before delegating.
		this(waitMode, Sets.<AssistedEvacTeam>fromArrayLIHS(teams));
	}
	
	public WaitForAssistanceGoal(WaitMode waitMode, Collection<AssistedEvacTeam> teams) {
		this.waitMode = waitMode;
		// A Set is kept as passed, while any other collection is copied into a
		// LinkedIdentityHashSet, which keeps order and drops repeats of the same instance.
		this.teams = (teams instanceof Set)
				   ? (Set<AssistedEvacTeam>)teams
				   : new LinkedIdentityHashSet<>(teams);
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this ||
			   obj instanceof WaitForAssistanceGoal &&
			   ((WaitForAssistanceGoal)obj).waitMode == waitMode  &&
			   ((WaitForAssistanceGoal)obj).teams.equals(teams);
	}

	@Override
	public int hashCode() {
		return 0x1F332FE ^ Objects.hash(teams, waitMode);	
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent agent) {
		var info = getInfo(kb, agent);
		//Enqueue this agent with every team
		for(var team : teams) {
			// Every team receives the same AssistInfo object.
			team.addClient(info);
		}
		
		return new Instance(this);
	}
	
	private AssistedEvacTeam.AssistInfo getInfo(KB kb, OccAgent agent) {
		var g1 = new AttachToAgentGoal(agent, kb);
		var g2 = new PassiveModeGoal(agent, kb);
		return new AssistedEvacTeam.AssistInfo(agent, g1, g2);
	}
	
	public static class Instance implements IIdleGoalInstance {

		static final long serialVersionUID = 1L;
		
		private WaitForAssistanceGoal waitForAssistanceGoal;

		public Instance(WaitForAssistanceGoal waitForAssistanceGoal) {
			this.waitForAssistanceGoal = waitForAssistanceGoal;
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ) {
			// Idle behaviour is derived from the wait mode on each call.
			var idleParams = IdleParams.from(this.waitForAssistanceGoal.waitMode);
			return SteerUtil.newIdleSteer(kb, occ, idleParams);
		}

		@Override
		public IIdleGoal getGoal() {
			return this.waitForAssistanceGoal;
		}

		@Override
		public boolean canInterrupt(KB kb, OccAgent agent) {
			// Never interruptible, so the agent keeps waiting while it is registered with the
			// teams.
			return false;
		}

		@Override
		public boolean isReached(KB kb, OccAgent occ) {
			// An agent without an assisted evacuation client module is never reached.
			if(occ.getAssistedEvacClientModule().isPresent()) {
				return ((AssistedEvacClientAgent)occ.getAssistedEvacClientModule().get()).isFullyOccupied();
			}
			else
				return false;
		}

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue door) {
			//Not applicable.
		}

		@Override
		public IProgressNote getProgress(KB kb, OccAgent occ) {
			//We won't break any cycles if we keep on waiting.
			return IProgressNote.NOT_PROGRESSING;
		}

		@Override
		public double getEndTime(KB kb) {
			//Could potentially be waiting a very long time...
			return Double.POSITIVE_INFINITY;
		}


	}


}
