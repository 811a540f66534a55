package merlin.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import merlin.util.MerlinUtil;

/**
 * Parent and child links of the objects of a model, kept by object identity. The model adds an
 * object here when it joins the model (under its parent) and removes it when it leaves.
 */
public class MerlinHierarchy {

	/**
	 * Identity maps, so objects that override equals are still kept apart.
	 */
	private final Map<Object, Object> d_parents = new IdentityHashMap<>();
	private final Map<Object, List<Object>> d_children = new IdentityHashMap<>();

	public void addToHierarchy(IMerlinObj parent, AMerlinObj obj) {
		add(parent, obj);
	}

	public void addAllToHierarchy(Composite<?> parent, Collection<? extends ICompElement> objs) {
		for (ICompElement obj : objs)
			add(parent, obj);
	}

	private void add(Object parent, Object obj) {
		// Adding an object that already has a parent moves it. Re-adding it under the same parent
		// moves it to the end of the list without a duplicate.
		Object old = d_parents.put(obj, parent);
		if (old != null)
			removeChild(old, obj);
		// A null parent makes the object a root with no entry in any child list.
		if (parent != null)
			d_children.computeIfAbsent(parent, p -> new ArrayList<>()).add(obj);
	}

	public void removeFromHierarchy(AMerlinObj obj) {
		Object parent = d_parents.remove(obj);
		if (parent != null)
			removeChild(parent, obj);
	}

	private void removeChild(Object parent, Object obj) {
		List<Object> children = d_children.get(parent);
		if (children == null)
			return;
		// Matches by identity and removes only the first occurrence.
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) == obj) {
				children.remove(i);
				break;
			}
		}
		// An empty list is dropped, so a parent with no children has no map entry.
		if (children.isEmpty())
			d_children.remove(parent);
	}

	/**
	 * The parent of an object, null for a root or an object not in the hierarchy. The caller names
	 * the type it expects the parent to be.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getParent(Object obj) {
		return (T) d_parents.get(obj);
	}

	/** The direct children of an object, in the order they were added. */
	public Collection<Object> getChildren(Object obj) {
		List<Object> children = d_children.get(obj);
		// A read-only view that reflects later changes to the children.
		return children == null ? Collections.emptyList() : Collections.unmodifiableList(children);
	}

	public int getNumChildren(Object obj) {
		List<Object> children = d_children.get(obj);
		return children == null ? 0 : children.size();
	}

	/** The path from the root down to the object, both included. */
	public Object[] getPath(Object obj) {
		return getPath(obj, null, false);
	}

	/**
	 * The path down to the object, starting below <code>stop</code> (or at <code>stop</code> when
	 * includeStop is true); with a null stop, or a stop that is not an ancestor, it starts at the
	 * root.
	 */
	public Object[] getPath(Object obj, Object stop, boolean includeStop) {
		List<Object> path = new ArrayList<>();
		Object cur = obj;
		// When stop is not an ancestor, the loop runs on to the root.
		while (cur != null) {
			if (cur == stop) {
				if (includeStop)
					path.add(cur);
				break;
			}
			path.add(cur);
			cur = d_parents.get(cur);
		}
		Collections.reverse(path);
		return path.toArray();
	}

	/** True when <code>ancestor</code> is above <code>obj</code> (an object is not its own descendent). */
	public boolean isDescendent(Object ancestor, Object obj) {
		if (ancestor == null || obj == null)
			return false;
		// Starts at the parent, so an object is never its own descendent.
		for (Object cur = d_parents.get(obj); cur != null; cur = d_parents.get(cur)) {
			if (cur == ancestor)
				return true;
		}
		return false;
	}

	/**
	 * The deepest object that is above every given object (for one object, its parent), null when
	 * there is none.
	 */
	public Object getCommonParent(Collection<?> objs) {
		Object[] common = null;
		int len = 0;
		for (Object obj : objs) {
			Object[] path = getPath(obj);
			// the parents of obj: every element but the last
			int n = path.length - 1;
			if (common == null) {
				common = path;
				len = n;
			} else {
				int i = 0;
				// Shortens the shared prefix by identity. For example, parents [R, A, B] of x and
				// [R, A] of y leave length 2, giving A.
				while (i < len && i < n && common[i] == path[i])
					i++;
				len = i;
			}
			// No shared root, or a root among the objects, gives null at once. An empty collection
			// also gives null.
			if (len == 0)
				return null;
		}
		return common == null || len == 0 ? null : common[len - 1];
	}

	/**
	 * The group of the given type under <code>root</code> that mirrors <code>group</code>: reached
	 * from <code>root</code> through groups named like those from <code>groupRoot</code> down to
	 * <code>group</code>.
	 */
	public <T> Optional<T> findExistingGroup(MerlinData md, Class<T> type, Object root, Object group,
			Object groupRoot) {
		// The groups from just below groupRoot down to group.
		Object[] path = getPath(group, groupRoot, false);
		// If groupRoot is not above group, getPath ran to the root, and this check rejects it.
		// group equal to groupRoot gives an empty path.
		if (path.length == 0 || getParent(path[0]) != groupRoot)
			return Optional.empty();
		Object cur = root;
		for (Object srcGroup : path) {
			String name = MerlinUtil.getName(srcGroup);
			Object next = null;
			for (Object child : getChildren(cur)) {
				// When several children match, the first in added order wins.
				if (type.isInstance(child) && Objects.equals(MerlinUtil.getName(child), name)) {
					next = child;
					break;
				}
			}
			if (next == null)
				return Optional.empty();
			cur = next;
		}
		return Optional.of(type.cast(cur));
	}

	/** Index of a child among its parent's children: the parent's own order when it is a group. */
	private int indexIn(Object parent, Object child) {
		// A group's own order is used first, since it can differ from the order children were
		// added.
		if (parent instanceof Composite && child instanceof ICompElement) {
			int i = ((Composite<?>) parent).indexOf((ICompElement) child);
			if (i >= 0)
				return i;
		}
		List<Object> children = d_children.get(parent);
		if (children != null) {
			for (int i = 0; i < children.size(); i++)
				if (children.get(i) == child)
					return i;
		}
		// Not a child of parent.
		return -1;
	}

	/**
	 * Orders objects as they appear when the hierarchy is walked depth first: a parent comes before
	 * its children, and siblings keep their order.
	 */
	public static class FlattenedComparator<T> implements Comparator<T> {
		private final MerlinHierarchy d_hierarchy;

		public FlattenedComparator(MerlinHierarchy hierarchy) {
			d_hierarchy = hierarchy;
		}

		@Override
		public int compare(T o1, T o2) {
			if (o1 == o2)
				return 0;
			Object[] p1 = d_hierarchy.getPath(o1);
			Object[] p2 = d_hierarchy.getPath(o2);
			int i = 0;
			while (i < p1.length && i < p2.length && p1[i] == p2[i])
				i++;
			// A path that is a prefix of the other belongs to an ancestor, which sorts first.
			if (i == p1.length)
				return -1; // o1 is above o2
			if (i == p2.length)
				return 1;
			// Objects with no common root compare equal.
			if (i == 0)
				return 0; // different roots
			Object parent = p1[i - 1];
			// Compares the first differing ancestors, which are siblings under the last shared
			// object.
			return Integer.compare(d_hierarchy.indexIn(parent, p1[i]), d_hierarchy.indexIn(parent, p2[i]));
		}
	}
}
