/*
 * Undoable operation that puts the members of a composite group into a given sequence. perform
 * applies the new order and returns a fresh op with the two orders swapped, so undo and redo
 * alternate between the same two collections.
 */
package merlin.actions;

import java.util.Collection;

import merlin.data.Composite;
import merlin.data.ICompElement;

public class ReorderGroupOp implements Undo.UndoOp {
	private final Composite<ICompElement> d_group;
	private final Collection<? extends ICompElement> d_oldOrder;
	private final Collection<? extends ICompElement> d_newOrder;
	
	public ReorderGroupOp(Composite group, Collection<? extends ICompElement> oldOrder, Collection<? extends ICompElement> newOrder) {
		d_group = group;
		d_oldOrder = oldOrder;
		d_newOrder = newOrder;
	}
	
	@Override
	public Undo.UndoOp perform() {
		Undo.UndoOp undo = new ReorderGroupOp(d_group, d_newOrder, d_oldOrder);
		d_group.reorder(d_newOrder);
		return undo;
	}

	@Override
	public boolean isMajor() {
		return true;
	}
}
