/*
 * Replaces the selection with the flattened contents of the selected composite elements, as one
 * undoable step. The action is registered for Composite selection events and is enabled while the
 * selection contains a Composite.
 */
package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class SelectNonGroupDescendants extends AMerlinOp implements IEventObserver {

    public static final UIHook UI_HOOK = new UIHook(new SelectNonGroupDescendants(), Intl.intl("Select Non-Group Descendants"));

    public SelectNonGroupDescendants() {
        SelectionObserver.add(this, Composite.class);
        update();
    }

    @Override
    public void update(Events events) {
        update();
    }

    public void update() {
        MerlinData md = MerlinApp.getApp().getData();
        // Enabling depends on a selected Composite, while run flattens every selected
        // ICompElement.
        setEnabled(md.selection.contains(Composite.class));
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Select Non-Group Descendants"));
            // The current selection is recorded before it is cleared, so undo restores it.
            Undo.insertUndoEntry_restoreSelection(md);

            // This must come before the clear below, because it reads the current selection.
            Collection<ICompElement> toSelect = MerlinUtil.flattenComposites(md.selection.getSelected(ICompElement.class));

            md.selection.clear();
            md.selection.selectAll(toSelect);
            Undo.end(md);
        }
    }

}
