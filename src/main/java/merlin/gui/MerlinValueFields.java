package merlin.gui;

import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ValueRange;

/**
 * Makers of value fields whose unit values are shown in the unit of a unit type of the model's
 * unit system (see {@link MerlinUDF}).
 */
@SuppressWarnings("rawtypes")
public final class MerlinValueFields {

	private MerlinValueFields() {
	}

	/** A field of unit type type, starting at 0. */
	public static ValueField<UnitDouble> udFld(int type) {
		return new MerlinUDF(type);
	}

	/** A field of unit type type limited to range (numbers in the SI unit of the type). */
	public static ValueField<UnitDouble> udFld(ValueRange range, int type) {
		return new MerlinUDF(type, range);
	}

	/** A field of unit type type starting at 0; a number range checks numbers in unit. */
	public static ValueField<UnitDouble> udFld(ValueRange range, Unit unit, int type) {
		// The start value is 0 in unit, not in the SI unit of the type.
		return new MerlinUDF(new UnitDouble(0.0, unit), range, type);
	}

	/** A field of unit type type starting at value in unit; a number range checks numbers in unit. */
	public static ValueField<UnitDouble> udFld(double value, ValueRange range, Unit unit, int type) {
		return new MerlinUDF(new UnitDouble(value, unit), range, type);
	}

	/** A field of unit type type starting at value that accepts the values filter accepts. */
	@SuppressWarnings("unchecked")
	public static ValueField<UnitDouble> udFld(UnitDouble value, Predicate<? super UnitDouble> filter, int type) {
		// Made with no range. A ValueRange filter is set as the field's range and any other
		// non-null filter as its filter. A null filter sets neither.
		MerlinUDF fld = new MerlinUDF(value, null, type);
		if (filter instanceof ValueRange)
			fld.setValueRange((ValueRange) filter);
		else if (filter != null)
			fld.setFilter(filter);
		return fld;
	}

	public static ValueField<Integer> intFld(ValueRange<Integer> range) {
		return ValueFields.intFld(range);
	}
}
