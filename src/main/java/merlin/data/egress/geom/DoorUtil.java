package merlin.data.egress.geom;

import merlin.data.SimParams;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/** Door flow rates. */
public final class DoorUtil {

	/** The specific flow rate used without steering (occupants per second per meter of width). */
	public static final double SFPE_SPECIFIC_FLOW = 1.32;

	private DoorUtil() {
	}

	/**
	 * The flow rate a door of the given width has by default under the simulation parameters: a
	 * fixed limit without steering (1.32 per second per meter) or with door queues (the parameters'
	 * value), else one from density or none.
	 */
	public static IEgressFlowrate getFlowrate(SimParams sp, UnitDouble doorWidth) {
		// Without steering the fixed 1.32 rate is used, whatever the door queue setting.
		if (!sp.reactiveSteering)
			return new IEgressFlowrate.Limited(getFlowrate(SIUS.newud(SFPE_SPECIFIC_FLOW, UnitSystem.SPECIFIC_FLOW),
					sp.doorBoundaryLayer, doorWidth));
		if (sp.useDoorQueues)
			return new IEgressFlowrate.Limited(getFlowrate(sp.specificFlowSteering, sp.doorBoundaryLayer, doorWidth));
		// With steering but no door queues, the density flag chooses between density-based flow
		// and no limit.
		return sp.doorFlowDensityFlag ? IEgressFlowrate.FROM_DENSITY : IEgressFlowrate.UNLIMITED;
	}

	/**
	 * The flow rate through a door: the specific flow rate times the width left after the boundary
	 * layer on each side (never below zero).
	 */
	public static UnitDouble getFlowrate(UnitDouble specificFlow, UnitDouble boundaryLayer, UnitDouble doorWidth) {
		// Example: a 1.0 m door with a 0.15 m layer each side leaves 0.7 m, so 1.32 × 0.7 ≈ 0.92
		// per second.
		double width = doorWidth.getValue(SI.METER) - 2 * boundaryLayer.getValue(SI.METER);
		double sflow = specificFlow.getValue(SIUS.unit(UnitSystem.SPECIFIC_FLOW));
		// A door narrower than two boundary layers gets zero flow, not a negative one.
		return SIUS.newud(sflow * Math.max(0, width), UnitSystem.FLOW);
	}
}
