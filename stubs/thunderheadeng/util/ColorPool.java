// Small replacement of the vendor class thunderheadeng.util.ColorPool, written from its callers.
package thunderheadeng.util;

public class ColorPool {
}
