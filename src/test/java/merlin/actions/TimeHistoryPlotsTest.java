package merlin.actions;

import static merlin.EditorTestSupport.app;
import static merlin.EditorTestSupport.onEdt;
import static merlin.actions.RunInfernoTest.openSmallModel;
import static merlin.actions.RunInfernoTest.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import common.PathfinderLM;
import inferno.sim.Engine;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.Plot2dDlg;
import thunderheadeng.gui.CkBoxListPanel;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/** Results > Door Flow Rates plots the door history a run of the model wrote beside it. */
class TimeHistoryPlotsTest {

    @TempDir
    Path dir;

    /** A licence that is granted: test code only, put into the engine the test prepared. */
    private static class TestLicense extends PathfinderLM {
        @Override
        public boolean startFromPrefs(TeciProps prefs, TypedProp<String> dirProp, TypedProp<String> serverProp) {
            return true;
        }

        @Override
        public boolean isAuthorized() {
            return true;
        }
    }

    private static List<Component> all(Container c, List<Component> out) {
        for (Component k : c.getComponents()) {
            out.add(k);
            if (k instanceof Container)
                all((Container) k, out);
        }
        return out;
    }

    @Test
    void doorFlowPlotListsTheModelsDoors() throws Exception {
        MerlinApp app = app();
        MerlinData md = openSmallModel(dir);
        // the engine the editor prepares for Run Simulation, run behind a test licence
        Engine engine = onEdt(() -> RunInferno.prepareEngine(app, md, null, false).engine);
        Field license = Engine.class.getDeclaredField("d_license");
        license.setAccessible(true);
        license.set(engine, new TestLicense());
        engine.run(new TeciProps());
        engine.waitUntilFinished(20);
        assertTrue(Files.isRegularFile(dir.resolve("small_doors.csv")));

        onEdt(() -> {
            TimeHistoryPlots.UI_HOOK_DOOR_FLOW.run(app.getMainFrame());
            return null;
        });
        Plot2dDlg plot = waitForWindow(Plot2dDlg.class);
        List<String> series = onEdt(() -> {
            CkBoxListPanel list = RunInfernoTest.find(plot, CkBoxListPanel.class);
            List<String> names = all(list, new ArrayList<>()).stream().filter(k -> k instanceof JCheckBox)
                    .map(k -> ((JCheckBox) k).getText()).collect(Collectors.toList());
            plot.dispose();
            return names;
        });
        List<String> doors = onEdt(() -> md.floors.getDeepMembers(merlin.data.egress.geom.EgressDoor.class).stream()
                .map(d -> d.getName()).collect(Collectors.toList()));
        // one series per door, named by its floor and name
        assertEquals(doors.size(), series.size(), series.toString());
        assertTrue(doors.stream().allMatch(d -> series.stream().anyMatch(n -> n.endsWith("->" + d))), series + " lists " + doors);
    }
}
