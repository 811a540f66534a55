package inferno.sim;

import inferno.data2.Occupant;
import inferno.io.fdsout.KbLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

/**
 * The fire-model quantities (soot visibility, temperature, ...) at each active occupant's
 * location, read from the fire model output linked to the simulation.
 */
public class OccEnvData implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A quantity of the fire model output.
	 */
	public static class QInfo implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		/** the quantity's name in the fire model */
		public final String fdsName;
		public final String unit;
		/** the column of the quantity in the probed values */
		public final int index;

		public QInfo(String fdsName, String unit, int index) {
			this.fdsName = fdsName;
			this.unit = unit;
			this.index = index;
		}

		@Override
		public String toString() {
			return fdsName + " (" + unit + ")";
		}
	}

	/** the quantities by their fire-model name, in the order of the sensors */
	private final Map<String, QInfo> d_quantities = new LinkedHashMap<>();
	/**
	 * Transient fields are not serialized and their initializers do not run on deserialization, so
	 * this is null until update. getValues and update handle that.
	 */
	private transient Map<Occupant, Map<QInfo, Double>> d_values = new IdentityHashMap<>();

	/** reads the quantities the linked fire model output offers */
	public void init(KB kb) {
		d_quantities.clear();
		KbLink link = kb.getFdsOutputData();
		if (link == null)
			return;
		for (KbLink.SensorInfo sensor : link.getSensors()) {
			int ix = link.getQuanityIndex(sensor.quantity);
			// Sensors whose quantity the output cannot index are skipped.
			if (ix < 0)
				continue;
			// When several sensors share a quantity name, the first one's column is kept.
			d_quantities.putIfAbsent(sensor.quantity.fdsName, new QInfo(sensor.quantity.fdsName, sensor.quantity.unit, ix));
		}
	}

	public Map<String, QInfo> getSupportedQuantities() {
		return Collections.unmodifiableMap(d_quantities);
	}

	/** the values at the occupant's location, or null when there are none */
	public Map<QInfo, Double> getValues(Occupant occ) {
		return d_values == null ? null : d_values.get(occ);
	}

	/**
	 * Probes the fire model output at the time, at the location of every active agent; past the
	 * end of the output every value is NaN.
	 */
	public void update(KB kb, double t) {
		if (d_values == null)
			d_values = new IdentityHashMap<>();
		// The previous time's values are dropped first. Without a link or quantities, getValues
		// then returns null for every occupant.
		d_values.clear();
		KbLink link = kb.getFdsOutputData();
		if (link == null || d_quantities.isEmpty())
			return;
		// A fixed copy, so each probe point and each result row index the same agent.
		List<OccAgent> agents = new ArrayList<>(kb.getActiveAgents());
		// At or past the output's end time no query is made, and every value stays NaN.
		boolean inRange = t < link.getEndTime();
		double[][] values = null;
		if (inRange) {
			List<Point3d> pts = new ArrayList<>(agents.size());
			for (OccAgent a : agents)
				pts.add(new Point3d(a.getPos()));
			values = link.query(t, pts);
		}
		for (int m = 0; m < agents.size(); m++) {
			Map<QInfo, Double> map = new LinkedHashMap<>();
			for (QInfo qi : d_quantities.values()) {
				double v = Double.NaN;
				// A row or column the query did not return gives NaN instead of an index error.
				if (values != null && m < values.length && values[m] != null && qi.index < values[m].length)
					v = values[m][qi.index];
				map.put(qi, v);
			}
			d_values.put(agents.get(m).getOcc(), map);
		}
	}
}
