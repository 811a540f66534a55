// Small replacement of the vendor class thunderheadeng.gui.format.UnitDoubleFormat, written from its callers.
package thunderheadeng.gui.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * Shows a {@link UnitDouble} as a number in the display unit followed by the unit's symbol; reads
 * a number (with or without a unit) as a value in the display unit.
 */
public class UnitDoubleFormat extends AFormat<UnitDouble> {
    private static final long serialVersionUID = 1L;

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

    /** Reads a number in the display unit, or a number with a unit compatible with it (converted). */
    @Override
    protected UnitDouble parse(String text) throws ParseException {
        Unit unit = getUnit();
        String t = text.trim();
        String sym = symbol(unit);
        if (!sym.isEmpty() && t.endsWith(sym))
            t = t.substring(0, t.length() - sym.length()).trim();
        UnitDouble v = Global.parseUnitDouble(t, unit, Locale.US);
        if (v.getUnit() != unit) {
            if (!v.getUnit().isCompatible(unit))
                throw new ParseException("\"" + text.trim() + "\" is not in a unit of " + sym + ".", 0);
            v = new UnitDouble(v.getValue(unit), unit);
        }
        return v;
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
