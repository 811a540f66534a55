// Small replacement of the vendor class thunderheadeng.util.BitOptions, written from its callers.
package thunderheadeng.util;

public class BitOptions {
}
