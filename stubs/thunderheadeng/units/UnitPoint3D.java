// Small replacement of the vendor class thunderheadeng.units.UnitPoint3D, written from its callers.
package thunderheadeng.units;

import java.io.Serializable;

public class UnitPoint3D implements Serializable {
    private static final long serialVersionUID = 1L;
}
