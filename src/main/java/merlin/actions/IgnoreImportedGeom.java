/*
 * Marks every ImportedGeom in the selection, at any depth, with ImportType.IGNORED as one undoable
 * step. The action listens for selection changes on ImportedGeom and is enabled only while the
 * deep selection contains one. run records each object's old imported type before changing it, all
 * under the model's write lock.
 */
package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class IgnoreImportedGeom extends AMerlinOp implements IEventObserver
{
   public static final UIHook UI_HOOK = new UIHook(new IgnoreImportedGeom(), Intl.intl("Exclude from room extraction"));

   public IgnoreImportedGeom() {
      SelectionObserver.add(this, ImportedGeom.class);
      // Sets the initial enabled state before any selection event has arrived.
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
         Undo.begin(Intl.intl("Exclude from room extraction"));
         Collection<ImportedGeom> objs = md.selection.getDeepSelected(ImportedGeom.class);
         Undo.insertUndoEntry_propRestore(md, objs, ImportedGeom.PROP_IMPORTED_TYPE);
         for (ImportedGeom ig : objs)
            ig.setImportedType(ImportType.IGNORED);
         Undo.end(md);
      }
   }
}
