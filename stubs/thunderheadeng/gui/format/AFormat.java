// Small replacement of the vendor class thunderheadeng.gui.format.AFormat, written from its callers.
package thunderheadeng.gui.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Typed text format: subclasses turn text into a value ({@link #parse}) and back
 * ({@link #toString(Object)}). Aliases are texts that stand for given values: the first alias of a
 * value is shown for it, and every alias reads back as it.
 */
public abstract class AFormat<T> extends Format {
    private static final long serialVersionUID = 1L;

    private Map<String, T> d_aliases;

    protected abstract T parse(String text) throws ParseException;

    protected abstract String toString(T val);

    protected Map<String, T> newAliasMap() {
        return new LinkedHashMap<>();
    }

    private Map<String, T> aliases() {
        if (d_aliases == null)
            d_aliases = newAliasMap();
        return d_aliases;
    }

    /** Makes the given texts stand for value; the first one is shown for it. */
    public void alias(T value, String... texts) {
        for (String t : texts)
            aliases().put(t.trim(), value);
    }

    /** Removes the alias text. */
    public void removeAlias(String text) {
        aliases().remove(text.trim());
    }

    public boolean hasAlias(String text) {
        return aliases().containsKey(text.trim());
    }

    /** True when value has an alias text. */
    public boolean isAliased(T value) {
        return aliases().containsValue(value);
    }

    /** The text for value: its alias if it has one, else {@link #toString(Object)}. */
    public String formatValue(T value) {
        for (Map.Entry<String, T> e : aliases().entrySet())
            if (Objects.equals(e.getValue(), value))
                return e.getKey();
        if (value == null) {
            try {
                return toString(null);
            } catch (NullPointerException e) {
                return "";
            }
        }
        return toString(value);
    }

    /** The value of text: an alias's value, else {@link #parse(String)}. */
    public T parseValue(String text) throws ParseException {
        String t = text.trim();
        if (aliases().containsKey(t))
            return aliases().get(t);
        return parse(text);
    }

    @Override
    @SuppressWarnings("unchecked")
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        return toAppendTo.append(formatValue((T) obj));
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        try {
            T v = parseValue(source.substring(pos.getIndex()));
            pos.setIndex(source.length());
            return v;
        } catch (ParseException e) {
            pos.setErrorIndex(pos.getIndex() + Math.max(0, e.getErrorOffset()));
            return null;
        }
    }
}
