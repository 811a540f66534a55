package merlin.actions;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.mv.displays.GlobalDisplayMgr;
import merlin.util.MerlinUtil;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Convenience methods for getting and setting visibility.
 */
public class Visibility {

	/**
	 * Set visibility of given objects and their children in the hierarchy.
	 */
	public static void setVisibility(MerlinData md,
			Collection<?> toShow, Collection<?> toHide,
			boolean hideFirst)
	{
		//   Collect objects and descendants in hierarchy tree, for copy into
		// set-based containers.
		Set<ICompElement> showObjs = new LinkedIdentityHashSet<>(toShow.size());
		// Identity-based sets, so objects that are equal but distinct are each kept. Insertion
		// order is preserved.
		Set<ICompElement> hideObjs = new LinkedIdentityHashSet<>(toHide.size());
		for (Object obj : toShow)
			collectVisibilityHierarchy(md, showObjs, obj);
		for (Object obj : toHide)
			collectVisibilityHierarchy(md, hideObjs, obj);

		//   Remove groups that have no VISIBILITY property of their own.
		removeGroups(showObjs);
		removeGroups(hideObjs);

		// If any object to show is clipped by a floor, show all floors.
		if (containsClipped(md, toShow)) {
			// Floors are forced visible even if they were asked to be hidden, so clipped objects
			// can be seen.
			hideObjs.removeAll(md.floors.getMembers());
			showObjs.addAll(md.floors.getMembers());
		}

		if (hideFirst) {
			//   Objects to show take precedence; hide first, then show.
			hideObjs.removeAll(showObjs);
			// Undo entries are recorded before any property changes, so the prior visibility is
			// what gets restored.
			Undo.insertUndoEntry_propRestore(md, hideObjs, MerlinData.VISIBILITY);
			Undo.insertUndoEntry_propRestore(md, showObjs, MerlinData.VISIBILITY);
			setVisibility(hideObjs, false);
			setVisibility(showObjs, true);
		} else {
			//   Objects to hide take precedence; show first, then hide.
			showObjs.removeAll(hideObjs);
			Undo.insertUndoEntry_propRestore(md, showObjs, MerlinData.VISIBILITY);
			Undo.insertUndoEntry_propRestore(md, hideObjs, MerlinData.VISIBILITY);
			setVisibility(showObjs, true);
			setVisibility(hideObjs, false);
		}
	}

	private static boolean containsClipped(MerlinData md, Collection<?> objs) {

		MerlinApp app = MerlinApp.getApp();
		// With no app there is no display manager, so nothing counts as clipped.
		if (null == app)
			return false;

		GlobalDisplayMgr dispMgr = app.getModelView().getDisplayManager();

		for (Object o : MerlinUtil.flatten(objs))
			if (dispMgr.isClippedByFloor(o))
				return true;

		return false;
	}

	private static void collectVisibilityHierarchy(
			MerlinData md, Set<ICompElement> coll, Object obj)
	{
		if (obj instanceof ICompElement)
			if (coll.add((ICompElement) obj)) {

				// Occupants and waypoints are not hierarchy children, but they follow their
				// container's visibility.
				if (obj instanceof IEgressOccupiable) {
					IEgressOccupiable occu = (IEgressOccupiable) obj;
					for (EgressAgent agent : occu.getOccupants())
						collectVisibilityHierarchy(md, coll, agent);
					for (GotoWaypoint gw : occu.getWaypoints())
						collectVisibilityHierarchy(md, coll, gw);
				}

				for (Object child : md.hierarchy.getChildren(obj))
					collectVisibilityHierarchy(md, coll, child);
			}
	}

	private static void removeGroups(Set<ICompElement> coll) {
		for (Iterator<ICompElement> it = coll.iterator(); it.hasNext();) {
			ICompElement obj = it.next();
			// Composites without their own VISIBILITY property are removed from the sets; their
			// children were already collected, and setting the property on the group would not
			// apply to it.
			if (   (obj instanceof Composite)
			        && !obj.getPropTypes(1).contains(MerlinData.VISIBILITY))
				it.remove();
		}
	}

	private static void setVisibility(Set<ICompElement> objs, boolean visibility) {
		Boolean val = visibility ? Boolean.TRUE : Boolean.FALSE;
		Composite.setProperty(MerlinData.VISIBILITY, val, objs);
	}

}
