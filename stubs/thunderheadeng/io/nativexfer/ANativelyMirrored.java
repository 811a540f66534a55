// Plain stand-in for the vendor class thunderheadeng.io.nativexfer.ANativelyMirrored: an object
// whose data the native side copies (through writeNativeData) after it is marked dirty. Without a
// native side nothing is copied.
package thunderheadeng.io.nativexfer;

public abstract class ANativelyMirrored extends ANativeObject {
    private static final long serialVersionUID = 1L;

    /** Writes the data that the native twin reads, in its wire order. */
    public abstract void writeNativeData(INativeStream writer);

    /** Marks the data as changed, so that the native side reads it again (there is none here). */
    public void markNativeDirty() {
    }
}
