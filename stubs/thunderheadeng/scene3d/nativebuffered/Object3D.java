// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.Object3D): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

/** Base of the Java side of a native scene object: it has a key naming it to the renderer. */
public class Object3D implements Serializable, IRenderable {
    private static final long serialVersionUID = 1L;
    private static int s_nextKey = 1;

    private transient int d_key;

    public int getKey() {
        synchronized (Object3D.class) {
            if (d_key == 0)
                d_key = s_nextKey++;
        }
        return d_key;
    }
}
