// Small replacement of the vendor class thunderheadeng.util.Global, written from its callers.
package thunderheadeng.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** Formatting and parsing of numbers and values with units. */
public class Global {
    private static final DecimalFormatSymbols US = DecimalFormatSymbols.getInstance(Locale.US);

    /** The number with up to three decimals (scientific notation when very large or small). */
    public static String format(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v))
            return Double.toString(v);
        double a = Math.abs(v);
        if (a != 0 && (a >= 1e7 || a < 1e-3))
            return new DecimalFormat("0.###E0", US).format(v);
        String s = new DecimalFormat("0.###", US).format(v);
        return s.equals("-0") ? "0" : s;
    }

    /** The number with the given count of decimals. */
    public static String format(double v, int decimals) {
        if (Double.isNaN(v) || Double.isInfinite(v))
            return Double.toString(v);
        return String.format(Locale.US, "%." + Math.max(0, decimals) + "f", v);
    }

    /** The number followed by the unit. */
    public static String format(double v, Unit unit) {
        String u = unit == null ? "" : unit.toString();
        return u.isEmpty() ? format(v) : format(v) + " " + u;
    }

    /** The value in its own unit, followed by the unit. */
    public static String format(UnitDouble v) {
        if (v == null)
            return "";
        return format(v.getValueNoUnit(), v.getUnit());
    }

    /** The value in its own unit with up to the given count of decimals, followed by the unit. */
    public static String format(UnitDouble v, int decimals) {
        return v == null ? "" : format(v, v.getUnit(), decimals);
    }

    /** The value in the unit with up to the given count of decimals, followed by the unit. */
    public static String format(UnitDouble v, Unit unit, int decimals) {
        if (v == null)
            return "";
        double d = v.getValue(unit);
        String num;
        if (Double.isNaN(d) || Double.isInfinite(d))
            num = Double.toString(d);
        else {
            StringBuilder pattern = new StringBuilder("0");
            if (decimals > 0)
                pattern.append('.').append("#".repeat(decimals));
            num = new DecimalFormat(pattern.toString(), US).format(d);
            if (num.equals("-0"))
                num = "0";
        }
        String u = unit.toString();
        return u.isEmpty() ? num : num + " " + u;
    }

    /**
     * Reads a number written in the locale, followed by an optional unit (the default unit, or none,
     * if it is missing).
     */
    public static UnitDouble parseUnitDouble(CharSequence text, Unit defaultUnit, Locale locale) throws ParseException {
        if (text == null)
            throw new ParseException("No value", 0);
        String s = text.toString().trim();
        double v;
        int end;
        String lower = s.toLowerCase(Locale.ROOT);
        if (lower.startsWith("nan")) {
            v = Double.NaN;
            end = 3;
        } else if (lower.startsWith("infinity") || lower.startsWith("-infinity") || lower.startsWith("+infinity")) {
            v = lower.startsWith("-") ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
            end = lower.indexOf("infinity") + 8;
        } else {
            NumberFormat nf = NumberFormat.getNumberInstance(locale == null ? Locale.getDefault() : locale);
            nf.setGroupingUsed(false);
            ParsePosition pos = new ParsePosition(0);
            String num = s.startsWith("+") ? s.substring(1) : s;
            Number n = nf.parse(num, pos);
            if (n == null)
                throw new ParseException("Not a number: " + s, pos.getErrorIndex());
            v = n.doubleValue();
            end = pos.getIndex() + (num == s ? 0 : 1);
            // exponent, which NumberFormat does not read
            if (end < s.length() && (s.charAt(end) == 'e' || s.charAt(end) == 'E')) {
                int j = end + 1;
                if (j < s.length() && (s.charAt(j) == '-' || s.charAt(j) == '+'))
                    j++;
                int k = j;
                while (k < s.length() && Character.isDigit(s.charAt(k)))
                    k++;
                if (k > j) {
                    v *= Math.pow(10, Integer.parseInt(s.substring(end + 1, k).replace("+", "")));
                    end = k;
                }
            }
        }
        String unitText = s.substring(end).trim();
        Unit unit;
        if (unitText.isEmpty())
            unit = defaultUnit == null ? Unit.ONE : defaultUnit;
        else {
            try {
                unit = Unit.valueOf(unitText);
            } catch (IllegalArgumentException e) {
                throw new ParseException("Unknown unit: " + unitText, end);
            }
        }
        return new UnitDouble(v, unit);
    }
}
