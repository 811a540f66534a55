// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.PrimTransformAnim): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;

/** A settable preview transform, shared by the displays it is handed to. */
public class PrimTransformAnim implements IPrimTransformAnim {
    private final Matrix4d d_xform = new Matrix4d();

    public PrimTransformAnim() {
        d_xform.setIdentity();
    }

    public synchronized void setTransform(Matrix4d xform) {
        if (xform == null)
            d_xform.setIdentity();
        else
            d_xform.set(xform);
    }
}
