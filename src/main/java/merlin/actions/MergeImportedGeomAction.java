/*
 * Merges several selected imported geometry objects into one imported object that replaces them. A
 * selection observer keeps the action enabled only while getObjs, which also admits composites
 * under the scene geometry, flattens to at least two imported objects. startUiMerge does the
 * interactive work first: it settles on one import type, asking the user when the types differ,
 * and prepares the deletion of the originals. merge then builds the combined object. The returned
 * task applies the changes, deleting the originals and adding the merged object as one undo step
 * under the write lock.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Optional;
import java.util.function.IntPredicate;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.objs.node.GeomNodesMerger;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class MergeImportedGeomAction extends AMerlinOp implements IEventObserver {
   public static final UIHook UI_HOOK = new UIHook(new MergeImportedGeomAction(),
         Intl.intl("Merge selected objects,-,Merge the selected objects into a single object."));

   public MergeImportedGeomAction() {
      // Registering lets the enabled state follow selection changes, and update(null) sets it once
      // for the current selection.
      SelectionObserver.add(this, ImportedGeom.class);
      update(null);
   }

   @Override
   public void update(Events events) {
      MerlinData md = MerlinApp.getApp().getData();
      setEnabled(testSelection(md));
   }

   /**
    * All three must hold: some imported object is selected, the filtered objects flatten to at
    * least two, and the filtered collection reports isExclusive.
    */
   public static boolean testSelection(MerlinData md) {
      final IFilteredCollection<IMerlinObj> igeom = getObjs(md);
      return !md.selection.flatten(ImportedGeom.class).isEmpty()
            && testFilteredSize(MerlinUtil.flatten(igeom), size -> size >= 2) && igeom.isExclusive();
   }

   /**
    * Because && binds tighter than ||, any selected ImportedGeom qualifies, but a GeomComposite
    * qualifies only if it lies under md.sceneGeom.
    */
   public static IFilteredCollection<IMerlinObj> getObjs(final          MerlinData        md) {
      return
      md
      .selection
      .get(IMerlinObj.class, obj -> obj instanceof ImportedGeom ||
         obj instanceof GeomComposite && md.hierarchy.isDescendent(md.sceneGeom, obj));
   }

   /**
    * Counts elements only until testSize accepts a count. With size >= 2 and three elements, the
    * counts 0 and 1 fail and 2 passes, so the third element is never reached. An empty collection
    * returns false.
    */
   private static boolean testFilteredSize(final          Collection<?>     coll,
                                           final          IntPredicate      testSize) {
      int size = 0;
      if (testSize.test(size)) {
         return true;
      }
      Iterator<?>iter = coll.iterator();
      while(iter.hasNext()) {
         ++size;
         if (testSize.test(size)) {
            return true;
         }
         iter.next();
      }
      return false;
   }

   @Override
   public void run(final          MerlinApp         app,
                                  MerlinData        md) {
      // An empty task means the user cancelled or the deletion did not start, so nothing changes.
      final Optional<Runnable> task = startUiMerge(app, md, getObjs(md));
      if (!task.isPresent()) {
         return;
      }
      task.get().run();
   }

   public static Optional<Runnable> startUiMerge(final          MerlinApp          app,
                                                          MerlinData         md,
                                                 final          Collection<IMerlinObj>        objs) {
      Runnable delTask = ()->{};
      final Collection<IMerlinObj> toRemove = new ArrayList<>(objs);
      final Collection<ImportedGeom> igeoms = MerlinUtil.flatten(objs, ImportedGeom.class);
      // Defaults to the first object's type. igeoms must not be empty, or next() throws.
      ImportType importType =
         igeoms.iterator().next().getImportedType();
      {
         final Collection<ImportType> importTypes =
            theUtil.map(igeoms, ig -> ig.get(ImportedGeom.PROP_IMPORTED_TYPE));
         // Mixed types fall back to the most frequent one. Only OK (option 0) lets the merge go
         // on, while cancelling or closing the dialog aborts it.
         if (!theUtil.isUniform(importTypes)) {
            final Pair<ImportType, Integer> maxType =
                  theUtil.getMaxOccurrence(importTypes, ImportType.class);
            assert maxType != null;
            importType = maxType.v1;
            final Integer option =
                  md.ui(()->JOptionPane.showConfirmDialog(app.getActiveFrame(),
                        String.format("<html>" +
                              Intl.intl("The selected objects have different <b>Import Types</b>. The resulting object be assigned<br>" +
                                    "\"%s\", which can be changed in the property panel."),
                              maxType.v1.name), Intl.intl("Different BIM Types"),
                              JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE));
            if (option != 0) {
               return Optional.empty();
            }
         }
         // The deletion itself is held in status.v2 and runs later, inside the merge's undo step.
         final Pair<Delete.DelStatus, Runnable> status = Delete.startUiDelete(app, md, toRemove, false);
         if (status.v1 != Delete.DelStatus.SUCCESS) {
            return Optional.empty();
         }
         delTask = status.v2;
      }
      // The merged object takes the name of the first object in the original selection order.
      final ImportedGeom toAdd = merge(igeoms, MerlinUtil.getName(toRemove.iterator().next()), importType);
      final GeomComposite<? super ImportedGeom> parent;
      // The result goes under the originals' common parent when that is a composite within the
      // scene geometry, and otherwise under the scene geometry root.
      final Object commonParent = md.hierarchy.getCommonParent(toRemove);
      if (commonParent instanceof GeomComposite &&
            md.hierarchy.isDescendent(md.sceneGeom, commonParent)) {
         parent = (GeomComposite<? super ImportedGeom>)commonParent;
      } else {
         parent = md.sceneGeom;
      }
      // This effectively final copy is needed because delTask is reassigned above and the lambda
      // must capture it.
      final Runnable deleteTask = delTask;
      return Optional.of(()->{
         // Deleting and adding inside one write lock and one Undo.begin/end pair makes the merge a
         // single undo step.
         try (final MerlinData.WriteLock undoEx = md.lockWrite()) {
            Undo.begin(Intl.intl("Merge objects"));
            deleteTask.run();
            AddObject.add(md, parent, Collections.singleton(toAdd));
            Undo.end(md);
         }
      });
   }

   public static ImportedGeom merge(final Collection<ImportedGeom> igeoms,
                                                 final          String            name,
                                                 final          ImportType        itype) {
      assert !igeoms.isEmpty();

      final IGeomNode node;
      final ImportedGeom first = igeoms.iterator().next();
      // A single object is returned unchanged, so name and itype are ignored.
      if (igeoms.size() == 1) {
         return first;
      }

      final GeomNodesMerger builder = new GeomNodesMerger();
      final PropsBuilder props = new PropsBuilder();
      // Display props and geometry are added in the same order with the same primitive count, so
      // each object's props line up with its primitives in the merged node.
      for(ImportedGeom obj : igeoms) {
         final IGeomNode geom = obj.getGeom();
         final int numPrims = geom.getNumPrims(7);
         props.add(obj.getDisplayProps(), numPrims);
         builder.add(geom, numPrims);
      }
      node = builder.finish();

      // The clone keeps the first object's other settings. Only its name, geometry, display props
      // and import type are replaced.
      final ImportedGeom merged = first.clone();
      merged.setName(name);
      merged.setGeom(node);
      merged.setDisplayProps(props.finalizeProps());
      merged.setImportedType(itype);
      return merged;
   }
}
