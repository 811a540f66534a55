package merlin.data.egress.agents;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import thunderheadeng.units.UnitDouble;

/**
 * The occupant loads a model offers: the predefined ones, of which "None" (no occupants) is the
 * default. Any other load is a custom one.
 */
public class OccAreaMgr implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * NONE has infinite area per occupant, so the default holds no occupants.
	 */
	private static final PredefOccArea DEFAULT = new PredefOccArea(PredefOccArea.Token.NONE);
	private static final List<IOccArea> NON_EMPTY;
	static {
		List<IOccArea> specs = new ArrayList<>();
		// Enum order is kept; NONE is left out, so the min and max see only finite areas.
		for (PredefOccArea.Token t : PredefOccArea.Token.values())
			if (t != PredefOccArea.Token.NONE)
				specs.add(new PredefOccArea(t));
		NON_EMPTY = Collections.unmodifiableList(specs);
	}

	/** The predefined loads that hold occupants. */
	public static List<IOccArea> getNonEmptySpecs() {
		return NON_EMPTY;
	}

	/** The load of a space that has none set: no occupants. */
	public IOccArea getDefault() {
		return DEFAULT;
	}

	public boolean isDefault(IOccArea area) {
		return DEFAULT.equals(area);
	}

	/** True for a load that is not one of the predefined ones. */
	public boolean isCustom(IOccArea area) {
		// Any other implementation counts as custom, even one with a predefined value.
		return !(area instanceof PredefOccArea);
	}

	/** The smallest area per occupant of the predefined loads. */
	public UnitDouble getMinDensity() {
		// With the current tokens the smallest is 3 (waiting spaces) and the largest 500
		// (storage), in ft² per occupant.
		UnitDouble min = null;
		for (IOccArea a : NON_EMPTY)
			if (min == null || a.getArea().compareTo(min) < 0)
				min = a.getArea();
		return min;
	}

	/** The largest area per occupant of the predefined loads. */
	public UnitDouble getMaxDensity() {
		UnitDouble max = null;
		for (IOccArea a : NON_EMPTY)
			if (max == null || a.getArea().compareTo(max) > 0)
				max = a.getArea();
		return max;
	}
}
