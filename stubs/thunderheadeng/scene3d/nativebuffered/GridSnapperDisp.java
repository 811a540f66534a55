// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.GridSnapperDisp): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

/** The snap grid of 2D views: its spacing and colors. */
public class GridSnapperDisp implements IRenderable {
    private double d_spacing;
    private Color d_gridColor = Color.GRAY, d_pointColor = Color.GRAY;

    public GridSnapperDisp(double spacing) {
        d_spacing = spacing;
    }

    public void setSpacing(double spacing) {
        d_spacing = spacing;
    }

    public void setColors(Color grid, Color points) {
        d_gridColor = grid;
        d_pointColor = points;
    }
}
