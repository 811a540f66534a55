// Small replacement of the vendor class thunderheadeng.util.theTimer, written from its callers.
package thunderheadeng.util;

public class theTimer {
}
