// Small replacement of the vendor class thunderheadeng.Option, written from its callers.
package thunderheadeng;

public class Option<T> {
}
