// Small replacement of the vendor class thunderheadeng.util.SystemProps, written from its callers.
package thunderheadeng.util;

public class SystemProps {
}
