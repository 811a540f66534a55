/*
 * Menu action that removes extra vertices from the selected rooms. The geometry work runs as a
 * long read task with progress and only collects a new model for each changed room. After the task
 * completes, the new models are applied under a write lock in one undo step. The number of
 * vertices removed is then reported.
 */
package merlin.actions.geomops;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressModelGeom;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

public class CleanupRooms extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(new CleanupRooms(),
			Intl.intl("Remove extra vertices...,-,Remove extra vertices on unused edges."));

	public CleanupRooms() {
		SelectionObserver.add(this, EgressRoom.class);
		update(null);
	}


	/**
	 * Rooms that do not allow modification are dropped, so locked rooms are never cleaned.
	 */
	protected Set<EgressRoom> getValidRooms(final MerlinData md) {
		return theUtil.filter(md.selection.getDeepSelected(EgressRoom.class), EgressRoom::getModificationsAllowed);
	}

	@Override
	public void update(final Events events) {
		setEnabled(MerlinApp.getApp().getData().selection.isExclusive(EgressRoom.class));
	}

	@Override
	public void run(final MerlinApp app, final MerlinData md) {
		final TaskProgress progress = new TaskProgress();
		final Map<EgressRoom, Model> newRoomGeom = new LinkedIdentityHashMap<>();

		final Optional<Nullable<Integer>> removed;
		// The task returns the vertex count; an empty Optional means the task did not finish, and
		// then nothing is applied or reported.
		removed = execLongReadTaskNoThrowOpt(app.getMainFrame(), md, Intl.intl("Removing Extra Vertices"), progress, () -> {
			int vertsRemoved = 0;
			final Set<EgressRoom> rooms = getValidRooms(md);
			for (final EgressRoom room : rooms) {
				// Checked between rooms so a cancel stops the loop early.
				progress.check();
				final Model model = room.getModel();
				final Model newModel = room.cleanup(model);

				// Identity comparison: a room whose cleanup hands back the same Model instance is
				// not recorded.
				if (newModel != model) {
					// Only reductions are counted: a room going from 12 to 9 vertices adds 3,
					// while a changed model with the same or more vertices is stored but adds
					// nothing.
					if (newModel.getVerts().size() < model.getVerts().size()) {
						vertsRemoved += model.getVerts().size() - newModel.getVerts().size();
					}
					newRoomGeom.put(room, newModel);
				}
			}
			progress.check();
			return vertsRemoved;
		});
		if (removed.isEmpty()) return;

		if (!newRoomGeom.isEmpty()) {
			try (final MerlinData.WriteLock lock = md.lockWrite()) {
				Undo.begin(Intl.intl("Remove Extra Vertices"));

				for (final Map.Entry<EgressRoom, Model> entry : newRoomGeom.entrySet()) {
					final EgressRoom room = entry.getKey();
					final Model newModel = entry.getValue();

					// The restore entry is recorded before setGeom, so undo brings back the
					// previous geometry.
					Undo.insertUndoEntry_restore(md, room);
					room.setGeom(new EgressModelGeom(newModel));
				}

				Undo.end(md);
			}
		}

		// Shown even when no room changed, in which case the count is 0.
		JOptionPane.showMessageDialog(app.getActiveFrame(), String.format(Intl.intl("Vertices removed: %d"), removed.get().val), Intl.intl("Removed Vertices"), JOptionPane.INFORMATION_MESSAGE);
	}
}
