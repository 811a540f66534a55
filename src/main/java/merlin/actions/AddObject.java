/*
 * Inserts objects into a composite as one undoable change and then selects them. The varargs and
 * append overloads forward to the collection form. The append form passes the parent's member
 * count as the index, which puts the objects at the end.
 */
package merlin.actions;

import java.util.Arrays;
import java.util.Collection;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

public class AddObject {
   public static <T extends ICompElement> void add(MerlinData md, Composite<? super T> parent, int ix, T... objs) {
      add(md, parent, ix, Arrays.asList(objs));
   }
   public static <T extends ICompElement> void add(MerlinData md, Composite<? super T> parent, int ix, Collection<? extends ICompElement> objs) {
      Undo.InsertOp<T> add = new Undo.InsertOp<>(parent, objs, ix);
      Undo.insertEntry(md, add.perform());
      Undo.insertUndoEntry_restoreSelection(md);
      md.selection.set(objs);
   }
   public static <T extends ICompElement> void add(MerlinData md, Composite<? super T> parent, Collection<? extends ICompElement> objs) {
      add(md, parent, parent.getMembers().size(), objs);
   }
}
