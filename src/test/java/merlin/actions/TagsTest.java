package merlin.actions;

import static merlin.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;


import merlin.MerlinApp;
import merlin.OccJobsModel;
import merlin.builders.AgentDropper;
import merlin.builders.ToolNames;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;

import org.junit.jupiter.api.Test;

/** Tags on occupants (as the selection editor's "+" adds them) and the objects a tag finds; trigger templates. */
class TagsTest {

    @Test
    void aTagAddedToAnOccupantFindsItAndUndoRemovesBoth() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        MerlinData md = app.getData();
        OccJobsModel.room(0, 0, 5, 5);
        AgentDropper dropper = OccJobsModel.toolProps(ToolNames.DRAW_OCCUPANT, AgentDropper.class);
        EgressAgent tagged = OccJobsModel.drop(app, dropper, 1, 1);
        EgressAgent other = OccJobsModel.drop(app, dropper, 3, 3);
        Set<Tag> tags = onEdt(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                Undo.begin("Add Tags");
                Set<Tag> t = TagsUtil.getOrCreateTags(Set.of("Exit"), md);
                Undo.insertUndoEntry_propRestore(md, List.of(tagged), MerlinData.TAGS);
                tagged.setProp(MerlinData.TAGS, t);
                Undo.end(md);
                md.selection.set(t);
                return t;
            }
        });
        assertEquals(List.of("exit"), OccJobsModel.tagNames(md));
        assertEquals(Set.of(tagged), ShowTaggedObjects.getObjsAny(md, tags));
        assertFalse(ShowTaggedObjects.getObjsAny(md, tags).contains(other));
        assertTrue(ActivateTagAction.UI_HOOK.isEnabled(), "Show tagged objects enabled with the tag selected");
        onEdt(() -> {
            Undo.undo(md);
            return null;
        });
        assertTrue(OccJobsModel.tagNames(md).isEmpty());
        assertTrue(tagged.getProp(MerlinData.TAGS).orElse(Set.of()).isEmpty());
    }

    @Test
    void aNewTriggerTemplate() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        MerlinData md = app.getData();
        onEdt(() -> {
            UIHook.run(app.getMainFrame(), "test", NewAttractorTemplateObject.MENU_HOOK.getMerOp(), 0);
            return null;
        });
        List<Attractor> templates = new ArrayList<>(md.attractorTemplates.getDeepMembers(Attractor.class));
        assertEquals(1, templates.size());
        assertEquals(Attractor.PlaceType.TEMPLATE, templates.get(0).getProperty(Attractor.TYPE));
        assertTrue(md.attractors.getDeepMembers(Attractor.class).isEmpty());
    }
}
