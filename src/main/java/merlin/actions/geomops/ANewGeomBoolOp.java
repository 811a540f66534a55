/*
 * Base for actions that combine two or more selected occupiable pieces of geometry into new ones.
 * It tracks the selection to enable itself. run asks the subclass's performOp to fill the pieces
 * to add, the pieces to remove and the rooms to clean. It then applies all three inside one write
 * lock and one undo step. Subclasses supply only the undo name and the geometry work.
 */
package merlin.actions.geomops;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.SelectionObserver;
import merlin.actions.Undo;
import merlin.builders.NewCompUtil;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

public abstract class ANewGeomBoolOp extends AMerlinOp implements IEventObserver {
	/**
	 * Registers for selection changes of occupiable geometry, then calls update once so the
	 * enabled state is right before the first event.
	 */
	public ANewGeomBoolOp() {
		SelectionObserver.add(this, IEgressOccupiable.class);
		update(null);
	}

	@Override
	public void update(final Events events) {
		final MerlinData md = MerlinApp.getApp().getData();

		final Set<? extends IEgressOccupiable> selGeom = md.selection.getDeepSelected(IEgressOccupiable.class);

		setEnabled(selGeom.size() >= 2);
	}

	@Override
	public void run(final MerlinApp app, final MerlinData md) {
		final Set<? extends IEgressOccupiable> selGeom = md.selection.getDeepSelected(IEgressOccupiable.class);

		// The selection is checked again because it may have changed since the last update.
		if (selGeom.size() < 2) return;

		// A selected corridor (a stair or ramp, per the message) triggers a confirmation, and any
		// answer other than Yes, including closing the dialog, cancels the action.
		if (!md.selection.isDeepEmpty(EgressCorridor.class)) {
			final String msg = Intl.intl("Merged stairs and ramps will be converted to rooms.\nWould you like to continue?");
			final int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, Intl.intl("Convert Stairs and Ramps?"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

			if (option != JOptionPane.YES_OPTION) return;
		}

		final Set<IEgressComp> toAdd = new LinkedIdentityHashSet<>();
		final Set<IEgressOccupiable> toRemove = new LinkedIdentityHashSet<>();
		final List<EgressRoom> toClean = new ArrayList<>();

		// performOp returning false means nothing changed, so no undo step is opened.
		final boolean modified = performOp(selGeom, toAdd, toRemove, toClean::add);
		if (!modified) return;

		try (final MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(getOpName());

			// The undo entry is recorded before the pieces are detached from their parents and
			// deleted, so undoing puts them back.
			Undo.insertUndoEntry_add(md, toRemove);
			for (final IEgressOccupiable geom : toRemove) {
				final Composite<?> parent = (Composite<?>) md.hierarchy.getParent(geom);
				parent.remove(geom);
			}
			Delete.deleteAll(md, toRemove);

			NewCompUtil.addEgressComps(md, true, toAdd);

			// Runs after the new components are added, on the rooms performOp passed to toClean.
			EgressRoom.cleanup(md, toClean);

			Undo.end(md);
		}
	}

	protected abstract String getOpName();

	protected abstract boolean performOp(final Set<? extends IEgressOccupiable> selGeom, final Collection<IEgressComp> toAdd, final Collection<IEgressOccupiable> toRemove, final Consumer<EgressRoom> toClean);
}
