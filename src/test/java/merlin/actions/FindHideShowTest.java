package merlin.actions;

import static merlin.EditorTestSupport.app;
import static merlin.EditorTestSupport.onEdt;
import static merlin.actions.RunInfernoTest.button;
import static merlin.actions.RunInfernoTest.openSmallModel;
import static merlin.actions.RunInfernoTest.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.gui.PthFindDlg;

/** Edit > Find selects objects by name; Hide, Show All and undo change what the model shows. */
class FindHideShowTest {

    @TempDir
    Path dir;

    /**
     * Only an explicit FALSE hides an element; a missing property counts as visible.
     */
    private static boolean visible(Object o) {
        return !Boolean.FALSE.equals(((ICompElement) o).getProperty(MerlinData.VISIBILITY));
    }

    @Test
    void findSelectsRoomsByNameThenHideAndShowAll() throws Exception {
        MerlinApp app = app();
        MerlinData md = openSmallModel(dir);
        List<EgressRoom> rooms = onEdt(() -> List.copyOf(md.floors.getDeepMembers(EgressRoom.class)));
        assertEquals(2, rooms.size());

        onEdt(() -> {
            FindAction.UI_HOOK.run(app.getMainFrame());
            return null;
        });
        PthFindDlg dlg = waitForWindow(PthFindDlg.class);
        Set<Object> selected = onEdt(() -> {
            JComboBox<?> field = RunInfernoTest.find(dlg, JComboBox.class);
            // The wildcard has to match both rooms of the small model and nothing else, or the set
            // check fails.
            field.getEditor().setItem("room*");
            button(dlg, "Find All").doClick();
            dlg.dispose();
            return Set.<Object>copyOf(md.selection.getSelected(Object.class));
        });
        assertEquals(Set.copyOf(rooms), selected);

        // Hide hides the selected rooms and the occupants in them
        List<EgressAgent> agents = onEdt(() -> List.copyOf(md.agents.flatten(EgressAgent.class)));
        onEdt(() -> {
            Hide.UI_HOOK.run(app.getMainFrame());
            return null;
        });
        assertTrue(rooms.stream().noneMatch(FindHideShowTest::visible));
        assertTrue(agents.stream().noneMatch(FindHideShowTest::visible), "occupants follow their room");

        // The Hide is undone as one step, and its rooms show again.
        onEdt(() -> {
            Undo.UI_HOOK_UNDO.run(app.getMainFrame());
            return null;
        });
        assertTrue(rooms.stream().allMatch(FindHideShowTest::visible), "undo shows them again");

        // Hide runs again on the selection left from Find; Show All then has to make visible both
        // the rooms and their occupants.
        onEdt(() -> {
            Hide.UI_HOOK.run(app.getMainFrame());
            ShowAll.UI_HOOK.run(app.getMainFrame());
            return null;
        });
        assertTrue(rooms.stream().allMatch(FindHideShowTest::visible));
        assertTrue(agents.stream().allMatch(FindHideShowTest::visible));
    }

    @Test
    void selectOccupantsOfSelectedRoom() throws Exception {
        MerlinApp app = app();
        MerlinData md = openSmallModel(dir);
        // the room at x 4..8 m holds one of the three occupants
        EgressRoom east = onEdt(() -> md.floors.getDeepMembers(EgressRoom.class).stream()
                .filter(r -> r.getOccupants().size() == 1).findFirst().orElseThrow());
        Set<Object> selected = onEdt(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                md.selection.set(east);
            }
            SelectConnectedObjs.ROOM_OCCS.run(app.getMainFrame());
            return Set.<Object>copyOf(md.selection.getSelected(Object.class));
        });
        assertEquals(Set.<Object>copyOf(east.getOccupants()), selected);
        // The set is not empty here, since it just equalled the room's one occupant.
        assertTrue(selected.iterator().next() instanceof EgressAgent);
    }

    @Test
    void filterShowsOnlyTheSelectedRoom() throws Exception {
        MerlinApp app = app();
        MerlinData md = openSmallModel(dir);
        List<EgressRoom> rooms = onEdt(() -> List.copyOf(md.floors.getDeepMembers(EgressRoom.class)));
        onEdt(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                md.selection.set(rooms.get(0));
            }
            FilterVisible.UI_HOOK.run(app.getMainFrame());
            return null;
        });
        assertTrue(visible(rooms.get(0)));
        assertTrue(!visible(rooms.get(1)), "the other room is hidden");
        // Occupants of the hidden room are hidden with it.
        assertTrue(rooms.get(1).getOccupants().stream().noneMatch(FindHideShowTest::visible));

        onEdt(() -> {
            Undo.UI_HOOK_UNDO.run(app.getMainFrame()); // the filter
            return null;
        });
        assertTrue(visible(rooms.get(1)), "undo shows it again");
    }
}
