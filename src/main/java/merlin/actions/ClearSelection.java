/*
 * Clears the selection as an undoable step, enabled only while something is selected.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class ClearSelection extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new ClearSelection(), Intl
            .intl("Clear Selection"));

    public ClearSelection()
    {
        SelectionObserver.add(this, Object.class);
        update(null);

    }

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        try (MerlinData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(Intl.intl("Clear Selection"));

            // The restore-selection entry is recorded before clearing so undo brings back the old
            // selection.
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.clear();

            Undo.end(md);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void update(Events events)
    {
        MerlinData md = MerlinApp.getApp().getData();
        // With no data loaded, update returns and leaves the enabled state as it was.
        if (md == null)
            return;
        setEnabled(!md.selection.isEmpty());
    }
}
