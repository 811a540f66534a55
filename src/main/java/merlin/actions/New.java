/*
 * Starts a new model. After the user gets the chance to save unsaved changes, it resets the data,
 * the unit system and the model view while rendering is paused.
 */
package merlin.actions;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

public class New extends AMerlinOp {
   public static final Icon             ICON     = UIHook.loadIcon("thunderheadeng/gui/graphics/New16.gif");
   public static final UIHook           UI_HOOK  = new UIHook(new New(), Intl.intl("&New,N,New Model,Create a new model"),
                                                        ICON);

   @Override
   public void run(final MerlinApp app, final MerlinData md) {
      // Returns without changing anything when promptSaveIfModified returns false.
      if (!app.promptSaveIfModified()) {
         return;
      }
      newModel(app, md);
   }

   /**
    * Resets the model data, the unit system (from the preferences) and the model view to their
    * defaults.
    * @return always true
    */
   public static boolean newModel(final MerlinApp app, final MerlinData md) {
      // Rendering stays paused through the data reset and the view reset, and resumes only after
      // both.
      app.getModelView().getRenderComp().pauseRender();
      try (final MerlinData.WriteLock undoEx = md.lockWrite()) {
         Undo.insertEntry_breakChain(md);
         final String unitSystemPref = MerlinPrefs.getString(MerlinPrefs.KEY_UNITSYSTEM_PROP);
         // Only a preference exactly matching the EnglishUS system name selects it. A missing or
         // different value gives SI.
         if (unitSystemPref != null && unitSystemPref.equals(EnglishUS.getInstance().getSystemName())) {
            app.getData().setUnitSystem(EnglishUS.getInstance());
         } else {
            app.getData().setUnitSystem(SIUS.getInstance());
         }
         md.reset();
      }
      app.getModelView().reset();
      app.getModelView().getRenderComp().resumeRender(true);
      return true;
   }
}
