package merlin.actions;

import static merlin.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import merlin.MerlinApp;
import merlin.OccJobsModel;
import merlin.builders.AgentDropper;
import merlin.builders.ToolNames;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.AssistedEvacTeam;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.scripting.Behavior;

import org.junit.jupiter.api.Test;

/**
 * The "Add a Profile / Vehicle Shape / Assisted Evacuation Team / Movement Group Template" and
 * "New Behavior" menu items: run as the menu runs them, their dialogs accepted.
 */
class NewObjectTest {

    private static <T extends ICompElement> List<String> names(Composite<?> root, Class<T> type) {
        List<String> names = new ArrayList<>();
        for (T t : root.getDeepMembers(type))
            names.add(t.getName());
        return names;
    }

    /** Runs the hook (with its composite selected when it asks for one), then undoes it. */
    private static <T extends ICompElement> void addsOneAndUndoes(UIHook hook, Composite<?> root, Class<T> type, boolean select)
            throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        MerlinData md = app.getData();
        List<String> before = names(root, type);
        if (select) {
            onEdt(() -> {
                try (MerlinData.WriteLock lock = md.lockWrite()) {
                    md.selection.set(root);
                }
                return null;
            });
            assertTrue(hook.isEnabled(), "enabled with its composite selected");
        }
        List<String> dialogs = OccJobsModel.runAnswering(() -> UIHook.run(app.getMainFrame(), "test", hook.getMerOp(), 0));
        // the name dialog, then (for the library items) the library's editor on the new item
        assertEquals(select ? 2 : 1, dialogs.size(), "dialogs " + dialogs);
        List<String> after = names(root, type);
        assertEquals(before.size() + 1, after.size(), "dialogs " + dialogs);
        after.removeAll(before);
        assertFalse(after.get(0).isEmpty());
        onEdt(() -> {
            Undo.undo(md);
            return null;
        });
        assertEquals(before, names(root, type));
    }

    @Test
    void addAProfile() throws Exception {
        MerlinData md = OccJobsModel.fresh().getData();
        addsOneAndUndoes(NewObject.UI_HOOK_PROFILE, md.profiles, OccProfile.class, true);
    }

    @Test
    void addAVehicleShape() throws Exception {
        MerlinData md = OccJobsModel.fresh().getData();
        addsOneAndUndoes(NewObject.UI_HOOK_VEHICLE_SHAPE, md.vehicleShapes, VehicleShape.class, true);
    }

    @Test
    void addAnAssistedEvacuationTeam() throws Exception {
        MerlinData md = OccJobsModel.fresh().getData();
        addsOneAndUndoes(NewObject.UI_HOOK_ASSISTED_EVAC_TEAM, md.assistedEvacTeams, AssistedEvacTeam.class, true);
    }

    @Test
    void addAMovementGroupTemplate() throws Exception {
        MerlinData md = OccJobsModel.fresh().getData();
        addsOneAndUndoes(NewObject.UI_HOOK_OCCGROUP_TYPE, md.occGroupTypes, OccGroupTypeObj.class, true);
    }

    @Test
    void addABehavior() throws Exception {
        MerlinData md = OccJobsModel.fresh().getData();
        addsOneAndUndoes(NewBehavior.MENU_HOOK, md.behaviors, Behavior.class, false);
    }

    @Test
    void aGroupedOccupantsProxyIsStillFoundAfterItsModelIsSetAgain() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        MerlinData md = app.getData();
        OccJobsModel.room(0, 0, 10, 4);
        AgentDropper dropper = OccJobsModel.toolProps(ToolNames.DRAW_OCCUPANT, AgentDropper.class);
        EgressAgent agent = OccJobsModel.drop(app, dropper, 1, 2);
        onEdt(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                OccGroupObj group = OccGroupObj.newGroup("G", List.of(agent), null, null);
                md.occGroups.add(group);
                // as a composite's addChild does for a member already in this model
                group.getChildren().iterator().next().setDomain(md, group);
            }
            return null;
        });
        assertEquals(1, md.proxies.getProxies(agent).size());
    }
}
