package merlin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.Timer;

import merlin.EditorTestSupport;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.EgressAgent;
import merlin.gui.PreferencesDlg;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.io.SmallModel;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.TeciProps;

/**
 * The preferences dialog as File > Preferences shows it, its settings taking effect and reaching
 * the preferences file; and the unit system chosen in View > Units.
 */
class PreferencesAndUnitsTest {

    private MerlinApp app;
    private MerlinData md;

    @BeforeEach
    void editor() throws Exception {
        app = EditorTestSupport.app();
        md = app.getData();
        MerlinPrefs.installAlternate(null);
        EditorTestSupport.onEdt(() -> New.newModel(app, md));
    }

    private static void run(MerlinOp op) throws Exception {
        EditorTestSupport.onEdt(() -> {
            UIHook.run(null, op.getClass().getSimpleName(), op, 0);
            return null;
        });
    }

    /**
     * getDeclaredField only looks at the runtime class itself, so renaming the dialog's private
     * field makes the test fail with NoSuchFieldException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** The user's changes in the preferences dialog, then OK. */
    private static void answerPreferences(int recentFiles, int undoHistory, boolean autosave) {
        // Polls on the event thread while the modal dialog is open. The timer stops first, so the
        // dialog is answered once.
        Timer t = new Timer(100, null);
        t.addActionListener(e -> {
            for (Window w : Window.getWindows())
                if (w instanceof PreferencesDlg && w.isShowing()) {
                    t.stop();
                    try {
                        ValueField<Integer> undo = field(w, "d_maxUndoHistory");
                        undo.setValue(undoHistory);
                        ValueField<Integer> mru = field(w, "d_maxMruEntries");
                        mru.setValue(recentFiles);
                        guiCheckBox cb = field(w, "d_autosaveCB");
                        cb.setSelected(autosave);
                    } catch (ReflectiveOperationException ex) {
                        // Wrapped because an action listener cannot throw a checked exception.
                        throw new IllegalStateException(ex);
                    }
                    ((guiDialog) w).getButton(guiDialog.OK).doClick();
                    return;
                }
        });
        t.start();
    }

    private int occupants() {
        return md.agents.getDeepMembers(EgressAgent.class).size();
    }

    @Test
    void preferencesDialogSettingsTakeEffectAndAreSaved(@TempDir Path dir) throws Exception {
        String file = SmallModel.write(dir.resolve("p.pth").toFile()).getPath();
        MerlinPrefs.installAlternate(null);
        try {
            // Armed before the dialog opens: three recent files, an undo history of two, autosave
            // off.
            answerPreferences(3, 2, false);
            run(EditPreferences.UI_HOOK.getMerOp());
            assertEquals(2, MerlinPrefs.getInt(MerlinPrefs.UNDO_STACK_SIZE));
            assertFalse(MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_AUTOSAVE));
            // Reading the file back shows the values were written to it, not just held in memory.
            TeciProps saved = MerlinApp.loadAppPreferences();
            assertEquals(2, saved.getInt(MerlinPrefs.UNDO_STACK_SIZE));
            assertFalse(saved.getBoolean(MerlinPrefs.BACKUP_AUTOSAVE));
            assertEquals(3, app.getMruMenu().getNumMenuItems());
            // the number of recent files, stored on exit, holds at the next start
            Properties stored = new Properties();
            // The private recent-files action writes its settings into the Properties. A new
            // action built from them must show the same count.
            RecentFilesAction recent = field(app, "d_recentFiles");
            recent.store(stored);
            assertEquals(3, new RecentFilesAction(new MerlinData(false), stored).getMenu().getNumMenuItems());

            // the undo history keeps only the last two edits now
            assertTrue(EditorTestSupport.onEdt(() -> Open.open(app, md, file)));
            // Three deletions empty the three-occupant model.
            for (int i = 0; i < 3; i++)
                EditorTestSupport.onEdt(() -> Delete.uiDelete(app, md,
                        java.util.List.of(md.agents.getDeepMembers(EgressAgent.class).iterator().next()), false));
            assertEquals(0, occupants());
            // With a history of two, only two deletions can be undone, and the third undo changes
            // nothing.
            for (int i = 0; i < 3; i++)
                run(Undo.UI_HOOK_UNDO.getMerOp());
            assertEquals(2, occupants());
        } finally {
            // The app is shared with other tests, so the recent-files count and the changed
            // preferences are put back even on failure.
            EditorTestSupport.onEdt(() -> {
                app.getMruMenu().setNumMenuItems(10);
                MerlinApp.removePref(MerlinPrefs.UNDO_STACK_SIZE);
                MerlinApp.removePref(MerlinPrefs.BACKUP_AUTOSAVE);
                return New.newModel(app, md);
            });
        }
    }

    /**
     * Searches every top-level menu for a Units submenu and returns its item with the given text,
     * or null.
     */
    private JMenuItem unitsItem(String name) {
        JMenuBar bar = app.getMainFrame().getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++)
            for (Component c : bar.getMenu(i).getMenuComponents())
                if (c instanceof JMenu && "Units".equals(((JMenu) c).getText()))
                    for (Component item : ((JMenu) c).getMenuComponents())
                        if (name.equals(((JMenuItem) item).getText()))
                            return (JMenuItem) item;
        return null;
    }

    @Test
    void englishUnitsChosenInTheViewMenuHoldForNewAndSavedModels(@TempDir Path dir) throws Exception {
        JMenuItem english = unitsItem("English");
        JMenuItem si = unitsItem("SI");
        assertNotNull(english);
        assertNotNull(si);
        try {
            EditorTestSupport.onEdt(() -> {
                english.doClick();
                return null;
            });
            assertSame(EnglishUS.getInstance(), md.getUnitSystem());
            // The chosen unit system is also stored as a preference.
            assertEquals("English", MerlinPrefs.getString(MerlinPrefs.KEY_UNITSYSTEM_PROP));

            // showing the model in other units changes nothing in it (the next action commits
            // the property panels, which show the values in feet now)
            run(new ClearSelection());
            assertFalse(md.modified);
            // The stored value stays 3.0 metres, whatever units the panels display.
            assertEquals(3.0, md.floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST).getValue(SI.METER));

            run(new New());
            assertSame(EnglishUS.getInstance(), md.getUnitSystem());

            File f = dir.resolve("feet.pth").toFile();
            // Setting the file name first lets saveToFile write without a save dialog.
            EditorTestSupport.onEdt(() -> {
                md.filename = f.getPath();
                return Save.saveToFile(app, md, false);
            });
            // Read back with a fresh MerlinIO, so the unit system comes from the file.
            MerlinData read = new MerlinIO().openModel(null, f.getPath(), (tp, task) -> task.run(),
                    new MerlinOIS.DecisionMaker()).data;
            assertSame(EnglishUS.getInstance(), read.getUnitSystem());

            // a model saved in SI opens in SI and the menu follows it
            String siFile = SmallModel.write(dir.resolve("si.pth").toFile()).getPath();
            MerlinPrefs.installAlternate(null);
            assertTrue(EditorTestSupport.onEdt(() -> Open.open(app, md, siFile)));
            assertSame(SIUS.getInstance(), md.getUnitSystem());
            // The menu's check marks follow the opened model's units.
            assertTrue(si.isSelected());
            assertFalse(english.isSelected());
        } finally {
            EditorTestSupport.onEdt(() -> {
                // Clicking SI restores the preference, and the new model is created in SI, which
                // the lines after the finally block confirm.
                si.doClick();
                return New.newModel(app, md);
            });
        }
        assertSame(SIUS.getInstance(), md.getUnitSystem());
        assertEquals("SI", MerlinPrefs.getString(MerlinPrefs.KEY_UNITSYSTEM_PROP));
    }
}
