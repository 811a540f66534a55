// Small replacement of the vendor class thunderheadeng.util.mtproc.MTListProcessorPool, written from its callers.
package thunderheadeng.util.mtproc;

public class MTListProcessorPool {
}
