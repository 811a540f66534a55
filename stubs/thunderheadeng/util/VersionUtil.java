// Small replacement of the vendor class thunderheadeng.util.VersionUtil, written from its callers.
package thunderheadeng.util;

public class VersionUtil {
}
