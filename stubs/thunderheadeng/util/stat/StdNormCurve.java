// Small replacement of the vendor class thunderheadeng.util.stat.StdNormCurve, written from its callers.
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.Random;
import java.util.function.UnaryOperator;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** A normal distribution with a mean and standard deviation, truncated to a minimum and a maximum. */
public class StdNormCurve extends ACurve {
    private static final long serialVersionUID = 1L;

    private final UnitDouble d_min, d_max, d_mean, d_stdDev;

    public StdNormCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stdDev) {
        d_min = min;
        d_max = max;
        d_mean = mean;
        d_stdDev = stdDev;
    }

    @Override
    public UnitDouble getValue(Random rand) {
        Unit u = d_mean.getUnit();
        double v = ProbabilityDistributions.nextTruncatedNormal(rand, d_mean.getValueNoUnit(), d_stdDev.getValue(u),
            d_min.getValue(u), d_max.getValue(u));
        return make(v, d_mean);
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
        return d_mean;
    }

    public UnitDouble getStdDev() {
        return d_stdDev;
    }

    @Override
    public String format(UnaryOperator<Unit> getDisplayUnit) {
        return "Normal(mean=" + fmt(d_mean, getDisplayUnit) + ", std dev=" + fmt(d_stdDev, getDisplayUnit) + ", min="
            + fmt(d_min, getDisplayUnit) + ", max=" + fmt(d_max, getDisplayUnit) + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass())
            return false;
        StdNormCurve c = (StdNormCurve) obj;
        return Objects.equals(c.d_min, d_min) && Objects.equals(c.d_max, d_max) && Objects.equals(c.d_mean, d_mean)
            && Objects.equals(c.d_stdDev, d_stdDev);
    }

    @Override
    public int hashCode() {
        return Objects.hash(d_min, d_max, d_mean, d_stdDev);
    }
}
