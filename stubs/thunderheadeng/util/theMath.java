// Small replacement of the vendor class thunderheadeng.util.theMath, written from its callers.
package thunderheadeng.util;

public class theMath {
}
