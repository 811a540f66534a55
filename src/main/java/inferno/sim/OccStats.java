package inferno.sim;

import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-agent statistics of a run: active and slow times, attractors and targets used.
 */
public class OccStats implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The statistics an agent accumulates as it moves.
	 */
	public static class PerAgentData implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		/** time spent active (s) */
		public double tActive;
		/** time spent moving slowly (s) */
		public double tSlowTotal;
		/** the longest continuous slow time (s) */
		public double tSlowMaxContinuous;
		/** the slow time of the current run (s) */
		public double tSlowMaxContinuousCurrent;
		/**
		 * The slow time split by stairs, ramps and open ground (s).
		 */
		public double tStairsSlowTotal;
		public double tRampsSlowTotal;
		public double tOpenSlowTotal;
		/** time at each attractor used (s) */
		public final Map<AttractorSim, Double> attractorTime = new HashMap<>();
		/** time each target was reserved (s) */
		public final Map<OccTarget, Double> occTargetTimeReserved = new HashMap<>();
		/** time each target was in use (s) */
		public final Map<OccTarget, Double> occTargetTimeActive = new HashMap<>();
	}

	public Collection<OccAgent> getAllAgentsEver(KB kb) {
		return kb.getAllAgentsEver();
	}

	public double getActiveTime(OccAgent oa) {
		return oa.getStats().tActive;
	}

	public double getSlowTimeTotal(OccAgent oa) {
		return oa.getStats().tSlowTotal;
	}

	/** the longest continuous slow time */
	public double getSlowTimeMc(OccAgent oa) {
		return oa.getStats().tSlowMaxContinuous;
	}

	public double getOpenSlowTimeTotal(OccAgent oa) {
		return oa.getStats().tOpenSlowTotal;
	}

	public double getStairsSlowTimeTotal(OccAgent oa) {
		return oa.getStats().tStairsSlowTotal;
	}

	public double getRampsSlowTimeTotal(OccAgent oa) {
		return oa.getStats().tRampsSlowTotal;
	}

	public double getStartTime(OccAgent oa) {
		return oa.getOcc().tStarted;
	}

	/** NaN while the agent has not finished */
	public double getFinishTime(OccAgent oa) {
		return oa.getOcc().tFinished;
	}

	public double getTravelDistance(OccAgent oa) {
		return oa.getOcc().totalDistanceMeters;
	}

	public int getNumAttractorsUsed(OccAgent oa) {
		// Counts every attractor with an entry, even one with 0 time.
		return oa.getStats().attractorTime.size();
	}

	public double getTotalAttractorTime(OccAgent oa) {
		return sum(oa.getStats().attractorTime);
	}

	public int getNumOccTargetsUsed(OccAgent oa) {
		// Counts only targets that were in use; targets that were only reserved are not counted.
		return oa.getStats().occTargetTimeActive.size();
	}

	public double getTotalOccTargetTime(OccAgent oa) {
		return sum(oa.getStats().occTargetTimeActive);
	}

	/**
	 * Gives 0 for an empty map.
	 */
	private static double sum(Map<?, Double> times) {
		double t = 0;
		for (double v : times.values())
			t += v;
		return t;
	}
}
