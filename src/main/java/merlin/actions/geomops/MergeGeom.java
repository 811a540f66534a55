package merlin.actions.geomops;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import merlin.Intl;
import merlin.actions.UIHook;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;

/**
 * Merges the selected rooms (and stairs or ramps, which become rooms) that share edges into
 * single rooms. Each merged room keeps the properties of the first of its parts in selection
 * order; parts that touch no other selected part stay as they are.
 */
public class MergeGeom extends ANewGeomBoolOp {
	public static final UIHook UI_HOOK = new UIHook(new MergeGeom(), Intl.intl("&Merge,M,Merge the selected rooms,Merge rooms that share edges into one room."));

	@Override
	protected String getOpName() {
		return Intl.intl("Merge");
	}

	@Override
	protected boolean performOp(final Set<? extends IEgressOccupiable> selGeom, final Collection<IEgressComp> toAdd, final Collection<IEgressOccupiable> toRemove, final Consumer<EgressRoom> toClean) {
		// Only these parts take part. Rooms that forbid modification are left out and never
		// merged; non-room parts always join.
		final List<IEgressOccupiable> remaining = new ArrayList<>();
		for (final IEgressOccupiable geom : selGeom) {
			if (!(geom instanceof EgressRoom) || ((EgressRoom) geom).getModificationsAllowed())
				remaining.add(geom);
		}

		while (!remaining.isEmpty()) {
			// Taking from the front follows the set's iteration order, so the earliest remaining
			// part seeds the room and its properties win.
			final IEgressOccupiable seed = remaining.remove(0);
			// The seed is cloned, so the original stays unchanged until it is removed through
			// toRemove.
			final EgressRoom merged = seed instanceof EgressRoom ? ((EgressRoom) seed).clone() : asRoom(seed);
			final List<IEgressOccupiable> parts = new ArrayList<>();
			parts.add(seed);

			// Joining a part can make the room touch parts it did not touch before, so passes repeat
			// until one adds nothing.
			boolean grew = true;
			while (grew) {
				grew = false;
				for (final Iterator<IEgressOccupiable> it = remaining.iterator(); it.hasNext();) {
					final IEgressOccupiable other = it.next();
					// true means other was joined into merged. Parts not joined stay for a later
					// pass or a later seed.
					if (merged.add(other instanceof EgressRoom ? (EgressRoom) other : asRoom(other))) {
						parts.add(other);
						it.remove();
						grew = true;
					}
				}
			}

			// A seed that touched nothing is left as it is rather than replaced by a copy.
			if (parts.size() > 1) {
				toAdd.add(merged);
				toRemove.addAll(parts);
				toClean.accept(merged);
			}
		}
		// True when toAdd holds anything, which includes every merged room.
		return !toAdd.isEmpty();
	}

	/** A room with the name and a copy of the floor geometry of geom. */
	private static EgressRoom asRoom(final IEgressOccupiable geom) {
		// The model is cloned so joining it to a merged room cannot change the part's own
		// geometry.
		return new EgressRoom(geom.getName(), geom.getModel().clone(), 0);
	}
}
