/*
 * Lets the user set the PRIORITY of every selected OccTarget from its straight-line distance to a
 * reference point, so the closest target gets one priority and the farthest gets another. run
 * opens a modeless dialog and, at the same time, puts the model view into point picking, so a
 * click in the scene fills the X, Y and Z fields. Pressing OK stops picking, saves the entered
 * values as the starting values for the next run, and passes them to orientAgentsOn.
 * orientAgentsOn applies the priorities as one undoable step under the data write lock. update
 * keeps the action enabled only while the deep selection holds at least one OccTarget.
 */
package merlin.actions;

import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.DoubleUnaryOperator;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.agents.OccTarget;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;

import thunderheadeng.geometry.Util;
import thunderheadeng.gui.AbstractDlgListener;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;

/** Assigns priorities to the selected OccTargets based on their distance to a reference point. */
public class PrioritizeOccTargetOnDist extends AMerlinOp implements IEventObserver {
   //==================================================================================================================================
   public static final UIHook UI_HOOK = new UIHook(new PrioritizeOccTargetOnDist(), Intl.intl("Prioritize Occ Targets on distance...,-,Assigns priorities to selected Occupant Targets based on their distance to a point."), 0);

   /**
    * Registers for OccTarget selection changes and calls update once so the enabled state is right
    * before any event arrives; update ignores its argument, so null is accepted.
    */
   public PrioritizeOccTargetOnDist() {
      SelectionObserver.add(this, OccTarget.class);
      update(null);
   }

   //==================================================================================================================================
   /** Enum describing the type of binning to use to group priority levels together */
   private enum PriorityBins {
      // @formatter:off
      NONE(Intl.intl("Disabled"), Intl.intl("Binning is disabled. Each Occupant Target receives its own\npriority level, which can lead to excessive reservation conflicts\n and negatively affect simulation performance."), false), 
      DISTANCE(Intl.intl("By Distance"), Intl.intl("Priority levels are binned according to each target's distance, normalized\nagainst the targets closest and farthest from the reference point."), true), 
      EVENLY(Intl.intl("Evenly"), Intl.intl("Priority levels are binned such that the levels are distributed evenly\namong the selected Occupant Targets."), true);
      // @formatter:on

      public final String name;
      public final String desc;
      /**
       * Only NONE is false. When false, getBinner returns the identity, and the dialog disables
       * the bin count controls.
       */
      public boolean isBinned;

      private PriorityBins(String name, String desc, boolean isBinned) {
         this.name = name;
         this.desc = desc;
         this.isBinned = isBinned;
      }

      /** Returns a function object which remaps input values on the unit interval -> [0, 1] */
      DoubleUnaryOperator getBinner(int numBins) {
         // Without binning, the normalized value passes through unchanged, so priorities vary
         // continuously.
         if (!isBinned) {
            return v -> v;
         }

         // ftol is the width of each input bin and scale is the spacing of the output levels, so
         // numBins bins map to levels from 0 to 1 inclusive. With numBins = 4, ftol = 0.25 and
         // scale = 1/3. Then v = 0.6 gives floor(2.4) = 2, so 2/3, and v = 1.0 gives 4/3, which is
         // clamped to 1.0 so the top value lands in the last level.
         final double ftol = 1.0 / numBins;
         final double scale = 1.0 / (numBins - 1);
         return v -> Util.clampT(Math.floor(v / ftol) * scale, 0.0, 1.0);
      }
   }

   //==================================================================================================================================
   /** Parameter for running prioritize method */
   private static class PrioritizeParams {
      public final Point3d ref;
      public final double minPriority;
      public final double maxPriority;
      public final PriorityBins bins;
      public final int numLevels;

      /**
       * Starting values for the first run: reference point at the origin, priorities 0 to 10,
       * distance binning with 10 levels.
       */
      public PrioritizeParams() {
         this(new Point3d(), 0.0, 10.0, PriorityBins.DISTANCE, 10);
      }

      public PrioritizeParams(Point3d ref, double minPriority, double maxPriority, PriorityBins bins, int numLevels) {
         this.ref = ref;
         this.minPriority = minPriority;
         this.maxPriority = maxPriority;
         this.bins = bins;
         this.numLevels = numLevels;
      }
   }

   //==================================================================================================================================
   /** Caches the previous params used as a starting point for any new runs of this class */
   private PrioritizeParams d_prevParams = new PrioritizeParams();

   /**
    * The target set is captured when the dialog opens, so later selection changes do not affect
    * what OK prioritizes. Because the dialog is modeless, this method returns while picking is
    * still active.
    */
   @Override
   public void run(MerlinApp app, MerlinData md) {

      final ModelView mv = app.getModelView();
      final Set<OccTarget> targets = md.selection.getDeepSelected(OccTarget.class);

      // Give the rendering panel focus
      mv.getRenderComp().requestFocus();

      final guiDialog dlg = new guiDialog(app.getMainFrame(), Intl.intl("Choose Reference Point"), 9);
      final guiPanel panel = dlg.getDialogPane();
      final GridBagHelper gb = new GridBagHelper(panel);
      final guiPanel pointPnl = new guiPanel();
      final GridBagHelper gb2 = new GridBagHelper(pointPnl);

      // Each field starts from the previous run's values, so repeated runs keep the last reference
      // point and settings.
      final MerlinUDF xFld = new MerlinUDF(d_prevParams.ref.x, Geometry.LENGTH_UNIT);
      final MerlinUDF yFld = new MerlinUDF(d_prevParams.ref.y, Geometry.LENGTH_UNIT);
      final MerlinUDF zFld = new MerlinUDF(d_prevParams.ref.z, Geometry.LENGTH_UNIT);

      final guiDoubleField minPriority = new guiDoubleField(d_prevParams.minPriority);
      final guiDoubleField maxPriority = new guiDoubleField(d_prevParams.maxPriority);

      // Binning controls
      final guiLabel binLbl = guiUtil.lbl(Intl.intl("Bin Priority Levels:"), "<html>" + Intl.intl("Specifies whether to bin the priority levels. Binning can help reduce<br>target reservation conflicts and may improve simulation performance."));
      final guiComboBox<PriorityBins> priorityBins = guiUtil.newCombo(bin -> guiUtil.encodeToHtmlLabel(bin.name, bin.desc), PriorityBins.values());
      priorityBins.setSelectedItem(d_prevParams.bins);

      final guiLabel numBinsLbl = guiUtil.lbl(Intl.intl("Number of bins:"), "<html>" + Intl.intl("The number of priority levels to generate. Smaller values will reduce<br>the number of reservation conflicts and may increase simulation performance."));
      final guiIntField numBins = new guiIntField(d_prevParams.numLevels, IntVR.above(2, true));

      // Enables the bin count controls only for modes whose isBinned is true. It runs once now and
      // again whenever a new item is selected; DESELECTED events are ignored.
      final Runnable updateLevelsStatus = () -> {
         final boolean enabled = ((PriorityBins) priorityBins.getSelectedItem()).isBinned;
         numBinsLbl.setEnabled(enabled);
         numBins.setEnabled(enabled);
      };

      updateLevelsStatus.run();
      priorityBins.addItemListener(e -> {
         if (e.getStateChange() == ItemEvent.SELECTED) {
            updateLevelsStatus.run();
         }
      });

      gb2.addRow(new Object[] {Intl.intl("X:"), xFld, 1.0});
      gb2.addRow(new Object[] {Intl.intl("Y:"), yFld, 1.0});
      gb2.addRow(new Object[] {Intl.intl("Z:"), zFld, 1.0});
      gb2.finalizeRows();

      gb.addRow(new Object[] {"<html>" + Intl.intl("Enter a reference point or select one <br>by clicking on the navigation mesh.") + "</html>", 0, 1.0});
      gb.addIdentRow(new Object[] {pointPnl, 0, 1.0});
      gb.addRow(new Object[] {guiUtil.lbl(Intl.intl("Closest priority:"), Intl.intl("The priority to assign to the closest target.")), minPriority, 1.0});
      gb.addRow(new Object[] {guiUtil.lbl(Intl.intl("Farthest priority:"), Intl.intl("The priority to assign to the farthest target.")), maxPriority, 1.0});
      gb.addRow(new Object[] {binLbl, priorityBins, 1.0});
      gb.addIdentRow(new Object[] {numBinsLbl, numBins, 1.0});
      gb.finalizeRows();

      dlg.addDlgListener(new AbstractDlgListener() {
         @Override
         public void okPressed() {
            // Picking is stopped on OK, cancel and close alike, so the view never stays in
            // point-picking mode after the dialog is gone.
            mv.stopChoosingPoints();
            // Values are read back in Geometry.LENGTH_UNIT, the same unit the fields were created
            // with.
            final Point3d target = new Point3d(((UnitDouble) xFld.getValue()).getValue(Geometry.LENGTH_UNIT), ((UnitDouble) yFld.getValue()).getValue(Geometry.LENGTH_UNIT), ((UnitDouble) zFld.getValue()).getValue(Geometry.LENGTH_UNIT));
            // Saved before the operation runs, so the next dialog opens with these values.
            d_prevParams = new PrioritizeParams(target, (Double) minPriority.getValue(), (Double) maxPriority.getValue(), (PriorityBins) priorityBins.getSelectedItem(), (Integer) numBins.getValue());
            orientAgentsOn(app, md, targets, d_prevParams);
         }

         @Override
         public void cancelPressed() {
            mv.stopChoosingPoints();
         }

         @Override
         public void closePressed() {
            mv.stopChoosingPoints();
         }
      });

      final IPointPickListener listener = new IPointPickListener() {
         @Override
         public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p) {
            // A null pick leaves the fields unchanged; a non-null pick overwrites all three
            // coordinates.
            if (p != null) {
               xFld.setValue(p.xu());
               yFld.setValue(p.yu());
               zFld.setValue(p.zu());
            }
         }

         @Override
         public void stopPicking() {}

         /** {@inheritDoc} */
         @Override
         public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool) {
            // Snaps to anything and applies no intersection filter.
            return new Pair<>(SnapMode.ANY, null);
         }

         @Override
         public boolean allowPickFromFloorZ() {
            return true;
         }
      };

      // The dialog is shown modeless so the user can still click in the view while it is open.
      dlg.doModeless();
      mv.startChoosingPoints(listener);
   }

   /**
    * Builds an AMerlinOp that sets PRIORITY from each target's Euclidean distance between LOCATION
    * and params.ref, then runs it through UIHook.
    */
   private static void orientAgentsOn(MerlinApp app, MerlinData md, final Set<? extends OccTarget> objs, PrioritizeParams params) {

      final AMerlinOp op = new AMerlinOp() {

         @Override
         public void run(MerlinApp app, MerlinData md) {
            Undo.begin(Intl.intl("Prioritize on Distance"));
            try (MerlinData.WriteLock lock = md.lockWrite()) {
               // Recording the old PRIORITY values before any change is what lets undo restore
               // them.
               Undo.insertUndoEntry_propRestore(md, objs, OccTarget.PRIORITY);

               final BiConsumer<OccTarget, Double> setPriority = (target, priority) -> target.set(OccTarget.PRIORITY, priority);
               // A single target has no distance range (max equals min), so it gets the closest
               // priority directly. The other cases run in the else branch, so the restore-selection
               // undo entry and Undo.end below still run on this path.
               if (objs.size() == 1) {
                  setPriority.accept(objs.iterator().next(), params.minPriority);
               } else {

               // Map each target to its distance and find range
               final List<Pair<OccTarget, Double>> dists = new ArrayList<>(objs.size());
               // Starting at the infinities lets the first distance set both bounds; dists keeps
               // each target paired with its distance for the loops below.
               double minDist = Double.POSITIVE_INFINITY;
               double maxDist = Double.NEGATIVE_INFINITY;
               for (final OccTarget obj : objs) {
                  final Point3d p = obj.get(OccTarget.LOCATION);
                  final double dist = p.distance(params.ref);
                  if (dist < minDist) {
                     minDist = dist;
                  }
                  if (dist > maxDist) {
                     maxDist = dist;
                  }
                  dists.add(new Pair<>(obj, dist));
               }

               // Both branches use the same binner; for NONE it is the identity.
               final DoubleUnaryOperator bin = params.bins.getBinner(params.numLevels);

               // Assign priorities
               if (params.bins == PriorityBins.EVENLY) {
                  // Distribute priorities evenly in interval determined by the binning function.

                  // Sort into distance order, closest first:
                  Collections.sort(dists, (d1, d2) -> Double.compare(d1.v2, d2.v2));

                  final double range = params.maxPriority - params.minPriority;
                  for (int m = 0; m < dists.size(); m++) {
                     // The rank is divided by the last index, so the closest target gets 0 and the
                     // farthest gets 1 whatever the actual distances are. With 3 targets, 4 levels
                     // and priorities 0 to 10, v = 0, 0.5, 1 bins to 0, 2/3, 1, giving 0, about
                     // 6.67 and 10. The sort is stable, so equal distances keep set order and
                     // still get different ranks.
                     final double v = (double) m / (dists.size() - 1);
                     final double priority = params.minPriority + range * bin.applyAsDouble(v);
                     setPriority.accept(dists.get(m).v1, priority);
                  }
               } else {
                  // Place priorities evenly based on distance to ref pt

                  final double iDistRange = maxDist > minDist ? 1.0 / (maxDist - minDist) : 0.0;
                  // If all distances are equal, the inverse range is 0, every v is 0, and every
                  // target gets minPriority.
                  final double priorityRange = params.maxPriority - params.minPriority;
                  for (final Pair<OccTarget, Double> entry : dists) {
                     // Example with distances 2, 5 and 10 and priorities 0 to 10: iDistRange =
                     // 1/8, so the target at 5 gets v = 0.375. Unbinned, that is priority 3.75;
                     // with 4 bins it falls in level 1, giving about 3.33.
                     final double v = (entry.v2 - minDist) * iDistRange;
                     final double rv = bin.applyAsDouble(v);
                     final double val = params.minPriority + priorityRange * rv;
                     setPriority.accept(entry.v1, val);
                  }
               }
               }
            } // WriteLock

            // After the lock is released, a selection-restore entry joins the same undo step and
            // the prioritized targets become the selection.
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.selectAll(objs);
            Undo.end(md);
         }
      };

      UIHook.run(app.getMainFrame(), "PrioritizeOccTargetOnDist.run", op, 0);
   }

   /**
    * Enabled only while the deep selection contains an OccTarget.
    */
   @Override
   public void update(Events events) {
      MerlinApp app = MerlinApp.getApp();
      MerlinData data = app.getData();
      MerlinSelectionModel sel = data.selection;
      this.setEnabled(!sel.isDeepEmpty(OccTarget.class));
   }
}
