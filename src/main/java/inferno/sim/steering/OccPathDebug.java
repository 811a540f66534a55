package inferno.sim.steering;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.AStar;

import java.util.function.Consumer;

/**
 * Collects the search details of a path search, for the debug view. Only searches for the
 * agent selected in the view are kept.
 */
public class OccPathDebug {

	private final boolean d_enabled;
	private AStar.DebugInfo d_info;

	public OccPathDebug(KB kb, OccAgent agent) {
		// Only the agent selected in the view is recorded; a null agent records nothing.
		d_enabled = agent != null && agent.isSelected();
	}

	/** a consumer to hand to the search; null when nothing is collected */
	public Consumer<AStar.DebugInfo> getConsumer() {
		// Each call of the consumer replaces the held details, so get() returns the last search's.
		return d_enabled ? info -> d_info = info : null;
	}

	/** the collected details, or null */
	public AStar.DebugInfo get() {
		return d_info;
	}
}
