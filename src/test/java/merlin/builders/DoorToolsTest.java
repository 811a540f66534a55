package merlin.builders;

import static merlin.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import merlin.MerlinApp;
import merlin.actions.AddDoorsForRoomEdges;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.units.UnitPoint3D;

/** Doors placed with the door tool and made for a room's edges. */
class DoorToolsTest {

    static List<EgressDoor> doors(MerlinData md) {
        return new ArrayList<>(md.floors.getDeepMembers(EgressDoor.class));
    }

    /**
     * A single point on a room edge sets the door.
     */
    private static void door(MerlinApp app, double x, double y) {
        DoorBuilder b = GeomJobs.useTool(app, ToolNames.DRAW_DOOR, DoorBuilder.class);
        b.setP1(new UnitPoint3D(x, y, 0, SI.METER));
        b.addDoor(app.getModelView().getRenderComp());
    }

    @Test
    void aDoorOnASharedEdgeJoinsBothRoomsAndAnOuterDoorIsAnExit() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            GeomJobs.rectRoom(app, 0, 0, 4, 4);
            GeomJobs.rectRoom(app, 4, 0, 8, 4);
            // The point (4, 2) lies on the edge the two rooms share.
            door(app, 4, 2);
            return null;
        });
        List<EgressDoor> doors = doors(md);
        assertEquals(1, doors.size());
        EgressDoor inner = doors.get(0);
        assertNotNull(inner.getRoom1());
        assertNotNull(inner.getRoom2());
        // The two sides must be different rooms.
        assertNotSame(inner.getRoom1(), inner.getRoom2());

        onEdt(() -> {
            // The point (8, 2) lies on the outer edge, with no room beyond it.
            door(app, 8, 2);
            return null;
        });
        doors = doors(md);
        assertEquals(2, doors.size());
        // The order of the doors list is not relied on.
        EgressDoor exit = doors.get(0) == inner ? doors.get(1) : doors.get(0);
        assertNotNull(exit.getRoom1());
        // An exit has only its first room.
        assertNull(exit.getRoom2());

        onEdt(() -> {
            Undo.undo(md);
            return null;
        });
        // Undo removes only the last door.
        assertEquals(1, doors(md).size());
    }

    @Test
    void doorsForRoomEdgesPutsADoorOnEachEdgeOfTheSelectedRoom() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            // The 4 x 3 room has four edges.
            GeomJobs.rectRoom(app, 0, 0, 4, 3);
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                md.selection.set(GeomJobs.rooms(md));
            }
            AddDoorsForRoomEdges.UI_HOOK.run(app.getModelView().getRenderComp());
            return null;
        });
        // There is one door per edge.
        assertEquals(4, doors(md).size());
    }
}
