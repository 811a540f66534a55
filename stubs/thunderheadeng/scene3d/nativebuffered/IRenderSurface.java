// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.IRenderSurface): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.geom.AffineTransform;

import thunderheadeng.util.IPropertySet;

/** A surface the renderer draws into. */
public interface IRenderSurface {
    /** What is known of the OpenGL driver. */
    class OpenGLInfo {
        public String vendor = "";
        public String renderer = "";
        public String version = "";
        public String shadingLanguageVersion = "";

        @Override
        public String toString() {
            return String.format("Vendor: %s%nRenderer: %s%nVersion: %s%nShading language: %s", vendor, renderer,
                    version, shadingLanguageVersion);
        }
    }

    enum Adapter {
        UNKNOWN, NVIDIA, INTEL
    }

    /** What the driver supports. */
    class SurfPrefs {
        public boolean vertexBuffers;
        public boolean shaders;
        public int multisamples;
        public int anisotropicFiltering;
    }

    Integer getKey();

    void setKey(Integer key);

    int getWidth();

    int getHeight();

    RenderPanel getRootPanel();

    void setRootPanel(RenderPanel panel);

    void updateLayout();

    void pauseRender();

    void render();

    void render(Viewport clippingVP);

    void resumeRender();

    void resumeRender(boolean render);

    void resetView();

    boolean getMaterialShadersEnabled();

    void setMaterialShadersEnabled(boolean enabled, boolean clearCacheOnDisable);

    AffineTransform getUiScaleTransform();

    OpenGLInfo getOpenGLInfo();

    Adapter getAdapter();

    SurfPrefs testRenderPrefs();

    boolean testFilter(Class<?> filterClass);

    <T> void setProp(IPropertySet.Prop<T> prop, T value);
}
