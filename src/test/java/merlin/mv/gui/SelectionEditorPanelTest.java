package merlin.mv.gui;

import static merlin.EditorTestSupport.app;
import static merlin.EditorTestSupport.onEdt;
import static merlin.actions.RunInfernoTest.openSmallModel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.MerlinApp;
import merlin.actions.ClearSelection;
import merlin.actions.RunInfernoTest;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

/** Edit the name of the selected room in the property panel; the next action commits it. */
class SelectionEditorPanelTest {

    @TempDir
    Path dir;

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
        String oldName = room.getName();
        // the panel lays itself out on the event thread after the selection changed
        RunInfernoTest.waitFor("the name field", () -> fieldWithText(app.getModelView().getToolPropsPanel(), oldName) != null);
        onEdt(() -> {
            JTextComponent name = fieldWithText(app.getModelView().getToolPropsPanel(), oldName);
            assertNotNull(name);
            name.selectAll();
            name.replaceSelection("Lobby"); // as typed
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
}
