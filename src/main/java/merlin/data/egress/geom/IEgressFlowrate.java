package merlin.data.egress.geom;

import java.io.Serializable;

import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;

/** The flow rate limit of a door: a fixed maximum, none, or one taken from the density near it. */
public interface IEgressFlowrate extends Serializable {

	/** A door without a flow rate limit. */
	Limited UNLIMITED = new Limited(SIUS.newud(Double.POSITIVE_INFINITY, UnitSystem.FLOW));
	/** A door whose flow rate follows the density of the occupants at it. */
	FromDensity FROM_DENSITY = new FromDensity();

	/** A fixed maximum flow rate (occupants per time); infinite means unlimited. */
	class Limited implements IEgressFlowrate {
		private static final long serialVersionUID = 1L;

		public final UnitDouble maxVal;

		public Limited(UnitDouble maxVal) {
			this.maxVal = maxVal;
		}

		@Override
		public boolean equals(Object obj) {
			// Equal by maximum value, so UNLIMITED equals any Limited with infinite flow.
			return obj instanceof Limited && ((Limited) obj).maxVal.equals(maxVal);
		}

		@Override
		public int hashCode() {
			return maxVal.hashCode();
		}

		@Override
		public String toString() {
			// Deserializing a Limited makes a new object, so compare with equals, not ==.
			return maxVal.toString();
		}
	}

	/** The flow rate comes from the occupant density at the door. */
	class FromDensity implements IEgressFlowrate {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean equals(Object obj) {
			return obj instanceof FromDensity;
		}

		@Override
		public int hashCode() {
			return FromDensity.class.hashCode();
		}

		private Object readResolve() {
			// Deserializing returns the shared instance, so == against FROM_DENSITY keeps working.
			return FROM_DENSITY;
		}
	}
}
