// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.RenderComponent): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.JPanel;

import thunderheadeng.util.IPropertySet;

/** A blank Swing panel standing for the native render surface; it keeps its settings and layout. */
public class RenderComponent extends JPanel implements IRenderSurface {
    private static final long serialVersionUID = 1L;

    private final SurfaceProps d_props;
    private RenderPanel d_root = new RenderPanel();
    private Integer d_key;
    private boolean d_materialShaders = true;
    private BiConsumer<RenderComponent, Viewport> d_renderer;
    private final List<Consumer<RenderComponent>> d_initListeners = new ArrayList<>();
    private boolean d_resourcesReady;
    private final IPropertySet d_propSet = new thunderheadeng.util.PropertySet();
    private final ARenderCounter d_counter = new ARenderCounter() {
        @Override
        protected void forceRender(Viewport vp) {
            RenderComponent.this.forceRender(vp);
        }

        @Override
        protected Viewport getFullVP() {
            return new Viewport(0, 0, getWidth(), getHeight());
        }
    };

    public RenderComponent(SurfaceProps props) {
        d_props = props;
        setFocusable(true);
    }

    public SurfaceProps getSurfaceProps() {
        return d_props;
    }

    /** Called with the region to draw on each render. */
    public void setRenderer(BiConsumer<RenderComponent, Viewport> renderer) {
        d_renderer = renderer;
    }

    public IRenderSurface getRenderSurface() {
        return this;
    }

    /** Draws now: lays out the root panel and runs the renderer; the panel itself stays blank. */
    protected void forceRender(Viewport vp) {
        d_root.setViewport(0, 0, getWidth(), getHeight());
        d_root.layoutComponents();
        if (d_renderer != null)
            d_renderer.accept(this, vp);
        repaint();
    }

    /** Listeners run once the render resources exist: when the panel is first shown (at once if it is). */
    public void addResourceInitListener(Consumer<RenderComponent> l) {
        if (d_resourcesReady)
            l.accept(this);
        else
            d_initListeners.add(l);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        if (d_resourcesReady)
            return;
        d_resourcesReady = true;
        List<Consumer<RenderComponent>> ls = new ArrayList<>(d_initListeners);
        d_initListeners.clear();
        javax.swing.SwingUtilities.invokeLater(() -> ls.forEach(l -> l.accept(this)));
    }

    @Override
    public Integer getKey() {
        return d_key;
    }

    @Override
    public void setKey(Integer key) {
        d_key = key;
    }

    @Override
    public RenderPanel getRootPanel() {
        return d_root;
    }

    @Override
    public void setRootPanel(RenderPanel panel) {
        d_root = panel;
    }

    @Override
    public void updateLayout() {
        d_root.setViewport(0, 0, getWidth(), getHeight());
        d_root.layoutComponents();
    }

    @Override
    public void pauseRender() {
        d_counter.pauseRender();
    }

    @Override
    public void render() {
        d_counter.render();
    }

    @Override
    public void render(Viewport clippingVP) {
        d_counter.render(clippingVP);
    }

    @Override
    public void resumeRender() {
        d_counter.resumeRender();
    }

    @Override
    public void resumeRender(boolean render) {
        d_counter.resumeRender(render);
    }

    @Override
    public void resetView() {
        render();
    }

    @Override
    public boolean getMaterialShadersEnabled() {
        return d_materialShaders;
    }

    @Override
    public void setMaterialShadersEnabled(boolean enabled, boolean clearCacheOnDisable) {
        d_materialShaders = enabled;
    }

    @Override
    public AffineTransform getUiScaleTransform() {
        return getGraphicsConfiguration() == null ? new AffineTransform()
                : getGraphicsConfiguration().getDefaultTransform();
    }

    @Override
    public OpenGLInfo getOpenGLInfo() {
        OpenGLInfo info = new OpenGLInfo();
        info.vendor = "none";
        info.renderer = "no renderer (stand-in surface)";
        info.version = "";
        return info;
    }

    @Override
    public Adapter getAdapter() {
        return Adapter.UNKNOWN;
    }

    @Override
    public SurfPrefs testRenderPrefs() {
        SurfPrefs p = new SurfPrefs();
        p.vertexBuffers = d_props.vertexBuffers;
        p.shaders = d_props.shaders;
        p.multisamples = d_props.multisamples;
        p.anisotropicFiltering = d_props.anisotropicFiltering;
        return p;
    }

    @Override
    public boolean testFilter(Class<?> filterClass) {
        return true;
    }

    @Override
    public <T> void setProp(IPropertySet.Prop<T> prop, T value) {
        d_propSet.set(prop, value);
    }
}
