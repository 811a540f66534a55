package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;

/**
 * The rate (occupants per second) at which a door lets occupants through.
 */
public interface IDoorFlowrate {

	/** whether the door limits the flow at all */
	boolean isFinite(KB kb);

	/** the highest rate through the door in the direction */
	double getMaxFlowrate(KB kb, DoorQueue door, DoorDir dir);

	/** the SFPE maximum specific flow of a door (persons per second per meter of width) */
	double SFPE_MAX_SPECIFIC_FLOW = 1.32;

	/** no limit */
	IDoorFlowrate UNLIMITED = new Unlimited();

	/** the simulation's maximum specific flow times the door's width */
	IDoorFlowrate SPECIFIC_FLOW = new SpecificFlow(false);

	/** the SFPE maximum specific flow times the door's width */
	IDoorFlowrate SFPE_SPECIFIC_FLOW = new SpecificFlow(true);

	/** the SFPE specific flow at the density of the room the occupants come from */
	IDoorFlowrate SFPE_FROM_DENSITY = new FromDensity();

	/**
	 * A fixed rate, the same in both directions.
	 */
	class Fixed implements IDoorFlowrate, java.io.Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * The rate in occupants per second. An infinite rate makes isFinite false.
		 */
		public final double flowrate;

		public Fixed(double flowrate) {
			this.flowrate = flowrate;
		}

		@Override
		public boolean isFinite(KB kb) {
			return !Double.isInfinite(flowrate);
		}

		@Override
		public double getMaxFlowrate(KB kb, DoorQueue door, DoorDir dir) {
			return flowrate;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Fixed && ((Fixed) obj).flowrate == flowrate;
		}

		@Override
		public int hashCode() {
			return Double.hashCode(flowrate);
		}

		@Override
		public String toString() {
			return "Fixed[" + flowrate + "]";
		}
	}

	class Unlimited implements IDoorFlowrate, java.io.Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isFinite(KB kb) {
			return false;
		}

		@Override
		public double getMaxFlowrate(KB kb, DoorQueue door, DoorDir dir) {
			return Double.POSITIVE_INFINITY;
		}

		/**
		 * Deserialization returns the shared UNLIMITED instance, so the constant can still be
		 * compared by identity afterwards.
		 */
		private Object readResolve() {
			return UNLIMITED;
		}
	}

	class SpecificFlow implements IDoorFlowrate, java.io.Serializable {
		private static final long serialVersionUID = 1L;
		private final boolean d_sfpe;

		SpecificFlow(boolean sfpe) {
			d_sfpe = sfpe;
		}

		/**
		 * The simulation's value is read from the parameters on every call, so a change of
		 * parameters applies to every door at once.
		 */
		private double getSpecificFlow(KB kb) {
			return d_sfpe ? SFPE_MAX_SPECIFIC_FLOW : kb.getParams().specific_flowrate_max;
		}

		@Override
		public boolean isFinite(KB kb) {
			return !Double.isInfinite(getSpecificFlow(kb));
		}

		@Override
		public double getMaxFlowrate(KB kb, DoorQueue door, DoorDir dir) {
			// For example, 1.32 for the SFPE flow times a 0.9 m effective width gives 1.188
			// occupants per second.
			return getSpecificFlow(kb) * door.getEffWidth();
		}

		/**
		 * Keeps one shared instance per flag after deserialization.
		 */
		private Object readResolve() {
			return d_sfpe ? SFPE_SPECIFIC_FLOW : SPECIFIC_FLOW;
		}
	}

	class FromDensity implements IDoorFlowrate, java.io.Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isFinite(KB kb) {
			// The density is held within the parameters' range, so the rate never becomes
			// infinite.
			return true;
		}

		/**
		 * Fs = k (1 - 0.266 D) D with k = 1.40 for doors, where D is the density of the room behind
		 * the door, held within the parameters' density range.
		 */
		@Override
		public double getMaxFlowrate(KB kb, DoorQueue door, DoorDir dir) {
			Param p = kb.getParams();
			ANode src = door.getSource(dir);
			// With no source room, or one without area, the lowest density of the range is used.
			double density = p.door_flow_density_min;
			if (src != null && src.getArea() > 0)
				density = src.getCorrespondingNumOccupants() / src.getArea();
			density = Math.max(p.door_flow_density_min, Math.min(p.door_flow_density_max, density));
			// At D = 2.0 this is 1.40 × (1 - 0.532) × 2.0 = 1.31 persons per second per meter. The
			// peak is about 1.316, at D ≈ 1.88.
			double specific = 1.40 * (1 - 0.266 * density) * density;
			// Densities above 1/0.266 ≈ 3.76 would give a negative flow, so it is held at 0.
			return Math.max(0, specific) * door.getEffWidth();
		}

		private Object readResolve() {
			return SFPE_FROM_DENSITY;
		}
	}
}
