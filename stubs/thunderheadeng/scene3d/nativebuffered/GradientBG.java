// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.GradientBG): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

/** A background layer shading from one color to another; the floats place the gradient stops. */
public class GradientBG {
    private final float[] d_stops;
    private Color d_top = Color.WHITE, d_bottom = Color.GRAY;

    public GradientBG(float... stops) {
        d_stops = stops.clone();
    }

    public void setColors(Color top, Color bottom) {
        d_top = top;
        d_bottom = bottom;
    }
}
