// Small replacement of the vendor class thunderheadeng.util.IntVR, written from its callers.
package thunderheadeng.util;

import java.io.Serializable;

/** A range of ints, each bound inclusive or not. */
public class IntVR implements ValueRange<Integer>, Serializable {
    private static final long serialVersionUID = 1L;

    public final int min, max;
    public final boolean minInclusive, maxInclusive;

    public IntVR(int min, int max, boolean minInclusive, boolean maxInclusive) {
        this.min = min;
        this.max = max;
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
    }

    public static IntVR above(int min, boolean inclusive) {
        return new IntVR(min, Integer.MAX_VALUE, inclusive, true);
    }

    public static IntVR ge(int min) {
        return above(min, true);
    }

    public static IntVR between(int min, int max, boolean minInclusive, boolean maxInclusive) {
        return new IntVR(min, max, minInclusive, maxInclusive);
    }

    public boolean check(int v) {
        boolean okMin = minInclusive ? v >= min : v > min;
        boolean okMax = maxInclusive ? v <= max : v < max;
        return okMin && okMax;
    }

    @Override
    public boolean checkValue(Integer value) {
        return value != null && check(value);
    }

    @Override
    public String describeRange() {
        return DoubleVR.describe(min == Integer.MIN_VALUE ? Double.NEGATIVE_INFINITY : min,
            max == Integer.MAX_VALUE ? Double.POSITIVE_INFINITY : max, minInclusive, maxInclusive, "");
    }
}
