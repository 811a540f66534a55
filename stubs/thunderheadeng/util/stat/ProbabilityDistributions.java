// Small replacement of the vendor class thunderheadeng.util.stat.ProbabilityDistributions, written from its callers.
package thunderheadeng.util.stat;

import java.io.Serializable;
import thunderheadeng.units.UnitDouble;

public class ProbabilityDistributions {
}
