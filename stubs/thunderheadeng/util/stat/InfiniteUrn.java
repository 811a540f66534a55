// Small replacement of the vendor class thunderheadeng.util.stat.InfiniteUrn, written from its callers.
package thunderheadeng.util.stat;

import java.io.Serializable;
import thunderheadeng.units.UnitDouble;

public abstract class InfiniteUrn<T> implements IUrn<T> {
}
