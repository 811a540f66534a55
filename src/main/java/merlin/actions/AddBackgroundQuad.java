/*
 * Adds a black background rectangle covering the combined bounds of the selected imported
 * geometry, as one undoable step. The action is enabled only while the deep selection holds
 * imported geometry. run gathers the bounds under a write lock, builds the quad, inserts it under
 * the selection's common parent and then selects it.
 */
package merlin.actions;

import java.awt.Color;
import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.importgeom.ImportCAD;
import merlin.data.Composite;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class AddBackgroundQuad extends AMerlinOp implements IEventObserver {
   public static final UIHook UI_HOOK = new UIHook(new AddBackgroundQuad(), Intl.intl("Add Background Rectangle"));
   
   public AddBackgroundQuad() {
      SelectionObserver.add(this, ImportedGeom.class);
      update(null);
   }
   
   protected Collection<ImportedGeom> getObjs(MerlinData md) {
      return md.selection.getDeepSelected(ImportedGeom.class);
   }
   
   public void update(Events events) {
      setEnabled(!getObjs(MerlinApp.getApp().getData()).isEmpty());
   }
   
   public void run(MerlinApp app, MerlinData md) {
      try (var lock = md.lockWrite()) {
         Collection<ImportedGeom> geom = getObjs(md);
      
         AABox bounds = new AABox();
         for (ImportedGeom ig : geom)
            bounds.add(ig.getBounds());
         // Stops when the combined box is not valid, before anything is created or any undo step
         // is opened.
         if (!bounds.isValid())
            return;
      
         // Create the new quad
         ImportedGeom quad = ImportCAD.createBackgroundQuad(bounds, Color.BLACK);
      
         // Add the new quad to the hierarchy
         Object commonParent = md.hierarchy.getCommonParent(geom);
         // The quad is inserted only when the common parent is a Composite whose filter accepts
         // it; otherwise run returns without opening an undo step.
         if (!(commonParent instanceof Composite) || !((Composite)commonParent).getFilter().test(quad))
            return; 
      
         Undo.begin(Intl.intl("Add Background Rectangle"));
         // Recorded before the add, so undoing removes the quad again.
         Undo.insertUndoEntry_delete(md, (Composite)commonParent, quad);
      
         ((Composite<ImportedGeom>)commonParent).add(quad); // quad is added at end of parent's children
      
         // Saves the current selection before the quad replaces it, so undo brings it back.
         Undo.insertUndoEntry_restoreSelection(md);
         md.selection.set(quad);
      
         Undo.end(md);
      }
   }
}
