/*
 * Records how many active agents use each attractor at each frame and writes each frame as one
 * array element under the names time and usage. The writer is enabled only when the KB has root
 * attractors. consolidate reads the temporary frame data back and regroups it per attractor name,
 * as a map from time string to count. The result is added to the writer as the final object.
 */
package inferno.sim.output.json;

import inferno.data2.AttractorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import thunderheadeng.util.theUtil;

public class AttractorWriterJson extends AJsonInfoWriter {

	public static boolean isWriterEnabled(KB kb) {
		return !kb.getRootAttractors().isEmpty();
	}

	private enum Keys implements Supplier<String> {
		TIME("time"), USAGE("usage");
		private final String d_val;
		private Keys(String val) {
			d_val = val;
		}
		@Override
		public String toString() {
			return d_val.toString();
		}
		@Override
		public String get() {
			return d_val;
		}
	}

	public AttractorWriterJson(KB kb) {
		super(kb, true);
	}
	@Override
	public void open(double t, Param params) throws IOException {
		getWriter().open(t, new File(params.out_attractors_json));
	}

	@Override
	public void writeFrame(double t) {
		LinkedHashMap<String, Object> attractorFrame = new LinkedHashMap<>();
		attractorFrame.put(Keys.TIME.get(), t);
		// Counts are indexed by root id, so every root id must be below the number of attractors,
		// and attractors sharing a root share one count.
		int[] counts = new int[getKb().getAllAttractors().size()];
		// count current use
		for (OccAgent agent : getKb().getActiveAgents()) {
			agent.getAiCore().getAttractorInUse(getKb(), agent).ifPresent(attractor -> counts[attractor.getRootId()]++);
		}

		// save data includes even triggers which were not used
		if (getKb().getAllAttractors().isEmpty()) {
			// keep some non-null data
			attractorFrame.put(Keys.USAGE.get(), new LinkedHashMap<>());
		} else {
			for (AttractorSim attr : getKb().getAllAttractors()) {
				// Every attractor gets an entry, even at zero: if two agents use an attractor
				// named A whose root id is 0, usage holds A with the count 2.
				theUtil.mapPutSubObject(attractorFrame, Keys.USAGE.get(), attr.name, counts[attr.getRootId()]);
			}
		}

		getWriter().add(attractorFrame);
	}
	@Override
	public void consolidate() {
		LinkedHashMap<String, Map<String, Double>> finalData = new LinkedHashMap<>();
		// A temp frame with time 5.0 and usage A of 2 becomes, under A, the key "5.0" mapped to
		// that count; later frames add further time keys under the same name.
		ArrayList<Map<String, Object>> tempData = getWriter().readTempJsonData();
		if (tempData != null) {
			for (Map<String, Object> obj : tempData) {
				String time = String.valueOf(obj.get(Keys.TIME.get()));
				@SuppressWarnings("unchecked")
				Map<String, Double> attractors = (Map<String, Double>) obj.get(Keys.USAGE.get());
				for (Map.Entry<String, Double> entry : attractors.entrySet()) {
					String name = entry.getKey();
					Double val = entry.getValue();
					theUtil.mapPutSubObject(finalData, name, time, val);
				}
			}
		}
		// When no temp data is read, an empty object is added.
		getWriter().add(finalData);
	}
}
