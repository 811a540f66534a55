// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.SceneRenderOptionsCopier): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.util.LinkedHashMap;
import java.util.function.Predicate;

import thunderheadeng.util.IPropertySet;

/** Options that read through to a base for the props the filter accepts, and hold the rest. */
public class SceneRenderOptionsCopier implements ISceneRenderOptions {
    private final SceneRenderOptions d_base;
    private final Predicate<IPropertySet.Prop<?>> d_filter;
    private final LinkedHashMap<Object, Object> d_own = new LinkedHashMap<>();

    public SceneRenderOptionsCopier(SceneRenderOptions base, Predicate<IPropertySet.Prop<?>> filter) {
        d_base = base;
        d_filter = filter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(IPropertySet.Prop<T> prop) {
        if (d_own.containsKey(prop.key))
            return (T) d_own.get(prop.key);
        return d_filter.test(prop) ? d_base.get(prop) : prop.defVal;
    }

    @Override
    public <T> void set(IPropertySet.Prop<T> prop, T val) {
        d_own.put(prop.key, val);
    }

    @Override
    public <T> void remove(IPropertySet.Prop<T> prop) {
        d_own.remove(prop.key);
    }

    @Override
    public <T> boolean isDefined(IPropertySet.Prop<T> prop) {
        return d_own.containsKey(prop.key) || d_filter.test(prop) && d_base.isDefined(prop);
    }

    /** A snapshot of the options. */
    @Override
    public SceneRenderOptions getNativeProps() {
        SceneRenderOptions o = d_base.clone();
        o.values().keySet().removeIf(k -> !d_filter.test(new IPropertySet.Prop<>(k, null)));
        o.values().putAll(d_own);
        return o;
    }
}
