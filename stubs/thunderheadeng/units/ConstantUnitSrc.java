// Small replacement of the vendor class thunderheadeng.units.ConstantUnitSrc, written from its callers.
package thunderheadeng.units;

import java.io.Serializable;

public class ConstantUnitSrc implements Serializable {
    private static final long serialVersionUID = 1L;
}
