/*
 * Gives each deep-selected IOrientable a random orientation in one undo step under the data write
 * lock, and is enabled only while such objects are selected.
 */
package merlin.actions;

import java.util.Random;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IOrientable;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;

import org.jscience.physics.units.NonSI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.theUtil;

/** Action to randomize the Orientation of the selected IOrientable objects. */
public class RandomizeOrientAction extends AMerlinOp implements IEventObserver {
   //==================================================================================================================================
   public static final UIHook UI_HOOK = new UIHook(new RandomizeOrientAction(),
         Intl.intl("Randomize Orientation,-,Randomizes the orientations of the selected occupants or occupant targets."));
   /**
    * Static with a fixed seed, so all runs share one sequence of angles, which restarts each time
    * the class is loaded.
    */
   private static final Random s_rand = new Random(176124713L);

   public RandomizeOrientAction() {
      SelectionObserver.add(this, IOrientable.class);
      update(null);
   }

   //==================================================================================================================================
   @Override
   public void run(final MerlinApp app, final MerlinData md) {
      try (MerlinData.WriteLock lock = md.lockWrite()) {
         final Set<IOrientable> objs = md.selection.getDeepSelected(IOrientable.class);

         Undo.begin(Intl.intl("Randomize Orientation"));
         // Only objects that are also IRestorable get an undo entry, so undo does not restore the
         // orientation of any others.
         Undo.insertUndoEntry_restore(md, theUtil.filter(objs, IRestorable.class));

         // nextDouble lies in [0, 1), so angles cover [-180, 180) degrees; for example, 0.75 gives
         // 90 degrees.
         for (final IOrientable obj : objs) {
            // Set the orient from -180 to 180 deg
            obj.setOrient(new UnitDouble(s_rand.nextDouble() * 360 - 180, NonSI.DEGREE_ANGLE));
         }

         Undo.end(md);
      }
   }

   //==================================================================================================================================
   @Override
   public void update(Events events) {
      final MerlinSelectionModel sel = MerlinApp.getApp().getData().selection;
      this.setEnabled(!sel.isDeepEmpty(IOrientable.class));
   }

}
