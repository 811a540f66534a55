// Small replacement of the vendor class thunderheadeng.util.SplitProgress, written from its callers.
package thunderheadeng.util;

public class SplitProgress implements ITaskProgress, AutoCloseable {
    @Override
    public void close() {
    }
}
