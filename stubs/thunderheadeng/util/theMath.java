// Small replacement of the vendor class thunderheadeng.util.theMath, written from its callers.
package thunderheadeng.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Math helpers. */
public class theMath {
    /** The value rounded (half up) to the count of decimals. */
    public static double round(double v, int decimals) {
        if (Double.isNaN(v) || Double.isInfinite(v))
            return v;
        return new BigDecimal(Double.toString(v)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }
}
