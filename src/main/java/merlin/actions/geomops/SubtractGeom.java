/*
 * Subtracts every other selected room from the first one in the selection, and can delete the
 * subtracted rooms afterwards. run asks the user whether to delete, splits the selection into the
 * first room and the rest, and passes both to subtract. subtract changes the geometry under a
 * write lock in one undo step, then cleans up the rooms that changed.
 */
package merlin.actions.geomops;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class SubtractGeom extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(new SubtractGeom(), Intl.intl("&Subtract,T,Subtract the Selected Rooms...,Subtract the last selected rooms from the first in the selection."));

	public SubtractGeom() {
		SelectionObserver.add(this, EgressRoom.class);
		update(null);
	}

	@Override
	public void update(final Events events) {
		final MerlinData md = MerlinApp.getApp().getData();

		final Set<EgressRoom> rooms = md.selection.getDeepSelected(EgressRoom.class);
		setEnabled(rooms.size() >= 2);
	}

	@Override
	public void run(final MerlinApp app, final MerlinData md) {
		final Set<EgressRoom> subtractFrom = md.selection.getDeepSelected(EgressRoom.class);

		if (subtractFrom.size() < 2) return;

		final int selOption = JOptionPane.showConfirmDialog(app.getMainFrame(),
				Intl.intl("Would you like to delete the subtracted rooms?"), Intl.intl("Delete subtracted rooms?"),
				JOptionPane.YES_NO_CANCEL_OPTION);

		// Cancel or closing the dialog gives neither Yes nor No and aborts.
		if (selOption != JOptionPane.YES_OPTION && selOption != JOptionPane.NO_OPTION) return;
		final boolean deleteSubtracted = selOption == JOptionPane.YES_OPTION;

		// The first room in the selection set's iteration order is the target; removing it from
		// the set leaves the rooms to subtract.
		final EgressRoom first = subtractFrom.iterator().next();
		subtractFrom.remove(first);

		subtract(md, Arrays.asList(first), subtractFrom, deleteSubtracted);
	}

	private void subtract(final MerlinData md, final Collection<EgressRoom> subtractFrom, final Set<EgressRoom> toSubtract, final boolean deleteSubtracted) {
		// Drops any target from the rooms to subtract, so a room is never subtracted from itself.
		toSubtract.removeAll(subtractFrom);

		if (toSubtract.isEmpty()) return;

		try (final MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Subtract"));

			final List<EgressRoom> toClean = new ArrayList<>();
			for (final EgressRoom subtract : subtractFrom) {
				if (!subtract.getModificationsAllowed()) continue;

				// The restore snapshot is taken before any subtraction, so one undo brings the
				// target back to its shape before all of them.
				final Object momento = subtract.getRestoreObj();
				Undo.insertUndoEntry_restore(md, subtract, momento);

				boolean modified = false;
				for (final EgressRoom toSub : toSubtract) {
					// modified becomes true if any single subtraction changed the room; only
					// changed rooms are passed to cleanup.
					modified |= subtract.sub(toSub);
				}

				if (modified) toClean.add(subtract);
			}

			if (deleteSubtracted) {
				// The add entry is recorded before the rooms are detached from their parents, so
				// undo puts them back.
				Undo.insertUndoEntry_add(md, toSubtract);
				for (final EgressRoom toSub : toSubtract) {
					final Composite<?> parent = (Composite<?>) md.hierarchy.getParent(toSub);
					parent.remove(toSub);
				}
			}

			EgressRoom.cleanup(md, toClean);

			Undo.end(md);
		}
	}
}
