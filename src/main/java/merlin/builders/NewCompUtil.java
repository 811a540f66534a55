package merlin.builders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import merlin.actions.FloorSortActions;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Adds new navigation components (rooms, doors, stairs, ramps...) to the model: each goes into the
 * group of the floor it stands on, as an undoable step. The caller holds the write lock and has an
 * undo group open.
 */
public final class NewCompUtil {

	private NewCompUtil() {
	}

	/** Adds the components and selects them. */
	public static void addEgressComp(MerlinData md, IEgressComp... comps) {
		// This form always selects the new components.
		addEgressComps(md, true, Arrays.asList(comps));
	}

	/** Adds the components, selecting them when select is true. */
	public static void addEgressComp(MerlinData md, boolean select, IEgressComp[] comps) {
		addEgressComps(md, select, Arrays.asList(comps));
	}

	/** Adds the components, selecting them when select is true. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void addEgressComps(MerlinData md, boolean select, Collection<? extends IEgressComp> comps) {
		// Empty input changes nothing, not even the selection.
		if (comps.isEmpty())
			return;
		// Components are batched per target group, so each group gets one insert, in first-seen
		// group order.
		Map<Composite<?>, List<ICompElement>> byGroup = new LinkedIdentityHashMap<>();
		for (IEgressComp comp : comps)
			byGroup.computeIfAbsent(FloorSortActions.chooseGroup(md, comp), g -> new ArrayList<>()).add(comp);
		for (Map.Entry<Composite<?>, List<ICompElement>> e : byGroup.entrySet()) {
			Composite parent = e.getKey();
			// Inserted after the group's current members, at index size().
			Undo.InsertOp add = new Undo.InsertOp(parent, e.getValue(), parent.getMembers().size());
			// The performed insert is recorded so it can be undone.
			Undo.insertEntry(md, add.perform());
		}
		if (select) {
			// The restore entry is recorded before the selection changes, so undo brings back the
			// old selection.
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.set(new ArrayList<>(comps));
		}
	}
}
