package merlin.actions;

import static merlin.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import merlin.MerlinApp;
import merlin.OccJobsModel;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.geom.EgressRoom;
import merlin.gui.OccupancyPanel;

import org.junit.jupiter.api.Test;

import thunderheadeng.gui.ValueField;

/**
 * Adding occupants to a room, reducing the population, movement groups and occupant sources, each
 * through the menu item's action on the selection.
 */
class OccupantActionsTest {

    /**
     * The selection is set on the event thread under the write lock, as the editor does it.
     */
    private static void select(MerlinData md, Object... objs) throws Exception {
        onEdt(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                md.selection.set(objs);
            }
            return null;
        });
    }

    /**
     * Asserts that the item is enabled for the current selection, then runs it. The given answer
     * handles the dialog it shows, and the titles of all dialogs shown are returned.
     */
    private static List<String> run(MerlinApp app, UIHook hook, java.util.function.Consumer<javax.swing.JDialog> answer)
            throws Exception {
        assertTrue(hook.isEnabled(), hook.getValue(javax.swing.Action.NAME) + " enabled");
        return OccJobsModel.runAnswering(() -> UIHook.run(app.getMainFrame(), "test", hook.getMerOp(), 0), answer);
    }

    private static void undo(MerlinData md) throws Exception {
        onEdt(() -> {
            Undo.undo(md);
            return null;
        });
    }

    private static List<EgressAgent> agents(MerlinData md) {
        return new ArrayList<>(md.agents.getDeepMembers(EgressAgent.class));
    }

    /** A 6 m x 6 m room with n occupants added through Add Occupants (uniform spacing). */
    private static EgressRoom roomWith(MerlinApp app, int n) throws Exception {
        MerlinData md = app.getData();
        // room returns a list, and only its first room is used.
        EgressRoom room = OccJobsModel.room(0, 0, 6, 6).get(0);
        select(md, room);
        run(app, AddOccupants.UI_HOOK, dlg -> {
            OccJobsModel.find(dlg, OccupancyPanel.class).set(new ConstOccCount(n), 0, md);
            OccJobsModel.ok(dlg);
        });
        return room;
    }

    @Test
    void addOccupantsFillsTheSelectedRoomAndUndoEmptiesIt() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        MerlinData md = app.getData();
        EgressRoom room = roomWith(app, 5);
        List<EgressAgent> agents = agents(md);
        assertEquals(5, agents.size());
        for (EgressAgent a : agents) {
            assertSame(room, a.getRoom());
            // Strictly inside 0..6 on both axes, so no occupant is placed on a wall.
            assertTrue(a.getLocation().x > 0 && a.getLocation().x < 6 && a.getLocation().y > 0 && a.getLocation().y < 6);
        }
        undo(md);
        assertTrue(agents(md).isEmpty());
    }

    @Test
    void reducePopulationKeepsTheCountAsked() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        MerlinData md = app.getData();
        roomWith(app, 6);
        // All six occupants are selected, and the count asked for is the number to keep.
        select(md, agents(md).toArray());
        run(app, ReducePopulation.UI_HOOK, dlg -> {
            @SuppressWarnings("unchecked")
            ValueField<Integer> count = OccJobsModel.find(dlg, ValueField.class);
            // The count field is the first ValueField found in the dialog.
            count.setValue(2);
            OccJobsModel.ok(dlg);
        });
        assertEquals(2, agents(md).size());
        undo(md);
        assertEquals(6, agents(md).size());
    }

    @Test
    void aMovementGroupFromTheSelectedOccupants() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        MerlinData md = app.getData();
        roomWith(app, 4);
        List<EgressAgent> agents = agents(md);
        select(md, agents.get(0), agents.get(1));
        run(app, CreateSingleGroupAction.UI_HOOK, OccJobsModel::ok);
        List<OccGroupObj> groups = new ArrayList<>(md.occGroups.getDeepMembers(OccGroupObj.class));
        assertEquals(1, groups.size());
        // Both selected occupants share one group object, and the third, unselected one has none.
        assertSame(groups.get(0), agents.get(0).getMovementGroup());
        assertSame(groups.get(0), agents.get(1).getMovementGroup());
        assertNull(agents.get(2).getMovementGroup());
        undo(md);
        assertTrue(md.occGroups.getDeepMembers(OccGroupObj.class).isEmpty());
        // Undo removes the group and also clears it from the occupants.
        assertNull(agents.get(0).getMovementGroup());
    }

    @Test
    void anOccupantSourceOnTheSelectedRoom() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        MerlinData md = app.getData();
        EgressRoom room = OccJobsModel.room(0, 0, 6, 6).get(0);
        select(md, room);
        run(app, AddOccupantSourceAction.UI_HOOK, OccJobsModel::ok);
        List<OccSourceObj> sources = new ArrayList<>(md.occSources.getDeepMembers(OccSourceObj.class));
        assertEquals(1, sources.size());
        // The source is attached to the room that was selected.
        assertSame(room, sources.get(0).getComponent());
        undo(md);
        assertTrue(md.occSources.getDeepMembers(OccSourceObj.class).isEmpty());
    }

    @Test
    void occupantTargetsFromTheSelectedOccupantsKeepingThem() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        MerlinData md = app.getData();
        roomWith(app, 3);
        List<EgressAgent> agents = agents(md);
        select(md, agents.get(0), agents.get(1));
        // "delete the selected occupants?" answered No
        run(app, AddOccTargetsFromOccs.UI_HOOK,
                dlg -> OccJobsModel.find(dlg, javax.swing.JOptionPane.class).setValue(javax.swing.JOptionPane.NO_OPTION));
        List<OccTarget> targets = new ArrayList<>(md.occTargets.getDeepMembers(OccTarget.class));
        // One target per selected occupant, each in that occupant's room. Because the answer was
        // No, all three occupants remain.
        assertEquals(2, targets.size());
        assertEquals(3, agents(md).size());
        for (OccTarget t : targets)
            assertSame(agents.get(0).getRoom(), t.getRoom());
    }
}
