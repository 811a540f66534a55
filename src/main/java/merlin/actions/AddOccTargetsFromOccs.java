/*
 * Turns the selected occupants into occupant targets that copy each occupant's location and
 * initial orientation. The targets go under md.occTargets, inside target groups that mirror the
 * occupants' group hierarchy. run first asks whether to delete the occupants and may start a UI
 * delete. It then builds the targets under a write lock and adds them, together with any pending
 * delete, in one undo step.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.OccTargetComp;
import merlin.util.MerlinUtil;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;

public class AddOccTargetsFromOccs extends AMerlinOp implements IEventObserver {
   public static final UIHook UI_HOOK = new UIHook(new AddOccTargetsFromOccs(), Intl.intl("Create Occupant Targets...,-,Creates occupant target objects based on the selected occupants."));
   
   public AddOccTargetsFromOccs() {
      SelectionObserver.add(this, EgressAgent.class);
      update(null);
   }
   
   public void update(Events events) {
      Collection<EgressAgent> agents = MerlinApp.getApp().getData().selection.flatten(EgressAgent.class);
      setEnabled(!agents.isEmpty());
   }
   
   public void run(MerlinApp app, MerlinData md) {
      // Ask the user if the occs should be deleted.
      int selOpt = md.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(), Intl.intl("Would you like to delete the selected occupants?"), Intl.intl("Delete selected occupants?"), JOptionPane.YES_NO_CANCEL_OPTION));
      // Any answer other than yes or no, such as cancel or closing the dialog, ends the action
      // with no change.
      boolean delOccs;
      if (selOpt == JOptionPane.YES_OPTION)
         delOccs = true;
      else if (selOpt == JOptionPane.NO_OPTION)
         delOccs = false;
      else
         return;
      // Stays a no-op unless the delete reports success; in that case it holds the deletion, which
      // then runs inside the same undo step as the additions.
      Runnable delTask = () -> {};
      
      // Get the agents.
      Collection<EgressAgent> agents = MerlinApp.getApp().getData().selection.flatten(EgressAgent.class);
      if (delOccs) {
         var status = Delete.startUiDelete(app, md, agents, false);
         // A cancelled delete aborts the whole action; any other non-success status keeps the
         // no-op task and carries on.
         if (status.v1 == Delete.DelStatus.CANCELLED)
            return;
         else if (status.v1 == Delete.DelStatus.SUCCESS)
            delTask = status.v2;
      }
      
      // Turn the agents into occupant targets and group based on existing hierarchy.
      try (var lock = md.lockWrite()) {
         // Identity-keyed map from a source group to the target group made for it, so each source
         // group is copied once however many occupants it holds.
         Map<Object, OccTargetComp> groupMap = new IdentityHashMap<>();
         List<ICompElement> groups = new ArrayList<>();
         List<OccTarget> locs = new ArrayList<>();
         
         for (EgressAgent occ : agents) {
            UnitDouble orient = (UnitDouble)occ.getProfileProp(OccProfile.PROP_INIT_ORIENT);
            OccTarget target = new OccTarget(String.format(Intl.intl("OccTarget: %s"), occ.getName()));
            target.set(OccTarget.LOCATION, occ.getLocation());
            target.set(OccTarget.ORIENT, orient);
   
            // Ensure parents exist for target
            Object[] path = md.hierarchy.getPath(occ, md.agents, false);
            // With at most one path entry there is no enclosing group to mirror, so the target is
            // kept as a top-level item; otherwise path.length-2, the entry before the last, names
            // the group to mirror.
            if (path.length <= 1) {
               locs.add(target);
               continue;
            }
            
            OccTargetComp parent = getParentGroup(groupMap, path, path.length-2, groups);
            assert parent != null;
            parent.add(target);
         }
         // Top-level targets are appended after the root groups, so groups come first when added
         // to md.occTargets.
         groups.addAll(locs);
         
         // Insert the locs as a new entry in the undo buffer.
         Undo.begin(Intl.intl("Add Occupant Targets"));
         delTask.run();
         AddObject.add(md, md.occTargets, groups);
         Undo.end(md);
      }
   }
   
   /**
    * Returns the target group mirroring agentsPath[index], creating it and, recursively, any
    * missing ancestors on first use; returns null for a negative index. A group with no parent
    * goes into roots, and a non-IMerlinObj source is named "Group". Example: for path [A, B, occ]
    * with index 1, B's copy is created, the recursion creates A's copy in roots, and B's copy is
    * added under it.
    */
   private static OccTargetComp getParentGroup(Map<Object,OccTargetComp> groupMap, Object[] agentsPath, int index, List<? super OccTargetComp> roots) {
      if (index < 0)
         return null;

      Object agentGroup = agentsPath[index];
      return groupMap.computeIfAbsent(agentGroup, g -> {
         OccTargetComp lgroup = new OccTargetComp(g instanceof IMerlinObj ? MerlinUtil.getName((IMerlinObj)g) : Intl.intl("Group"));
         OccTargetComp parent = getParentGroup(groupMap, agentsPath, index-1, roots);
         if (parent == null)
            roots.add(lgroup);
         else
            parent.add(lgroup);
         return lgroup;
      });
   }
}
