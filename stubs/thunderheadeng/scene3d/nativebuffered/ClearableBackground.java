// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.ClearableBackground): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

/** A layer that clears the color and/or depth buffer. */
public class ClearableBackground {
    public final boolean clearColor, clearDepth;

    public ClearableBackground(boolean clearColor, boolean clearDepth) {
        this.clearColor = clearColor;
        this.clearDepth = clearDepth;
    }
}
