// Small replacement of the vendor class thunderheadeng.util.JniTaskProgress, written from its callers.
package thunderheadeng.util;

public class JniTaskProgress implements AutoCloseable {
    @Override
    public void close() {
    }
}
