// Small working replacement of the old JScience class org.jscience.physics.units.Unit, written from its callers.
package org.jscience.physics.units;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A unit: a factor times a product of powers of base units (metre, second, radian, and the bases
 * made by {@link #alternate}). Two units are compatible when their base powers are equal (alternate
 * bases aside), and a
 * value converts between them by the ratio of their factors.
 */
public class Unit implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The dimensionless unit. */
    public static final Unit ONE = new Unit(1.0, new TreeMap<>(), "");

    /** The units made by {@link #alternate}, by symbol, so that {@link #valueOf} knows them. */
    private static final java.util.Map<String, Unit> ALTERNATES = new java.util.concurrent.ConcurrentHashMap<>();

    private final double d_factor;
    private final TreeMap<String, Integer> d_dims;
    private final String d_symbol;

    Unit(double factor, TreeMap<String, Integer> dims, String symbol) {
        d_factor = factor;
        d_dims = dims;
        d_symbol = symbol;
    }

    /** A new base unit with the symbol (as JScience's BaseUnit). */
    static Unit base(String symbol) {
        TreeMap<String, Integer> dims = new TreeMap<>();
        dims.put(symbol, 1);
        return new Unit(1.0, dims, symbol);
    }

    /** A unit of the same dimension as this one that is a new base, named by the symbol. */
    public Unit alternate(String symbol) {
        TreeMap<String, Integer> dims = new TreeMap<>(d_dims);
        dims.merge(symbol, 1, Integer::sum);
        Unit u = new Unit(d_factor, dims, symbol);
        ALTERNATES.putIfAbsent(symbol, u);
        return u;
    }

    /** This unit scaled: one of the result is factor of this unit. */
    public Unit times(double factor) {
        return new Unit(d_factor * factor, d_dims, null);
    }

    /** This unit with the symbol used for display. */
    public Unit withSymbol(String symbol) {
        return new Unit(d_factor, d_dims, symbol);
    }

    public Unit multiply(Unit that) {
        TreeMap<String, Integer> dims = new TreeMap<>(d_dims);
        for (Map.Entry<String, Integer> e : that.d_dims.entrySet())
            dims.merge(e.getKey(), e.getValue(), Integer::sum);
        dims.values().removeIf(v -> v == 0);
        String sym = this == ONE ? that.d_symbol : that == ONE ? d_symbol : join(d_symbol, "*", that.d_symbol);
        return new Unit(d_factor * that.d_factor, dims, sym);
    }

    public Unit divide(Unit that) {
        TreeMap<String, Integer> dims = new TreeMap<>(d_dims);
        for (Map.Entry<String, Integer> e : that.d_dims.entrySet())
            dims.merge(e.getKey(), -e.getValue(), Integer::sum);
        dims.values().removeIf(v -> v == 0);
        String sym = that == ONE ? d_symbol : join(this == ONE ? "1" : d_symbol, "/", that.d_symbol);
        return new Unit(d_factor / that.d_factor, dims, sym);
    }

    public Unit pow(int n) {
        TreeMap<String, Integer> dims = new TreeMap<>();
        for (Map.Entry<String, Integer> e : d_dims.entrySet())
            if (e.getValue() * n != 0)
                dims.put(e.getKey(), e.getValue() * n);
        String sym = d_symbol == null ? null : n == 1 ? d_symbol : paren(d_symbol) + (n == 2 ? "²" : n == 3 ? "³" : "^" + n);
        return new Unit(Math.pow(d_factor, n), dims, sym);
    }

    private static String paren(String s) {
        return s.matches("[^*/^ ]*") ? s : "(" + s + ")";
    }

    private static String join(String a, String op, String b) {
        if (a == null || b == null)
            return null;
        return a + op + ("/".equals(op) ? paren(b) : b);
    }

    /** True if values convert between this unit and that one. */
    public boolean isCompatible(Unit that) {
        return dimension().equals(that.dimension());
    }

    /** The base powers less the bases made by {@link #alternate}: an alternate unit has the dimension of its parent. */
    private TreeMap<String, Integer> dimension() {
        TreeMap<String, Integer> dims = new TreeMap<>(d_dims);
        dims.keySet().removeAll(ALTERNATES.keySet());
        return dims;
    }

    /** The unit made of the base units alone (factor one). */
    public Unit getStandardUnit() {
        return new Unit(1.0, d_dims, null);
    }

    /** The value in this unit converted to that unit. */
    public double convert(double value, Unit that) {
        if (!isCompatible(that))
            throw new ConversionException(this + " is not compatible with " + that);
        if (d_factor == that.d_factor)
            return value;
        return value * d_factor / that.d_factor;
    }

    /** The value in this unit in its standard unit. */
    public double toStandard(double value) {
        return value * d_factor;
    }

    /** The value in the standard unit expressed in this unit. */
    public double fromStandard(double value) {
        return value / d_factor;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof Unit))
            return false;
        Unit u = (Unit) obj;
        return d_dims.equals(u.d_dims) && Math.abs(d_factor - u.d_factor) <= 1e-12 * Math.abs(d_factor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(d_dims, (float) d_factor);
    }

    @Override
    public String toString() {
        if (d_symbol != null)
            return d_symbol;
        StringBuilder sb = new StringBuilder();
        if (d_factor != 1.0)
            sb.append(d_factor);
        for (Map.Entry<String, Integer> e : d_dims.entrySet()) {
            if (sb.length() > 0)
                sb.append('*');
            sb.append(e.getKey());
            if (e.getValue() != 1)
                sb.append('^').append(e.getValue());
        }
        return sb.toString();
    }

    private static final Pattern TERM = Pattern.compile("\\s*([*/·]?)\\s*(\\(?[^*/·^²³()\\s]+\\)?)\\s*(?:\\^\\s*(-?\\d+)|([²³]))?");

    /** The unit of the symbol: a name like m, ft, in, cm, mm, s, min, h, rad, °, %, or a product like m/s, m², m^2*s. */
    public static Unit valueOf(CharSequence text) {
        String s = text.toString().trim();
        if (s.isEmpty() || s.equals("1"))
            return ONE;
        Unit result = ONE;
        Matcher m = TERM.matcher(s);
        int pos = 0;
        while (pos < s.length()) {
            if (!m.find(pos) || m.start() != pos || m.end() == pos)
                throw new IllegalArgumentException("Unrecognized unit: " + text);
            String name = m.group(2).replace("(", "").replace(")", "");
            Unit u = name.equals("1") ? ONE : named(name);
            if (u == null)
                throw new IllegalArgumentException("Unrecognized unit: " + text);
            int n = m.group(3) != null ? Integer.parseInt(m.group(3)) : m.group(4) != null ? ("²".equals(m.group(4)) ? 2 : 3) : 1;
            if (n != 1)
                u = u.pow(n);
            result = "/".equals(m.group(1)) ? result.divide(u) : result.multiply(u);
            pos = m.end();
        }
        return result;
    }

    private static Unit named(String name) {
        switch (name) {
        case "m": return SI.METER;
        case "cm": return SI.CENTI(SI.METER);
        case "mm": return SI.MILLI(SI.METER);
        case "km": return SI.KILO(SI.METER);
        case "ft": return NonSI.FOOT;
        case "in": return NonSI.INCH;
        case "s": return SI.SECOND;
        case "ms": return SI.MILLI(SI.SECOND);
        case "min": return NonSI.MINUTE;
        case "h": return NonSI.HOUR;
        case "rad": return SI.RADIAN;
        case "°": case "deg": return NonSI.DEGREE_ANGLE;
        case "%": return NonSI.PERCENT;
        default:
            Unit alt = ALTERNATES.get(name);
            if (alt != null)
                return alt;
            try {
                return ONE.times(Double.parseDouble(name));
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
