package merlin.builders;

import static merlin.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.OccJobsModel;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.attractors.Attractor;

import org.junit.jupiter.api.Test;

/** The occupant-target and trigger (attractor) tools: a click in a room adds one there. */
class TargetAttractorTest {

    @Test
    void theOccupantTargetToolAddsATargetInTheRoom() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        MerlinData md = app.getData();
        // The first room of the 5 × 5 square. The points set below lie inside it.
        EgressRoom room = OccJobsModel.room(0, 0, 5, 5).get(0);
        OccTargetBuilder builder = OccJobsModel.toolProps(ToolNames.ADD_SINGLE_OCC_LOC, OccTargetBuilder.class);
        onEdt(() -> {
            // An upward normal and a point on the room's floor, as a click on the room gives.
            builder.setLocation(room, new Vector3d(0, 0, 1), new Point3d(2, 3, 0));
            assertTrue(builder.isValid());
            builder.create(app.getMainFrame());
            return null;
        });
        // The targets on all levels of the model's target tree.
        List<OccTarget> targets = new ArrayList<>(md.occTargets.getDeepMembers(OccTarget.class));
        assertEquals(1, targets.size());
        // The target belongs to the room that was clicked.
        assertSame(room, targets.get(0).getRoom());
        onEdt(() -> {
            Undo.undo(md);
            return null;
        });
        // One undo takes away the one target added.
        assertTrue(md.occTargets.getDeepMembers(OccTarget.class).isEmpty());
    }

    @Test
    void theTriggerToolAddsAnAttractorInTheRoom() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        MerlinData md = app.getData();
        EgressRoom room = OccJobsModel.room(0, 0, 5, 5).get(0);
        AttractorBuilder builder = OccJobsModel.toolProps(ToolNames.ADD_ATTRACTOR, AttractorBuilder.class);
        onEdt(() -> {
            // (1,4,0) is inside the 0 to 5 square, on its floor.
            builder.setLocation(room, new Vector3d(0, 0, 1), new Point3d(1, 4, 0));
            assertTrue(builder.isValid());
            builder.create(app.getMainFrame());
            return null;
        });
        List<Attractor> attractors = new ArrayList<>(md.attractors.getDeepMembers(Attractor.class));
        assertEquals(1, attractors.size());
        // The attractor belongs to the room that was clicked.
        assertSame(room, attractors.get(0).getRoom());
        onEdt(() -> {
            Undo.undo(md);
            return null;
        });
        // One undo takes away the one attractor added.
        assertTrue(md.attractors.getDeepMembers(Attractor.class).isEmpty());
    }
}
