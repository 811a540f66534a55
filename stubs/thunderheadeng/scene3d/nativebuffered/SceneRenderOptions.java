// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.SceneRenderOptions): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

import thunderheadeng.util.IPropertySet;

/** Drawing options held in a map; observers hear of each change. */
public class SceneRenderOptions extends Observable implements ISceneRenderOptions, Cloneable {
    private LinkedHashMap<Object, Object> d_values = new LinkedHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(IPropertySet.Prop<T> prop) {
        return d_values.containsKey(prop.key) ? (T) d_values.get(prop.key) : prop.defVal;
    }

    @Override
    public <T> void set(IPropertySet.Prop<T> prop, T val) {
        d_values.put(prop.key, val);
        setChanged();
        notifyObservers(prop);
    }

    @Override
    public <T> void remove(IPropertySet.Prop<T> prop) {
        d_values.remove(prop.key);
        setChanged();
        notifyObservers(prop);
    }

    @Override
    public <T> boolean isDefined(IPropertySet.Prop<T> prop) {
        return d_values.containsKey(prop.key);
    }

    Map<Object, Object> values() {
        return d_values;
    }

    @Override
    public SceneRenderOptions getNativeProps() {
        return this;
    }

    public void setDrawWireframe(boolean b) {
        set(DRAW_WIREFRAME, b);
    }

    public void setDrawOutlines(boolean b) {
        set(DRAW_OUTLINES, b);
    }

    public void setShowMaterials(boolean b) {
        set(SHOW_MATERIALS, b);
    }

    public void setAutoClip(boolean b) {
        set(AUTO_CLIP, b);
    }

    public void setDepthTestEnabled(boolean b) {
        set(DEPTH_TEST, b);
    }

    public void setLightModel(LightModel m) {
        set(LIGHTMODEL, m);
    }

    @Override
    @SuppressWarnings("unchecked")
    public SceneRenderOptions clone() {
        SceneRenderOptions c = new SceneRenderOptions();
        c.d_values = (LinkedHashMap<Object, Object>) d_values.clone();
        return c;
    }
}
