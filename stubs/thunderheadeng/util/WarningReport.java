// Small replacement of the vendor class thunderheadeng.util.WarningReport, written from its callers.
package thunderheadeng.util;

public class WarningReport<T extends IWarning> {
}
