/*
 * Splits each selected room whose area falls into disjoint pieces into separate rooms. run calls
 * separate under a write lock and a wait cursor, then cleans up the new rooms. separate is static
 * and returns, for each room it processed, the list of pieces it produced. It reports new rooms
 * through a cleanup callback and, paired with their source room, through a selection callback.
 */
package merlin.actions.geomops;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;

public class SeparateGeom extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(new SeparateGeom(), Intl.intl("Sepa&rate,P,Separate the selected rooms,Separate disjoint rooms from one another."));

	public SeparateGeom() {
		SelectionObserver.add(this, EgressRoom.class);
		update(null);
	}

	@Override
	public void update(final Events events) {
		final MerlinData md = MerlinApp.getApp().getData();

		setEnabled(!md.selection.isDeepEmpty(EgressRoom.class));
	}

	@Override
	public void run(final MerlinApp app, final MerlinData md) {
		final Set<EgressRoom> sel = md.selection.getDeepSelected(EgressRoom.class);

		if (sel.isEmpty()) return;

		app.beginWaitCursor();
		try (final MerlinData.WriteLock lock = md.lockWrite()) {
			final List<EgressRoom> toClean = new ArrayList<>();
			// The selection callback is a no-op here, because run does nothing with the
			// source-to-piece pairs.
			separate(md, sel, toClean::add, (key, child) -> {});
			EgressRoom.cleanup(md, toClean);
		}
		finally {
			app.endWaitCursor();
		}
	}

	/**
	 * Same as the four-argument form with a selection callback that does nothing.
	 */
	public static Map<EgressRoom, List<EgressRoom>> separate(final MerlinData md, final Collection<EgressRoom> rooms, final Consumer<? super EgressRoom> toClean) {
		return separate(md, rooms, toClean, (parent, child) -> {});
	}
	public static Map<EgressRoom, List<EgressRoom>> separate(final MerlinData md, final Collection<EgressRoom> rooms, final Consumer<? super EgressRoom> toClean, final BiConsumer<? super EgressRoom, ? super EgressRoom> toSelect) {
		// The undo step is always opened; Undo.end receives modified so it can tell whether
		// anything changed.
		Undo.begin(Intl.intl("Separate"));

		final Map<EgressRoom, List<EgressRoom>> result = new LinkedIdentityHashMap<>();
		boolean modified = false;
		for (final EgressRoom geom : rooms) {
			// Rooms that do not allow modification are skipped and do not appear in the result
			// map.
			if (!geom.getModificationsAllowed()) continue;

			final List<EgressRoom> comps = geom.separate();
			result.put(geom, comps);
			// A room that yields a single piece is already connected, so it stays in the result
			// but is left in place. A room with two disjoint areas yields 2 rooms, both added to
			// its parent, and is deleted below.
			if (comps.size() > 1) {
				RoomUtil.assignSeparatedProps(comps, md.roomNameGen);

				final Composite<?> parent = (Composite<?>) md.hierarchy.getParent(geom);
				// The delete entry is recorded before the pieces are added, so undo removes the
				// new rooms.
				Undo.insertUndoEntry_delete(md, parent, comps);
				parent.addAll(comps);

				modified = true;
				comps.forEach(toClean);
				for (final EgressRoom comp : comps) toSelect.accept(geom, comp);
			}
		}

		// The originals are deleted only after the loop, and only those that split into more than
		// one piece.
		final Set<EgressRoom> toDelete = result.entrySet().stream().filter(e -> e.getValue().size() > 1).map(e -> e.getKey()).collect(Collectors.toSet());
		if (!toDelete.isEmpty()) {
			Delete.deleteAll(md, toDelete);
		}

		Undo.end(md, modified);
		return result;
	}
}
