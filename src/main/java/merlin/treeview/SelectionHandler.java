package merlin.treeview;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;

public class SelectionHandler implements TreeSelectionListener {

	private final MerlinData d_data;
	private final TreeSelectionModel d_tsm;
	private final Model d_ptm;
	/**
	 * A single permit guards against feedback: changes the model pushes into the tree must not be
	 * written back to the data as user selections, and vice versa.
	 */
	private final Semaphore d_sema;

	public SelectionHandler(MerlinData md, TreeSelectionModel tsm, Model model) {
		d_data = md;
		d_tsm = tsm;
		d_ptm = model;
		d_sema = new Semaphore(1);

		tsm.addTreeSelectionListener(this);
	}

	public boolean lock() {
		// Does not block: if the other direction holds the permit, this update is skipped
		// entirely.
		return d_sema.tryAcquire();
	}

	public void unlock() {
		d_sema.release();
	}

	private boolean isSelectable(Object obj) { return d_data.selection.isSelected(obj)  &&  !Util.objectsParentIsSelected(d_data, obj); }

	public void update(Events events) {

		if (!lock())
			return;

		// if the parent of something becomes selected, it needs deselecting in tree
		// if an obj is removed from selection (deselected or reparented), it needs deselecting in tree

		List<Object> addedSel = new ArrayList<>();
		List<Object> removedSel = new ArrayList<>();

		for (EventChannel<?> channel : events.getAffectedChannels(Object.class)) {

		for (Object o : channel.getChangedObjs(MerlinData.SELECTION_CHANGED))
			// if object not selected or if any parent selected, remove
			( d_data.selection.isSelected(o)  &&  !Util.objectsParentIsSelected(d_data, o) ? addedSel : removedSel).add(o);

		for (Object o : channel.getRemovedObjs())
			if ( !d_data.selection.isSelected(o) )	// removed objects that are still selected stay selected in the tree
				removedSel.add(o);

		// newly added objects
		for (Object o : channel.getAddedObjs())
			if ( isSelectable(o) )
				addedSel.add(o);

		// also for newly parented objects entering the tree without an add event
		for (Object o : channel.getChangedObjs(MerlinData.PARENT_CHANGED))
			if ( isSelectable(o) )
				addedSel.add(o);
		}

		// Every early return after lock() must release the permit, or all later updates are
		// skipped.
		if (addedSel.isEmpty() && removedSel.isEmpty()) {
			unlock();
			return;		// nothing to do
		}

		TreePath[] removedPaths = d_ptm.getPaths(removedSel);
		TreePath[] addedPaths = d_ptm.getPaths(addedSel);

		// Removals go first so an object listed in both lists ends up selected.
		d_tsm.removeSelectionPaths(removedPaths);
		d_tsm.addSelectionPaths(addedPaths);

		unlock();
	}

	@Override public void valueChanged(final TreeSelectionEvent evt) {
		// user has selected or deselected a tree object. adopt the change as desired
		// we want the selection to totally match the user's choice, so parent/children relationships make no difference to what is actually 'selected'

		// ignore selection changes while dragging
		if (d_ptm.isDragging())
			return ;

		// If the model is pushing its own selection into the tree, the event is ignored so it is
		// not fed back into the data.
		if (!lock())
			return;

		AMerlinOp op = new AMerlinOp() {

			@Override public void run(MerlinApp app, MerlinData md) {

				TreePath[] changedNodes = evt.getPaths();
				if (changedNodes.length==0)
					return;

				try (MerlinData.WriteLock lock = md.lockWrite()) {

					Undo.begin( Intl.intl("Select Objects") );
					// The prior selection is recorded so undo restores it as it was.
					Undo.insertUndoEntry_restoreSelection(md);

					// FIRST remove the deselected objects from selection
					for (int i=0; i<changedNodes.length; i++) {
						assert changedNodes[i]!=null;
						Object treeObj = changedNodes[i].getLastPathComponent();
						// A deselection with a selected ancestor comes from our own pruning of the
						// tree selection, not the user, so the object stays selected in the data.
						if (!evt.isAddedPath(i)  &&  !Util.objectsParentIsSelected(d_data, treeObj))	// only direct deselections
				    		d_data.selection.deselect(treeObj);
					}

					// SECOND add the newly selected items to selection
					for (int i=0; i<changedNodes.length; i++) {
						assert changedNodes[i]!=null;
						Object treeObj = changedNodes[i].getLastPathComponent();
						if (evt.isAddedPath(i))
				    		d_data.selection.select(treeObj);
					}

					Undo.end(md);
				}
			}
		};
		UIHook.run( UIHook.getComponent(evt), "merlin.treeview.SelectionHandler.valueChanged", op, 0);

		// The permit is released right after UIHook.run returns, so any selection events the op
		// triggers are handled normally.
		unlock();
	}
}
