// Small replacement of the vendor class thunderheadeng.util.stat.LogNormCurve, written from its callers.
package thunderheadeng.util.stat;

import java.util.Random;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * A log-normal distribution given by the mean and standard deviation of its values, truncated to a
 * minimum and a maximum.
 */
public class LogNormCurve extends ANormCurve {
    private static final long serialVersionUID = 1L;

    public LogNormCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stdDev) {
        super(min, max, mean, stdDev);
    }

    @Override
    public UnitDouble getValue(Random rand) {
        Unit u = getAvg().getUnit();
        double v = ProbabilityDistributions.nextTruncatedLogNormal(rand, getAvg().getValueNoUnit(), getStdDev().getValue(u),
            getMin().getValue(u), getMax().getValue(u));
        return make(v, getAvg());
    }

    @Override
    protected String getName() {
        return "Log-normal";
    }
}
