package inferno.sim.ai;

import inferno.data2.ai.IGoalInstance;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The common part of goal-driven AI cores: whether the current goal seeks, and the history of the
 * areas sought.
 */
public abstract class AGoalAiCore implements IGoalAiCore, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private final List<ISeekArea> d_seekHistory = new ArrayList<>();
	/**
	 * Set only by updateState, so isSeeking reflects the goal as of the last goal change.
	 */
	private boolean d_seeking;

	@Override
	public boolean isSeeking(KB kb, OccAgent agent) {
		return d_seeking;
	}

	/** updates what depends on the current goal instance; cores call it after changing goals */
	protected void updateState(KB kb, OccAgent agent) {
		IGoalInstance ginst = getCurrentGoalInstance(agent);
		// No current goal means not seeking.
		d_seeking = ginst != null && ginst.isSeeking(kb, agent);
	}

	/** adds an area reached (or left) to the history, once */
	protected void recordSeekArea(KB kb, OccAgent agent, ISeekArea area) {
		if (area == null)
			return;
		// Only an immediate repeat is dropped. An area can appear again after another, as in A, B,
		// A.
		if (!d_seekHistory.isEmpty() && d_seekHistory.get(d_seekHistory.size() - 1).equals(area))
			return;
		d_seekHistory.add(area);
	}

	@Override
	public Collection<ISeekArea> getSeekHistory() {
		return Collections.unmodifiableList(d_seekHistory);
	}
}
