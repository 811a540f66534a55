// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.RenderPanel): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

/** The root of what a surface draws: a layout of layers in a viewport. */
public class RenderPanel {
    public static final int OPT_GAMMA_CORRECT = 1;

    private OverlayLayout d_layout;
    private Viewport d_viewport = new Viewport(0, 0, 1, 1);
    private int d_options;

    public void setLayoutManager(OverlayLayout layout) {
        d_layout = layout;
    }

    public void setViewport(int x, int y, int w, int h) {
        d_viewport = new Viewport(x, y, w, h);
    }

    /** Hands the viewport size to the cameras of the layout's scenes. */
    public void layoutComponents() {
        if (d_layout != null)
            d_layout.setViewport(d_viewport);
    }

    public int getOptions() {
        return d_options;
    }

    public void setOptions(int options) {
        d_options = options;
    }
}
