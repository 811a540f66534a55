/*
 * Abstract base for the JSON output writers: it holds the KB and a JSONWriter built at
 * construction, both reached by subclasses through the getters. Subclasses bind the writer to a
 * file in open, add records per frame in writeFrame and build final data in consolidate, while
 * close is handled here by closing the writer. The static helpers round doubles for output and
 * wrap data with its unit.
 */
package inferno.sim.output.json;

import inferno.io.JSONWriter;
import inferno.sim.KB;
import inferno.sim.Param;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.ListMap;
import thunderheadeng.util.theMath;

public abstract class AJsonInfoWriter implements Serializable, Closeable {
	static final long serialVersionUID = 1;
	private KB d_kb;
	private JSONWriter d_out;

	public AJsonInfoWriter(KB kb, boolean writeAsArray) {
		super();
		d_kb = kb;
		d_out = new JSONWriter(writeAsArray);
	}
	protected KB getKb() {
		return d_kb;
	}
	protected JSONWriter getWriter() {
		return d_out;
	}
	/**
	 * Format double values with appropriate rounding
	 * 
	 * @param d
	 *            the raw double value
	 * @return rounded double
	 */
	protected static Double formatDouble(double d, int precision) {
		// Infinities are returned unchanged and NaN becomes null, so only finite values are
		// rounded to the requested number of decimal places.
		if (d == Double.POSITIVE_INFINITY) {
			return Double.POSITIVE_INFINITY;
		} else if (d == Double.NEGATIVE_INFINITY) {
			return Double.NEGATIVE_INFINITY;
		} else if (Double.isNaN(d)) {
			return null;
		} else {
			return theMath.round(d, precision);
		}
	}
	/**
	 * The result always has both keys, unit first and then data: a null unit is stored as the
	 * string None and null data as an empty list.
	 */
	@SuppressWarnings("javadoc")
	protected static ListMap<String, Object> convertToMapWithUnits(Unit unit, Object data) {
		ListMap<String, Object> map = new ListMap<>();
		if (unit != null) {
			map.put("unit", unit.toString());
		} else {
			map.put("unit", "None");
		}
		if (data != null) {
			map.put("data", data);
		} else {
			map.put("data", new ArrayList<>());
		}
		return map;
	}
	@Override
	public void close() {
		d_out.close();
	}
	public abstract void open(double t, Param params) throws IOException;
	public abstract void writeFrame(double t);
	public abstract void consolidate();
}
