// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.TextRenderer): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

/** Style of text labels drawn in a scene. */
public class TextRenderer {
    private float d_fontSize = 12;
    private boolean d_leader = true;
    private int d_mode, d_renderType;
    private int[] d_padding = new int[4];
    private Color d_fontColor = Color.BLACK;

    public void setFontSize(float size) {
        d_fontSize = size;
    }

    public void setLeaderEnabled(boolean b) {
        d_leader = b;
    }

    public void setMode(int mode) {
        d_mode = mode;
    }

    public void setRenderType(int type) {
        d_renderType = type;
    }

    public void setPadding(int[] padding) {
        d_padding = padding.clone();
    }

    public void setFontColor(Color c) {
        d_fontColor = c;
    }
}
