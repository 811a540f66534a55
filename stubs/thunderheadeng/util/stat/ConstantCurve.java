// Small replacement of the vendor class thunderheadeng.util.stat.ConstantCurve, written from its callers.
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.Random;
import java.util.function.UnaryOperator;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** A distribution that always gives one value. */
public class ConstantCurve extends ACurve {
    private static final long serialVersionUID = 1L;

    private final UnitDouble d_value;

    public ConstantCurve(UnitDouble value) {
        d_value = value;
    }

    public UnitDouble getValue() {
        return d_value;
    }

    @Override
    public UnitDouble getValue(Random rand) {
        return d_value;
    }

    @Override
    public UnitDouble getMin() {
        return d_value;
    }

    @Override
    public UnitDouble getMax() {
        return d_value;
    }

    @Override
    public UnitDouble getAvg() {
        return d_value;
    }

    @Override
    public String format(UnaryOperator<Unit> getDisplayUnit) {
        return fmt(d_value, getDisplayUnit);
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && Objects.equals(((ConstantCurve) obj).d_value, d_value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(d_value);
    }
}
