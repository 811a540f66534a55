/*
 * Replaces the selection with the deep members of every selected Composite, as one undoable step.
 * The action listens for Composite selection events and is enabled while a Composite is selected
 * at any depth.
 */
package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class SelectSubitems extends AMerlinOp implements IEventObserver {

    public static final UIHook UI_HOOK = new UIHook(new SelectSubitems(), Intl.intl("Select Subitems"));

    public SelectSubitems() {
        SelectionObserver.add(this, Composite.class);
        update();
    }

    @Override
    public void update(Events events) {
        update();
    }

    private void update() {
        setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(Composite.class));
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        try(MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Select Subitems"));
            Undo.insertUndoEntry_restoreSelection(md);
            
            // gather the selected Composites
            Collection<Composite> selObjs = md.selection.getSelected(Composite.class);
            md.selection.clear();

            for(Composite<?> selObj : selObjs) {
                // Members of all selected composites are added one composite at a time into the
                // same selection.
                md.selection.selectAll(selObj.getDeepMembers());
            }

            Undo.end(md);
        }
    }

}
