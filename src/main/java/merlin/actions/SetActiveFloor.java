/*
 * Makes a chosen floor the active floor and shows it, as one undoable step. The selection action
 * is enabled only when exactly one Floor is selected. A static entry point runs the same change
 * for any given floor through UIHook. Both paths take the write lock and then call
 * applyActiveFloor, which records floor-group state and floor visibilities before changing them.
 */
package merlin.actions;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

public class SetActiveFloor extends AMerlinOp implements IEventObserver {

    public static final UIHook UI_HOOK = new UIHook(new SetActiveFloor(), Intl.intl("Set as Active Floor"));

    public SetActiveFloor() {
        SelectionObserver.add(this, Object.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        // enable the action if exactly one Floor is selected
        Set<Object> sel = MerlinApp.getApp().getData().selection.getSelected(Object.class);
        // A Floor selected together with any other object disables the action.
        setEnabled(sel.size() == 1 && sel.iterator().next() instanceof Floor);
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Collection<Floor> selFloors = md.selection.getSelected(Floor.class);
            // If no Floor is selected at run time, it returns without starting an undo step.
            if(selFloors.isEmpty()) { return; }
            Floor floor = selFloors.iterator().next();

            applyActiveFloor(md, floor);
        }        
    }

    /**
     * The change is wrapped in an anonymous operation so it runs through UIHook with a component
     * and identifier, and not through the selection action.
     */
    public static void setActiveFloor(Component c, Floor floor) {
        AMerlinOp op = new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData md) {
                try (MerlinData.WriteLock lock = md.lockWrite()) {
                    applyActiveFloor(md, floor);
                }
            }
        };

        UIHook.run(c, "SetActiveFloor.setActiveFloor", op, 0);
    }

    /**
     * Both callers in this file hold the write lock before calling. The FloorGroup and every
     * member Floor are recorded before setActive and setVisibility change them, so one undo
     * reverses both.
     */
    public static void applyActiveFloor(MerlinData md, Floor floor) {
        Undo.begin(Intl.intl("Change Floor"));

        // backup FloorGroup state
        Undo.insertUndoEntry_restore(md, md.floors);

        // backup Floor visibilities
        Set<Floor> allFloors = new LinkedIdentityHashSet<Floor>(md.floors.getMembers(Floor.class));
        Undo.insertUndoEntry_restore(md, allFloors);

        // modify FloorGroup state
        md.floors.setActive(floor);

        // modify Floor visibilities
        List<?> toHide = Arrays.asList(md.agents, md.floors);
        List<?> toShow = Arrays.asList(floor);
        Visibility.setVisibility(md, toShow, toHide, true); // ensure visible

        Undo.end(md);
    }

}
