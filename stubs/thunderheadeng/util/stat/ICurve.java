// Small replacement of the vendor interface thunderheadeng.util.stat.ICurve, written from its callers.
package thunderheadeng.util.stat;

import java.util.function.UnaryOperator;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** A continuous distribution of values with units, bounded by a minimum and a maximum. */
public interface ICurve extends IDistributedVal<UnitDouble> {
    UnitDouble getMin();

    UnitDouble getMax();

    /** The mean of the distribution. */
    UnitDouble getAvg();

    /** The distribution in words, with values shown in the units the operator gives for their units. */
    String format(UnaryOperator<Unit> getDisplayUnit);
}
