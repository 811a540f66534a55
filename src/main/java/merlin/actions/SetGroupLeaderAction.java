/*
 * Makes selected agents the leaders of their movement groups, as one undoable step. The action
 * listens for EgressAgent selection events and is enabled while any flattened selected agent
 * belongs to a movement group. Running maps each group to one selected agent, records both leader
 * properties for undo, and then sets them.
 */
package merlin.actions;

import java.util.Map;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;

public class SetGroupLeaderAction extends AMerlinOp implements IEventObserver {

    /**
     * The label for the shared hook; run passes the same text to Intl again as its undo label.
     */
    public static final String actionName = Intl.intl("Set Group Leader");

    public static final UIHook UI_HOOK = new UIHook(new SetGroupLeaderAction(), actionName);

    public SetGroupLeaderAction() {
        SelectionObserver.add(this, EgressAgent.class);
        update(null);
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        try (MerlinData.WriteLock lock = md.lockWrite()) {

            // get the selected agents and put them inside a map that contains its movement groups
            Map<OccGroupObj, EgressAgent> groupLeaders = new LinkedIdentityHashMap<OccGroupObj, EgressAgent>();
            for(EgressAgent agent : md.selection.flatten(EgressAgent.class)) {
                OccGroupObj group = agent.getMovementGroup();
                if(group != null) {
                    // The first selected agent wins for each group. Example: agents A and B in
                    // group G and C in group H give G→A and H→C. Agents with no group are skipped.
                    groupLeaders.putIfAbsent(group, agent);
                }
            }

            Undo.begin(Intl.intl("Set Group Leader"));

            // backup original group leaders and requires group leader properties

            Undo.insertUndoEntry_propRestore(
                md,
                groupLeaders.keySet(), 
                OccGroupObj.PROP_GROUP_LEADER
            );

            // Both properties are recorded before the loop changes them, so undo restores the old
            // leader and the old requirement flag.
            Undo.insertUndoEntry_propRestore(
                md,
                groupLeaders.keySet(), 
                OccGroupObj.PROP_REQUIRES_GROUP_LEADER
            );

            for(Map.Entry<OccGroupObj, EgressAgent> entry : groupLeaders.entrySet()) {
                OccGroupObj group = entry.getKey();
                EgressAgent agent = entry.getValue();

                group.setProperty(OccGroupObj.PROP_GROUP_LEADER, agent);
                // Assigning a leader also turns on the requirement for one.
                group.setProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER, true);
            }

            Undo.end(md);

        }
    }

    @Override
    public void update(Events events) {
        MerlinApp app = MerlinApp.getApp();
        MerlinData data = app.getData();

        // Uses the same group filter as run, so the action is enabled only when run would change
        // at least one group.
        boolean hasGroupAgent = !data.selection.flatten(EgressAgent.class, a -> a.getMovementGroup() != null).isEmpty();

        setEnabled(hasGroupAgent);
    }

}
