package merlin.actions;

import static merlin.EditorTestSupport.app;
import static merlin.EditorTestSupport.onEdt;
import static merlin.actions.RunInfernoTest.openSmallModel;
import static merlin.actions.RunInfernoTest.waitFor;
import static merlin.actions.RunInfernoTest.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import common.PathfinderLM;
import inferno.sim.Engine;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.RunSimDlg;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/** Simulation > Resume Simulation restarts from a snapshot of an earlier run, and stops at the licence check. */
class ResumeInfernoTest {

    @TempDir
    Path dir;

    /** A licence that is granted: test code only, for the run that writes the snapshot. */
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

    @Test
    void resumeFromSnapshotStopsAtLicence() throws Exception {
        MerlinApp app = app();
        MerlinData md = openSmallModel(dir);
        Engine engine = onEdt(() -> {
            md.simParams.dtSnapshot = new UnitDouble(1.0, SI.SECOND);
            return RunInferno.prepareEngine(app, md, null, false).engine;
        });
        Field license = Engine.class.getDeclaredField("d_license");
        license.setAccessible(true);
        license.set(engine, new TestLicense());
        engine.run(new TeciProps());
        engine.waitUntilFinished(20);
        assertTrue(Files.isRegularFile(dir.resolve("small.snapshot")));

        onEdt(() -> {
            app.setPreference(RunSimDlg.PREF_SHOW_RESULTS, "false");
            return null;
        });
        // the resumed engine's messages go to the program's log
        List<String> logged = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(String.valueOf(record.getMessage()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("").addHandler(handler);
        EventQueue.invokeLater(() -> ResumeInferno.UI_HOOK.run(app.getMainFrame()));
        guiDialog choose = waitForWindow(guiDialog.class, d -> "Choose Snapshot".equals(d.getTitle()));
        onEdt(() -> {
            choose.getButton(guiDialog.OK).doClick();
            return null;
        });
        RunSimDlg dlg = waitForWindow(RunSimDlg.class);
        waitFor("the licence check", () -> logged.stream().anyMatch(m -> m.contains("Unable to start license manager.")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        onEdt(() -> {
            dlg.writeLogText(new PrintStream(out, true, StandardCharsets.UTF_8));
            return null;
        });
        String log = out.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("Opening simulation snapshot...") && log.contains("running simulation"), log);
        waitFor("the run to end", () -> RunInferno.COUNT.get() == 0);
        Logger.getLogger("").removeHandler(handler);
        onEdt(() -> {
            dlg.dispose();
            return null;
        });
    }
}
