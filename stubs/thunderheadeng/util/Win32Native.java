// Small replacement of the vendor class thunderheadeng.util.Win32Native, written from its callers.
package thunderheadeng.util;

public class Win32Native {
}
