// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.transformpreview.ITransformPreview): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.transformpreview;

import javax.vecmath.Matrix4d;

/** Shows objects moved by a transform before the move is made. */
public interface ITransformPreview {
    void setTransform(Matrix4d xform);

    /** In copy mode the originals stay shown beside the moved copies. */
    void setCopyMode(boolean copyMode);

    /** Removes the preview, showing the originals as they were. */
    void end();
}
