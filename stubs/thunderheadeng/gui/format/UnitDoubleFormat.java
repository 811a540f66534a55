// Small replacement of the vendor class thunderheadeng.gui.format.UnitDoubleFormat, written from its callers.
package thunderheadeng.gui.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

/**
 * Shows a {@link UnitDouble} as a number in the display unit followed by the unit's symbol; reads
 * a number (with or without that symbol) as a value in the display unit.
 */
public class UnitDoubleFormat extends AFormat<UnitDouble> {
    private static final long serialVersionUID = 1L;
    private static final Pattern NUMBER = Pattern.compile(
            "\\s*([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?|[-+]?Infinity)\\s*(.*?)\\s*");

    private final IUnitSrc d_unitSrc;

    public UnitDoubleFormat(IUnitSrc unitSrc) {
        d_unitSrc = unitSrc;
    }

    /** The source of the display unit. */
    public IUnitSrc getUnitType() {
        return d_unitSrc;
    }

    public Unit getUnit() {
        return d_unitSrc.getUnit();
    }

    private static String symbol(Unit u) {
        String s = String.valueOf(u);
        return s.equals("one") || s.equals("1") ? "" : s;
    }

    @Override
    protected UnitDouble parse(String text) throws ParseException {
        Matcher m = NUMBER.matcher(text);
        if (!m.matches())
            throw new ParseException("\"" + text.trim() + "\" is not a number.", 0);
        Unit unit = getUnit();
        String sym = m.group(2);
        if (!sym.isEmpty() && !sym.equals(symbol(unit)))
            throw new ParseException("\"" + sym + "\" is not the unit " + symbol(unit) + ".", m.start(2));
        return new UnitDouble(Double.parseDouble(m.group(1)), unit);
    }

    @Override
    protected String toString(UnitDouble val) {
        if (val == null)
            return "";
        Unit unit = getUnit();
        double v = val.getValue(unit);
        String num = Double.isNaN(v) || Double.isInfinite(v) ? Double.toString(v)
                : new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US)).format(v);
        String sym = symbol(unit);
        return sym.isEmpty() ? num : num + " " + sym;
    }
}
