// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.transformpreview.EmptyTransformPreview): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.transformpreview;

import javax.vecmath.Matrix4d;

/** A preview that shows nothing. */
public class EmptyTransformPreview implements ITransformPreview {
    public static final EmptyTransformPreview INSTANCE = new EmptyTransformPreview();

    @Override
    public void setTransform(Matrix4d xform) {
    }

    @Override
    public void setCopyMode(boolean copyMode) {
    }

    @Override
    public void end() {
    }
}
