// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.OriginDisp): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

/** The origin marker of 2D views. */
public class OriginDisp implements IRenderable {
    private Color d_color = Color.BLACK;

    public void setColor(Color c) {
        d_color = c;
    }
}
