/*
 * Defines the contract a Merlin display manager adds to IDisplayMgr: event updates, full rebuilds,
 * the managed type and filter, and scene enumeration, plus a default transform preview.
 */
package merlin.mv.displays;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.transformpreview.BasicTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.Events;

public interface IMerlinDispMgr<T> extends IDisplayMgr<T> {
    
    void update(Events events);
    void updateAll();
    Class<T> getType();
    Predicate<T> getFilter();
    
    default boolean isManaged(Object o) {
        // The instance test runs first, so the cast never fails. For example, a manager with an
        // accept-all filter manages any instance of its type, and a non-instance is rejected
        // before the filter sees it.
        return getType().isInstance(o) && getFilter().test(getType().cast(o));
    }

    void getScenes(Consumer<ModelScene> scenes);
    void getScenes(T obj, Consumer<ModelScene> scenes);
    
    /**
     * A default implementation of getTransformPreview() that creates a 
     * BasicTransformPreview.  This should be overridden if object has
     * any kind of special behavior.
     */
    default ITransformPreview getTransformPreview(IDisplayMgr<? super T> copyMgr, Collection<? extends T> objs, boolean copyMode) {
        return new BasicTransformPreview(this, copyMgr, objs, copyMode);
    }
}
