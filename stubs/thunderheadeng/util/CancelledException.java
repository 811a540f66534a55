// Small replacement of the vendor class thunderheadeng.util.CancelledException, written from its callers.
package thunderheadeng.util;

/** Thrown when the user cancels a task. */
public class CancelledException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CancelledException() {
        super("Cancelled");
    }

    public CancelledException(Throwable cause) {
        super("Cancelled", cause);
    }
}
