// Small replacement of the vendor interface thunderheadeng.util.stat.IUrn, written from its callers.
package thunderheadeng.util.stat;

import java.io.Serializable;
import thunderheadeng.units.UnitDouble;

public interface IUrn<T> extends IDistributedVal<T> {
}
