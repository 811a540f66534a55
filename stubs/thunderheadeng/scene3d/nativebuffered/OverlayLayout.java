// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.OverlayLayout): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.List;

/** Layers drawn one over the other, in the order they are added. */
public class OverlayLayout {
    /** A layer and where it sits (0: full view; otherwise a corner inset of the given size). */
    public static class Entry {
        public final Object layer;
        public final int position;
        public final float width, height;

        Entry(Object layer, int position, float width, float height) {
            this.layer = layer;
            this.position = position;
            this.width = width;
            this.height = height;
        }
    }

    private final List<Entry> d_entries = new ArrayList<>();

    public void add(Object layer) {
        add(layer, 0, 1, 1);
    }

    public void add(Object layer, int position, float width, float height) {
        d_entries.add(new Entry(layer, position, width, height));
    }

    void setViewport(Viewport vp) {
        for (Entry e : d_entries)
            if (e.layer instanceof SceneRenderer)
                ((SceneRenderer) e.layer).setViewport(vp);
    }
}
