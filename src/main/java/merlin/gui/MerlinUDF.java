package merlin.gui;

import org.jscience.physics.units.Unit;

import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.unitsystem.UnitUpdatableComponent;

import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ValueRange;

/**
 * A unit value field shown in the unit of the model's unit system. The unit type is either given
 * as a {@link UnitSystem} type index (0 length, 1 time, ... 13 flow) or found from a unit; a unit
 * of no known type is always shown as it is. A plain number range checks numbers in the SI unit of
 * the type (or in the given unit); a unit range checks the values themselves.
 */
@SuppressWarnings("rawtypes")
public class MerlinUDF extends guiUnitDoubleField implements UnitUpdatableComponent {
	private static final long serialVersionUID = 1L;

	/** A field of unit type type, starting at 0. */
	public MerlinUDF(int type) {
		// The cast picks this constructor: with a bare null, (int, ValueRange) and (double, Unit)
		// would both fit.
		this(type, (ValueRange) null);
	}

	public MerlinUDF(int type, ValueRange range) {
		this(0.0, range, type);
	}

	/** A field starting at value (in the SI unit of the unit type). */
	public MerlinUDF(double value, ValueRange range, int type) {
		// value is taken in the SI unit of the type and shown in that type's unit of the model's
		// system.
		super(SIUS.newud(value, type), range, UnitSystem.getType(type, true));
		// Registered so that update runs when the unit system changes.
		UnitUpdator.addComp(this);
	}

	/** A field starting at value, shown in the unit of unit type type. */
	public MerlinUDF(UnitDouble value, ValueRange range, int type) {
		super(value, range, UnitSystem.getType(type, true));
		UnitUpdator.addComp(this);
	}

	public MerlinUDF(Unit unit) {
		this(0.0, null, unit);
	}

	public MerlinUDF(Unit unit, ValueRange range) {
		this(0.0, range, unit);
	}

	/** A field starting at value in unit. */
	public MerlinUDF(double value, Unit unit) {
		this(value, null, unit);
	}

	public MerlinUDF(double value, ValueRange range, Unit unit) {
		super(new UnitDouble(value, unit), range, unitSrc(unit));
		UnitUpdator.addComp(this);
	}

	/** The display unit of a unit: that of its unit type in the model's system, else unit itself. */
	static IUnitSrc unitSrc(Unit unit) {
		int type = UnitSystem.getType(unit);
		// A negative type means no known unit type, so the unit is always shown as it is.
		return type < 0 ? new ConstantUnitSrc(unit) : UnitSystem.getType(type, true);
	}

	@Override
	public void update(Unit newUnit) {
		// the format reads the unit from the unit system; showing the value again redraws it
		setValue(getValue());
	}

	@Override
	public Unit getDisplayUnit() {
		return getUnit();
	}
}
