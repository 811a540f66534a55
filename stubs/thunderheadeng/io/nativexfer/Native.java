// Plain stand-in for the vendor class thunderheadeng.io.nativexfer.Native: the bridge to the
// native renderer. There is no native side here; calls run on the calling thread.
package thunderheadeng.io.nativexfer;

public class Native {
    /** The one call queue to the native side. */
    public static final NativeManager manager = new NativeManager();

    /** Runs r where native calls are made (here: at once, on this thread) and waits for it. */
    public static void invokeAndWait(Runnable r) {
        manager.flush();
        r.run();
    }
}
