// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.Scene): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

/** A scene seen through a camera. */
public class Scene {
    private Camera d_camera;

    public Camera getCamera() {
        return d_camera;
    }

    public void setCamera(Camera camera) {
        d_camera = camera;
    }
}
