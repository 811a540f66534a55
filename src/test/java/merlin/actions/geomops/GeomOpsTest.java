package merlin.actions.geomops;

import static merlin.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.swing.JOptionPane;

import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.builders.GeomJobs;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

import org.junit.jupiter.api.Test;

/** Merge, subtract, separate and clean-up of rooms, run as their menu items run them. */
class GeomOpsTest {

    /**
     * The selection is changed only under the model's write lock.
     */
    private static void select(MerlinData md, Object... objs) {
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            md.selection.set(objs);
        }
    }

    @Test
    void mergeJoinsTwoRoomsThatShareAnEdgeAndUndoSplitsThemAgain() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            GeomJobs.rectRoom(app, 0, 0, 4, 4);
            // Here the arguments are corners. The two 4 x 4 rooms touch along x = 4.
            GeomJobs.rectRoom(app, 4, 0, 8, 4);
            select(md, GeomJobs.rooms(md).toArray());
            MergeGeom.UI_HOOK.run(app.getModelView().getRenderComp());
            return null;
        });
        assertEquals(1, GeomJobs.rooms(md).size());
        // The merged room keeps both areas: 16 + 16 = 32.
        assertEquals(32.0, GeomJobs.totalArea(md), 1e-6);
        onEdt(() -> {
            Undo.undo(md);
            return null;
        });
        assertEquals(2, GeomJobs.rooms(md).size());
    }

    @Test
    void subtractWithDeleteRemovesTheSecondRoom() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            GeomJobs.rectRoom(app, 0, 0, 4, 4);
            GeomJobs.rectRoom(app, 1, 1, 3, 3);
            List<EgressRoom> rooms = GeomJobs.rooms(md);
            // The outer room is picked by area (16 against 4), so the order of the room list is
            // not relied on.
            EgressRoom outer = rooms.get(0).getRoomArea() > 10 ? rooms.get(0) : rooms.get(1);
            // The selection order matters: the room to keep comes first, the room to subtract
            // second.
            select(md, outer, rooms.get(0) == outer ? rooms.get(1) : rooms.get(0));
            // The answer is queued before the run, since the dialog comes up inside it. YES is the
            // answer that deletes the second room.
            GeomJobs.answerNextDialog(JOptionPane.YES_OPTION);
            SubtractGeom.UI_HOOK.run(app.getModelView().getRenderComp());
            return null;
        });
        assertEquals(1, GeomJobs.rooms(md).size());
        // The 4 x 4 room less the 2 x 2 hole gives 16 - 4 = 12.
        assertEquals(12.0, GeomJobs.totalArea(md), 1e-6);
    }

    @Test
    void separateSplitsARoomOfTwoDisjointParts() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            // The parts span 0..4 and 6..8, with a gap between x = 4 and 6. Their areas are 16 + 8
            // = 24.
            select(md, GeomJobs.roomOfRects(md, 0, 0, 4, 4, 6, 0, 2, 4));
            SeparateGeom.UI_HOOK.run(app.getModelView().getRenderComp());
            return null;
        });
        assertEquals(2, GeomJobs.rooms(md).size());
        assertEquals(24.0, GeomJobs.totalArea(md), 1e-6);
    }
}
