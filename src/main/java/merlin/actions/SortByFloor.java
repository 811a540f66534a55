/*
 * Assigns the selected egress components, including those reached through selected groups, to
 * floors through FloorSortActions as one undoable step. The constructor listens for IEgressComp
 * and Composite selection changes so update can enable the action only when some selected object
 * is sortable. run gathers that same sortable set under a write lock. It forces automatic floor
 * selection on for the floor update and then puts the previous setting back.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.FloorSort;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class SortByFloor extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new SortByFloor(),
                    Intl.intl("&Sort into Floors,-,Sort egress components into appropriate floors."));
    
    public SortByFloor() {
        SelectionObserver.add(this, IEgressComp.class, Composite.class);
        update(null);
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Collection<IEgressComp> comps = getSortableObjs(md);
            Undo.begin(Intl.intl("Sort by Floor"));

            //temporarily enable automatic floor selection
            boolean oldAuto = md.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR);
            // Forced on so updateComponentFloors chooses floors itself for this command, whatever
            // the option is set to.
            md.floorSortOptions.set(FloorSort.AUTO_SELECT_FLOOR, true);
            
            FloorSortActions.updateComponentFloors(md, comps);
            
            //restore previous setting
            md.floorSortOptions.set(FloorSort.AUTO_SELECT_FLOOR, oldAuto);

            Undo.end(md);
        }
    }

    @Override
    public void update(Events events) {
        MerlinApp app = MerlinApp.getApp();
        MerlinData data = app.getData();
        setEnabled(!getSortableObjs(data).isEmpty());
    }

    /**
     * Returns the objects which are both selected and sortable
     */
    private static Collection<IEgressComp> getSortableObjs(MerlinData md) {
        // The deep selection also yields components nested inside selected groups.
        // FloorSortActions then keeps only the sortable ones.
        Set<IEgressComp> selObjs = md.selection.getDeepSelected(IEgressComp.class);
        return FloorSortActions.getSortableObjs(md, selObjs);
    }
}
