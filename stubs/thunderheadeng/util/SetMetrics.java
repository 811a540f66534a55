// Small replacement of the vendor class thunderheadeng.util.SetMetrics, written from its callers.
package thunderheadeng.util;

public class SetMetrics {
}
