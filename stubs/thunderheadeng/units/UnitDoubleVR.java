// Small replacement of the vendor class thunderheadeng.units.UnitDoubleVR, written from its callers.
package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.ValueRange;

/** A range of values with units; the bounds are kept in one unit and values are converted to it. */
public class UnitDoubleVR implements ValueRange<UnitDouble>, Serializable {
    private static final long serialVersionUID = 1L;

    /** The range with no bounds. */
    public static final UnitDoubleVR UNBOUNDED = new UnitDoubleVR(DoubleVR.unbounded(), null);

    private final DoubleVR d_range;
    private final Unit d_unit;

    public UnitDoubleVR(DoubleVR range, Unit unit) {
        d_range = range;
        d_unit = unit;
    }

    public static UnitDoubleVR unbounded() {
        return UNBOUNDED;
    }

    public static UnitDoubleVR above(double min, Unit unit, boolean inclusive) {
        return new UnitDoubleVR(DoubleVR.above(min, inclusive), unit);
    }

    public static UnitDoubleVR above(UnitDouble min, boolean inclusive) {
        return above(min.getValueNoUnit(), min.getUnit(), inclusive);
    }

    public static UnitDoubleVR gt(double min, Unit unit) {
        return above(min, unit, false);
    }

    public static UnitDoubleVR between(double min, double max, Unit unit, boolean minInclusive, boolean maxInclusive) {
        return new UnitDoubleVR(DoubleVR.between(min, max, minInclusive, maxInclusive), unit);
    }

    @Override
    public boolean checkValue(UnitDouble value) {
        if (value == null)
            return false;
        if (d_unit == null)
            return d_range.check(value.getValueNoUnit());
        return value.getUnit().isCompatible(d_unit) && d_range.check(value.getValue(d_unit));
    }

    @Override
    public String describeRange() {
        return DoubleVR.describe(d_range.min, d_range.max, d_range.minInclusive, d_range.maxInclusive,
            d_unit == null ? "" : d_unit.toString());
    }
}
