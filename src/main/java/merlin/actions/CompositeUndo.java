/*
 * Groups several undo operations into one step, stored newest first on a deque. perform runs them
 * newest first and builds a new CompositeUndo from their inverse operations; marker and cancel
 * roll back to an earlier size.
 */
package merlin.actions;

import java.util.ArrayDeque;
import java.util.Iterator;

public class CompositeUndo implements Undo.UndoOp
{
	private ArrayDeque<Undo.UndoOp> d_undoStack = new ArrayDeque<Undo.UndoOp>(); 
	private final String d_name;
	
	public CompositeUndo(String actionName)
	{
		d_name = actionName;
	}
	
	public String getName()
	{
		return d_name;
	}
	
	public int marker()
	{
		return d_undoStack.size();
	}
	
	public boolean isEmpty()
	{
		return d_undoStack.isEmpty();
	}
	
	public void clear()
	{
		d_undoStack.clear();
	}
	
	public void insertEntry(Undo.UndoOp op)
	{
		d_undoStack.push(op);
	}
	
	public void cancelEntry()
	{
		d_undoStack.pop();
	}
	
	public void complete()
	{
		// Replaces the deque with a fresh copy holding the same entries in the same order.
		d_undoStack = new ArrayDeque<Undo.UndoOp>(d_undoStack);
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer(getClass().getName());
		sb.append("[");
		
		// The descending iterator lists entries oldest first.
		for (Iterator<Undo.UndoOp> it = d_undoStack.descendingIterator(); it.hasNext();)
		{
			sb.append(it.next().toString());
			sb.append(",");
		}
		
		sb.append("]");
		return sb.toString();
	}

	public Undo.UndoOp perform()
	{
		// Each inverse is pushed, so for entries c, b, a (c newest) the result holds a', b', c'
		// with a' on top and runs them in the reverse order.
		CompositeUndo redo = new CompositeUndo(d_name);
		for (Undo.UndoOp op : d_undoStack)
		{
			redo.insertEntry(op.perform());
		}
		
		return redo;
	}
	
	public boolean isMajor()
	{
		for (Undo.UndoOp op : d_undoStack)
		{
			if (op.isMajor()) return true;
		}
		
		return false;
	}
	
	public void cancel(int marker)
	{
		// Performs and drops the entries pushed after the marker, newest first; marker 2 at size 4
		// undoes the two newest.
		while (d_undoStack.size() > marker)
		{
			d_undoStack.pop().perform();
		}
	}
}
