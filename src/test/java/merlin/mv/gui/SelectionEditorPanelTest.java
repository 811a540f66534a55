package merlin.mv.gui;

import static merlin.EditorTestSupport.app;
import static merlin.EditorTestSupport.onEdt;
import static merlin.actions.RunInfernoTest.openSmallModel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.MerlinApp;
import merlin.actions.ClearSelection;
import merlin.actions.RunInfernoTest;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;

/** Edit the properties of the selection in the property panel, as typed. */
public class SelectionEditorPanelTest {

    /**
     * JUnit gives each test its own new directory.
     */
    @TempDir
    Path dir;

    /**
     * Depth first, returns the first text component whose whole text equals text, or null when
     * there is none. The field is found by the value it shows, so that value must be unique in the
     * panel.
     */
    private static JTextComponent fieldWithText(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof JTextComponent && text.equals(((JTextComponent) k).getText()))
                return (JTextComponent) k;
            if (k instanceof Container) {
                JTextComponent f = fieldWithText((Container) k, text);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    @Test
    void renameSelectedRoomCommitsOnNextActionAndUndoes() throws Exception {
        MerlinApp app = app();
        MerlinData md = openSmallModel(dir);
        EgressRoom room = onEdt(() -> {
            EgressRoom r = md.floors.getDeepMembers(EgressRoom.class).iterator().next();
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                md.selection.set(r);
            }
            return r;
        });
        // Read before the rename, so undo can be checked against it.
        String oldName = room.getName();
        // the panel lays itself out on the event thread after the selection changed
        RunInfernoTest.waitFor("the name field", () -> fieldWithText(app.getModelView().getToolPropsPanel(), oldName) != null);
        onEdt(() -> {
            JTextComponent name = fieldWithText(app.getModelView().getToolPropsPanel(), oldName);
            assertNotNull(name);
            name.selectAll();
            name.replaceSelection("Lobby"); // as typed
            // The typed name is not committed until the next action runs; clearing the selection
            // is that action.
            ClearSelection.UI_HOOK.run(app.getMainFrame());
            return null;
        });
        assertEquals("Lobby", room.getName());

        onEdt(() -> {
            Undo.UI_HOOK_UNDO.run(app.getMainFrame()); // the selection change
            Undo.UI_HOOK_UNDO.run(app.getMainFrame()); // the rename
            return null;
        });
        assertEquals(oldName, room.getName());
    }
    /** The width field of the two doors of the small model, selected, with the focus in it. */
    private JTextComponent focusedDoorsWidth(MerlinApp app) throws Exception {
        MerlinData md = openSmallModel(dir);
        onEdt(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                md.selection.set(new ArrayList<>(md.floors.getDeepMembers(EgressDoor.class)));
            }
            return null;
        });
        // Both doors are 1 m wide, so the field they share shows 100 cm.
        RunInfernoTest.waitFor("the width field", () -> fieldWithText(app.getModelView().getToolPropsPanel(), "100 cm") != null);
        JTextComponent width = onEdt(() -> fieldWithText(app.getModelView().getToolPropsPanel(), "100 cm"));
        focus(app, width);
        return width;
    }

    /** Shows the main window and puts the focus in the field, as a click in it does. */
    public static void focus(MerlinApp app, JTextComponent field) throws Exception {
        onEdt(() -> {
            // Focus can only move to a component in a shown window.
            app.getMainFrame().setVisible(true);
            return null;
        });
        // requestFocus may not take effect at once, so it is retried until the field owns the
        // focus.
        RunInfernoTest.waitFor("the focus in the field", () -> {
            field.requestFocus();
            return field.isFocusOwner();
        });
    }

    /** Posts the key's press, typing and release to the focused field, as the keyboard does. */
    public static void press(JTextComponent field, int code, char ch) throws Exception {
        EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        long when = System.currentTimeMillis();
        // Posting to the system queue rather than calling the listeners directly lets the events
        // pass through focus handling and key bindings as real keys do.
        queue.postEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, when, 0, code, ch));
        queue.postEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, ch));
        queue.postEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, when, 0, code, ch));
        // The queue is first in, first out, so this empty call returns only after the three posted
        // events were handled.
        onEdt(() -> null);
    }

    @Test
    void widthTypedForTwoDoorsIsCommittedByEnter() throws Exception {
        MerlinApp app = app();
        JTextComponent width = focusedDoorsWidth(app);
        onEdt(() -> {
            width.selectAll();
            width.replaceSelection("120 cm"); // as typed
            return null;
        });
        // 120 cm is 1.2 m, the value getWidth gives.
        press(width, KeyEvent.VK_ENTER, '\n');
        List<EgressDoor> doors = new ArrayList<>(app.getData().floors.getDeepMembers(EgressDoor.class));
        assertEquals(2, doors.size());
        for (EgressDoor door : doors)
            assertEquals(1.2, door.getWidth(), 1e-9);
    }

    @Test
    void aDigitTypedInAFieldDoesNotSwitchTheView() throws Exception {
        MerlinApp app = app();
        JTextComponent width = focusedDoorsWidth(app);
        // the view keys 1-4 are bound window-wide; 2 is the top view, the perspective view is shown
        press(width, KeyEvent.VK_2, '2');
        onEdt(() -> {
            AbstractButton perspective = (AbstractButton) app.getModelView().getViewsToolbar().getComponent(0);
            assertTrue(perspective.isSelected());
            // The digit went into the field instead of switching the view.
            assertTrue(width.getText().contains("2"));
            return null;
        });
    }
}
