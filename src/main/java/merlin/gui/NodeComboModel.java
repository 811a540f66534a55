/*
 * Turns a tree of IMerlinObj nodes into a flat combo box list of CompositeItem entries, each
 * tagged with its depth. A RootFinder supplies the roots, whether the roots are listed themselves,
 * and a filter. The model observes the data's events and rebuilds itself whenever nodes of type T
 * change in ways other than selection or visibility. Each rebuild keeps the previously selected
 * node by identity, or falls back to the first item.
 */
package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

import javax.swing.DefaultComboBoxModel;
import javax.swing.event.ListDataListener;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class NodeComboModel<T extends IMerlinObj> extends DefaultComboBoxModel<Object> implements IEventObserver {
	private static final long serialVersionUID = 3524215406363426536L;

	/**
	 * Supplies the model's starting nodes and filter; getRoots and getFilter are asked again on
	 * every rebuild.
	 */
	public static interface RootFinder<T extends IMerlinObj> {
		public Collection<? extends T> getRoots(MerlinData md);

		public boolean includeRoot();

		public Predicate<? super T> getFilter(MerlinData md);
	}

	/**
	 * Pairs a node with its nesting depth; lookups match on the identity of composite, not on the
	 * wrapper.
	 */
	public static class CompositeItem<T extends IMerlinObj> {
		public T composite;
		public int depth;

		public CompositeItem(T composite, int depth) {
			this.composite = composite;
			this.depth = depth;
		}
	}

	private final MerlinData d_md;
	private final Class<T> d_type;
	private final RootFinder<T> d_rootFinder;

	public NodeComboModel(MerlinData md, Class<T> type, RootFinder<T> rootFinder) {
		d_md = md;
		d_type = type;
		d_rootFinder = rootFinder;

		// Registers for data events before the first build, so later changes trigger regen.
		d_md.getEvents().addObserver(this);
		regen();
	}

	public MerlinData getData() {
		return d_md;
	}

	@Override
	public void update(Events events) {
		for (EventChannel<? extends T> channel : events.getAffectedChannels(d_type)) {
			// One channel with other kinds of change is enough; the break avoids rebuilding more
			// than once for a single batch of events.
			if (!channel.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED, MerlinData.VISIBILITY)) {
				regen();
				break;
			}
		}
	}

	private void regen() {
		// Captured first because removeAllElements clears the selection.
		T selectedNode = getSelectedNode();

		removeAllElements();
		// detach all ListDataListeners while populating and reattach them afterwards,
		// so that they receive a single interval-added event
		ListDataListener[] listeners = getListDataListeners();
		for (ListDataListener listener : listeners) {
			removeListDataListener(listener);
		}

		Collection<?> objs = getObjects();
		for (Object o : objs) {
			insertElementAt(o, getSize());
		}

		for (ListDataListener listener : listeners) {
			addListDataListener(listener);
		}
		// Covers the whole new list in one event; with no objects the interval runs from 0 to -1.
		fireIntervalAdded(this, 0, objs.size() - 1);

		CompositeItem<T> item = itemFromComposite(selectedNode);
		if (item == null) {
			item = getFirstCompositeItem();
		}
		// setSelectedItem ignores null, so an empty list is left with the null selection that
		// removeAllElements set.
		setSelectedItem(item);
	}

	protected Collection<?> getObjects() {
		Predicate<? super T> filter = d_rootFinder.getFilter(d_md);
		Collection<Object> objs = new ArrayList<Object>();
		// Without roots, each root's children start at depth 0 and the roots themselves are not
		// listed.
		if (d_rootFinder.includeRoot()) {
			for (IMerlinObj root : d_rootFinder.getRoots(d_md)) {
				buildGroupList(objs, filter, root, 0);
			}
		} else {
			for (IMerlinObj root : d_rootFinder.getRoots(d_md)) {
				for (IMerlinObj child : root.getChildren()) {
					buildGroupList(objs, filter, child, 0);
				}
			}
		}
		return objs;
	}

	private void buildGroupList(Collection<Object> objs, Predicate<? super T> filter, IMerlinObj item, int depth) {
		// note this assumes that you can't have a type T under a non-type T, and then
		// go back to type T
		if (d_type.isInstance(item) && filter.test(d_type.cast(item))) {
			objs.add(new CompositeItem<>(item, depth));
			for (IMerlinObj child : item.getChildren()) {
				buildGroupList(objs, filter, child, depth + 1);
			}
		}
	}

	public void setSelectedNode(T comp) {
		CompositeItem<T> selItem = itemFromComposite(comp);
		if (selItem != null) {
			setSelectedItem(selItem);
		}
	}

	public T getSelectedNode() {
		CompositeItem<T> item = (CompositeItem<T>) getSelectedItem();
		return (item != null) ? item.composite : null;
	}

	@Override
	public void setSelectedItem(Object anObject) {
		// Anything that is not a CompositeItem, including null, is ignored, so the selection
		// cannot be cleared this way.
		if (anObject instanceof CompositeItem) {
			super.setSelectedItem(anObject);
		}
	}

	private CompositeItem<T> getFirstCompositeItem() {
		for (int i = 0; i < getSize(); i++) {
			Object obj = getElementAt(i);
			if (obj instanceof CompositeItem) {
				return (CompositeItem<T>) obj;
			}
		}
		return null;
	}

	private CompositeItem<T> itemFromComposite(T composite) {
		for (int i = 0; i < getSize(); i++) {
			Object obj = getElementAt(i);
			if (obj instanceof CompositeItem) {
				CompositeItem<T> item = (CompositeItem<T>) obj;
				// Identity comparison: an equal but separate node does not match.
				if (item.composite == composite) {
					return item;
				}
			}
		}
		return null;
	}
}
