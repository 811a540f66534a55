// Small replacement of the vendor class thunderheadeng.util.FileFilters, written from its callers.
package thunderheadeng.util;

public class FileFilters {
}
