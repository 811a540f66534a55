/*
 * Links a transform tool to its manip. It forwards activation to the manip, guards cancel against
 * re-entry, and turns manip change notifications into finish, cancel or repaint calls on the tool.
 */
package merlin.mv.tools;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import merlin.manip.ATransformManip;
import merlin.util.MerlinProps;

import thunderheadeng.scene3d.tools.AdvancedTool;

public class TransformToolHelper<T extends ATransformManip> implements Observer {
    private final MerlinProps.WeakRef<T> d_props = new MerlinProps.WeakRef<>(this);
    private final Semaphore d_lock = new Semaphore(1);
    
    /**
     * Held weakly, so the tool may be gone when a notification arrives; update then does nothing
     * to it.
     */
    private final WeakReference<AdvancedTool> d_tool;
    
    public TransformToolHelper(AdvancedTool tool, T props) {
        d_tool = new WeakReference<>(tool);
        d_props.set(props);
    }
    
    public T getProps() {
        return d_props.val();
    }
    
    public void activate() {
        d_props.val().activate();
    }
    
    public void deactivate() {
        d_props.val().deactivate();
    }
    
    /** cancel helper to avoid loop of cancel between TT and its delegee **/
    public boolean tryCancel(BooleanSupplier cancel) {
        // The semaphore has a single permit. A cancel reached again while the first one is still
        // running fails tryAcquire and returns false without calling the supplier.
        if (!d_lock.tryAcquire())
            return false;
        boolean result = cancel.getAsBoolean();
        d_lock.release();
        return result;
    }
    
    @Override
    public void update(Observable o, Object arg) {
        Optional<AdvancedTool> tool = Optional.ofNullable(d_tool.get());
        
        T xform = d_props.val();
        // The checks run in the order finish, cancel, repaint, and more than one can fire from a
        // single notification.
        if (xform.aPropChanged(ATransformManip.OBJS_TRANSFORMED))
            tool.ifPresent(t -> t.finish());
        if (xform.aPropChanged(ATransformManip.CANCELLED))
            tool.ifPresent(t -> t.cancel());
        if (xform.aPropChanged(ATransformManip.TRANSFORM_CHANGED, ATransformManip.COPY_MODE_CHANGED))
            tool.ifPresent(t -> t.repaintSurface());
    }
}
