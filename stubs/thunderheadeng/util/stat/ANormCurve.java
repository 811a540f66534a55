// Helper of the small replacement of the vendor distributions in thunderheadeng.util.stat, written from their callers.
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.function.UnaryOperator;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** A bell-shaped distribution given by a mean and standard deviation, truncated to [min, max]. */
public abstract class ANormCurve extends ACurve {
    private static final long serialVersionUID = 1L;

    private final UnitDouble d_min, d_max, d_mean, d_stdDev;

    protected ANormCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stdDev) {
        d_min = min;
        d_max = max;
        d_mean = mean;
        d_stdDev = stdDev;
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

    /** The name shown by {@link #format}. */
    protected abstract String getName();

    @Override
    public String format(UnaryOperator<Unit> getDisplayUnit) {
        return getName() + "(mean=" + fmt(d_mean, getDisplayUnit) + ", std dev=" + fmt(d_stdDev, getDisplayUnit) + ", min="
            + fmt(d_min, getDisplayUnit) + ", max=" + fmt(d_max, getDisplayUnit) + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass())
            return false;
        ANormCurve c = (ANormCurve) obj;
        return Objects.equals(c.d_min, d_min) && Objects.equals(c.d_max, d_max) && Objects.equals(c.d_mean, d_mean)
            && Objects.equals(c.d_stdDev, d_stdDev);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), d_min, d_max, d_mean, d_stdDev);
    }
}
