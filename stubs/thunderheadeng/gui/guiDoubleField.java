// Small replacement of the vendor class thunderheadeng.gui.guiDoubleField, written from its callers.
package thunderheadeng.gui;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

import thunderheadeng.gui.format.AFormat;
import thunderheadeng.util.ValueRange;

/** Field for a real number. */
public class guiDoubleField extends guiValueField<Double> {
    private static final long serialVersionUID = 1L;

    public guiDoubleField() {
        this(0.0, null);
    }

    public guiDoubleField(double value) {
        this(value, null);
    }

    public guiDoubleField(ValueRange<Double> range) {
        this(0.0, range);
    }

    public guiDoubleField(double value, ValueRange<Double> range) {
        super(new Formatter<>(new DoubleFormat()), value);
        if (range != null)
            setValueRange(range);
    }

    /** Formats numbers with up to 6 decimals, without trailing zeros. */
    static String formatNumber(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v))
            return Double.toString(v);
        return new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US)).format(v);
    }

    static double parseNumber(String text) throws ParseException {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            throw new ParseException("\"" + text.trim() + "\" is not a number.", 0);
        }
    }

    static class DoubleFormat extends AFormat<Double> {
        private static final long serialVersionUID = 1L;

        @Override
        protected Double parse(String text) throws ParseException {
            return parseNumber(text);
        }

        @Override
        protected String toString(Double val) {
            return val == null ? "" : formatNumber(val);
        }
    }
}
