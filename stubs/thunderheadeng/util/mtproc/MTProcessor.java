// Small replacement of the vendor class thunderheadeng.util.mtproc.MTProcessor, written from its callers.
package thunderheadeng.util.mtproc;

public class MTProcessor {
}
