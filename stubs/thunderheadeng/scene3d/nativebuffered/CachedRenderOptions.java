// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.CachedRenderOptions): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.util.LinkedHashMap;
import java.util.function.Predicate;

import thunderheadeng.util.IPropertySet;

/** A copy of the options the filter accepts, taken once; other props read from the source. */
public class CachedRenderOptions implements ISceneRenderOptions {
    private final ISceneRenderOptions d_src;
    private final Predicate<IPropertySet.Prop<?>> d_filter;
    private final LinkedHashMap<Object, Object> d_cache = new LinkedHashMap<>();

    public CachedRenderOptions(ISceneRenderOptions src, Predicate<IPropertySet.Prop<?>> filter) {
        d_src = src;
        d_filter = filter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(IPropertySet.Prop<T> prop) {
        if (!d_filter.test(prop))
            return d_src.get(prop);
        return (T) d_cache.computeIfAbsent(prop.key, k -> d_src.get(prop));
    }

    @Override
    public <T> void set(IPropertySet.Prop<T> prop, T val) {
        d_src.set(prop, val);
        d_cache.remove(prop.key);
    }

    @Override
    public <T> void remove(IPropertySet.Prop<T> prop) {
        d_src.remove(prop);
        d_cache.remove(prop.key);
    }

    @Override
    public <T> boolean isDefined(IPropertySet.Prop<T> prop) {
        return d_src.isDefined(prop);
    }

    @Override
    public SceneRenderOptions getNativeProps() {
        return d_src.getNativeProps();
    }
}
