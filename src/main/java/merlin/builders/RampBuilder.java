package merlin.builders;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;

import org.jscience.physics.units.NonSI;

import thunderheadeng.units.UnitDouble;

/**
 * Corridor builder that produces ramps: a corridor whose floor climbs (or falls, for a negative
 * slope) at a constant slope angle from its starting edge.
 */
public class RampBuilder extends CorridorBuilder {
	/**
	 * Fired by setSlope(); it is also one of VALIDITY_CHANGES.
	 */
	public static final Object SLOPE_CHANGED = "RampBuilder.SLOPE_CHANGED";
	/** Changes that can alter validity: width, slope, a placed point or the termination criteria. */
	public static final Object[] VALIDITY_CHANGES = new Object[] { WIDTH_CHANGED, SLOPE_CHANGED, POINT_SET,
		TERM_CRITERIA_CHANGED };

	/** A 1:12 slope, the steepest usual for accessible ramps. */
	public static final UnitDouble DEF_SLOPE = new UnitDouble(Math.toDegrees(Math.atan(1.0 / 12.0)), NonSI.DEGREE_ANGLE);

	/**
	 * Slope angle in degrees, as getSlopedBoundaryGenDeg() reads it. The default atan(1/12) is
	 * about 4.76 degrees; a negative angle makes the ramp fall.
	 */
	public UnitDouble d_slope = DEF_SLOPE;

	public RampBuilder(MerlinData data, CorridorBuilder.Mode mode) {
		// by default a ramp ends after a 30 inch rise
		super(data, mode, new CorridorUtil.RiseTermCrit(new UnitDouble(30.0, NonSI.INCH).getValue(Geometry.LENGTH_UNIT)));
	}

	@Override
	protected EgressCorridor build(EgressCorridor.CorridorGeom geom, IEgressOccupiable room1, IEgressOccupiable room2) {
		return new EgressCorridor(Intl.intl("Ramp"), room1, room2, geom);
	}

	@Override
	protected String generateNextName(MerlinData md) {
		return md.rampNameGen.nextName();
	}

	@Override
	protected String getActionName() {
		return Intl.intl("New Ramp");
	}

	@Override
	protected CorridorUtil.IBoundaryGen getBoundaryGen() {
		return CorridorUtil.getSlopedBoundaryGenDeg(d_slope);
	}

	public UnitDouble getSlope() {
		return d_slope;
	}

	public void setSlope(UnitDouble slope) {
		// The string must match the field name d_slope, or the property cannot be set.
		setProperty(RampBuilder.class, "d_slope", slope, true, SLOPE_CHANGED);
	}

	/** Makes the ramp climb, or fall when makeNegative is true. */
	public void shiftSlope(boolean makeNegative) {
		// Taking the absolute value first makes the call idempotent: the result depends only on
		// makeNegative, never on the current sign.
		UnitDouble slope = getSlope().abs();
		if (makeNegative)
			slope = slope.negate();
		setSlope(slope);
	}

	@Override
	protected void resetShifts() {
		super.resetShifts();
		// Keeps the slope magnitude but makes the ramp climb again.
		shiftSlope(false);
	}
}
