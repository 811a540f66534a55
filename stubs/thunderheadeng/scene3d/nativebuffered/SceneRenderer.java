// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.SceneRenderer): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A layer that draws scenes (with their own cameras, or one shared camera) and tool overlays. */
public class SceneRenderer {
    private final Camera d_camera;
    private final List<Scene> d_scenes = new ArrayList<>();
    private final List<Object> d_extras = new ArrayList<>();

    public SceneRenderer() {
        this(null, new ArrayList<>());
    }

    public SceneRenderer(Scene... scenes) {
        this(null, Arrays.asList(scenes));
    }

    public SceneRenderer(List<? extends Scene> scenes) {
        this(null, scenes);
    }

    public SceneRenderer(Camera camera, List<? extends Scene> scenes) {
        d_camera = camera;
        d_scenes.addAll(scenes);
    }

    /** Adds something drawn over the scenes (a tool). */
    public synchronized void add(Object overlay) {
        d_extras.add(overlay);
    }

    public synchronized void clear() {
        d_extras.clear();
    }

    void setViewport(Viewport vp) {
        if (d_camera != null)
            d_camera.setViewportSize(vp.w(), vp.h());
        for (Scene s : d_scenes)
            if (s.getCamera() != null)
                s.getCamera().setViewportSize(vp.w(), vp.h());
    }
}
