/*
 * Creates an occupant at each selected occupant target, using a profile and behavior drawn from
 * distributions the user picks. For each target it searches for a placement that lies in a room
 * and does not overlap walls. Targets that get no placement are reported, and the user may go on
 * with the rest or stop, then choose whether to delete the used targets. New occupants are grouped
 * under md.agents by mirroring the targets' group hierarchy. The additions and any delete are made
 * under a write lock as one undo step.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.Geometry;
import merlin.gui.DistributionEditor;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Tuple3;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.InfiniteUrn;

public class AddOccsFromOccTargets extends AMerlinOp implements IEventObserver {
   public static final UIHook UI_HOOK = new UIHook(new AddOccsFromOccTargets(), Intl.intl("Create occupants from targets...,-,Creates occupants based on the selected occupant targets."));
   /**
    * Created once per action instance with a fixed seed, so the profile and behavior draws of a
    * first run repeat, and later runs continue the same sequence; placement seeds come from
    * MerlinUtil.newSeed instead.
    */
   private final Random rnd = new Random(598927);
   
   /**
    * Created lazily on the first run and reused on later runs.
    */
   private DistributionEditor<OccProfile> profEd;
   private DistributionEditor<Behavior> behaviorEd;
   
   public AddOccsFromOccTargets() {
      SelectionObserver.add(this, OccTarget.class);
      update(null);
   }
   
   public void update(Events events) {
      Collection<OccTarget> locs = MerlinApp.getApp().getData().selection.flatten(OccTarget.class);
      setEnabled(!locs.isEmpty());
   }
   
   public void run(MerlinApp app, MerlinData md) {
      Runnable delTask = () -> {};
      List<ICompElement> groups = new ArrayList<>();
      List<EgressAgent> locs = new ArrayList<>();
            
      // Choose distributions for profile/behavior pairing.
      Pair<IDistributedVal<OccProfile>, IDistributedVal<Behavior>> distributions = md.ui(() -> getDistributions(app, md));
      // Null means the distribution dialog was not confirmed; nothing has been changed yet.
      if (distributions == null)
         return;
      
      // Turn the occupant targets into occupants and group based on existing hierarchy.
      Collection<OccTarget> occTargets = new LinkedIdentityHashSet<>(md.selection.flatten(OccTarget.class));
      Map<Object,EgressAgentComp> groupMap = new IdentityHashMap<>();
      List<OccTarget> skippedLocs = new ArrayList<>();
      IDistributedVal<OccProfile> profiles = distributions.v1;
      IDistributedVal<Behavior> behaviors = distributions.v2;
      
      // Profiles drawn but not yet placed, retried for later targets.
      List<OccProfile> attemptedProfiles = new LinkedList<>();
      // At most 10 profiles per target, counting retries and new draws together, each given up to
      // 10 placement seeds, so one target costs at most 100 placement searches.
      final int maxProfAttempts = 10, maxSeedAttempts = 10;
      
      for (OccTarget occTarget : occTargets) {
         double orient = occTarget.get(OccTarget.ORIENT).get(Geometry.ANGLE_UNIT);
         // The behavior is drawn once per target, even when the target is later skipped.
         Behavior behavior = behaviors.getValue(rnd);
         
         // Function that finds a valid occupant location and seed for a profile
         // and target pair.
         Function<OccProfile, Pair<OccLocation,Long>> tryProfile = prof -> {
            for (int m=0; m < maxSeedAttempts; ++m) {
               long nextSeed = MerlinUtil.newSeed();
               // Each attempt uses a fresh seed; a placement counts only if it has a room and does
               // not overlap walls, and the seed that produced it is returned for the occupant.
               OccLocation oloc = md.findValidOccLocation(prof, nextSeed, occTarget.get(OccTarget.LOCATION), orient, 0, Predicates.alwaysTrue());
               if (oloc.room != null && !oloc.overlapsWalls)
                  return new Pair<>(oloc, nextSeed);
            }
            return null;
         };
            
         // 1. Retry the profiles that were drawn earlier but could not be placed.
         // 2. Draw new profiles and see if we can find a valid location for them.
         // 3. Keep any newly drawn profile that fails for later targets.
         // 4. Return the profile, occLocation and seed for the occupant.
         // 5. Return null if we couldn't find a valid occupant.
         Supplier<Tuple3<OccProfile,OccLocation,Long>> getLocAndSeed = () -> {
            int nattempts = 0;
            
            // Retry previously drawn profiles.
            Iterator<OccProfile> it = attemptedProfiles.iterator();
            // Retries use the same cap as new draws. Example: if 4 pending profiles all fail, only
            // 6 new draws remain. A retried profile that succeeds is removed from the pending
            // list.
            while (it.hasNext() && nattempts < maxProfAttempts) {
               ++nattempts;
               OccProfile prof = it.next();
               Pair<OccLocation,Long> attempt = tryProfile.apply(prof);
               if (attempt != null) {
                  it.remove();
                  return new Tuple3<>(prof, attempt.v1, attempt.v2);
               }
            }
            
            // Draw more profiles.
            for ( ; nattempts < maxProfAttempts; ++nattempts) {
               OccProfile prof = profiles.getValue(rnd);
               Pair<OccLocation,Long> attempt = tryProfile.apply(prof);
               if (attempt != null)
                  return new Tuple3<>(prof, attempt.v1, attempt.v2);
               attemptedProfiles.add(prof);
            }
            
            return null;
         };
         
         Tuple3<OccProfile,OccLocation,Long> loc = getLocAndSeed.get();
         
         // A target with no placement after both caps is skipped and listed for the warning.
         if (loc == null) {
            skippedLocs.add(occTarget);
            continue;
         }
         
         // loc.v3 is the seed that produced the placement in loc.v2, handed to the agent together
         // with the chosen profile and behavior.
         EgressAgent agent = new EgressAgent(new OccProfile(loc.v1), behavior, loc.v3);
         agent.setName(String.format(Intl.intl("Occupant: %s"), occTarget.getName()));
         agent.setLocation(loc.v2);
         agent.setOrient(orient);

         // Ensure parents exist for the occupant
         Object[] path = md.hierarchy.getPath(occTarget, md.occTargets, false);
         // With at most one path entry there is no enclosing group to mirror, so the occupant is
         // kept as top level; otherwise the entry before the last names the group to mirror.
         if (path.length <= 1) {
            locs.add(agent);
            continue;
         }
         
         EgressAgentComp parent = getParentGroup(groupMap, path, path.length-2, groups);
         assert parent != null;
         parent.add(agent);
      }
      
      // Warn the user if any target couldn't generate an occupant.
      if (!skippedLocs.isEmpty()) {
         int sel = md.ui(() -> {
            // When only some targets failed, the user is asked whether to continue. When every
            // target failed, only a warning is shown and CANCEL_OPTION ends the run. Example: with
            // 2 of 5 skipped the message reads "2 occupants cannot be created."
            if (skippedLocs.size() != occTargets.size()) {
               String msg = skippedLocs.size() == 1 ? String.format(Intl.intl("An occupant cannot be created for %s."), skippedLocs.get(0).getName()) : String.format(Intl.intl("%d occupants cannot be created."), skippedLocs.size());
               msg="<html>"+msg+"<br>";
               msg+=Intl.intl("Would you like to create occupants for the remaining targets?");
               return JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, Intl.intl("Cannot create all occupants"), JOptionPane.YES_NO_OPTION);
            }
            JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("Cannot create occupants for any of the occupant targets."), Intl.intl("Cannot create occupants"), JOptionPane.WARNING_MESSAGE);
            return JOptionPane.CANCEL_OPTION;
         });
         // Any answer but yes, including closing the dialog, stops before anything is changed.
         if (sel != JOptionPane.YES_OPTION)
            return;
      }
      
      // Ask the user if the occ targets should be deleted.
      int selOpt = md.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(), Intl.intl("Would you like to delete the selected occupant targets?"), Intl.intl("Delete selected occupant targets?"), JOptionPane.YES_NO_CANCEL_OPTION));
      boolean delLocs;
      if (selOpt == JOptionPane.YES_OPTION)
         delLocs = true;
      else if (selOpt == JOptionPane.NO_OPTION)
         delLocs = false;
      else
         return;
      if (delLocs) {
         // Skipped targets are removed first, so only targets that produced an occupant are
         // deleted.
         occTargets.removeAll(skippedLocs);
         var status = Delete.startUiDelete(app, md, occTargets, false);
         if (status.v1 == Delete.DelStatus.CANCELLED)
            return;
         else if (status.v1 == Delete.DelStatus.SUCCESS)
            delTask = status.v2;
      }

      // Insert the occupants as a new entry in the undo buffer.
      try (var lock = md.lockWrite()) {
         Undo.begin(Intl.intl("Add Occupants"));
         // The delete runs first inside the undo step. Groups are then appended before the
         // top-level occupants, so the groups come first in md.agents.
         delTask.run();
         AddObject.add(md, md.agents, groups);
         AddObject.add(md, md.agents, locs);
         Undo.end(md);
      }
   }
   
   /**
    * When each editor offers exactly one choice, the dialog is skipped and each choice is wrapped
    * in an InfiniteUrn. Otherwise the editors' values are returned, or null when doModal does not
    * return 1.
    */
   @SuppressWarnings("unchecked")
   private Pair<IDistributedVal<OccProfile>,IDistributedVal<Behavior>> getDistributions(MerlinApp app, MerlinData md) {
      if (profEd == null || behaviorEd == null) {
         profEd = new DistributionEditor<>(md, Intl.intl("Profile"), md.profiles, OccProfile.class, null);
         behaviorEd = new DistributionEditor<>(md, Intl.intl("Behavior"), md.behaviors, Behavior.class, null);
      }
      
      if (profEd.getAvailable().size() == 1 && behaviorEd.getAvailable().size() == 1)
         return new Pair<>(new InfiniteUrn<>(profEd.getAvailable().get(0)), new InfiniteUrn<>(behaviorEd.getAvailable().get(0)));
      
      guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Choose Distributions"), 9);
      GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
      gb.addRow(Intl.intl("Profile:"), profEd, 1.0, 0);
      gb.addRow(Intl.intl("Behavior:"), behaviorEd, 1.0, 0);
      gb.finalizeRows();
      
      if (dlg.doModal() != 1)
         return null;

      return new Pair<>(profEd.getValue(), behaviorEd.getValue());
   }
   
   /**
    * Returns the occupant group mirroring agentsPath[index], creating it and, recursively, any
    * missing ancestors on first use; returns null for a negative index. A group with no parent
    * goes into roots. Example: for path [A, B, target] with index 1, B's copy is created under a
    * newly made root copy of A.
    */
   private static EgressAgentComp getParentGroup(Map<Object,EgressAgentComp> groupMap, Object[] agentsPath, int index, List<? super EgressAgentComp> roots) {
      if (index < 0)
         return null;

      Object agentGroup = agentsPath[index];
      return groupMap.computeIfAbsent(agentGroup, g -> {
         EgressAgentComp lgroup = new EgressAgentComp(g instanceof IMerlinObj ? MerlinUtil.getName((IMerlinObj)g) : Intl.intl("Group"));
         EgressAgentComp parent = getParentGroup(groupMap, agentsPath, index-1, roots);
         if (parent == null)
            roots.add(lgroup);
         else
            parent.add(lgroup);
         return lgroup;
      });
   }
}
