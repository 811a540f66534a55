package merlin.unitsystem;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** Metric units. */
public class SIUS extends UnitSystem {

	private static final SIUS s_instance = new SIUS();

	private SIUS() {
		// Metres, centimetres for short lengths, and seconds for speeds and flows, so speed is in
		// m/s.
		super("SI", SI.METER, SI.CENTI(SI.METER), SI.SECOND);
	}

	public static SIUS getInstance() {
		return s_instance;
	}

	/** The SI unit of a unit type. */
	public static Unit unit(int type) {
		return s_instance.getUnit(type);
	}

	/** A value in the SI unit of a unit type. */
	public static UnitDouble newud(double value, int type) {
		// A type outside 0..15 throws ArrayIndexOutOfBoundsException from getUnit.
		return new UnitDouble(value, unit(type));
	}
}
