/*
 * Keeps a team of assisting occupants and the clients they help. Changes to either group are
 * queued by the add and remove methods and only applied when update runs. update drops queued and
 * finished clients, adds queued clients, and prunes and adds assistants. It then passes the
 * differences into each assistant's current AssistOccupantsGoal.Instance: new assistants get every
 * client, and existing ones gain only the newly added clients and lose the removed ones. Finally
 * it recomputes the finished flag that isFinished returns until the next update.
 */
package inferno.data2.ai;

import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.occsource.OccSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class AssistedEvacTeam implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String teamName;
	public final int teamId;
	/**
	 * Maps each value of the assist order to its list position; if a value repeats, the later
	 * position wins.
	 */
	public final Map<Integer, Integer> clientOrder;

	public final Map<OccAgent, AssistInfo> clients = new LinkedIdentityHashMap<>();
	private final List<AssistInfo> d_clientsToAdd = new ArrayList<>();
	private final List<OccAgent> d_clientsToRemove = new ArrayList<>();

	public final Set<OccAgent> assistants = new LinkedIdentityHashSet<>();
	private final List<OccAgent> d_assistantsToAdd = new ArrayList<>();
	private final List<OccAgent> d_assistantsToRemove = new ArrayList<>();

	private boolean d_finished = false;

	/**
	 * Transient, so after deserialization it is rebuilt lazily; keys pair a behavior with the goal
	 * index the search starts from.
	 */
	private transient Map<Pair<BehaviorSim, Integer>, Boolean> d_mightBecomeClientCache = null;

	public AssistedEvacTeam(String name, List<Integer> assistOrder, int teamId) {
		this.teamName = name;
		this.teamId = teamId;
		this.clientOrder = new HashMap<>();
		this.setAssistOrder(assistOrder);
	}

	public void setAssistOrder(List<Integer> assistOrder) {
		this.clientOrder.clear();
		for (int m = 0; m < assistOrder.size(); ++m) {
			// For example, assistOrder [7, 3] yields 7 -> 0 and 3 -> 1.
			this.clientOrder.put(assistOrder.get(m), m);
		}
	}

	public enum AssistedEvacuationRoleType {
		/** The occ is assisting other occupants */
		ASSISTING,
		/** The occ is waiting for assistance */
		NEEDS_ASSISTANCE,
		/** Not part of the evacuation plan */
		NONE
	}

	/**
	 * The client only joins clients on the next update call.
	 */
	public void addClient(AssistInfo assist) {
		synchronized (this.d_clientsToAdd) {
			this.d_clientsToAdd.add(assist);
		}
	}

	public void removeClient(OccAgent agent) {
		synchronized (this.d_clientsToRemove) {
			this.d_clientsToRemove.add(agent);
		}
	}

	public void addAssistant(OccAgent agent) {
		synchronized (this.d_assistantsToAdd) {
			this.d_assistantsToAdd.add(agent);
		}
	}

	public void removeAssistant(OccAgent agent) {
		synchronized (this.d_assistantsToRemove) {
			this.d_assistantsToRemove.add(agent);
		}
	}

	public boolean isFinished() {
		return this.d_finished;
	}

	public void update(KB kb) {
		// filter to remove done clients and update clients
		final Comparator<OccAgent> agentSorter = (a1, a2) -> Integer.compare(a1.getId(),
				a2.getId());

		List<OccAgent> removedClients = new ArrayList<>(this.d_clientsToRemove.size());
		// Sorting by agent id makes the processing order independent of the order in which agents
		// were queued.
		Collections.sort(this.d_clientsToRemove, agentSorter);
		for (OccAgent a : this.d_clientsToRemove) {
			// Only agents that were actually clients are counted as removed, so queued agents that
			// are not clients are ignored.
			if (this.clients.remove(a) != null) {
				removedClients.add(a);
			}
		}

		// remove clients that have finished
		BiConsumer<Collection<OccAgent>, Collection<OccAgent>> removeFinished = (coll1,
				coll2) -> {
			for (Iterator<OccAgent> it = coll1.iterator(); it.hasNext();) {
				OccAgent agent = it.next();
				// A client is dropped when its agent is done or its assisted evac client module
				// says it will end; an agent with no module counts as not ending.
				if (!agent.isDone() && !agent.getAssistedEvacClientModule()
						.map(AssistedEvacClientAgent::willEnd).orElse(false)) {
					continue;
				}

				it.remove();
				coll2.add(agent);
			}
		};
		removeFinished.accept(this.clients.keySet(), removedClients);

		List<AssistInfo> addedClients = new ArrayList<>(this.d_clientsToAdd.size());
		Collections.sort(this.d_clientsToAdd, (a1, a2) -> Integer.compare(a1.agent.getId(),
				a2.agent.getId()));
		for (AssistInfo ai : this.d_clientsToAdd) {
			AssistInfo oldVal = this.clients.put(ai.agent, ai);
			// With assertions off, a duplicate replaces the stored info but is not counted as
			// added, so existing assistants are not given it again.
			assert (oldVal == null) : "Clients must be removed before being re-added to a team";
			if (oldVal == null) {
				addedClients.add(ai);
			}
		}

		// filter to remove done assistants and update assistants
		Collections.sort(this.d_assistantsToRemove, agentSorter);
		this.assistants.removeAll(this.d_assistantsToRemove);
		this.assistants.removeIf(a -> a.isDone());

		Collections.sort(this.d_assistantsToAdd, agentSorter);
		Set<OccAgent> addedAssistants = new LinkedIdentityHashSet<>(
				this.d_assistantsToAdd.size());
		for (OccAgent a : this.d_assistantsToAdd) {
			// add returns false for an agent that is already an assistant, so it is not treated as
			// new and does not receive every client again.
			if (this.assistants.add(a)) {
				addedAssistants.add(a);
			}
		}

		// Since new assistants and existing assistants behave differently, we'll need to
		// make two sets of them
		Collection<OccAgent> existingAssistants = theUtil.filter(this.assistants,
				Filters.reject(addedAssistants));

		// if clients were removed, then we need to remove from the existingAssistants
		if (!removedClients.isEmpty()) {
			for (OccAgent assistant : existingAssistants) {
				IGoalInstance ginst = assistant.getCurrentGoalInstance(kb);
				// Only assistants currently running an AssistOccupantsGoal.Instance are updated;
				// any other goal is left untouched.
				if (ginst instanceof AssistOccupantsGoal.Instance) {
					((AssistOccupantsGoal.Instance) ginst).removeGoals(removedClients);
				}
			}
		}

		// Runs before calcIsFinish, whose check depends on each client having a module.
		for (AssistInfo ai : addedClients) {
			// add an assisted evac module to each client
			ai.agent.initAssistedEvacClientModule(kb);
		}

		// new assistants get all clients, existing assistants only the added clients
		BiConsumer<Collection<OccAgent>, Collection<AssistInfo>> addClients = (
				assistants,
				clients) -> {
			for (OccAgent assistant : assistants) {
				IGoalInstance ginst = assistant.getCurrentGoalInstance(kb);
				if (ginst instanceof AssistOccupantsGoal.Instance) {
					((AssistOccupantsGoal.Instance) ginst).addGoals(clients);
				}
			}
		};
		// New assistants get every current client, including the ones added in this call.
		addClients.accept(addedAssistants, this.clients.values());
		addClients.accept(existingAssistants, addedClients);

		// The queues are cleared only after all of them have been applied.
		this.d_clientsToRemove.clear();
		this.d_clientsToAdd.clear();
		this.d_assistantsToRemove.clear();
		this.d_assistantsToAdd.clear();

		this.d_finished = this.calcIsFinish(kb);
	}

	/**
	 * Clients without an assisted evac client module never hold the team open; a client whose
	 * module is not fully occupied does.
	 */
	private boolean calcIsFinish(KB kb) {
		// if there are any clients that have not been assisted, then the team is not
		// finished
		if (this.clients.keySet().stream()
				.anyMatch(a -> a.getAssistedEvacClientModule().isPresent()
						&& !a.getAssistedEvacClientModule().get().isFullyOccupied())) {
			return false;
		}

		// calculate if any active occs or behaviors have potential to be a client of this
		// team. If so, then the team is not finished. Use a cache so that it can run
		// quickly, and fill it lazily as necessary
		if (this.d_mightBecomeClientCache == null) {
			this.d_mightBecomeClientCache = new HashMap<>();
		}

		final Predicate<WaitForAssistanceGoal> filter = g -> g.teams.contains(this);

		for (OccSource source : kb.getActiveOccSources()) {
			// Sources whose finish time has already passed cannot produce more occupants, so they
			// are skipped.
			if (source.getFinishTime() < kb.getCurrentSimTime()) {
				continue;
			}

			for (BehaviorSim behavior : source.getBehaviors()) {
				// Source behaviors are searched from goal index 0, the whole behavior.
				boolean mightBecomeClient = this.d_mightBecomeClientCache.computeIfAbsent(
						new Pair<>(behavior, 0),
						p -> !p.v1.deepFlatten(WaitForAssistanceGoal.class, p.v1, p.v2,
								filter, true).isEmpty());
				if (mightBecomeClient) {
					return false;
				}
			}
		}

		for (OccAgent agent : kb.getActiveAgents()) {
			BehaviorSim.BehaviorInProgress bhvProg = agent.getOcc().behaviorStack.peek();
			// An active agent is searched from the goal index at the top of its behavior stack.
			// The cache keys only on behavior and index, so agents that share a pair reuse one
			// result.
			boolean mightBecomeClient = this.d_mightBecomeClientCache.computeIfAbsent(
					new Pair<>(bhvProg.behavior, bhvProg.goalIndex),
					p -> !agent.getOcc().behavior.deepFlatten(
							WaitForAssistanceGoal.class, p.v1, p.v2, filter, true)
							.isEmpty());
			if (mightBecomeClient) {
				return false;
			}
		}

		// Reached only when no client is waiting and no remaining source or agent behavior
		// contains a WaitForAssistanceGoal whose teams include this team.
		return true;
	}

	@Override
	public String toString() {
		return String.format("AssistedEvacTeam: %s", this.teamName);
	}

	public static class AssistInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		public final OccAgent agent;
		public final AttachToAgentGoal attach;
		public final PassiveModeGoal passive;

		public AssistInfo(OccAgent agent, AttachToAgentGoal attach,
				PassiveModeGoal passive) {
			this.agent = agent;
			this.attach = attach;
			this.passive = passive;
		}
	}
}
