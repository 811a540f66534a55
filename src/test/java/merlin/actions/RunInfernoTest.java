package merlin.actions;

import static merlin.EditorTestSupport.app;
import static merlin.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.EditorTestSupport.EdtCall;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.AEgressComp;
import merlin.gui.RunSimDlg;
import merlin.io.SmallModel;
import thunderheadeng.gui.WarningDlg;

/** Check, run and debug a simulation from the editor: each run ends at the licence check. */
public class RunInfernoTest {

    @TempDir
    Path dir;

    /** Writes the small model into the test's folder and opens it in the editor, as Open does. */
    public static MerlinData openSmallModel(Path dir) throws Exception {
        File f = SmallModel.write(dir.resolve("small.pth").toFile());
        MerlinApp app = app();
        return onEdt(() -> {
            assertTrue(Open.open(app, app.getData(), f.getPath()));
            return app.getData();
        });
    }

    public static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
        return waitForWindow(type, w -> true);
    }

    public static <T extends Window> T waitForWindow(Class<T> type, Predicate<T> test) throws Exception {
        for (int i = 0; i < 300; i++) {
            Optional<Window> w = onEdt(() -> Arrays.stream(Window.getWindows())
                    .filter(x -> type.isInstance(x) && x.isShowing() && test.test(type.cast(x))).findFirst());
            if (w.isPresent())
                return type.cast(w.get());
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown, but " + onEdt(() -> Arrays.stream(Window.getWindows())
                .filter(Window::isShowing).map(w -> w instanceof Dialog ? ((Dialog) w).getTitle() : w.getName())
                .collect(Collectors.toList())));
    }

    /** Picks file in the file chooser the running action shows, as the user would. */
    public static void answerFileChooser(File file) throws Exception {
        JDialog dlg = waitForWindow(JDialog.class, d -> find(d, JFileChooser.class) != null);
        onEdt(() -> {
            JFileChooser fc = find(dlg, JFileChooser.class);
            fc.setSelectedFile(file);
            fc.approveSelection();
            return null;
        });
    }

    public static <T extends Component> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k))
                return type.cast(k);
            if (k instanceof Container) {
                T found = find((Container) k, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The button of the container with the text. */
    public static AbstractButton button(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
                return (AbstractButton) k;
            if (k instanceof Container) {
                AbstractButton b = button((Container) k, text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    public static void waitFor(String what, EdtCall<Boolean> test) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (onEdt(test))
                return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private String runToEnd(UIHook hook) throws Exception {
        MerlinApp app = app();
        openSmallModel(dir);
        // no results viewer after the run: it is a separate native program
        onEdt(() -> {
            app.setPreference(RunSimDlg.PREF_SHOW_RESULTS, "false");
            return null;
        });
        // an error dialog would block the event thread, so the run is not waited for here
        EventQueue.invokeLater(() -> hook.run(app.getMainFrame()));
        RunSimDlg dlg = waitForWindow(RunSimDlg.class);
        String log = "";
        for (int i = 0; i < 300 && !log.contains("license manager"); i++) {
            Thread.sleep(100);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            onEdt(() -> {
                dlg.writeLogText(new PrintStream(out, true, StandardCharsets.UTF_8));
                return null;
            });
            log = out.toString(StandardCharsets.UTF_8);
        }
        for (int i = 0; i < 100 && RunInferno.COUNT.get() > 0; i++)
            Thread.sleep(100);
        onEdt(() -> {
            dlg.dispose();
            return null;
        });
        return log;
    }

    @Test
    void runWritesInputBesideModelAndStopsAtLicence() throws Exception {
        String log = runToEnd(RunInferno.UI_HOOK_RUN);
        assertTrue(log.contains("Unable to start license manager."), log);
        assertEquals(0, RunInferno.COUNT.get());
        // the simulator input and its meta files, next to the model
        String txt = Files.readString(dir.resolve("small.txt"));
        assertFalse(txt.isBlank());
        assertTrue(Files.exists(dir.resolve("small_views.json")));
    }

    /**
     * The debug view draws with LWJGL, whose native library the installed program ships beside it:
     * here it comes out of the natives jar on the class path.
     */
    private static void unpackDebugViewNatives(Path dir) throws Exception {
        String lib = System.mapLibraryName(System.getProperty("os.arch").contains("64") ? "lwjgl64" : "lwjgl");
        try (InputStream in = ClassLoader.getSystemResourceAsStream(lib)) {
            assertNotNull(in, lib + " on the class path");
            Files.copy(in, dir.resolve(lib));
        }
        System.setProperty("org.lwjgl.librarypath", dir.toString());
    }

    @Test
    void debugRunStopsAtLicence(@TempDir Path natives) throws Exception {
        if (System.getProperty("org.lwjgl.librarypath") == null)
            unpackDebugViewNatives(natives);
        String log = runToEnd(RunInferno.UI_HOOK_DEBUG);
        assertTrue(log.contains("Unable to start license manager."), log);
        assertTrue(Files.exists(dir.resolve("small.txt")));
    }

    @Test
    void checkRefusesModelWithoutExit() throws Exception {
        MerlinApp app = app();
        MerlinData md = openSmallModel(dir);
        onEdt(() -> {
            md.getAllExits().forEach(d -> ((AEgressComp) d).setEnabled(false));
            return null;
        });
        // the check waits on the error dialog, so the run is started without waiting for it
        EventQueue.invokeLater(() -> RunInferno.UI_HOOK_RUN.run(app.getMainFrame()));
        @SuppressWarnings("rawtypes")
        WarningDlg dlg = waitForWindow(WarningDlg.class);
        String first = onEdt(() -> {
            JTable table = dlg.getTable();
            assertNotNull(table);
            assertEquals(1, table.getRowCount());
            String msg = String.valueOf(table.getValueAt(0, 0));
            dlg.dispose();
            return msg;
        });
        assertEquals("Simulation requires at least one exit door.", first);
        Thread.sleep(500);
        assertFalse(Files.exists(dir.resolve("small.txt")), "no input is written for a model with errors");
        assertEquals(0, RunInferno.COUNT.get());
    }
}
