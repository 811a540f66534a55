package merlin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import javax.swing.Action;

import merlin.EditorTestSupport;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.io.SmallModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Undo and redo of edits from the Edit menu, and the menu entries following the history. */
class UndoRedoTest {

    private static void run(UIHook hook) throws Exception {
        EditorTestSupport.onEdt(() -> {
            hook.run(null);
            return null;
        });
    }

    private static int occupants(MerlinData md) {
        return md.agents.getDeepMembers(EgressAgent.class).size();
    }

    @Test
    void editsAreUndoneAndRedoneInOrder(@TempDir Path dir) throws Exception {
        MerlinApp app = EditorTestSupport.app();
        MerlinData md = app.getData();
        String file = SmallModel.write(dir.resolve("u.pth").toFile()).getPath();
        MerlinPrefs.installAlternate(null);
        assertTrue(EditorTestSupport.onEdt(() -> Open.open(app, md, file)));
        assertFalse(Undo.UI_HOOK_UNDO.isEnabled());

        for (int i = 0; i < 2; i++)
            EditorTestSupport.onEdt(() -> Delete.uiDelete(app, md,
                    List.of(md.agents.getDeepMembers(EgressAgent.class).iterator().next()), false));
        assertEquals(1, occupants(md));
        assertTrue(Undo.UI_HOOK_UNDO.isEnabled());
        assertEquals("Undo Delete", Undo.UI_HOOK_UNDO.getValue(Action.SHORT_DESCRIPTION));
        assertFalse(Undo.UI_HOOK_REDO.isEnabled());

        run(Undo.UI_HOOK_UNDO);
        assertEquals(2, occupants(md));
        run(Undo.UI_HOOK_UNDO);
        assertEquals(3, occupants(md));
        assertFalse(Undo.UI_HOOK_UNDO.isEnabled());
        assertTrue(Undo.UI_HOOK_REDO.isEnabled());

        run(Undo.UI_HOOK_REDO);
        assertEquals(2, occupants(md));
        assertTrue(md.modified);

        // a new edit drops what could be redone
        EditorTestSupport.onEdt(() -> Delete.uiDelete(app, md,
                List.of(md.agents.getDeepMembers(EgressAgent.class).iterator().next()), false));
        assertFalse(Undo.UI_HOOK_REDO.isEnabled());

        // Undo Edit goes back through every edit
        run(Undo.UI_HOOK_UNDO_MAJOR);
        assertEquals(2, occupants(md));

        // a new model cannot be undone into the old one
        EditorTestSupport.onEdt(() -> New.newModel(app, md));
        assertFalse(Undo.UI_HOOK_UNDO.isEnabled());
        assertFalse(Undo.UI_HOOK_REDO.isEnabled());
    }
}
