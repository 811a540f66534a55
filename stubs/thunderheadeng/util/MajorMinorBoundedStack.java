// Small replacement of the vendor class thunderheadeng.util.MajorMinorBoundedStack, written from its callers.
package thunderheadeng.util;

public class MajorMinorBoundedStack<T> {
}
