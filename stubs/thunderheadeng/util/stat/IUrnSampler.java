// Small replacement of the vendor interface thunderheadeng.util.stat.IUrnSampler, written from its callers.
package thunderheadeng.util.stat;

import java.io.Serializable;
import thunderheadeng.units.UnitDouble;

public interface IUrnSampler<T> {
}
