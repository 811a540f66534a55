// Small replacement of the vendor class thunderheadeng.gui.guiIntField, written from its callers.
package thunderheadeng.gui;

import java.text.ParseException;

import thunderheadeng.gui.format.AFormat;
import thunderheadeng.util.ValueRange;

/** Field for an integer. */
public class guiIntField extends guiValueField<Integer> {
    private static final long serialVersionUID = 1L;

    public guiIntField() {
        this(0, null);
    }

    public guiIntField(int value) {
        this(value, null);
    }

    public guiIntField(ValueRange<Integer> range) {
        this(0, range);
    }

    public guiIntField(int value, ValueRange<Integer> range) {
        super(new Formatter<>(new IntFormat()), value);
        if (range != null)
            setValueRange(range);
    }

    static class IntFormat extends AFormat<Integer> {
        private static final long serialVersionUID = 1L;

        @Override
        protected Integer parse(String text) throws ParseException {
            try {
                return Integer.valueOf(text.trim());
            } catch (NumberFormatException e) {
                throw new ParseException("\"" + text.trim() + "\" is not a whole number.", 0);
            }
        }

        @Override
        protected String toString(Integer val) {
            return val == null ? "" : val.toString();
        }
    }
}
