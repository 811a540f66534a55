// Small replacement of the vendor class thunderheadeng.util.Warning, written from its callers.
package thunderheadeng.util;

public class Warning implements IWarning, java.io.Serializable {
}
