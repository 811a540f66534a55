// Small replacement of the vendor interface thunderheadeng.util.IWarning, written from its callers.
package thunderheadeng.util;

public interface IWarning {
}
