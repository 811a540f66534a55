// Small replacement of the vendor class thunderheadeng.util.NameGenerator, written from its callers.
package thunderheadeng.util;

public class NameGenerator implements java.io.Serializable {
}
