// Small replacement of the vendor class thunderheadeng.gui.ValueFields, written from its callers.
package thunderheadeng.gui;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.format.AFormat;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ValueRange;

/** Makers of the usual value fields. */
public final class ValueFields {

    private ValueFields() {
    }

    public static ValueField<Integer> intFld() {
        return new guiIntField();
    }

    public static ValueField<Integer> intFld(ValueRange<Integer> range) {
        return new guiIntField(range);
    }

    public static ValueField<Integer> intFld(int value, ValueRange<Integer> range) {
        return new guiIntField(value, range);
    }

    public static ValueField<Double> doubleFld() {
        return new guiDoubleField();
    }

    public static ValueField<Double> doubleFld(ValueRange<Double> range) {
        return new guiDoubleField(range);
    }

    public static ValueField<Double> doubleFld(double value, ValueRange<Double> range) {
        return new guiDoubleField(value, range);
    }

    /** Field for a UnitDouble shown in the unit of unitSrc. */
    public static ValueField<UnitDouble> udFld(IUnitSrc unitSrc) {
        return new guiUnitDoubleField(unitSrc);
    }

    @SuppressWarnings("rawtypes")
    public static ValueField<UnitDouble> udFld(IUnitSrc unitSrc, ValueRange range) {
        return new guiUnitDoubleField(unitSrc, range);
    }

    public static ValueField<UnitDouble> udFld(UnitDouble value) {
        return new guiUnitDoubleField(value);
    }

    public static ValueField<UnitDouble> udFld(UnitDouble value, IUnitSrc unitSrc) {
        return new guiUnitDoubleField(value, unitSrc);
    }

    /** Field for a UnitDouble in unit, starting at 0; range checks numbers in unit. */
    @SuppressWarnings("rawtypes")
    public static ValueField<UnitDouble> udFld(ValueRange range, Unit unit) {
        return new guiUnitDoubleField(unit, range);
    }

    @SuppressWarnings("rawtypes")
    public static ValueField<UnitDouble> udFld(double value, ValueRange range, Unit unit) {
        return new guiUnitDoubleField(new UnitDouble(value, unit), range);
    }

    /** As {@link #udFld(double, ValueRange, Unit)}, shown in the unit of unitSrc. */
    @SuppressWarnings("rawtypes")
    public static ValueField<UnitDouble> udFld(double value, ValueRange range, Unit unit, IUnitSrc unitSrc) {
        return new guiUnitDoubleField(new UnitDouble(value, unit), range, unitSrc);
    }

    /** The format of the field's formatter. */
    public static <T> AFormat<T> getFormat(ValueField<T> field) {
        return field.getFormat();
    }

}
