// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.AxesScene): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

/** The small axes overlay, turned with a base camera. */
public class AxesScene extends Scene {
    private Camera d_base;
    private Color d_bg, d_axis, d_box, d_text;

    public void setBaseCamera(Camera camera) {
        d_base = camera;
    }

    public void setBackgroundColor(Color c) {
        d_bg = c;
    }

    public void setAxisColor(Color c) {
        d_axis = c;
    }

    public void setBoxColor(Color c) {
        d_box = c;
    }

    public void setTextColor(Color c) {
        d_text = c;
    }
}
