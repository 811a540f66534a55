/*
 * Adapts MerlinData to a Swing drag-and-drop tree model whose root is the data itself. Children,
 * parents, names and leaf status all come from each object's entry point. Child lists are cached
 * per parent by identity, so indexes stay fixed until that parent is invalidated. update() turns
 * data-change Events into insertion, structure-change and node-change tree events, and it
 * invalidates the caches before computing any index. Drops and renames are wrapped in AMerlinOps
 * that UIHook runs later under a write lock.
 */
package merlin.treeview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.ChangeGroupAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.Hierarchy;

import thunderheadeng.gui.IDnDTreeModel;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.SortCache;
import thunderheadeng.util.theUtil;

public class Model implements IDnDTreeModel {

	private final MerlinData d_data;
	private final List<TreeModelListener> d_listeners;
	/**
	 * Set from outside through setDragging; SelectionHandler.valueChanged reads it through
	 * isDragging and ignores tree selection changes while it is true.
	 */
	private boolean d_dragging;

	private Map<Object,SortCache<Object>> d_ixCacheMap;	// child index caches, keyed by parent identity

	public Model(MerlinData data) {
		d_data = data;
		d_listeners = new ArrayList<>();
		d_dragging = false;
		// Identity keys give each parent object its own cache even when two parents compare equal.
		d_ixCacheMap = new IdentityHashMap<>();
	}

	@Override public void addTreeModelListener(TreeModelListener listener) { d_listeners.add(listener); }
	@Override public void removeTreeModelListener(TreeModelListener listener) { d_listeners.remove(listener); }
	@Override public Object getRoot() { return d_data; }

	/**
	 * Holds the dragged objects, in drag order without identity duplicates, plus the change groups
	 * they may move into. The groups are computed once when the drag starts, so canDrop is only a
	 * set lookup on each hover.
	 */
	private static class DragPacket extends IDnDTreeModel.DefaultDragPacket {

		private Set<ICompElement> d_objs = new LinkedIdentityHashSet();
		private final Set<Composite<?>> d_validChangeGroups;

		@SuppressWarnings({"unchecked", "rawtypes"})
		public DragPacket(MerlinData md, List<? extends TreePath> dragPaths) {
			super((List)dragPaths);

			for (TreePath selPath : dragPaths)
				d_objs.add((ICompElement)selPath.getLastPathComponent());

			d_validChangeGroups = ChangeGroupAction.getValidChangeGroups(md, d_objs);
		}
	}

	@Override public IDragPacket preparePacket(List<? extends TreePath> dragPaths) {
		return new DragPacket(d_data, dragPaths);
	}

	/**
	 * Only Composite leaves accept drops, which matches canDrop, since drop casts the target to
	 * Composite.
	 */
	@Override public boolean isLeafDroppable(Object leaf) { return leaf instanceof Composite; }

	@Override public boolean canDrop(IDnDTreeModel.IDragPacket packet, Object target) {

		try {
			DragPacket pkt = (DragPacket)packet;
			// A packet not made by preparePacket fails this cast; the exception is printed and the
			// target is reported as not droppable.
			return pkt.d_validChangeGroups.contains(target);
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override public void drop(IDnDTreeModel.IDragPacket packet, Object target, int insertPos) {

		DragPacket pkt = (DragPacket)packet;

		AMerlinOp op = new AMerlinOp() {

			@Override public void run(MerlinApp app, MerlinData md) {
			try (MerlinData.WriteLock lock = md.lockWrite()) {

				// Begin and end bracket the move, so the whole reorder is undone as a single step
				// named Reorder.
				Undo.begin(Intl.intl("Reorder"));
				ChangeGroupAction.move(md, pkt.d_objs, (Composite<?>)target, insertPos);
				Undo.end(md);
			}
			}
		};

		UIHook.run(null, "merlin.treeview.Model.drop", op, 0);
	}

	@Override public void drop(IDnDTreeModel.IDragPacket selPaths, Object target) {
		// With no position given, the dragged objects are inserted at index 0 of the target.
		drop(selPaths, target, 0);
	}

	@Override public boolean isDragging() {
		return d_dragging;
	}

	public void setDragging(boolean dragging) {
		d_dragging = dragging;
	}

	/////////////////
	// NODE MODEL

	// we invalidate parents whose children have changed.
	// we need to keep these caches around so that getIndexOfChild() can be the index of a child passed by JTree's removal methods
	private void invalidateAllChildCaches() {
		// Clearing the map makes every parent rebuild its child list the next time it is queried.
		d_ixCacheMap.clear();
	}
	private void invalidateChildCaches(Object... parents) {
		invalidateChildCaches( Arrays.asList(parents) );
	}
	private void invalidateChildCaches(Collection<?> parents) {
		for (Object parent : parents)
			d_ixCacheMap.remove(parent);
	}

	private SortCache<Object> getChildCache(Object parent) {
		// On first access the cache is built from the entry point's current children, and it then
		// serves getChildCount, getChild and getIndexOfChild until that parent is invalidated.
		SortCache<Object> childCache = d_ixCacheMap.computeIfAbsent(parent, p -> new SortCache<>( getChildren(p) ));
		return childCache;
	}

	@Override public boolean isLeaf(Object obj) {
		final TVEntryPoint<Object> ep = Util.getEP(obj);
		// An object with no entry point is treated as a leaf.
		return ep==null || ep.isLeaf(d_data, (IMerlinObj)obj);
	}

	@Override public int getChildCount(Object parent) {

		SortCache<Object> ixCache = getChildCache(parent);
		if (ixCache==null) return 0;
		return ixCache.size();
	}

	@Override public Object getChild(Object parent, int index) {

		SortCache<Object> ixCache = getChildCache(parent);
		assert ixCache!=null;
		return ixCache.get(index);
	}

	@Override public int getIndexOfChild(Object parent, Object child) {

		SortCache<Object> ixCache = getChildCache(parent);
		assert ixCache!=null;
		// A result of -1 means the child is not in the cached list; the event builders below
		// depend on this.
		return ixCache.indexOf(child);
	}

	/**
	 * Called by JTree after an edit is committed; newVal is the editor's text.
	 */
	@Override public void valueForPathChanged(TreePath path, Object newVal) {	// rename

		AMerlinOp op = new AMerlinOp() {

			@Override public void run(MerlinApp app, MerlinData md) {
			try (MerlinData.WriteLock lock = md.lockWrite()) {

			final Object obj = path.getLastPathComponent();
			final TVEntryPoint<Object> ep = Util.getEP(obj);

			if (ep==null)
				return;

			// Surrounding whitespace is stripped, so " Exit 2 " is stored as "Exit 2", and a blank
			// entry leaves the name unchanged.
			final String newName = ((String)newVal).trim();
			if (newName.length()==0)
				return;

			ep.setName(md, (IMerlinObj)obj, newName);
			}
		}};

		UIHook.run(null, "merlin.treeview.Model.valueForPathChanged", op, 0);
	}

	/////////////////
	// NODE CHANGE EVENTS

	protected void fireTreeStructureChanged(TreeModelEvent evt) {
		for (TreeModelListener listener : d_listeners)
			listener.treeStructureChanged(evt);
	}

	protected void fireTreeNodesChanged(TreeModelEvent evt) {
		for (TreeModelListener listener : d_listeners)
			listener.treeNodesChanged(evt);
	}

	protected void fireTreeNodesInserted(TreeModelEvent evt) {
		for (TreeModelListener listener : d_listeners)
			listener.treeNodesInserted(evt);
	}

	protected void fireTreeNodesRemoved(TreeModelEvent evt) {
		for (TreeModelListener listener : d_listeners)
			listener.treeNodesRemoved(evt);
	}

	/**
	 * An object with no entry point maps to a null parent.
	 */
	private Function<Object,Object> getParentMapper() {
		return obj -> {
			final TVEntryPoint<Object> ep = Util.getEP(obj);
			return ep == null ? null : ep.getParent(d_data, obj);
		};
	}

	public TreePath getPath(Object obj) {
		Object[] path = Hierarchy.getPath(obj, getParentMapper());
		final TreePath treePath = new TreePath( path );
		return treePath;
	}

	public TreePath[] getPaths(Collection<?> objs) {

		// paths[i] belongs to the i-th object in objs's iteration order.
		TreePath[] paths = new TreePath[objs.size()];
		int m=0;
		for (Object o : objs)
			paths[m++] = getPath(o);
		return paths;
	}

	/**
	 * We calculate three sets of objects: added objects, objects whose structure beneath them changed,
	 * and those that just change themselves.
	 * Added objects are grouped by their parent to work out the insert indexes.
	 * For the others, we fire a structure change or a node change.
	 */
	public void update(Events events) {

		// invalidate the child caches of parents whose children changed
		for (EventChannel<? extends IMerlinObj> channel : events.getAffectedChannels(IMerlinObj.class))
			invalidateChildCaches (channel.getChangedObjs(MerlinData.CHILD_ADDED, MerlinData.CHILD_REMOVED, MerlinData.CHILDREN_CHANGED));

		Set<Object> structuresChanged = new LinkedIdentityHashSet();	// updates the whole tree structure beneath the given object
		Set<Object> nodesChanged = new LinkedIdentityHashSet();	// change the object itself only. used for renaming and error status changes
		Set<IMerlinObj> addedObjs = new LinkedIdentityHashSet();
		// A removed child is no longer in its parent's rebuilt cache, so its old index cannot be
		// looked up; the removal is reported as a structure change of the parent instead.
		for (EventChannel<? extends IMerlinObj> channel : events.getAffectedChannels(IMerlinObj.class)) {
			structuresChanged.addAll(channel.getChangedObjs(MerlinData.CHILDREN_CHANGED, MerlinData.CHILD_REMOVED));
			addedObjs.addAll(channel.getAddedObjs());
			addedObjs.addAll(channel.getChangedObjs(MerlinData.PARENT_CHANGED));	// reparented objects are inserted under their new parent
			// Selection changes are left to SelectionHandler, and parent changes were already
			// counted as insertions above.
			Set<? extends IMerlinObj> changedObjs = channel.getChangedNotOfType(MerlinData.SELECTION_CHANGED, MerlinData.PARENT_CHANGED);
			nodesChanged.addAll(changedObjs);
		}

		// remove any structure-change objs that have an ancestor which is also a structure-change obj
		// the ancestor's structure change already covers them
		for (Iterator<Object> it=structuresChanged.iterator(); it.hasNext();) {
			// Walks each object's ancestors through d_data.hierarchy. For example, if A is an
			// ancestor of B and both are in the set, B is dropped and only A's structure change
			// fires.
			Object obj = it.next();
			while((obj = d_data.hierarchy.getParent(obj)) != null) {
				if (obj!=null  &&  structuresChanged.contains(obj)) {
					it.remove();
					break;
				}
			}
		}

		// pre-pruning of added objects that have their parents also added
		addedObjs = pruneToHighestParents(addedObjs);

		// translate into tree events for each type
		for (TreeModelEvent evt : toInsertionTreeEvents(addedObjs) )
			fireTreeNodesInserted(evt);
		// Insertions fire first, then structure changes, then node changes.
		for (Object structureChanged : structuresChanged) {
			TreePath path = getPath(structureChanged);
			if (path!=null)
				fireTreeStructureChanged(new TreeModelEvent(this, path));
		}
		// Passing true asserts that every changed node is found under its parent.
		List<TreeModelEvent> changeEvents = toGeneralTreeEvents(nodesChanged, true);
		for (TreeModelEvent changeEvent : changeEvents) {
			fireTreeNodesChanged(changeEvent);
		}
	}

	/**
	 * Called by CellRenderer's redecorate callback. Passing false skips, without asserting, any
	 * object that has left the tree since it was rendered.
	 */
	public void fireDecorationChanged(Collection<?> objs) {

		// translate into tree change events
		List<TreeModelEvent> changeEvents = toGeneralTreeEvents(objs, false);
		for (TreeModelEvent changeEvent : changeEvents) {
			fireTreeNodesChanged(changeEvent);
		}
	}

	/**
	 * Keeps only those objects whose parent is not also in the given set.
	 * @param objs the objects to prune
	 * @return the objects whose parent is not in the set
	 */
	private Set<IMerlinObj> pruneToHighestParents(Set<IMerlinObj> objs) {

		Set<IMerlinObj> result = new LinkedIdentityHashSet(objs.size());
		for (IMerlinObj obj : objs ) {
			Object parent = getParent(obj);
			// Only the direct parent is checked. If A and its grandchild C are added but C's
			// parent already existed, C is kept.
			if (!objs.contains(parent)) {
				result.add(obj);
			}
		}
		return result;
	}

	private Set<Object> getParents(Collection<?> objs) {
		return Hierarchy.getParents(objs, getParentMapper());
	}

	private <E> List<TreeModelEvent> toGeneralTreeEvents(Collection<E> objs, boolean shouldBeValid) {

		Map<Object,Set<E>> parentChildMap = getParentChildMap(objs);
		return toGeneralTreeEvents(parentChildMap, shouldBeValid);
	}

	private <E> List<TreeModelEvent> toGeneralTreeEvents(Map<?,Set<E>> parentChildMap, boolean shouldBeValid) {

		// Builds one event per parent, with the indexes kept in the child set's order and not
		// sorted.
		List<TreeModelEvent> events = new ArrayList<>(parentChildMap.size());

		for (Map.Entry<?,Set<E>> entry : parentChildMap.entrySet()) {
			Object parent = entry.getKey();
			Set<E> children = entry.getValue();
			TreePath parentPath = getPath(parent);
			int[] childIxes = new int[children.size()];
			Object[] childArr = new Object[children.size()];
			int nIxes=0;
			for (E child : children) {
				int cix = getIndexOfChild(parent, child);
				if (cix >=0) {
					childIxes[nIxes] = cix;
					childArr[nIxes] = child;
					nIxes++;
				}
				else if (shouldBeValid)
					assert false : String.format("tree event for object that is not in the tree, check a getChildren() method: parent=%s, child=%s", parent, child);
			}

			// A parent with none of its children found produces no event.
			if (nIxes==0) continue;
			if (nIxes < children.size()) {
				// resize arrays
				childIxes = Arrays.copyOf(childIxes, nIxes);
				childArr = Arrays.copyOf(childArr, nIxes);
			}

			events.add(new TreeModelEvent(this, parentPath, childIxes, childArr));
		}
		return events;
	}

	private <C,E> List<TreeModelEvent> toInsertionTreeEvents(Set<E> objs) {
		return toAddRemoveTreeEvents(getParentChildMap(objs), true);
	}

	private <C,E> List<TreeModelEvent> toRemovalTreeEvents(Set<E> objs) {
		return toAddRemoveTreeEvents(getParentChildMap(objs), false);
	}

	private <E> List<TreeModelEvent> toAddRemoveTreeEvents(Map<?,Set<E>> parentChildMap, boolean ascending) {

		List<TreeModelEvent> events = new ArrayList<>(parentChildMap.size());

		for (Map.Entry<?,Set<E>> entry : parentChildMap.entrySet()) {
			Object parent = entry.getKey();
			Set<E> childSet = entry.getValue();
			TreePath parentPath = getPath(parent);
			// The TreeMap sorts by index. Children at indexes 5, 2 and 7 give an insertion event
			// of [2, 5, 7], or [7, 5, 2] when the map is taken in descending order for removals.
			NavigableMap<Integer,Object> indexChildMap = new TreeMap<>();
			for (E child : childSet) {
				int index = getIndexOfChild(parent, child);
				assert index!=-1;
				// With assertions off, a child not found is skipped instead of stopping the run.
				if (index==-1) {
					continue;
				}
				indexChildMap.put(index, child);
			}

			if (!ascending)
				indexChildMap = indexChildMap.descendingMap();

			int[] childIxes = theUtil.toIntArray(indexChildMap.keySet());
			Object[] children =  indexChildMap.values().toArray();

			events.add(new TreeModelEvent(this, parentPath, childIxes, children));
		}
		return events;
	}

	private Object getParent(Object obj) { return getParentMapper().apply(obj); }

	private Collection<?> getChildren(Object obj) {
		TVEntryPoint<Object> ep = Util.getEP(obj);
		// No entry point means no children.
		return ep == null ? Collections.EMPTY_LIST : ep.getChildren(d_data, obj);
	}

	private <E> Map<Object,Set<E>> getParentChildMap(Collection<E> objs) {
		// The linked identity map keeps parents in the order they first appear, so events follow
		// the order in which the objects were reported.
		Map<Object,Set<E>> map = new LinkedIdentityHashMap();
		for (E obj : objs) {
			Object parent = getParent(obj);
			if (parent==null) continue;	// objects without a parent are skipped
			Set<E> children = map.get(parent);
			if ( children==null ) {
				children = new LinkedIdentityHashSet();
				map.put(parent, children);
			}
			children.add(obj);
		}

		return map;
	}
}
