// Small replacement of the vendor interface thunderheadeng.util.ValueRange, written from its callers.
package thunderheadeng.util;

/** The values a field accepts. */
public interface ValueRange<T> {
    /** True if the value is in the range. */
    boolean checkValue(T value);

    /** The range in words, for messages. */
    String describeRange();
}
