/*
 * Copies the current perspective camera into selected view objects as an undoable edit. The
 * constructor registers with SelectionObserver so update recomputes the enabled state as the
 * selection changes. run collects the deep-selected views and hands them to updateViews, which
 * captures the camera on the UI thread, then writes the same state into every view under the data
 * write lock.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.camera.CameraList;
import merlin.data.camera.IViewObj;

import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.theUtil;

public class CaptureCamera extends AMerlinOp implements IEventObserver
{
    public final static UIHook CONTEXT_HOOK = new UIHook(
            new CaptureCamera(),
            Intl.intl("Update View,-,Updates the selected view(s) with the current state of the perspective view")
    );

    public CaptureCamera()
    {
        SelectionObserver.add(this, IViewObj.class);

        // Called once up front so the enabled state is correct before any selection event arrives.
        update(null);
    }

    @Override
    public void update(Events events)
    {
        setEnabled(getEnabled());
    }

    private boolean getEnabled()
    {
        MerlinData md = MerlinApp.getApp().getData();

        // Delegates to the selection's isExclusive check with IViewObj and CameraList.
        return md.selection.isExclusive(IViewObj.class, CameraList.class);
    }

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        // The selection result is copied into a new list before use.
        List<IViewObj> views = new ArrayList<>(md.selection.getDeepSelected(IViewObj.class));
        updateViews(app, md, views);
    }

    public static void updateViews(MerlinApp app, MerlinData md, Collection<? extends IViewObj> views)
    {
        // Capture the state of the perspective camera on the UI thread
        CameraRecord state = md.ui(() -> {
            Camera cam = app.getModelView().getCamera(3);
            return cam.capture();
        });

        Undo.begin(Intl.intl("Update View"));
        try( MerlinData.WriteLock lock = md.lockWrite() )
        {
            IFilteredCollection<IRestorable> restorables = theUtil.filter(views, IRestorable.class);
            // If the restorable filter reports exclusive, an undo entry restoring those objects is
            // inserted; otherwise the undo chain is broken instead.
            if( restorables.isExclusive() ) {
                Undo.insertUndoEntry_restore(md, restorables);
            } else {
                Undo.insertEntry_breakChain(md);
            }

            for( IViewObj c : views )
            {
                c.setCameraState(state);
            }
        }
        // Runs after try-with-resources has released the write lock.
        Undo.end(md);
    }
}
