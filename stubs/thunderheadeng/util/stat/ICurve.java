// Small replacement of the vendor interface thunderheadeng.util.stat.ICurve, written from its callers.
package thunderheadeng.util.stat;

import java.io.Serializable;
import thunderheadeng.units.UnitDouble;

public interface ICurve extends IDistributedVal<UnitDouble> {
}
