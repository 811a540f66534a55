/*
 * Moves the occupants of the selected rooms to newly generated positions. Each occupant either
 * stays in its own room or is spread over all selected rooms. run shows a shared modal dialog for
 * these choices and records each occupant's location and orientation seed. It then drives an
 * OccGenerator under the data write lock inside one undo step. If generation fails, the recorded
 * values are written back, the undo step is cleared and a warning is shown.
 */
package merlin.actions;

import java.awt.Dimension;
import java.awt.Window;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.Pair;

/**
 * Action to randomize the location of occupants.
 */
public class RandomizeOccPositions extends AMerlinOp implements IEventObserver {
   //========================================================================================================================================
   public static final UIHook UI_HOOK = new UIHook(new RandomizeOccPositions(), Intl.intl("Randomize Occupants' Positions..."));

   /**
    * Shared by every run of this instance; the fixed seed makes the sequence of layouts repeat
    * each time the action is constructed.
    */
   private Random d_rgen = new Random(0L);
   /**
    * Created once and reused, so the radio choices persist between runs; its owner is the window
    * passed on the first call.
    */
   private static PlacementDialog s_placementDialog;

   public RandomizeOccPositions() {
      SelectionObserver.add(this, IEgressOccupiable.class);
      update(null);
   }

   //========================================================================================================================================
   @Override
   public void run(final MerlinApp app, final MerlinData md) {
      final PlacementDialog dlg = getPlacementDialog(app.getActiveFrame());
      // Any result other than 1 ends the action with nothing changed.
      if (dlg.doModal() != 1) {
         return;
      }

      @SuppressWarnings("unchecked")
      final Set<IEgressOccupiable> ieComps = md.selection.getDeepSelected(IEgressOccupiable.class);
      final Set<EgressAgent> allOccs = SelectConnectedObjs.getOccupantsInNodes(md, ieComps);
      final Set<OccProfile> profiles = new LinkedHashSet<>();

      // Save off original positions and orientation seeds in case we can't generate the new locations
      final Map<EgressAgent, OccLocation> locMap = new LinkedHashMap<>();
      final Map<EgressAgent, Long> orientSeedMap = new LinkedHashMap<>();
      for (EgressAgent occ : allOccs) {
         // The parent profiles collected here go to OccGenerator.getMaxDiam, whose result is
         // passed to every generator built below.
         profiles.add(occ.getProfile().getProfParent());
         locMap.put(occ, occ.getLocInfo());
         orientSeedMap.put(occ, occ.getOrientSeed());
      }

      try (MerlinData.WriteLock lock = md.lockWrite()) {
         // Closure for randomizing positions
         BiFunction<Set<IEgressOccupiable>, Set<EgressAgent>, Boolean> randomize = (comps, occs) -> {
            // A new generator is built on each call over the given rooms' models. It is asked to
            // place exactly occs.size() occupants with the dialog's spacing and reports whether it
            // succeeded.
            OccGenerator occGenerator = new OccGenerator(md, d_rgen, OccGenerator.getModels(comps), OccGenerator.getMaxDiam(profiles), //
                  AddOccupants.searchTimeout, 400, null, null);
            boolean ok = occGenerator.generate(occs.size(), dlg.getSpacing(), 2, occs);
            return ok;
         };

         Undo.begin(Intl.intl("Randomize Occupants' Positions"));
         // Captures every occupant before any move, so a single undo puts them all back.
         Undo.insertUndoEntry_restore(md, allOccs);

         boolean success = true;
         if (dlg.stayInRooms()) {
            // Each room is randomized alone with only its own occupants, and the loop stops at the
            // first room that fails.
            for (IEgressOccupiable room : ieComps) {
               success &= randomize.apply(Collections.singleton(room), room.getOccupants());

               if (!success) {
                  break;
               }
            }

         } else {
            success &= randomize.apply(ieComps, allOccs);
         }

         if (!success) {
            // invokeLater queues the warning instead of showing it here while the write lock is
            // held.
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(app.getMainFrame(), Intl.intl("Pathfinder was unable to randomize occupants' positions without overlap."), Intl.intl("Failed to Randomize Occupants' Positions"), JOptionPane.WARNING_MESSAGE));

            // Restore positions to original values
            for (EgressAgent occ : allOccs) {
               // Writes back location and orientation seed for every occupant, including those in
               // rooms that had already succeeded.
               occ.setLocation(locMap.get(occ));
               occ.setOrientSeed(orientSeedMap.get(occ));
            }

            // Discards the step's undo entries; Undo.end below still runs, so begin and end stay
            // paired.
            Undo.clearCurrentOp();
         }

         Undo.end(md);
      } // WriteLock
   }

   //========================================================================================================================================
   @Override
   public void update(Events events) {
      MerlinApp app = MerlinApp.getApp();
      MerlinData data = app.getData();
      MerlinSelectionModel sel = data.selection;
      // Enabled only if at least one selected occupiable actually has occupants.
      IFilteredCollection<IEgressOccupiable> rooms = sel.flatten(IEgressOccupiable.class, r -> !r.getOccupants().isEmpty());
      this.setEnabled(!rooms.isEmpty());
   }

   public static PlacementDialog getPlacementDialog(Window owner) {
      if (s_placementDialog == null) {
         s_placementDialog = new PlacementDialog(owner);
      }
      return s_placementDialog;
   }

   //========================================================================================================================================
   private static class PlacementDialog extends guiDialog {
      private static final long serialVersionUID = -7115849270157281905L;

      private final guiRadioButton rbUniform;
      private final guiRadioButton rbRandom;
      private final guiRadioButton rbCurrentRoom;
      private final guiRadioButton rbAnyRoom;

      public PlacementDialog(Window owner) {
         super(owner, Intl.intl("Randomize Occupants' Positions"), 9);

         Pair<guiRadioButton, guiRadioButton> placementBtns = guiUtil.createPlacementButtons();
         rbUniform = placementBtns.v1;
         rbRandom = placementBtns.v2;
         Dimension d = rbRandom.getPreferredSize();
         // Widens the random button to 1.2 times its preferred width.
         d.width *= 1.2;
         rbRandom.setPreferredSize(d);

         rbCurrentRoom = new guiRadioButton(Intl.intl("Reposition within Current Room"), true);
         rbAnyRoom = new guiRadioButton(Intl.intl("Reposition within Any Selected Room"), false);
         new guiButtonGroup(rbCurrentRoom, rbAnyRoom);

         GridBagHelper gb = new GridBagHelper(getDialogPane());
         gb.addRow(new Object[] {Intl.intl("Occupant Room:")});
         gb.addIdentRow(new Object[] {rbCurrentRoom});
         gb.addIdentRow(new Object[] {rbAnyRoom});
         gb.addRow(new Object[] {Intl.intl("Occupant Position:")});
         gb.addIdentRow(new Object[] {rbRandom});
         gb.addIdentRow(new Object[] {rbUniform});
         gb.finalizeRows();
      }

      public int getSpacing() {
         // Uniform maps to 0 and random maps to 1; run passes this value to OccGenerator.generate.
         return rbUniform.isSelected() ? 0 : 1;
      }

      public boolean stayInRooms() {
         // True keeps each occupant within its current room.
         return rbCurrentRoom.isSelected();
      }
   }

}
