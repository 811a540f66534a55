package merlin.data.tag;

import static merlin.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import merlin.OccJobsModel;
import merlin.actions.Undo;
import merlin.data.MerlinData;

import org.junit.jupiter.api.Test;

/** Tag names are matched ignoring case when tags are looked up or created. */
class TagsUtilTest {

    private static Set<Tag> getOrCreate(MerlinData md, String... names) throws Exception {
        // Undo begin and end around the call make the creation a single undoable step on the event
        // thread.
        return onEdt(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                Undo.begin("Add Tags");
                // The set drops only exact duplicates, so "Exit" and "EXIT" both reach
                // getOrCreateTags.
                Set<Tag> tags = TagsUtil.getOrCreateTags(new LinkedHashSet<>(List.of(names)), md);
                Undo.end(md);
                return tags;
            }
        });
    }

    @Test
    void twoNewNamesDifferingInCaseMakeOneTag() throws Exception {
        MerlinData md = OccJobsModel.fresh().getData();
        Set<Tag> tags = getOrCreate(md, "Exit", "EXIT");
        assertEquals(1, tags.size());
        // Given "Exit" first, the stored name is lowercase.
        assertEquals(List.of("exit"), OccJobsModel.tagNames(md));
    }

    @Test
    void tagsWhoseNamesMatchIgnoringCaseStillLetNamesBeLookedUp() throws Exception {
        MerlinData md = OccJobsModel.fresh().getData();
        Tag exit = getOrCreate(md, "exit").iterator().next();
        Tag renamed = getOrCreate(md, "door").iterator().next();
        onEdt(() -> {
            // A rename is not matched against other tags, so two tags now have names that are
            // equal ignoring case.
            renamed.setName("EXIT");
            return null;
        });
        Set<Tag> found = getOrCreate(md, "Exit");
        assertEquals(1, found.size());
        // The lookup gives the earlier tag, not the renamed one.
        assertSame(exit, found.iterator().next());
        assertEquals(List.of("exit", "EXIT"), OccJobsModel.tagNames(md));
    }
}
