package merlin.actions;

import static merlin.EditorTestSupport.app;
import static merlin.EditorTestSupport.onEdt;
import static merlin.actions.RunInfernoTest.openSmallModel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/** Organise the tree: a group reordered, then sorted alphabetically, and the sort undone. */
class SortAlphaActionTest {

    @TempDir
    Path dir;

    private static List<String> names(Composite<?> group) {
        return group.getMembers().stream().map(ICompElement::getName).collect(Collectors.toList());
    }

    @Test
    void sortOrdersGroupByNameAndUndoRestoresOrder() throws Exception {
        MerlinApp app = app();
        MerlinData md = openSmallModel(dir);
        Composite<?> group = onEdt(() -> md.activeFloor().getWorkingGeomGroup());
        List<String> reversed = onEdt(() -> {
            // reordered as a drag in the tree does it
            List<ICompElement> oldOrder = new ArrayList<>(group.getMembers());
            List<ICompElement> newOrder = new ArrayList<>(oldOrder);
            Collections.reverse(newOrder);
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                Undo.begin("Reorder");
                Undo.insertEntry(md, new ReorderGroupOp(group, oldOrder, newOrder).perform());
                Undo.end(md);
                md.selection.set(group);
            }
            return names(group);
        });
        List<String> sorted = new ArrayList<>(reversed);
        Collections.sort(sorted);
        assertNotEquals(sorted, reversed);

        onEdt(() -> {
            SortAlphaAction.UI_HOOK.run(app.getMainFrame());
            return null;
        });
        assertEquals(sorted, onEdt(() -> names(group)));

        onEdt(() -> {
            Undo.UI_HOOK_UNDO.run(app.getMainFrame());
            return null;
        });
        assertEquals(reversed, onEdt(() -> names(group)));
    }
}
