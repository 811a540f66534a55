// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.transformpreview.GeomDispTransformPreview): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.transformpreview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.vecmath.Matrix4d;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.PrimTransformAnim;
import thunderheadeng.util.Pair;

/**
 * Shows copies of the objects' displays (made by a copy manager) moved by a shared transform
 * animation; outside copy mode the originals are hidden meanwhile.
 */
public class GeomDispTransformPreview<T, D> implements ITransformPreview {
    /** The identity transform: displays given it are not moved. */
    public static final PrimTransformAnim IDENTITY_ANIM = new PrimTransformAnim();

    /** How the application reaches the displays. */
    public interface IAppHook<T, D> {
        D getDisplay(IDisplayMgr<T> mgr, T obj);

        void setDispAnim(IDisplayMgr<T> mgr, Collection<? extends D> displays, Function<D, PrimTransformAnim> anims);

        void hide(IDisplayMgr<T> mgr, Collection<? extends D> displays);

        void copyVis(IDisplayMgr<T> srcMgr, IDisplayMgr<T> destMgr, Collection<Pair<D, D>> displays);

        void transformUpdated(IDisplayMgr<T> mgr);
    }

    private final IDisplayMgr<T> d_mgr, d_copyMgr;
    private final List<T> d_objs;
    private final IAppHook<T, D> d_hook;
    private final List<D> d_originals = new ArrayList<>(), d_copies = new ArrayList<>();
    private final PrimTransformAnim d_anim = new PrimTransformAnim();
    private boolean d_copyMode = true;
    private boolean d_ended;

    public GeomDispTransformPreview(IDisplayMgr<T> mgr, IDisplayMgr<T> copyMgr, Collection<? extends T> objs,
            boolean copyMode, IAppHook<T, D> hook) {
        d_mgr = mgr;
        d_copyMgr = copyMgr;
        d_objs = new ArrayList<>(objs);
        d_hook = hook;
        d_copyMgr.addDisplays(d_objs);
        List<Pair<D, D>> pairs = new ArrayList<>();
        for (T obj : d_objs) {
            D orig = hook.getDisplay(mgr, obj), copy = hook.getDisplay(copyMgr, obj);
            if (orig != null)
                d_originals.add(orig);
            if (copy != null)
                d_copies.add(copy);
            if (orig != null && copy != null)
                pairs.add(new Pair<>(orig, copy));
        }
        hook.copyVis(mgr, copyMgr, pairs);
        hook.setDispAnim(copyMgr, d_copies, d -> d_anim);
        setCopyMode(copyMode);
    }

    @Override
    public void setTransform(Matrix4d xform) {
        d_anim.setTransform(xform);
        d_hook.transformUpdated(d_copyMgr);
    }

    @Override
    public void setCopyMode(boolean copyMode) {
        if (d_ended || copyMode == d_copyMode)
            return;
        d_copyMode = copyMode;
        if (copyMode)
            d_mgr.updateVisibility(d_objs);
        else
            d_hook.hide(d_mgr, d_originals);
    }

    @Override
    public void end() {
        if (d_ended)
            return;
        d_hook.setDispAnim(d_copyMgr, d_copies, d -> IDENTITY_ANIM);
        // only the objects the copy manager took (it displays some types only)
        List<T> copied = new ArrayList<>();
        for (T obj : d_objs)
            if (d_hook.getDisplay(d_copyMgr, obj) != null)
                copied.add(obj);
        d_copyMgr.removeDisplays(copied);
        d_mgr.updateVisibility(d_objs);
        d_ended = true;
    }
}
