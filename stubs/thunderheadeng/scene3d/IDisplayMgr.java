// Small replacement of the vendor interface thunderheadeng.scene3d.IDisplayMgr, written from its callers.
package thunderheadeng.scene3d;

import java.util.Collection;

import thunderheadeng.scene3d.transformpreview.ITransformPreview;

/** Keeps the displays of objects of one kind in their scenes. */
public interface IDisplayMgr<T> {
    void addDisplays(Collection<? extends T> objs);

    void updateDisplays(Collection<? extends T> objs);

    void removeDisplays(Collection<? extends T> objs);

    void removeAll();

    /** Takes the objects' displays out of their scenes, keeping them. */
    void removeFromScene(Collection<? extends T> objs);

    /** Puts the objects' displays back into their scenes. */
    void addToScene(Collection<? extends T> objs);

    void updateVisibility(Collection<? extends T> objs);

    /**
     * A preview of the objects moved: copies shown by copyMgr; the originals stay shown in copy
     * mode and are hidden otherwise.
     */
    ITransformPreview getTransformPreview(IDisplayMgr<? super T> copyMgr, Collection<? extends T> objs,
            boolean copyMode);
}
