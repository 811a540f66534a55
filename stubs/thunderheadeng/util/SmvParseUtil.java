// Small replacement of the vendor class thunderheadeng.util.SmvParseUtil, written from its callers.
package thunderheadeng.util;

public class SmvParseUtil {
}
