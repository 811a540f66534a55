// Small replacement of the vendor class thunderheadeng.units.UnitDouble, written from its callers.
package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

/** A value with its unit; converts to any compatible unit. Immutable. */
public class UnitDouble implements Serializable, Comparable<UnitDouble> {
    private static final long serialVersionUID = 1L;

    private final double d_value;
    private final Unit d_unit;

    public UnitDouble(double value, Unit unit) {
        d_value = value;
        d_unit = unit == null ? Unit.ONE : unit;
    }

    /** The value converted between the units. */
    public static double convert(double value, Unit from, Unit to) {
        if (from == to || from.equals(to))
            return value;
        return from.convert(value, to);
    }

    /** A value given in one unit expressed in another. */
    public static UnitDouble from(double value, Unit from, Unit to) {
        return new UnitDouble(convert(value, from, to), to);
    }

    public static boolean areCompatible(Unit a, Unit b) {
        return a.isCompatible(b);
    }

    /** Reads "value unit", for example "1.5 m" or "30 %"; a bare number has no unit. */
    public static UnitDouble parse(String text) {
        try {
            return thunderheadeng.util.Global.parseUnitDouble(text, Unit.ONE, java.util.Locale.US);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static UnitDouble min(UnitDouble a, UnitDouble b) {
        return a.compareTo(b) <= 0 ? a : b;
    }

    public static UnitDouble max(UnitDouble a, UnitDouble b) {
        return a.compareTo(b) >= 0 ? a : b;
    }

    /** The value in the unit. */
    public double getValue(Unit unit) {
        return convert(d_value, d_unit, unit);
    }

    /** The value in the unit. */
    public double get(Unit unit) {
        return getValue(unit);
    }

    /** The value in its own unit. */
    public double getValueNoUnit() {
        return d_value;
    }

    /** The value in its own unit. */
    public double getRawValue() {
        return d_value;
    }

    public Unit getUnit() {
        return d_unit;
    }

    /** This value expressed in the unit. */
    public UnitDouble convert(Unit unit) {
        return new UnitDouble(getValue(unit), unit);
    }

    public UnitDouble add(UnitDouble o) {
        return new UnitDouble(d_value + o.getValue(d_unit), d_unit);
    }

    public UnitDouble sub(UnitDouble o) {
        return new UnitDouble(d_value - o.getValue(d_unit), d_unit);
    }

    /** How far this value is from the other (never negative). */
    public UnitDouble diff(UnitDouble o) {
        return sub(o).abs();
    }

    public UnitDouble multiply(UnitDouble o) {
        return new UnitDouble(d_value * o.d_value, d_unit.multiply(o.d_unit));
    }

    public UnitDouble divide(UnitDouble o) {
        if (o.d_unit.isCompatible(d_unit))
            return new UnitDouble(d_value / o.getValue(d_unit), Unit.ONE);
        return new UnitDouble(d_value / o.d_value, d_unit.divide(o.d_unit));
    }

    public UnitDouble scale(double factor) {
        return new UnitDouble(d_value * factor, d_unit);
    }

    public UnitDouble abs() {
        return d_value < 0 ? new UnitDouble(-d_value, d_unit) : this;
    }

    public UnitDouble negate() {
        return new UnitDouble(-d_value, d_unit);
    }

    public boolean isInfinite() {
        return Double.isInfinite(d_value);
    }

    public boolean isNaN() {
        return Double.isNaN(d_value);
    }

    @Override
    public int compareTo(UnitDouble o) {
        return Double.compare(d_value, o.getValue(d_unit));
    }

    /** Compares with a tolerance given in this value's unit. */
    public int compareTo(UnitDouble o, double tol) {
        double v = o.getValue(d_unit);
        if (Math.abs(d_value - v) <= tol)
            return 0;
        return d_value < v ? -1 : 1;
    }

    /** True if the values differ by at most the tolerance (in this value's unit). */
    public boolean epsilonEquals(UnitDouble o, double tol) {
        return o != null && d_unit.isCompatible(o.d_unit) && compareTo(o, tol) == 0;
    }

    public boolean eq(UnitDouble o, double tol) {
        return compareTo(o, tol) == 0;
    }

    public boolean gt(UnitDouble o, double tol) {
        return compareTo(o, tol) > 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof UnitDouble))
            return false;
        UnitDouble o = (UnitDouble) obj;
        if (d_unit.equals(o.d_unit))
            return Double.compare(d_value, o.d_value) == 0;
        return d_unit.isCompatible(o.d_unit) && Double.compare(d_value, o.getValue(d_unit)) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(d_unit.toStandard(d_value)) * 31 + d_unit.getStandardUnit().hashCode();
    }

    @Override
    public String toString() {
        String u = d_unit.toString();
        return u.isEmpty() ? Double.toString(d_value) : d_value + " " + u;
    }
}
