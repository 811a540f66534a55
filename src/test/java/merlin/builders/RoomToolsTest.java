package merlin.builders;

import static merlin.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.vecmath.Point2d;

import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.MerlinData;

import org.junit.jupiter.api.Test;

/** Rooms drawn with the editor's room and wall tools. */
class RoomToolsTest {

    @Test
    void aRectangleDrawnWithTheRoomToolBecomesARoomAndUndoRemovesIt() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            GeomJobs.rectRoom(app, 0, 0, 4, 3);
            return null;
        });
        assertEquals(1, GeomJobs.rooms(md).size());
        // 4 × 3 = 12.
        assertEquals(12.0, GeomJobs.totalArea(md), 1e-6);
        onEdt(() -> {
            Undo.undo(md);
            return null;
        });
        assertEquals(0, GeomJobs.rooms(md).size());
    }

    @Test
    void aPolygonDrawnWithThePolygonToolBecomesARoom() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            // An L shape: the 4 × 4 square less the 2 × 2 notch from (2,2) to (4,4), so 16 − 4 =
            // 12.
            GeomJobs.polyRoom(app, 0, 0, 4, 0, 4, 2, 2, 2, 2, 4, 0, 4);
            return null;
        });
        assertEquals(1, GeomJobs.rooms(md).size());
        assertEquals(12.0, GeomJobs.totalArea(md), 1e-6);
    }

    @Test
    void aRoomDrawnOverAnotherIsCutOutOfIt() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            GeomJobs.rectRoom(app, 0, 0, 4, 4);
            // Overlaps the first room for x 2 to 4. The first room is cut to 2 × 4 = 8, plus 16,
            // gives 24 and not 32.
            GeomJobs.rectRoom(app, 2, 0, 6, 4);
            return null;
        });
        assertEquals(2, GeomJobs.rooms(md).size());
        assertEquals(24.0, GeomJobs.totalArea(md), 1e-6);
    }

    @Test
    void aThickWallAcrossARoomCutsItInTwo() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            GeomJobs.rectRoom(app, 0, 0, 10, 4);
            WallSubBuilder wall = GeomJobs.useTool(app, ToolNames.ADD_THICK_WALL, WallSubBuilder.class);
            wall.setWidth(0.5);
            // The wall runs from y = −1 to 5, past the room's 0 to 4, so it crosses the room
            // fully.
            wall.setPoint1(new Point2d(5, -1));
            wall.setPoint2(new Point2d(5, 5));
            wall.finish(app.getModelView().getRenderComp());
            return null;
        });
        assertEquals(2, GeomJobs.rooms(md).size());
        // The room is 10 × 4 = 40. The wall removes 0.5 wide × 4 deep = 2.
        assertEquals(40.0 - 0.5 * 4, GeomJobs.totalArea(md), 1e-6);
    }
}
