// Small replacement of the vendor class thunderheadeng.util.stat.StdNormCurve, written from its callers.
package thunderheadeng.util.stat;

import java.util.Random;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** A normal distribution with a mean and standard deviation, truncated to a minimum and a maximum. */
public class StdNormCurve extends ANormCurve {
    private static final long serialVersionUID = 1L;

    public StdNormCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stdDev) {
        super(min, max, mean, stdDev);
    }

    @Override
    public UnitDouble getValue(Random rand) {
        Unit u = getAvg().getUnit();
        double v = ProbabilityDistributions.nextTruncatedNormal(rand, getAvg().getValueNoUnit(), getStdDev().getValue(u),
            getMin().getValue(u), getMax().getValue(u));
        return make(v, getAvg());
    }

    @Override
    protected String getName() {
        return "Normal";
    }
}
