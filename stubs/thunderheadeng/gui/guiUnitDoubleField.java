// Small replacement of the vendor class thunderheadeng.gui.guiUnitDoubleField, written from its callers.
package thunderheadeng.gui;

import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ValueRange;

/**
 * Field for a {@link UnitDouble}, shown in a display unit. A range may limit either the
 * UnitDouble itself or its number in the unit the field was made with.
 */
public class guiUnitDoubleField extends guiValueField<UnitDouble> {
    private static final long serialVersionUID = 1L;

    private final Unit d_rangeUnit;

    public guiUnitDoubleField(Unit unit) {
        this(new UnitDouble(0.0, unit), null, new ConstantUnitSrc(unit));
    }

    @SuppressWarnings("rawtypes")
    public guiUnitDoubleField(Unit unit, ValueRange range) {
        this(new UnitDouble(0.0, unit), range, new ConstantUnitSrc(unit));
    }

    public guiUnitDoubleField(UnitDouble value) {
        this(value, null, new ConstantUnitSrc(value.getUnit()));
    }

    @SuppressWarnings("rawtypes")
    public guiUnitDoubleField(UnitDouble value, ValueRange range) {
        this(value, range, new ConstantUnitSrc(value.getUnit()));
    }

    public guiUnitDoubleField(IUnitSrc unitSrc) {
        this(new UnitDouble(0.0, unitSrc.getUnit()), null, unitSrc);
    }

    @SuppressWarnings("rawtypes")
    public guiUnitDoubleField(IUnitSrc unitSrc, ValueRange range) {
        this(new UnitDouble(0.0, unitSrc.getUnit()), range, unitSrc);
    }

    public guiUnitDoubleField(UnitDouble value, IUnitSrc unitSrc) {
        this(value, null, unitSrc);
    }

    @SuppressWarnings("rawtypes")
    public guiUnitDoubleField(UnitDouble value, ValueRange range, IUnitSrc unitSrc) {
        super(new Formatter<>(new UnitDoubleFormat(unitSrc)), value);
        d_rangeUnit = value != null ? value.getUnit() : unitSrc.getUnit();
        if (range != null)
            setValueRange(range);
    }

    /** The display unit. */
    public Unit getUnit() {
        return ((UnitDoubleFormat) getFormat()).getUnit();
    }

    /** Limits the values to range, which checks either UnitDoubles or numbers in the field's unit. */
    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void setValueRange(ValueRange range) {
        setFilter(unitRangeFilter(range, d_rangeUnit));
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    static Predicate<UnitDouble> unitRangeFilter(ValueRange range, Unit unit) {
        return new Predicate<UnitDouble>() {
            @Override
            public boolean test(UnitDouble v) {
                try {
                    return range.checkValue(v);
                } catch (ClassCastException e) {
                    return range.checkValue(v.getValue(unit));
                }
            }

            @Override
            public String toString() {
                return range.describeRange();
            }
        };
    }
}
