// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.nb3dUtil): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.geometry.AABox;
import thunderheadeng.io.nativexfer.NativeManager;

/** Helpers of the native scene bridge. */
public class nb3dUtil {
    private static boolean s_registered;

    private nb3dUtil() {
    }

    /** Registers the scene types with the native bridge (once). */
    public static synchronized void registerTypes() {
        s_registered = true;
    }

    /** Reads a box written as six floats: min x, y, z, then max x, y, z. */
    public static AABox readAABox(NativeManager m) {
        return new AABox(m.readFloat(), m.readFloat(), m.readFloat(), m.readFloat(), m.readFloat(), m.readFloat());
    }
}
