package merlin.mv.tools;

import static merlin.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.builders.GeomJobs;
import merlin.builders.OccTargetBuilder;
import merlin.builders.ToolNames;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccTarget;
import merlin.mv.ModelView;

import org.junit.jupiter.api.Test;

import thunderheadeng.scene3d.navtools.CursorTool;

/** Clicks in the model view and on the buttons that start its tools, as a user makes them. */
class ModelViewClicksTest {

    @Test
    void eachClickOfTheOccupantTargetToolInARoomMakesATarget() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            ModelView mv = ToolClicks.roomInView(app);
            GeomJobs.useTool(app, ToolNames.ADD_SINGLE_OCC_LOC, OccTargetBuilder.class);
            for (Point3d p : new Point3d[] { new Point3d(2, 2, 0), new Point3d(5, 5, 0), new Point3d(8, 3, 0) })
                ToolClicks.click((CursorTool) mv.getTools().getCurrentTool(), mv, p, MouseEvent.BUTTON1);
            return null;
        });
        assertEquals(3, md.occTargets.getDeepMembers(OccTarget.class).size());
    }
}
