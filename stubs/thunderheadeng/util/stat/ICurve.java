// Small replacement of the vendor interface thunderheadeng.util.stat.ICurve, written from its callers.
package thunderheadeng.util.stat;

import thunderheadeng.units.UnitDouble;

/** A continuous distribution of values with units, bounded by a minimum and a maximum. */
public interface ICurve extends IDistributedVal<UnitDouble> {
    UnitDouble getMin();

    UnitDouble getMax();

    /** The mean of the distribution. */
    UnitDouble getAvg();
}
