/*
 * Changes a floor's working geometry group as an undoable step. The change is applied at once, and
 * its inverse is stored as the undo entry.
 */
package merlin.actions;

import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

/**
 * Sets the working group of a floor as an undoable operation.
 */
public class SetWorkingGroup {

    /**
     * perform applies newGroup and returns a copy with old and new swapped, so repeated undo and
     * redo alternate between the two groups.
     */
    private static class ChangeWorkingGroupOp implements Undo.UndoOp {

        private final Floor floor;
        private final GeomComposite<ICompElement> oldGroup;
        private final GeomComposite<ICompElement> newGroup;

        public ChangeWorkingGroupOp(Floor floor, GeomComposite<ICompElement> oldGroup, GeomComposite<ICompElement> newGroup) {
            this.floor = floor;
            this.oldGroup = oldGroup;
            this.newGroup = newGroup;
        }

        @Override
        public Undo.UndoOp perform() {
            floor.setWorkingGeomGroup(newGroup);
            return new ChangeWorkingGroupOp(floor, newGroup, oldGroup);
        }

        @Override
        public boolean isMajor() {
            return true;
        }

    }

    public static void setWorkingGroup(MerlinData md, Floor floor, GeomComposite<ICompElement> group) {
        // The current group is captured before perform changes it, so the inverse op can restore
        // it.
        ChangeWorkingGroupOp op = new ChangeWorkingGroupOp(floor, floor.getWorkingGeomGroup(), group);
        // The entry inserted is the inverse that perform returned, while the change itself is
        // already applied.
        Undo.insertEntry(md, op.perform());
    }

}
