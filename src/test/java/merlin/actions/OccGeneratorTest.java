package merlin.actions;

import static merlin.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import merlin.MerlinApp;
import merlin.OccJobsModel;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.gui.OccupancyPanel;

import org.junit.jupiter.api.Test;

/** Uniform placement of Add Occupants (OccGenerator's grid) in a room only just big enough. */
class OccGeneratorTest {

    @Test
    void uniformPlacementRefinesTheGridUntilEveryoneFits() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        MerlinData md = app.getData();
        // a 1 m x 1 m room holds two occupants; the first grid that has two points keeps one of
        // them too close to a wall
        EgressRoom room = OccJobsModel.room(0, 0, 1, 1).get(0);
        onEdt(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                md.selection.set(new Object[] { room });
            }
            return null;
        });
        // The occupancy panel is set to a constant count of two before OK, so the uniform
        // placement must place both.
        List<String> dialogs = OccJobsModel.runAnswering(() -> UIHook.run(app.getMainFrame(), "test", AddOccupants.UI_HOOK.getMerOp(), 0), dlg -> {
            OccJobsModel.find(dlg, OccupancyPanel.class).set(new ConstOccCount(2), 0, md);
            OccJobsModel.ok(dlg);
        });
        // only the occupancy dialog: no "Could not uniformly place" prompt
        assertEquals(1, dialogs.size(), dialogs.toString());
        List<EgressAgent> agents = new ArrayList<>(md.agents.getDeepMembers(EgressAgent.class));
        assertEquals(2, agents.size());
        // Both occupants must lie in the small room, not just somewhere in the model.
        for (EgressAgent a : agents)
            assertSame(room, a.getRoom());
    }
}
