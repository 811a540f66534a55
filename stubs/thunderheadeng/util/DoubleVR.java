// Small replacement of the vendor class thunderheadeng.util.DoubleVR, written from its callers.
package thunderheadeng.util;

import java.io.Serializable;

/** A range of doubles, each bound inclusive or not (infinite bounds for no bound). */
public class DoubleVR implements ValueRange<Double>, Serializable {
    private static final long serialVersionUID = 1L;

    /** The range of all numbers. */
    public static final DoubleVR UNBOUNDED = new DoubleVR(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, true, true);

    public final double min, max;
    public final boolean minInclusive, maxInclusive;

    public DoubleVR(double min, double max, boolean minInclusive, boolean maxInclusive) {
        this.min = min;
        this.max = max;
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
    }

    public static DoubleVR unbounded() {
        return new DoubleVR(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, true, true);
    }

    public static DoubleVR above(double min, boolean inclusive) {
        return new DoubleVR(min, Double.POSITIVE_INFINITY, inclusive, true);
    }

    public static DoubleVR ge(double min) {
        return above(min, true);
    }

    public static DoubleVR between(double min, double max) {
        return between(min, max, true, true);
    }

    public static DoubleVR between(double min, double max, boolean minInclusive, boolean maxInclusive) {
        return new DoubleVR(min, max, minInclusive, maxInclusive);
    }

    public boolean check(double v) {
        if (Double.isNaN(v))
            return false;
        boolean okMin = minInclusive ? v >= min : v > min;
        boolean okMax = maxInclusive ? v <= max : v < max;
        return okMin && okMax;
    }

    @Override
    public boolean checkValue(Double value) {
        return value != null && check(value);
    }

    @Override
    public String describeRange() {
        return describe(min, max, minInclusive, maxInclusive, "");
    }

    /** The range in words, with the unit after each bound. */
    public static String describe(double min, double max, boolean minInc, boolean maxInc, String unit) {
        boolean hasMin = !Double.isInfinite(min), hasMax = !Double.isInfinite(max);
        String u = unit.isEmpty() ? "" : " " + unit;
        if (hasMin && hasMax)
            return "Value must be " + (minInc ? "at least " : "greater than ") + fmt(min) + u + " and "
                + (maxInc ? "at most " : "less than ") + fmt(max) + u + ".";
        if (hasMin)
            return "Value must be " + (minInc ? "at least " : "greater than ") + fmt(min) + u + ".";
        if (hasMax)
            return "Value must be " + (maxInc ? "at most " : "less than ") + fmt(max) + u + ".";
        return "Value must be a number.";
    }

    static String fmt(double v) {
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : Double.toString(v);
    }

    @Override
    public String toString() {
        return (minInclusive ? "[" : "(") + min + ", " + max + (maxInclusive ? "]" : ")");
    }
}
