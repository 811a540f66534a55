// Small replacement of the vendor class thunderheadeng.util.mtproc.MTListProcessor, written from its callers.
package thunderheadeng.util.mtproc;

public class MTListProcessor<T> {
}
