// Small replacement of the vendor interface thunderheadeng.util.stat.IDistributedVal, written from its callers.
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.Random;

/** A value drawn from a distribution. */
public interface IDistributedVal<T> extends Serializable {
    /** A value drawn with the generator (a generator is not needed by constant distributions). */
    T getValue(Random rand);
}
