package merlin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.Timer;

import merlin.EditorTestSupport;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.io.SmallModel;
import merlin.mv.ModelView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.gui.CrashCatcher;

/**
 * The editor's file jobs as the File menu runs them: new, open, save and save-as a model, the
 * autosave written while a model has unsaved changes, and recovering a model from it after a
 * crash.
 */
class ModelFileJobsTest {

    private MerlinApp app;
    private MerlinData md;

    /**
     * The editor is shared between tests, so each test starts from its default preferences and a
     * new empty model.
     */
    @BeforeEach
    void editor() throws Exception {
        app = EditorTestSupport.app();
        md = app.getData();
        // the editor's own preferences (a model fixture may have installed others)
        MerlinPrefs.installAlternate(null);
        EditorTestSupport.onEdt(() -> New.newModel(app, md));
    }

    /** Runs a File-menu action as its menu item does, with no confirmation asked. */
    private static void run(MerlinOp op) throws Exception {
        EditorTestSupport.onEdt(() -> {
            UIHook.run(null, op.getClass().getSimpleName(), op, 0);
            return null;
        });
    }

    /** Answers the next file chooser that opens with the given file, as a user picking it. */
    private static void chooseInNextFileDialog(File file) {
        whenDialogShows(dlg -> {
            JFileChooser fc = find(dlg, JFileChooser.class);
            // A dialog without a file chooser returns false, so polling continues until a chooser
            // appears.
            if (fc == null)
                return false;
            fc.setSelectedFile(file);
            fc.approveSelection();
            return true;
        });
    }

    /**
     * Returns true once the dialog has been answered, which stops the polling.
     */
    interface DialogHandler {
        boolean handle(JDialog dlg);
    }

    /** Polls (on the event thread, which modal dialogs keep pumping) for a showing dialog to handle. */
    private static void whenDialogShows(DialogHandler handler) {
        // The timer must be started before the action that opens the dialog, because that action
        // blocks on the event thread until the dialog closes.
        Timer t = new Timer(100, null);
        t.addActionListener(e -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && handler.handle((JDialog) w)) {
                    // Stopped before returning, so each handler answers only one dialog.
                    t.stop();
                    return;
                }
        });
        t.start();
    }

    /**
     * Depth-first search that may match c itself. Returns the first component of the type, or null
     * if there is none.
     */
    private static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c))
            return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static MerlinData read(String file) throws Exception {
        // The task runner runs each task at once on the calling thread, so the returned data is
        // fully loaded. A fresh MerlinIO reads what is on disk, not the open model.
        return new MerlinIO().openModel(null, file, (tp, task) -> task.run(), new MerlinOIS.DecisionMaker()).data;
    }

    private static int rooms(MerlinData m) {
        return m.floors.getDeepMembers(EgressRoom.class).size();
    }

    private static int occupants(MerlinData m) {
        return m.agents.getDeepMembers(EgressAgent.class).size();
    }

    /** Deletes one occupant as the Delete action does once confirmed. */
    private void deleteOneOccupant() throws Exception {
        // Removes whichever occupant comes first in the deep member order.
        EditorTestSupport.onEdt(() -> Delete.uiDelete(app, md,
                List.of(md.agents.getDeepMembers(EgressAgent.class).iterator().next()), false));
    }

    private List<String> recentFiles() {
        List<String> tips = new ArrayList<>();
        // The tooltip of each recent-files item holds the full path that the assertions compare
        // against.
        for (Component c : app.getMruMenu().getMenuComponents())
            tips.add(((JMenuItem) c).getToolTipText());
        return tips;
    }

    @Test
    void newOpenSaveAndSaveAsAModel(@TempDir Path dir) throws Exception {
        String file = SmallModel.write(dir.resolve("small.pth").toFile()).getPath();
        // Writing the model may install other preferences, so the editor's own are put back, as in
        // the setup.
        MerlinPrefs.installAlternate(null);

        // Open (the file named as the open dialog would hand it on)
        assertTrue(EditorTestSupport.onEdt(() -> Open.open(app, md, file)));
        assertEquals(2, rooms(md));
        assertEquals(3, occupants(md));
        assertEquals(file, md.filename);
        assertFalse(md.modified);
        assertEquals(file, recentFiles().get(0));
        // The title starts with the file name. From the next step on, a '*' after the name marks
        // unsaved changes.
        assertTrue(app.getMainFrame().getTitle().startsWith("small.pth - "));

        // an edit marks the model modified; Save writes it back to its own file
        deleteOneOccupant();
        assertTrue(md.modified);
        assertTrue(app.getMainFrame().getTitle().startsWith("small.pth* - "));
        run(new Save());
        assertFalse(md.modified);
        // The small model has three occupants, and one was deleted before saving.
        assertEquals(2, occupants(read(file)));

        // Save As writes to the file picked in the save dialog, which becomes the model's file
        File copy = dir.resolve("copy.pth").toFile();
        // Armed before the action, because Save As shows its dialog inside run and waits there.
        chooseInNextFileDialog(copy);
        run(new SaveAs());
        assertEquals(copy.getPath(), md.filename);
        assertEquals(2, occupants(read(copy.getPath())));
        assertEquals(copy.getPath(), recentFiles().get(0));

        // New: an empty, unnamed, unmodified model that cannot be undone into the old one
        run(new New());
        assertEquals(0, rooms(md));
        assertEquals(0, occupants(md));
        assertNull(md.filename);
        assertFalse(md.modified);
        assertFalse(Undo.canUndo());

        // Open through the open dialog
        chooseInNextFileDialog(new File(file));
        run(new Open());
        assertEquals(file, md.filename);
        assertEquals(2, occupants(md));
    }

    @Test
    void aModelOpensWhileTheTopViewShows(@TempDir Path dir) throws Exception {
        String file = SmallModel.write(dir.resolve("small.pth").toFile()).getPath();
        ModelView mv = app.getModelView();
        try {
            assertTrue(EditorTestSupport.onEdt(() -> {
                mv.setMainCamera(mv.getPredefCamera(ModelView.CAM_TOP));
                return Open.open(app, md, file);
            }));
            assertEquals(2, rooms(md));
        } finally {
            EditorTestSupport.onEdt(() -> {
                mv.setMainCamera(mv.getPredefCamera(ModelView.CAM_PERSP));
                return null;
            });
        }
    }

    @Test
    void autosaveWhileModifiedAndRecoveryAfterACrash(@TempDir Path dir) throws Exception {
        String file = SmallModel.write(dir.resolve("work.pth").toFile()).getPath();
        MerlinPrefs.installAlternate(null);
        EditorTestSupport.onEdt(() -> {
            MerlinApp.setPref(MerlinPrefs.BACKUP_AUTOSAVE, true);
            MerlinApp.setPref(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, 1.0 / 60.0); // a second
            MerlinApp.setPref(MerlinPrefs.BACKUP_BACKUPONOPEN, true);
            MerlinApp.setPref(CrashCatcher.PROP_INFO_NAG, false);
            return null;
        });
        try {
            assertTrue(EditorTestSupport.onEdt(() -> Open.open(app, md, file)));
            // opening makes a backup copy of the file
            assertTrue(new File(dir.toFile(), "work_backup.pth").isFile());

            deleteOneOccupant();
            File autosave = new File(dir.toFile(), "work_autosave.pth");
            // Waits up to 100 × 100 ms = 10 s for the autosave timer to write the file.
            for (int i = 0; i < 100 && !autosave.isFile(); i++)
                Thread.sleep(100);
            assertTrue(autosave.isFile(), "no autosave written");
            Thread.sleep(300);  // let a write in progress end
            // The autosave holds the edited model: three occupants less the one deleted.
            assertEquals(2, occupants(read(autosave.getPath())));

            // a crash: the log goes beside the model and names the autosave file
            new CrashCatcher(app, merlin.CrashHandler.INSTANCE, merlin.AdditionalLogParams.INSTANCE)
                    .report(null, "test crash", Thread.currentThread(), new IllegalStateException("boom"));
            // listFiles returns null if the folder cannot be listed, which the next assertion
            // reports.
            File[] logs = dir.toFile().listFiles((d, n) -> n.startsWith("crash_") && n.endsWith(".log"));
            assertNotNull(logs);
            assertEquals(1, logs.length);
            String log = Files.readString(logs[0].toPath(), StandardCharsets.UTF_8);
            assertTrue(log.contains("boom"));
            assertTrue(log.contains("Behavior Mode"));

            // recovery: the autosave opens as a modified model that must be saved under a real name
            EditorTestSupport.onEdt(() -> New.newModel(app, md));
            assertTrue(EditorTestSupport.onEdt(() -> Open.open(app, md, autosave.getPath())));
            assertEquals(2, occupants(md));
            assertTrue(md.modified);
            // An autosave is not added to the recent files, and Save must ask for a name, so the
            // chooser is armed before it.
            assertFalse(recentFiles().contains(autosave.getPath()));
            File recovered = dir.resolve("recovered.pth").toFile();
            chooseInNextFileDialog(recovered);
            run(new Save());
            assertEquals(recovered.getPath(), md.filename);
            assertEquals(2, occupants(read(recovered.getPath())));
        } finally {
            // The autosave and crash settings are shared preferences, so they are removed again,
            // even when the test fails.
            EditorTestSupport.onEdt(() -> {
                MerlinApp.removePref(MerlinPrefs.BACKUP_AUTOSAVE);
                MerlinApp.removePref(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL);
                MerlinApp.removePref(MerlinPrefs.BACKUP_BACKUPONOPEN);
                MerlinApp.removePref(CrashCatcher.PROP_INFO_NAG);
                return New.newModel(app, md);
            });
        }
    }
}
