/*
 * Applies one fixed option change, given at construction, to every deep-selected ImportedGeom as a
 * single undo step named by d_name. It listens for ImportedGeom selection changes to enable
 * itself. run records each object's old options before calling setOptions with the stored state
 * and options value.
 */
package merlin.actions;

import java.util.Collection;

import merlin.MerlinApp;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class ImportedGeomOpts extends AMerlinOp implements IEventObserver
{
   private final String d_name;
   private final int    d_options;
   private final boolean d_state;

   public ImportedGeomOpts(String name, boolean state, int options)
   {
      d_name       = name;
      d_options = options;
      d_state = state;
      SelectionObserver.add(this, ImportedGeom.class);
      update(null);
   }

   @Override
   public void update(Events events)
   {
      setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(ImportedGeom.class));
   }

   @Override
   public void run(MerlinApp app, MerlinData md)
   {
      try (MerlinData.WriteLock lock = md.lockWrite())
      {
         Undo.begin(d_name);
         Collection<ImportedGeom> objs = md.selection.getDeepSelected(ImportedGeom.class);
         Undo.insertUndoEntry_propRestore(md, objs, ImportedGeom.PROP_OPTIONS);
         for (ImportedGeom ig : objs)
            ig.setOptions(d_state, d_options);
         Undo.end(md);
      }
   }
}
