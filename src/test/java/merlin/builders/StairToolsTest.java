package merlin.builders;

import static merlin.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.units.UnitDouble;

/** Stairs and ramps made with the one- and two-point tools. */
class StairToolsTest {

    private static List<EgressCorridor> corridors(MerlinData md) {
        // A copy of the stairs and ramps on all floors.
        return new ArrayList<>(md.floors.getDeepMembers(EgressCorridor.class));
    }

    /** A room from (0,0) to (4,4) on z = 0 and one from (9,0) to (13,4) on z = 3. */
    private static void twoLevels(MerlinApp app) {
        GeomJobs.rectRoom(app, 0, 0, 4, 4);
        // The z set here carries into the next rectRoom call, which reaches this same tool's
        // builder. It is put back to 0 afterwards so later rooms drawn with the tool land on z =
        // 0.
        RectBuilder b = GeomJobs.useTool(app, ToolNames.NEW_RECT_ROOM, RectBuilder.class);
        b.setZLoc(new UnitDouble(3, SI.METER));
        GeomJobs.rectRoom(app, 9, 0, 13, 4);
        b.setZLoc(new UnitDouble(0, SI.METER));
    }

    private static EgressRoom roomAt(MerlinData md, double z) {
        // Matches on the room's lowest z within 1e-6. Null when no room lies at that level.
        for (EgressRoom r : GeomJobs.rooms(md))
            if (Math.abs(r.getBounds().getMinZ() - z) < 1e-6)
                return r;
        return null;
    }

    @Test
    void aTwoPointStairJoinsTheRoomsOfTwoLevelsAndUndoRemovesIt() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        boolean valid = onEdt(() -> {
            twoLevels(app);
            StairBuilder b = GeomJobs.useTool(app, ToolNames.NEW_TWO_CLICK_STAIR, StairBuilder.class);
            // (4,2,0) is on the right edge of the lower room. (9,2,3) is on the left edge of the
            // upper room, 3 up.
            b.setPoint(0, new Point3d(4, 2, 0), true);
            b.commitLastPoint();
            b.setPoint(2, new Point3d(9, 2, 3), false);
            boolean ok = b.isValid();
            b.finish(app.getModelView().getRenderComp());
            return ok;
        });
        assertTrue(valid);
        List<EgressCorridor> corrs = corridors(md);
        assertEquals(1, corrs.size());
        EgressCorridor stair = corrs.get(0);
        assertTrue(stair instanceof EgressStair);
        assertSame(roomAt(md, 0), stair.getDoor1().getRoom());
        assertSame(roomAt(md, 3), stair.getDoor2().getRoom());
        // The stair rises the 3 between the two levels.
        assertEquals(3.0, stair.getBounds().getMaxZ() - stair.getBounds().getMinZ(), 1e-6);

        onEdt(() -> {
            Undo.undo(md);
            return null;
        });
        // The undo takes away the stair drawn last.
        assertEquals(0, corridors(md).size());
    }

    @Test
    void aOnePointStairRisesItsSeventeenStepsFromTheEdge() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            GeomJobs.rectRoom(app, 0, 0, 4, 4);
            StairBuilder b = GeomJobs.useTool(app, ToolNames.NEW_ONE_CLICK_STAIR, StairBuilder.class);
            b.setPoint(0, new Point3d(4, 2, 0), true);
            b.finish(app.getModelView().getRenderComp());
            return null;
        });
        List<EgressCorridor> corrs = corridors(md);
        assertEquals(1, corrs.size());
        EgressCorridor stair = corrs.get(0);
        assertNotNull(stair.getDoor1().getRoom());
        // A one-point stair has a room only at its first door.
        assertNull(stair.getDoor2().getRoom());
        // 17 steps × 7 in × 0.0254 m/in = 3.0226 m.
        assertEquals(17 * 7 * 0.0254, stair.getBounds().getMaxZ() - stair.getBounds().getMinZ(), 1e-6);
        // The stair starts at the clicked edge x = 4 and runs out of the room, not into it.
        assertEquals(4.0, stair.getBounds().getMinX(), 1e-6);
    }

    @Test
    void aTwoPointRampJoinsTheRoomsOfTwoLevels() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            twoLevels(app);
            RampBuilder b = GeomJobs.useTool(app, ToolNames.NEW_TWO_CLICK_RAMP, RampBuilder.class);
            b.setPoint(0, new Point3d(4, 2, 0), true);
            b.commitLastPoint();
            b.setPoint(2, new Point3d(9, 2, 3), false);
            b.finish(app.getModelView().getRenderComp());
            return null;
        });
        List<EgressCorridor> corrs = corridors(md);
        assertEquals(1, corrs.size());
        // A ramp is a corridor but not an EgressStair.
        assertTrue(!(corrs.get(0) instanceof EgressStair));
        assertSame(roomAt(md, 0), corrs.get(0).getDoor1().getRoom());
        assertSame(roomAt(md, 3), corrs.get(0).getDoor2().getRoom());
    }
}
