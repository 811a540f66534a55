package merlin.treeview;

import merlin.EntryPointFactory;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

/**
 * Helpers of the tree view: the tree entry point of an object, and whether one of its tree
 * ancestors is selected.
 */
public class Util {

	private Util() {
	}

	/** The tree entry point of obj; null when obj is not a model object. */
	@SuppressWarnings("unchecked")
	public static TVEntryPoint<Object> getEP(Object obj) {
		// Objects outside the model have no entry point. This also ends the ancestor walk below.
		if (!(obj instanceof IMerlinObj))
			return null;
		return (TVEntryPoint<Object>)EntryPointFactory.get(obj).tvEntryPoint;
	}

	/** True when an ancestor of obj in the tree is selected. */
	public static boolean objectsParentIsSelected(MerlinData md, Object obj) {
		TVEntryPoint<Object> ep = getEP(obj);
		Object parent = ep == null ? null : ep.getParent(md, obj);
		// The walk goes up the whole chain. It stops at the first object with no entry point or no
		// parent.
		while (parent != null) {
			if (md.selection.isSelected(parent))
				return true;
			ep = getEP(parent);
			parent = ep == null ? null : ep.getParent(md, parent);
		}
		return false;
	}
}
