package merlin.actions;

import static merlin.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import merlin.MerlinApp;
import merlin.builders.GeomJobs;
import merlin.builders.RectBuilder;
import merlin.builders.ToolNames;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.gui.FloorComboBox;
import merlin.gui.FloorComboModel;
import merlin.gui.NewFloorDlg;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;

/** New floor, active floor and floors made when rooms are drawn at new heights. */
class FloorsTest {

    /**
     * Only direct members, so each entry is one floor.
     */
    private static List<Floor> floors(MerlinData md) {
        return new ArrayList<>(md.floors.getMembers(Floor.class));
    }

    /**
     * A room's height is the bottom of its bounds.
     */
    private static double z(EgressRoom room) {
        return room.getBounds().getMinZ();
    }

    @Test
    void aNewFloorFromItsDialogBecomesActiveAndTakesTheNextRoom() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            // The dialog is still showing when the hook returns, so it is found among the open
            // windows and confirmed here.
            NewFloor.UI_HOOK.run(app.getModelView().getRenderComp());
            for (Window w : Window.getWindows()) {
                if (w.isVisible() && w instanceof NewFloorDlg) {
                    NewFloorDlg dlg = (NewFloorDlg) w;
                    dlg.setFloorLoc(new UnitDouble(3, SI.METER));
                    dlg.getButton(guiDialog.OK).doClick();
                }
            }
            return null;
        });
        // The ground floor plus the new one at 3 m.
        assertEquals(2, floors(md).size());
        assertEquals(3.0, md.activeFloor().getWorkingZ().getValue(SI.METER), 1e-9);
        onEdt(() -> {
            GeomJobs.rectRoom(app, 0, 0, 4, 4);
            return null;
        });
        EgressRoom room = GeomJobs.rooms(md).get(0);
        assertEquals(3.0, z(room), 1e-9);
        assertTrue(md.activeFloor().getDeepMembers(EgressRoom.class).contains(room));
    }

    @Test
    void setActiveFloorMovesTheWorkingPlaneBack() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        Floor ground = md.activeFloor();
        onEdt(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                // The floor is created inside a write lock and wrapped as one undo step, as the
                // menu action does.
                Undo.begin("New Floor");
                NewFloor.createFloor(md, new UnitDouble(4, SI.METER), true, false);
                Undo.end(md);
            }
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                // SetActiveFloor acts on the selection, so the ground floor is selected first.
                md.selection.set(ground);
            }
            SetActiveFloor.UI_HOOK.run(app.getModelView().getRenderComp());
            GeomJobs.rectRoom(app, 0, 0, 2, 2);
            return null;
        });
        assertSame(ground, md.activeFloor());
        // A room drawn after switching back lies at the ground's 0 m, not the 4 m of the newer
        // floor.
        assertEquals(0.0, z(GeomJobs.rooms(md).get(0)), 1e-9);
    }

    @Test
    void theMainToolbarsFloorChooserSetsTheActiveFloorAndShowsAll() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        Floor ground = md.activeFloor();
        onEdt(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                Undo.begin("New Floor");
                NewFloor.createFloor(md, new UnitDouble(4, SI.METER), true, false);
                Undo.end(md);
            }
            GeomJobs.rectRoom(app, 0, 0, 2, 2);
            return null;
        });
        Floor upper = md.activeFloor();
        EgressRoom upperRoom = GeomJobs.rooms(md).get(0);
        FloorComboBox chooser = onEdt(() -> {
            // Breadth-first search of the main frame; it throws if no FloorComboBox exists.
            List<Component> comps = new ArrayList<>(List.of(app.getMainFrame().getContentPane()));
            while (!(comps.get(0) instanceof FloorComboBox))
                if (comps.remove(0) instanceof Container c)
                    comps.addAll(List.of(c.getComponents()));
            return (FloorComboBox) comps.get(0);
        });
        onEdt(() -> {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < chooser.getModel().getSize(); i++)
                items.add(chooser.getModel().getElementAt(i));
            // Floors are listed upper first, then a separator and the Show All entry.
            assertEquals(List.of(upper, ground, FloorComboModel.SEPARATOR, FloorComboModel.SHOW_ALL), items);
            // Choosing a floor makes it active and hides rooms on other floors.
            chooser.setSelectedItem(ground);
            return null;
        });
        assertSame(ground, md.activeFloor());
        assertFalse(md.isVisible(upperRoom));
        onEdt(() -> {
            // Show All makes the hidden upper room visible again.
            chooser.setSelectedItem(FloorComboModel.SHOW_ALL);
            return null;
        });
        assertTrue(md.isVisible(upperRoom));
    }

    @Test
    void aRoomDrawnAtANewHeightGetsItsOwnFloor() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            GeomJobs.rectRoom(app, 0, 0, 4, 4);
            RectBuilder b = GeomJobs.useTool(app, ToolNames.NEW_RECT_ROOM, RectBuilder.class);
            b.setZLoc(new UnitDouble(3, SI.METER));
            // No floor exists at 3 m, so drawing there makes one.
            GeomJobs.rectRoom(app, 0, 0, 4, 4);
            return null;
        });
        List<Floor> floors = floors(md);
        assertEquals(2, floors.size());
        for (Floor f : floors) {
            assertEquals(1, f.getDeepMembers(EgressRoom.class).size());
            // Each floor's working height equals the height of its single room.
            assertEquals(f.getWorkingZ().getValue(SI.METER), z(f.getDeepMembers(EgressRoom.class).iterator().next()), 1e-9);
        }
    }
}
