// Small replacement of the vendor class thunderheadeng.units.UnitDoubleVR, written from its callers.
package thunderheadeng.units;

import java.io.Serializable;

public class UnitDoubleVR implements Serializable {
    private static final long serialVersionUID = 1L;
}
