package merlin.data.egress.agents;

import java.io.Serializable;
import java.util.function.Supplier;

import thunderheadeng.units.UnitDouble;

/** How many occupants a space holds: a fixed number, or one derived from its area. */
public interface IOccCount extends Serializable {

	/**
	 * @param area gives the walkable area of the space (asked only when the count depends on it)
	 * @return the number of occupants
	 */
	long getNumOccs(Supplier<UnitDouble> area);
}
