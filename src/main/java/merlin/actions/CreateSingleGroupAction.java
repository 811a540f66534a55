/*
 * Turns the deep-selected egress agents into one new movement group. The constructor registers for
 * EgressAgent selection changes and calls update at once, so the enabled state matches the current
 * selection from the start. update enables the action only when at least one agent is
 * deep-selected. run first passes the two CreateGroupsAction checks. Then, under the write lock
 * and inside one undo step, it detaches the agents from their old groups, resets those groups'
 * leaders, appends the new group, and deletes any old group left empty.
 */
package merlin.actions;

import java.util.HashSet;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.OccGroupObj;
import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

public class CreateSingleGroupAction extends AMerlinOp implements IEventObserver {
	public static final String actionName = Intl.intl("New Movement Group from Selection");
	public static final UIHook UI_HOOK = new UIHook(new CreateSingleGroupAction(), actionName);

	public CreateSingleGroupAction() {
		SelectionObserver.add(this, EgressAgent.class);
		update(null);
	}

	@Override
	public void run(final MerlinApp app, final MerlinData md) {
		Set<EgressAgent> agents = new HashSet<>();
		agents = md.selection.getDeepSelected(EgressAgent.class);
		// If either check fails, run returns before the lock is taken, so nothing changes and no
		// undo step is opened.
		if (!CreateGroupsAction.verifySingleBehavior(agents, app))
			return;
		if (!CreateGroupsAction.verifyDeletingEmptyGroups(agents, app))
			return;

		try (MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(actionName);

			// Remove old parent and get list of previous groups
			Set<OccGroupObj> oldGroups = new LinkedIdentityHashSet<>();
			for (EgressAgent agt : agents) {
				if (agt.getMovementGroup() == null)
					continue;
				oldGroups.add(agt.getMovementGroup());
				CreateGroupsAction.removeAgentFromCurrentMovementGroup(agt, md);
			}
			// Leaders are reset only after every agent has been removed, so each old group is seen
			// with its final membership.
			CreateGroupsAction.resetOldGroupLeaders(oldGroups, agents, md);

			// Add New Occ Group with name
			OccGroupObj newGroup = OccGroupObj.newGroup(md.occGroupNameGen.nextName(), agents, null, null);
			// Using the current child count as the index appends the new group as the last child.
			AddObject.add(md, md.occGroups, md.occGroups.getChildren().size(), new OccGroupObj[] { newGroup });

			// Delete empty old groups
			CreateGroupsAction.deleteOldGroupsIfEmpty(oldGroups, md);

			Undo.end(md);
		}
	}

	@Override
	public void update(final Events events) {
		final MerlinApp app = MerlinApp.getApp();
		final MerlinData data = app.getData();
		final MerlinSelectionModel sel = data.selection;
		setEnabled(!sel.isDeepEmpty(EgressAgent.class));
	}
}
