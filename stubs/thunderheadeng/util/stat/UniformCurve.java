// Small replacement of the vendor class thunderheadeng.util.stat.UniformCurve, written from its callers.
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.Random;
import java.util.function.UnaryOperator;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** Values spread evenly between a minimum and a maximum. */
public class UniformCurve extends ACurve {
    private static final long serialVersionUID = 1L;

    private final UnitDouble d_min, d_max;

    public UniformCurve(UnitDouble min, UnitDouble max) {
        d_min = min;
        d_max = max;
    }

    @Override
    public UnitDouble getValue(Random rand) {
        double lo = d_min.getValueNoUnit(), hi = d_max.getValue(d_min.getUnit());
        return make(lo + (hi - lo) * rand.nextDouble(), d_min);
    }

    @Override
    public UnitDouble getMin() {
        return d_min;
    }

    @Override
    public UnitDouble getMax() {
        return d_max;
    }

    @Override
    public UnitDouble getAvg() {
        return make((d_min.getValueNoUnit() + d_max.getValue(d_min.getUnit())) / 2, d_min);
    }

    @Override
    public String format(UnaryOperator<Unit> getDisplayUnit) {
        return "Uniform(min=" + fmt(d_min, getDisplayUnit) + ", max=" + fmt(d_max, getDisplayUnit) + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass())
            return false;
        UniformCurve c = (UniformCurve) obj;
        return Objects.equals(c.d_min, d_min) && Objects.equals(c.d_max, d_max);
    }

    @Override
    public int hashCode() {
        return Objects.hash(d_min, d_max);
    }
}
