/*
 * Replaces the selection with every object that references a selected object, as one undoable
 * step. The action listens for IMerlinObj selection events and is enabled while the selection
 * holds an IMerlinObj at any depth. Running asks Dependencies for each reference whose target is
 * selected and collects its source.
 */
package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.Dependencies;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

public class SelectReferencing extends AMerlinOp implements IEventObserver {

    public static final UIHook UI_HOOK = new UIHook(new SelectReferencing(), Intl.intl("Select Referencing Objects"));

    public SelectReferencing() {
        SelectionObserver.add(this, IMerlinObj.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getApp().getData();
        setEnabled(!md.selection.isDeepEmpty(IMerlinObj.class));
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        try (MerlinData.WriteLock lock = md.lockWrite()) {

            Undo.begin(Intl.intl("Select Referencing Objects"));
            Undo.insertUndoEntry_restoreSelection(md);

            // get all objects for which obj is a target
            Set<IMerlinObj> referencing;
            // An identity-based linked set stores a source that references several selected
            // targets once and keeps the order in which sources are found.
            referencing = new LinkedIdentityHashSet<IMerlinObj>();
            // Sources are not filtered, since alwaysTrue accepts all of them, and targets are kept
            // only when selected. If nothing references the selection, the selection becomes
            // empty.
            Dependencies.getObjReferences(md, Predicates.alwaysTrue(), (obj)->md.selection.isSelected(obj), (src, target) -> {
                referencing.add(src);
            });
            md.selection.set(referencing);

            Undo.end(md);
        }
    }
}
