// Small replacement of the vendor class thunderheadeng.units.UnitDouble, written from its callers.
package thunderheadeng.units;

import java.io.Serializable;

public class UnitDouble implements Serializable {
    private static final long serialVersionUID = 1L;
}
