// Small replacement of the vendor interface thunderheadeng.util.stat.IDistributedVal, written from its callers.
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.Random;
import java.util.function.UnaryOperator;

import org.jscience.physics.units.Unit;

/** A value drawn from a distribution. */
public interface IDistributedVal<T> extends Serializable {
    /** A value drawn with the generator (a generator is not needed by constant distributions). */
    T getValue(Random rand);

    /** The distribution in words, with values shown in the units the operator gives for their units. */
    String format(UnaryOperator<Unit> getDisplayUnit);
}
