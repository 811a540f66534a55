// Small replacement of the vendor class thunderheadeng.util.ImageTransferrable, written from its callers.
package thunderheadeng.util;

public class ImageTransferrable {
}
