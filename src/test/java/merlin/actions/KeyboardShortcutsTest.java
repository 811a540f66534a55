package merlin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import merlin.EditorTestSupport;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.io.SmallModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.io.KeyboardAcceleratorIO;

/**
 * Keyboard shortcuts: the defaults run their actions from the main window, a shortcut changed in
 * the shortcuts dialog replaces the old one, and it is written to the shortcuts file and read back
 * at the next start.
 */
class KeyboardShortcutsTest {

    /** A key pressed in the main window (its tree), as the user types it. */
    private static void press(MerlinApp app, int keyCode, int modifiers) throws Exception {
        EditorTestSupport.onEdt(() -> {
            Component target = app.getTreeView();
            // The event goes straight to the tree view, so no window focus is needed;
            // CHAR_UNDEFINED matches a KEY_PRESSED event.
            target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers,
                    keyCode, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
    }

    /**
     * Depth-first, first match in pre-order; null when no component has the type.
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

    private static int occupants(MerlinData md) {
        return md.agents.getDeepMembers(EgressAgent.class).size();
    }

    @Test
    void aShortcutGivenToAToolChoosesItInTheModelView() throws Exception {
        MerlinApp app = EditorTestSupport.app();
        ToolManager tools = app.getModelView().getTools();
        try {
            EditorTestSupport.onEdt(() -> {
                app.getMainFrame().setVisible(true);
                // The Pan tool's action gets Ctrl+Shift+P, which then selects it.
                new MerlinActionMap.MerlinCustomUIHelper().saveToActionMap(
                        Map.of("panTool", KeyStroke.getKeyStroke("ctrl shift P")));
                return null;
            });
            press(app, KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
            assertEquals("Pan", tools.getProps(tools.getCurrentTool()).action.getName());
        } finally {
            // The action map is shared by every test, so the default keys are restored and the
            // tool dropped here.
            EditorTestSupport.onEdt(() -> {
                MerlinActionMap.getInstance().resetActionMap();
                tools.cancelCurrentTool();
                app.getMainFrame().setVisible(false);
                return null;
            });
        }
    }

    @Test
    void aShortcutChangedInTheDialogRunsItsActionAndIsSavedAndLoaded(@TempDir Path dir) throws Exception {
        MerlinApp app = EditorTestSupport.app();
        MerlinData md = app.getData();
        String file = SmallModel.write(dir.resolve("k.pth").toFile()).getPath();
        MerlinPrefs.installAlternate(null);
        File keys = dir.resolve("keybindings.json").toFile();
        MerlinActionMap.MerlinKeyboardAcceleratorIOHelper io = new MerlinActionMap.MerlinKeyboardAcceleratorIOHelper(app);
        EditorTestSupport.onEdt(() -> {
            app.getMainFrame().setVisible(true);  // as MerlinApp.start shows it
            return Open.open(app, md, file);
        });
        try {
            // the default Ctrl+Z undoes an edit
            EditorTestSupport.onEdt(() -> Delete.uiDelete(app, md,
                    List.of(md.agents.getDeepMembers(EgressAgent.class).iterator().next()), false));
            // The small model has three occupants; one deleted leaves two, and Ctrl+Z brings back
            // three.
            assertEquals(2, occupants(md));
            press(app, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
            assertEquals(3, occupants(md));

            // in the shortcuts dialog (Edit tab) the user gives Undo the key Ctrl+U, then OK
            EditorTestSupport.onEdt(() -> {
                CustomKeyAcceleratorDlg dlg = new CustomKeyAcceleratorDlg(app.getMainFrame(),
                        new MerlinActionMap.MerlinCustomUIHelper());
                JTabbedPane tabs = find(dlg.getContentPane(), JTabbedPane.class);
                tabs.setSelectedIndex(tabs.indexOfTab("Edit"));
                JTable table = find(tabs.getSelectedComponent(), JTable.class);
                int row = -1;
                // The last row matching both Undo and Ctrl+Z is used; with none, row stays -1 and
                // the selection call throws.
                for (int r = 0; r < table.getRowCount(); r++)
                    if (String.valueOf(table.getValueAt(r, 0)).startsWith("Undo") && "Ctrl+Z".equals(table.getValueAt(r, 1)))
                        row = r;
                table.setRowSelectionInterval(row, row);
                // the key reaches the table's listeners (the dialog is not shown, so it has no focus)
                KeyEvent ctrlU = new KeyEvent(table, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                        InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_U, KeyEvent.CHAR_UNDEFINED);
                // The listeners are called directly because an unshown dialog gets no key focus.
                for (KeyListener l : table.getKeyListeners())
                    l.keyPressed(ctrlU);
                assertEquals("Ctrl+U", table.getValueAt(row, 1));
                // saveData applies the edited key to the action map; the file is written after
                // that.
                dlg.saveData();
                dlg.dispose();
                KeyboardAcceleratorIO.save(io, keys);
                return null;
            });
            assertEquals(KeyStroke.getKeyStroke("ctrl U"), Undo.UI_HOOK_UNDO.getValue(javax.swing.Action.ACCELERATOR_KEY));
            // The file keeps keys in KeyStroke's text form, "ctrl pressed U".
            assertTrue(Files.readString(keys.toPath()).contains("\"undo\":\"ctrl pressed U\""));

            // A second delete leaves two occupants again.
            EditorTestSupport.onEdt(() -> Delete.uiDelete(app, md,
                    List.of(md.agents.getDeepMembers(EgressAgent.class).iterator().next()), false));
            // After the rebinding Ctrl+Z leaves two occupants, and Ctrl+U brings the third back.
            press(app, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
            assertEquals(2, occupants(md), "Ctrl+Z still undoes");
            press(app, KeyEvent.VK_U, InputEvent.CTRL_DOWN_MASK);
            assertEquals(3, occupants(md), "Ctrl+U does not undo");

            // the next start: defaults first, then the saved file
            EditorTestSupport.onEdt(() -> {
                // Reset, then load: the saved keys are laid over the defaults as at start.
                MerlinActionMap.getInstance().resetActionMap();
                KeyboardAcceleratorIO.load(io, keys);
                return null;
            });
            assertEquals(KeyStroke.getKeyStroke("ctrl U"), MerlinActionMap.getInstance().getKeyStrokeForActionKey("undo"));
            // Actions the file does not change keep their default keys.
            assertNotNull(MerlinActionMap.getInstance().getKeyStrokeForActionKey("save"));
        } finally {
            // The defaults and an empty model are restored so later tests start clean.
            EditorTestSupport.onEdt(() -> {
                MerlinActionMap.getInstance().resetActionMap();
                app.getMainFrame().setVisible(false);
                return New.newModel(app, md);
            });
        }
    }
}
