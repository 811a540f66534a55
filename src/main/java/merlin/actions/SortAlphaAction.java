/*
 * Reorders the members of each selected Composite so that nested Composites come first and each
 * kind is ordered by name, all as one undoable step. The constructor registers with
 * SelectionObserver for Composite selections, so update enables the action only while a Composite
 * is selected. run takes the write lock and opens an Undo group. For each composite it builds a
 * ReorderGroupOp from a snapshot of the current members and a sorted copy, then closes the group.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Sorts groups alphabetically 
 */
public class SortAlphaAction extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new SortAlphaAction(), Intl.intl("&Sort Alphabetically"));

    public SortAlphaAction() {
        SelectionObserver.add(this, Composite.class);
        // Sets the initial enabled state before any selection event arrives; null is accepted
        // because update never reads its argument.
        update(null);
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        MerlinSelectionModel sel = md.selection;
        assert (!sel.isEmpty());    //by update
        
        Set<Composite> comps = sel.getSelected(Composite.class);
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Sort Groups"));

            for (Composite<?> comp: comps) {
                // Snapshot taken before the reorder; it and the sorted list are both handed to
                // ReorderGroupOp.
                List<ICompElement> oldOrder = new ArrayList<>(comp.getMembers());
                List<ICompElement> newOrder = sort(oldOrder);
                ReorderGroupOp op = new ReorderGroupOp(comp, oldOrder, newOrder);
                // The result of perform is added to the group opened by Undo.begin, so every
                // composite's reorder is undone together.
                Undo.insertEntry(md, op.perform());
            }

            Undo.end(md);
        }
    }
    
    /**
     * Returns a new list and leaves the input untouched. Collections.sort is stable, so members
     * with equal names keep their existing relative order.
     */
    private static List<ICompElement> sort(Collection<? extends ICompElement> objs) {
        List<ICompElement> toSort = new ArrayList<>(objs);
        Collections.sort(toSort, new Comparator<ICompElement>() {
            @Override public int compare(ICompElement ice1, ICompElement ice2) { 
                //keep composites before others
                if ((ice1 instanceof Composite) && !(ice2 instanceof Composite)) {
                    return -1;
                } else if (!(ice1 instanceof Composite) && (ice2 instanceof Composite)) {
                    return 1;
                }
                
                String name1 = ice1.getName();
                String name2 = ice2.getName();
                // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because
                // uppercase letters have lower char values.
                return name1.compareTo(name2);
            }
        });
        return toSort;
    }

    @Override
    public void update(Events events) {
        MerlinApp app = MerlinApp.getApp();
        MerlinData data = app.getData();
        MerlinSelectionModel sel = data.selection;
        setEnabled(!sel.isEmpty(Composite.class));
    }
}
