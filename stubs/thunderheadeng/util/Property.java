// Small replacement of the vendor class thunderheadeng.util.Property, written from its callers.
package thunderheadeng.util;

public final class Property<T> {
}
