package inferno.sim.steering.locallyquickest;

import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
 * The cost (an estimated time in seconds) of heading for a local target: the time waiting in its
 * queue, the time to walk to it, and the time from it on to the final target.
 */
public class LocalDoorCosts {

	private LocalDoorCosts() {}

	/**
	 * @param isCurrTarget whether this is the target the agent heads for now; it is favoured by
	 *            the tail tolerance, so agents do not switch for a marginal gain
	 * @param distTravelled the distance travelled since the target was chosen
	 * @param travelTime the time to walk to the target, or null if unknown
	 */
	public static double getCost(KB kb, OccAgent agent, boolean isCurrTarget, double distTravelled,
			double queueTime, Double travelTime, LocallyQuickest.TargetEval targetEval) {
		// A target without a path is never chosen.
		if (targetEval != null && !targetEval.hasPath())
			return Double.POSITIVE_INFINITY;
		// Without an evaluation, the tail counts as 0.
		double tail = targetEval != null ? targetEval.getTailTime(kb, agent) : 0;
		double total = queueTime + (travelTime != null ? travelTime : 0) + tail;
		// A NaN in any part would make comparisons false, so it is treated as infinite.
		if (Double.isNaN(total))
			return Double.POSITIVE_INFINITY;
		// Only finite totals are discounted. Example: 100 s with local_tail_tol_frac 0.1 gives 90
		// s for the current target.
		if (isCurrTarget && Double.isFinite(total))
			total *= 1 - kb.getParams().local_tail_tol_frac;
		return total;
	}
}
