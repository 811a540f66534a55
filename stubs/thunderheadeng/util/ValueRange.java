// Small replacement of the vendor interface thunderheadeng.util.ValueRange, written from its callers.
package thunderheadeng.util;

import java.util.function.Predicate;

/** The values a field accepts (as a predicate too). */
public interface ValueRange<T> extends Predicate<T> {
    /** True if the value is in the range. */
    boolean checkValue(T value);

    /** The range in words, for messages. */
    String describeRange();

    @Override
    default boolean test(T value) {
        return checkValue(value);
    }
}
