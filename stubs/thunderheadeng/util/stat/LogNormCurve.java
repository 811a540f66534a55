// Small replacement of the vendor class thunderheadeng.util.stat.LogNormCurve, written from its callers.
package thunderheadeng.util.stat;

import java.io.Serializable;
import thunderheadeng.units.UnitDouble;

public abstract class LogNormCurve implements ICurve {
}
