// Small replacement of the vendor interface thunderheadeng.util.ICyclicSurrogate, written from its callers.
package thunderheadeng.util;

import java.util.HashSet;

/**
 * A surrogate whose content may refer back to itself: comparedSet holds the pairs already being
 * compared, so the comparison ends.
 */
public interface ICyclicSurrogate extends ISurrogate {
    boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet);

    @Override
    default boolean surrogateEquals(Object comparable) {
        return cyclicEquals(comparable, new HashSet<>());
    }
}
