// Small replacement of the vendor class thunderheadeng.util.stat.ConstantCurve, written from its callers.
package thunderheadeng.util.stat;

import java.io.Serializable;
import thunderheadeng.units.UnitDouble;

public abstract class ConstantCurve<T extends UnitDouble> implements ICurve {
}
