package inferno.sim.output;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Output;
import inferno.sim.profiling.TimeAccum;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.gson.GsonBuilder;

import merlin.Intl;
import thunderheadeng.util.Pair;

/**
 * Writes the summary of a run: occupant counts, completion times and travel distances (over all
 * occupants, and by behavior and by profile), and the run times of the engine's parts. In the
 * text file each statistic is a header line followed by four lines "Min:", "Max:", "Avg:" and
 * "StdDev:", each with its value as the second token.
 */
public class SummaryWriter {

	private SummaryWriter() {}

	/** the header lines of the summary file */
	public enum Headers {
		/**
		 * The header texts go through Intl, so their wording follows the locale; the JSON keys do
		 * not.
		 */
		TIME(Intl.intl("Time (s)")),
		DISTANCE(Intl.intl("Distance (m)")),
		COMPLETION_TIMES_ALL_OCCS(Intl.intl("Completion Times (All Occupants)")),
		COMPLETION_TIMES_BY_BEHAVIOR(Intl.intl("Completion Times by Behavior")),
		COMPLETION_TIMES_BY_PROFILE(Intl.intl("Completion Times by Profile")),
		TRAVEL_DISTANCE_ALL_OCCS(Intl.intl("Travel Distance (All Occupants)")),
		MOVEMENT_DISTANCE_BY_BEHAVIOR(Intl.intl("Movement Distance by Behavior")),
		MOVEMENT_DISTANCE_BY_PROFILE(Intl.intl("Movement Distance by Profile"));

		private final String d_text;

		Headers(String text) {
			d_text = text;
		}

		@Override
		public String toString() {
			return d_text;
		}
	}

	/** min, max, average and (sample) standard deviation of some values */
	private static class Stats {
		final int count;
		final double min, max, avg, stddev;

		/**
		 * Empty values give 0 for every statistic and a single value gives stddev 0; e.g. 2 and 4
		 * give avg 3 and stddev sqrt((1 + 1) / 1) = 1.41.
		 */
		Stats(List<Double> values) {
			count = values.size();
			double mn = Double.POSITIVE_INFINITY, mx = Double.NEGATIVE_INFINITY, sum = 0;
			for (double v : values) {
				mn = Math.min(mn, v);
				mx = Math.max(mx, v);
				sum += v;
			}
			avg = count > 0 ? sum / count : 0;
			double sq = 0;
			for (double v : values)
				sq += (v - avg) * (v - avg);
			// Sample deviation: the sum of squares is divided by count - 1.
			stddev = count > 1 ? Math.sqrt(sq / (count - 1)) : 0;
			min = count > 0 ? mn : 0;
			max = count > 0 ? mx : 0;
		}

		Map<String, Object> toJson() {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("count", count);
			m.put("min", round(min));
			m.put("max", round(max));
			m.put("average", round(avg));
			m.put("stdDev", round(stddev));
			return m;
		}
	}

	private static double round(double v) {
		// Rounds to two decimals, e.g. 3.14159 becomes 3.14.
		return Math.round(v * 100) / 100.0;
	}

	private static String behaviorName(OccAgent a) {
		return a.getOcc().behavior != null ? a.getOcc().behavior.name : "";
	}

	private static String profileName(OccAgent a) {
		return a.getOcc().parentProfile != null ? a.getOcc().parentProfile.getName() : "";
	}

	private static List<Pair<OccAgent, Double>> completionTimes(KB kb) {
		// Only completed occupants have a completion time; the remaining ones do not enter the
		// time statistics.
		return kb.getCompletedOccs();
	}

	private static List<Pair<OccAgent, Double>> distances(KB kb) {
		List<Pair<OccAgent, Double>> result = new ArrayList<>();
		// Distances cover every agent ever added, finished or not, so their count can exceed that
		// of the completion times.
		for (OccAgent a : kb.getAllAgentsEver())
			result.add(new Pair<>(a, a.getOcc().totalDistanceMeters));
		return result;
	}

	private static Map<String, Stats> byName(List<Pair<OccAgent, Double>> values, Function<OccAgent, String> name) {
		// Names are grouped and sorted ignoring case: "Exit" and "exit" form one group, keyed by
		// the spelling met first.
		Map<String, List<Double>> groups = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (Pair<OccAgent, Double> p : values)
			groups.computeIfAbsent(name.apply(p.v1), k -> new ArrayList<>()).add(p.v2);
		// Keeps the sorted order of the groups.
		Map<String, Stats> result = new LinkedHashMap<>();
		for (Map.Entry<String, List<Double>> e : groups.entrySet())
			result.put(e.getKey(), new Stats(e.getValue()));
		return result;
	}

	private static List<Double> values(List<Pair<OccAgent, Double>> pairs) {
		List<Double> result = new ArrayList<>();
		for (Pair<OccAgent, Double> p : pairs)
			result.add(p.v2);
		return result;
	}

	private static void printStats(PrintStream out, String indent, Stats s) {
		// The file's layout relies on this line order and on the value being the second token, as
		// the class comment describes.
		out.printf("%sMin:     %.2f%n", indent, s.min);
		out.printf("%sMax:     %.2f%n", indent, s.max);
		out.printf("%sAvg:     %.2f%n", indent, s.avg);
		out.printf("%sStdDev:  %.2f%n", indent, s.stddev);
	}

	private static void printByName(PrintStream out, Headers header, Map<String, Stats> stats) {
		out.println(header);
		for (Map.Entry<String, Stats> e : stats.entrySet()) {
			// Each group line gives the name in quotes and its number of values; agents without a
			// behavior or profile fall in the group "".
			out.printf("  \"%s\" (%d)%n", e.getKey(), e.getValue().count);
			printStats(out, "    ", e.getValue());
		}
		out.println();
	}

	private static void writeSummary(PrintStream out, KB kb, TimeAccum ticks) {
		List<Pair<OccAgent, Double>> times = completionTimes(kb);
		List<Pair<OccAgent, Double>> dists = distances(kb);
		out.println(Intl.intl("Simulation Summary"));
		out.println();
		// These format strings go through Intl, so a translation must keep their format
		// specifiers.
		out.printf(Intl.intl("Simulation Time (s):  %.2f%n"), kb.getCurrentSimTime());
		out.printf(Intl.intl("Total Occupants:      %d%n"), kb.getAllAgentsEver().size());
		out.printf(Intl.intl("Completed Occupants:  %d%n"), times.size());
		out.printf(Intl.intl("Remaining Occupants:  %d%n"), kb.getActiveAgents().size());
		out.println();
		out.println(Headers.COMPLETION_TIMES_ALL_OCCS);
		printStats(out, "  ", new Stats(values(times)));
		out.println();
		out.println(Headers.TRAVEL_DISTANCE_ALL_OCCS);
		printStats(out, "  ", new Stats(values(dists)));
		out.println();
		printByName(out, Headers.COMPLETION_TIMES_BY_BEHAVIOR, byName(times, SummaryWriter::behaviorName));
		printByName(out, Headers.COMPLETION_TIMES_BY_PROFILE, byName(times, SummaryWriter::profileName));
		printByName(out, Headers.MOVEMENT_DISTANCE_BY_BEHAVIOR, byName(dists, SummaryWriter::behaviorName));
		printByName(out, Headers.MOVEMENT_DISTANCE_BY_PROFILE, byName(dists, SummaryWriter::profileName));
		if (ticks != null) {
			out.println(Intl.intl("Run Times"));
			ticks.printSummary(out, "SIMULATION");
		}
	}

	/** writes the summary text file */
	public static void printSummary(KB kb, TimeAccum ticks) throws FileNotFoundException {
		try (PrintStream out = Output.openTxtStream(kb.getParams().out_summary)) {
			writeSummary(out, kb, ticks);
		}
	}

	/** logs the summary text */
	public static void logSummary(Logger logger, KB kb, TimeAccum ticks) throws FileNotFoundException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The text is built in memory so it is logged as one record.
		try (PrintStream out = new PrintStream(bytes, false, StandardCharsets.UTF_8)) {
			writeSummary(out, kb, ticks);
		}
		logger.log(Level.INFO, bytes.toString(StandardCharsets.UTF_8));
	}

	/** writes the summary as JSON */
	public static void printSummaryJson(KB kb, TimeAccum ticks) throws FileNotFoundException {
		List<Pair<OccAgent, Double>> times = completionTimes(kb);
		List<Pair<OccAgent, Double>> dists = distances(kb);
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("simulationTime", round(kb.getCurrentSimTime()));
		json.put("totalOccupants", kb.getAllAgentsEver().size());
		json.put("completedOccupants", times.size());
		json.put("remainingOccupants", kb.getActiveAgents().size());
		json.put("completionTimes", new Stats(values(times)).toJson());
		json.put("travelDistances", new Stats(values(dists)).toJson());
		json.put("completionTimesByBehavior", toJson(byName(times, SummaryWriter::behaviorName)));
		json.put("completionTimesByProfile", toJson(byName(times, SummaryWriter::profileName)));
		json.put("movementDistancesByBehavior", toJson(byName(dists, SummaryWriter::behaviorName)));
		json.put("movementDistancesByProfile", toJson(byName(dists, SummaryWriter::profileName)));
		if (ticks != null) {
			// The run time is only present when timing data was passed in.
			json.put("runTime", round(ticks.getTime("SIMULATION")));
		}
		try (PrintStream out = Output.openTxtStream(kb.getParams().out_summary_json)) {
			// serializeSpecialFloatingPointValues lets NaN and infinite values through; without it
			// Gson throws on them.
			out.println(new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create().toJson(json));
		}
	}

	private static Map<String, Object> toJson(Map<String, Stats> stats) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (Map.Entry<String, Stats> e : stats.entrySet())
			m.put(e.getKey(), e.getValue().toJson());
		return m;
	}
}
