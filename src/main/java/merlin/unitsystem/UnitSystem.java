package merlin.unitsystem;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

/**
 * A set of display units, one per unit type. Unit types are fixed indexes shared by all systems:
 * 0 length, 1 time, 2 area per occupant, 3 occupant density, 4 area, 5 speed, 6 short length,
 * 7 angle, 8 acceleration, 9 occupants, 10 percentage, 11 unitless, 12 specific flow (per width),
 * 13 flow, 14 angular speed, 15 rate (per second).
 */
public abstract class UnitSystem {

	/** Occupants, as a count that does not mix with plain numbers. */
	public static final Unit PERS = Unit.ONE.alternate("pers");

	/**
	 * These are indexes into d_units. The array built in the constructor must list its units in
	 * this same order.
	 */
	public static final int LENGTH = 0;
	public static final int TIME = 1;
	public static final int AREA_PER_OCC = 2;
	public static final int OCC_DENSITY = 3;
	public static final int AREA = 4;
	public static final int SPEED = 5;
	public static final int SHORT_LENGTH = 6;
	public static final int ANGLE = 7;
	public static final int ACCELERATION = 8;
	public static final int OCCS = 9;
	public static final int PERCENT = 10;
	public static final int UNITLESS = 11;
	public static final int SPECIFIC_FLOW = 12;
	public static final int FLOW = 13;
	public static final int ANGULAR_SPEED = 14;
	public static final int RATE = 15;

	private final String d_name;
	private final Unit[] d_units;

	/**
	 * @param rateTime the time unit of speeds and flows
	 */
	protected UnitSystem(String name, Unit length, Unit shortLength, Unit rateTime) {
		d_name = name;
		// Area follows the length unit: feet give square feet and metres give square metres.
		Unit area = length.pow(2);
		// The order must match the type constants. Time, acceleration, angular speed and rate
		// always use seconds. Only speed, specific flow and flow use rateTime, so English speed is
		// ft/min and SI speed is m/s.
		d_units = new Unit[] {
				length,
				SI.SECOND,
				area.divide(PERS),
				PERS.divide(area),
				area,
				length.divide(rateTime),
				shortLength,
				NonSI.DEGREE_ANGLE,
				length.divide(SI.SECOND.pow(2)),
				PERS,
				NonSI.PERCENT,
				Unit.ONE,
				PERS.divide(rateTime).divide(length),
				PERS.divide(rateTime),
				NonSI.DEGREE_ANGLE.divide(SI.SECOND),
				Unit.ONE.divide(SI.SECOND) };
	}

	public String getSystemName() {
		return d_name;
	}

	@Override
	public String toString() {
		return d_name;
	}

	/** The display unit of the given unit type. */
	public Unit getUnit(int type) {
		// A type outside 0..getTypeCount()-1 throws ArrayIndexOutOfBoundsException.
		return d_units[type];
	}

	public int getTypeCount() {
		return d_units.length;
	}

	public Unit getLength() {
		return getUnit(LENGTH);
	}

	public Unit getTime() {
		return getUnit(TIME);
	}

	public Unit getArea() {
		return getUnit(AREA);
	}

	public Unit getAngle() {
		return getUnit(ANGLE);
	}

	/** The unit of occupant loads (floor area per occupant). */
	public Unit getOccDensity() {
		// Returns the area-per-occupant unit (m²/pers in SI), the form occupant loads are given
		// in.
		return getUnit(AREA_PER_OCC);
	}

	/**
	 * The unit type of a unit: the type whose SI or English unit it is, else the first type it
	 * converts to, else -1.
	 */
	public static int getType(Unit unit) {
		if (unit == null)
			return -1;
		// Exact matches are tried in SI first, then English. A unit both systems list gets the
		// lowest index, so seconds give TIME (1).
		UnitSystem[] systems = { SIUS.getInstance(), EnglishUS.getInstance() };
		for (UnitSystem us : systems) {
			for (int i = 0; i < us.d_units.length; i++) {
				if (us.d_units[i].equals(unit))
					return i;
			}
		}
		UnitSystem si = SIUS.getInstance();
		// Fallback: the first SI type that UnitDouble.areCompatible accepts. LENGTH (0) precedes
		// SHORT_LENGTH (6), so any length-like unit gives LENGTH.
		for (int i = 0; i < si.d_units.length; i++) {
			if (UnitDouble.areCompatible(si.d_units[i], unit))
				return i;
		}
		return -1;
	}

	/**
	 * The unit system of the open model, SI when there is none.
	 */
	public static UnitSystem getCurrent() {
		// No app, no open model or no unit system each fall back to SI.
		MerlinApp app = MerlinApp.getApp();
		MerlinData md = app == null ? null : app.getData();
		UnitSystem us = md == null ? null : md.getUnitSystem();
		return us == null ? SIUS.getInstance() : us;
	}

	/**
	 * A source of the display unit for a unit type.
	 * @param follow true: the unit follows later changes of the unit system; false: the unit of
	 *            the current system, fixed now.
	 */
	public static IUnitSrc getType(final int type, boolean follow) {
		if (!follow)
			return new ConstantUnitSrc(getCurrent().getUnit(type));
		return new IUnitSrc() {
			@Override
			public Unit getUnit() {
				// Looked up on every call, so a change of the model's unit system shows at once.
				return getCurrent().getUnit(type);
			}
		};
	}
}
