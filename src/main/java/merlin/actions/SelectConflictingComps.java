/*
 * Replaces the selection with the components that the selected egress components conflict with.
 * The action observes every model event, and it re-checks its enabled state on the initial call or
 * when egress components are modified. It is enabled while any deep-selected component has a
 * non-empty conflict list. run works under the write lock in one undo step: it clears the
 * selection, then selects the first element of each conflict pair of each conflicted component.
 */
package merlin.actions;

import java.util.Collection;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class SelectConflictingComps extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(
            new SelectConflictingComps(),
            Intl.intl("Select Conflicting Components"));

    public SelectConflictingComps() {
        MerlinApp.getApp().getData().getEvents().addObserver(this);
        update(null);
    }

    /**
     * Returns a new predicate on each call; it accepts components with at least one conflict. Both
     * updateEnabled and run use it.
     */
    public static Predicate<IEgressComp> getFilter() {
        return new Predicate<IEgressComp>() {
            @Override
            public boolean test(IEgressComp o) {
                return !o.getConflicts().isEmpty();
            }
        };
    }

    @Override
    public void update(Events events) {
        // A null argument is the constructor's initial call. Otherwise, only a modification in the
        // IEgressComp event record triggers a re-check.
        if (events == null) {
            updateEnabled();
        } else {
            IEventRecord<IEgressComp> evts = events.getEvents(IEgressComp.class);
            if (evts.isModified()) {
                updateEnabled();
            }
        }
    }

    protected void updateEnabled() {
        MerlinData md = MerlinApp.getApp().getData();
        Collection<IEgressComp> comps = md.selection.getDeepSelected(IEgressComp.class);
        comps = theUtil.filter(comps, getFilter());
        setEnabled(!comps.isEmpty());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            // get set of selected components that are conflicted
            Undo.begin(Intl.intl("Select Conflicting Components"));
            // The restore entry is recorded before the selection is cleared, so undo returns to
            // the selection as it was.
            Undo.insertUndoEntry_restoreSelection(md);

            // The conflicted components are gathered before clearing, since clear() would
            // otherwise empty this source.
            Collection<IEgressComp> comps = MerlinApp.getApp().getData().selection.getDeepSelected(IEgressComp.class);
            comps = theUtil.filter(comps, getFilter());


            // clear selection and select all conflicted components
            md.selection.clear();
            // Selected components are dropped unless they appear as v1 of some conflict. For
            // example, if A has conflicts (B, t1) and (C, t2), selecting A and running leaves B
            // and C selected.
            for (IEgressComp comp : comps) {
                for (Pair<IEgressComp, IEgressComp.ConflictType> conflict : comp.getConflicts()) {
                    md.selection.select(conflict.v1);
                }
            }

            Undo.end(md);
        }
    }
}
