// Small replacement of the vendor class thunderheadeng.util.SortCache, written from its callers.
package thunderheadeng.util;

public class SortCache<T> {
}
