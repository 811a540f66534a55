package inferno.sim;

import inferno.sim.occsource.OccSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Breaks deadlocks: agents that stand waiting on each other in a ring (each avoiding the next).
 * At each update the rings are found in the graph of who avoids whom, and in each ring one agent
 * (the one with the lowest id) is allowed to pass through the others.
 */
public class CycleBreaker implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/** how often (s) the rings are looked for */
	private static final double UPDATE_INTERVAL = 1.0;
	/** below this speed (m/s) an agent counts as waiting */
	private static final double WAIT_SPEED = 0.05;

	/**
	 * Transient; cycles() and waiting() create the maps again after a snapshot is read, and the
	 * next update refills them.
	 */
	private transient Map<OccAgent, List<OccAgent>> d_cycles = new IdentityHashMap<>();
	private transient Map<OccAgent, List<OccAgent>> d_waiting = new IdentityHashMap<>();

	/** the update interval: none (0) when there will never be agents */
	public static double getUpdateInterval(List<OccAgent> agents, List<OccSource> sources) {
		boolean any = (agents != null && !agents.isEmpty()) || (sources != null && !sources.isEmpty());
		// 0 means no updates, only when there are no agents and no sources.
		return any ? UPDATE_INTERVAL : 0;
	}

	private Map<OccAgent, List<OccAgent>> cycles() {
		if (d_cycles == null)
			d_cycles = new IdentityHashMap<>();
		return d_cycles;
	}

	private Map<OccAgent, List<OccAgent>> waiting() {
		if (d_waiting == null)
			d_waiting = new IdentityHashMap<>();
		return d_waiting;
	}

	public synchronized void update(KB kb, double dt, List<OccAgent> agents) {
		Map<OccAgent, List<OccAgent>> cycles = cycles();
		Map<OccAgent, List<OccAgent>> waiting = waiting();
		// Results of the previous update are dropped on every call.
		cycles.clear();
		waiting.clear();
		// who waits on whom
		Map<OccAgent, List<OccAgent>> waitsOn = new IdentityHashMap<>();
		for (OccAgent a : agents) {
			// Only agents at or below WAIT_SPEED count as waiting; a moving agent starts no edge.
			if (a.isDone() || a.getVel().length() > WAIT_SPEED)
				continue;
			List<OccAgent> targets = new ArrayList<>();
			for (OccAgent b : a.getAvoidOccs()) {
				if (b != null && b != a && !b.isDone()) {
					targets.add(b);
					// Every slow agent avoiding b is recorded here, whether or not it ends up in a
					// ring.
					waiting.computeIfAbsent(b, k -> new ArrayList<>()).add(a);
				}
			}
			if (!targets.isEmpty())
				waitsOn.put(a, targets);
		}
		// rings, by depth-first search (0: unseen, 1: on the stack, 2: done)
		Map<OccAgent, Integer> state = new IdentityHashMap<>();
		List<OccAgent> stack = new ArrayList<>();
		for (OccAgent a : waitsOn.keySet())
			if (!state.containsKey(a))
				visit(a, waitsOn, state, stack, cycles);
	}

	private static void visit(OccAgent a, Map<OccAgent, List<OccAgent>> waitsOn, Map<OccAgent, Integer> state,
			List<OccAgent> stack, Map<OccAgent, List<OccAgent>> cycles) {
		state.put(a, 1);
		stack.add(a);
		for (OccAgent b : waitsOn.getOrDefault(a, Collections.emptyList())) {
			Integer s = state.get(b);
			// Targets that wait on nobody are visited too; they just have no edges.
			if (s == null) {
				visit(b, waitsOn, state, stack, cycles);
			} else if (s == 1) {
				// b is on the stack, so the ring runs from b to the top: stack [A, B, C] with C
				// avoiding A gives [A, B, C].
				List<OccAgent> ring = new ArrayList<>(stack.subList(stack.indexOf(b), stack.size()));
				OccAgent breaker = ring.get(0);
				// The lowest id picks the breaker, so the choice does not depend on map order.
				for (OccAgent r : ring)
					if (r.getId() < breaker.getId())
						breaker = r;
				// An agent that breaks several rings keeps the first one found.
				if (!cycles.containsKey(breaker))
					cycles.put(breaker, ring);
			}
		}
		stack.remove(stack.size() - 1);
		state.put(a, 2);
	}

	/** whether the agent may pass through the ring it is in */
	public synchronized boolean isCycleBreaker(OccAgent agent) {
		return cycles().containsKey(agent);
	}

	/** the ring the agent may pass through (empty if none) */
	public synchronized Collection<OccAgent> getCycleToBreak(OccAgent agent) {
		return cycles().getOrDefault(agent, Collections.emptyList());
	}

	/** the agents that were waiting on the agent at the last update */
	public synchronized List<OccAgent> getWaitingOccs(KB kb, OccAgent agent) {
		// A copy, so callers can change it without touching the stored list.
		return new ArrayList<>(waiting().getOrDefault(agent, Collections.emptyList()));
	}
}
