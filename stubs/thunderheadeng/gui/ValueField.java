// Small replacement of the vendor class thunderheadeng.gui.ValueField, written from its callers.
package thunderheadeng.gui;

import java.util.function.Predicate;

import thunderheadeng.util.ValueRange;

/** Field for a value of type T (see {@link guiFormattedFld}), optionally limited to a range. */
public class ValueField<T> extends guiFormattedFld<T> {
    private static final long serialVersionUID = 1L;

    public ValueField(AbstractFormatterFactory factory, T value) {
        super(factory, value);
    }

    /** Only values inside range can be entered. */
    public void setValueRange(ValueRange<T> range) {
        setFilter(rangeFilter(range));
    }

    /** A filter that accepts the values of range and describes it when asked what is wrong. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    static <V> Predicate<V> rangeFilter(ValueRange range) {
        return new Predicate<V>() {
            @Override
            public boolean test(V v) {
                return range == null || range.checkValue(v);
            }

            @Override
            public String toString() {
                return range == null ? "" : range.describeRange();
            }
        };
    }
}
