package merlin.builders;

import static merlin.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import merlin.MerlinApp;
import merlin.OccJobsModel;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.units.UnitPoint3D;

/**
 * The occupant tool places an occupant in the room under its point.
 */
class AgentDropperTest {

    @Test
    void theOccupantToolPlacesAnOccupantInTheRoomAndUndoRemovesIt() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        // The room is 5 x 4 at the origin, so (2, 2) lies inside it.
        List<EgressRoom> rooms = OccJobsModel.room(0, 0, 5, 4);
        assertEquals(1, rooms.size());
        AgentDropper dropper = OccJobsModel.toolProps(ToolNames.DRAW_OCCUPANT, AgentDropper.class);
        MerlinData md = app.getData();
        onEdt(() -> {
            dropper.setLocation(new UnitPoint3D(2, 2, 0, SI.METER));
            // Setting the location resolves the room under the point.
            assertSame(rooms.get(0), dropper.getRoom());
            dropper.createAndAddAgent(app.getMainFrame());
            return null;
        });
        List<EgressAgent> agents = List.copyOf(md.agents.getDeepMembers(EgressAgent.class));
        assertEquals(1, agents.size());
        assertSame(rooms.get(0), agents.get(0).getRoom());
        onEdt(() -> {
            Undo.undo(md);
            return null;
        });
        assertTrue(md.agents.getDeepMembers(EgressAgent.class).isEmpty());
    }
}
