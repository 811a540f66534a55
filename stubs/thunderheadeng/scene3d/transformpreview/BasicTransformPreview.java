// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.transformpreview.BasicTransformPreview): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.transformpreview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;

import thunderheadeng.scene3d.IDisplayMgr;

/**
 * Shows the objects through a copy manager (whose scenes the caller transforms); outside copy
 * mode the originals are taken out of their scenes meanwhile.
 */
public class BasicTransformPreview implements ITransformPreview {
    private final IDisplayMgr<Object> d_srcMgr, d_copyMgr;
    private final List<Object> d_objs;
    private boolean d_copyMode;
    private boolean d_ended;
    private final Matrix4d d_xform = new Matrix4d();

    @SuppressWarnings("unchecked")
    public <T> BasicTransformPreview(IDisplayMgr<T> srcMgr, IDisplayMgr<? super T> copyMgr,
            Collection<? extends T> objs, boolean copyMode) {
        d_srcMgr = (IDisplayMgr<Object>) srcMgr;
        d_copyMgr = (IDisplayMgr<Object>) copyMgr;
        d_objs = new ArrayList<>(objs);
        d_xform.setIdentity();
        if (d_copyMgr != null)
            d_copyMgr.addDisplays(d_objs);
        d_copyMode = true;
        setCopyMode(copyMode);
    }

    @Override
    public void setTransform(Matrix4d xform) {
        d_xform.set(xform);
    }

    @Override
    public void setCopyMode(boolean copyMode) {
        if (d_ended || copyMode == d_copyMode)
            return;
        d_copyMode = copyMode;
        if (copyMode)
            d_srcMgr.addToScene(d_objs);
        else
            d_srcMgr.removeFromScene(d_objs);
    }

    @Override
    public void end() {
        if (d_ended)
            return;
        if (d_copyMgr != null)
            d_copyMgr.removeDisplays(d_objs);
        if (!d_copyMode)
            d_srcMgr.addToScene(d_objs);
        d_ended = true;
    }
}
