/*
 * Shows objects of one IMerlinObj type from a MerlinData as a filtered, sorted combo list, with
 * caller-given special values placed first. The list is rebuilt on creation and whenever the
 * filter or sorter changes. As an event observer, it rebuilds when objects of its type are added
 * or removed and only repaints when they change. A one-permit semaphore lets callers hold off
 * event-driven updates. The nested subclass puts a null "none" entry at the top.
 */
package merlin.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class MerlinComboBox<T extends IMerlinObj>	extends guiComboBox<T>
												implements IEventObserver {
	private static final long serialVersionUID = 1L;

	private final MerlinData d_data;
	private final Class<T> d_type;
	private Predicate<? super T> d_filter;
	private String d_nullName;
	private Comparator<T> d_sorter;
	/**
	 * Single permit, which update takes without blocking. Any holder of the permit obtained
	 * through getUpdateLock makes update ignore incoming events until it is released.
	 */
	private Semaphore d_updateLock = new Semaphore(1);
	/**
	 * These values are prepended after sorting, bypassing both filter and sorter, in the order
	 * given.
	 */
	private T[] d_specialValues;
	
	/** Elements in specialValues will be inserted in the list before all others */
	public MerlinComboBox(MerlinData md,
						Class<T> type,
						@SuppressWarnings("unchecked") T... specialValues) {
		this(md,type,Predicates.alwaysTrue(),specialValues);
	}

	@SuppressWarnings({ "unchecked","rawtypes" })
	public MerlinComboBox(MerlinData md,
							Class<T> type,
							Predicate<? super T> filter,
							T... specialValues) {
		d_data = md;
		d_type = type;
		d_filter = filter;
		d_nullName = "";
		d_sorter = new MerlinUtil.SortByName<>();
		d_specialValues = specialValues;

		// The box subscribes to data events during construction, before its entries are first
		// filled.
		md.getEvents().addObserver(this);

		setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;
			@Override public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				// The default renderer sets the text first. A null value, or a value that
				// guiUtil.decorateComboRenderer declines, is labelled with d_nullName instead.
				if(value==null || !guiUtil.decorateComboRenderer(md, MerlinComboBox.this, list, value, this, isSelected, cellHasFocus))
					setText(d_nullName);

				return this;
			}
		});

		updateEntries();
	}

	public Semaphore getUpdateLock() {
		return d_updateLock;
	}

	public void setFilter(Predicate<? super T> filter) {
		d_filter = filter;
		updateEntries();
	}

	public void setNullName(String nullName) {
		d_nullName = nullName;
		// Only the label of null or undecorated entries changes, so a repaint is enough and the
		// items are not rebuilt.
		repaint();
	}

	public void setSorter(Comparator<T> sorter) {
		d_sorter = sorter;
		updateEntries();
	}

	protected String getName(MerlinData md, Object o) {
		// A null value maps to "" and any other non-IMerlinObj to its toString. IMerlinObj names
		// come from the object's entry point.
		if(!(o instanceof IMerlinObj))
			return o==null ? "" : o.toString();

		EntryPoint<IMerlinObj> ep = EntryPointFactory.get((IMerlinObj)o);
		return ep.tvEntryPoint.getName(md, (IMerlinObj)o);
	}

	protected List<T> getItems(MerlinData md) {
		List<T> items = new ArrayList<>();
		// Materials come from md.materials. Other types are collected as deep members of each
		// Composite child of d_data, and non-Composite children are skipped.
		if(d_type.equals(Material.class)) {
			// Materials are listed from the materials database
			items.addAll(theUtil.filter(md.materials.flatten(Material.class), d_type, d_filter));
		} else {
			for(final IMerlinObj member : d_data.getChildren()) {
				if(member instanceof Composite) {
					items.addAll(theUtil.filter(((Composite)member).<T>getDeepMembers(d_type),d_filter));
				}
			}
		}

		@SuppressWarnings("unchecked")
		Comparator<T> sorter = d_sorter!=null ? d_sorter : (Comparator<T>)MerlinUtil.getSorter(d_data,items);
		Collections.sort(items, sorter);
		items.addAll(0,Arrays.asList(d_specialValues));

		return items;
	}

	private void updateEntries() {
		T selItem = (T)getSelectedItem();

		List<T> items = getItems(d_data);
		setItems(items);
		
		// The previous selection is kept if it is still listed; otherwise index 0 is selected. An
		// empty list leaves the selection to setItems.
		if(items.contains(selItem))
			setSelectedItem(selItem);
		else if(!items.isEmpty())
			setSelectedIndex(0);
	}

	@Override
	public void update(Events events) {
		if(!d_updateLock.tryAcquire())
			return;
		try {
			IEventRecord<T> evt = events.getEvents(d_type);
			// Additions or removals change the item list, so it is rebuilt. Changes alone may
			// alter names, so a repaint is enough.
			if(!evt.getAddedObjs().isEmpty() || !evt.getRemovedObjs().isEmpty())
				updateEntries();
			else if(evt.hasChangedObjs())
				repaint();
		} finally {
			d_updateLock.release();
		}
	}

	/**
	 * Adds a null entry at the top, labelled with the given message or "[None]" by default.
	 */
	public static class MerlinComboBoxWithEmptyOption<T extends IMerlinObj> extends MerlinComboBox<T> {
		private static final long serialVersionUID = 1L;

		public MerlinComboBoxWithEmptyOption(MerlinData md, Class<T> type, String msg, Predicate<? super T> filter) {
			super(md,type,filter);
			setNullName(msg);
		}

		public MerlinComboBoxWithEmptyOption(MerlinData md, Class<T> type, String msg) {
			this(md,type,msg,Predicates.alwaysTrue());
		}

		public MerlinComboBoxWithEmptyOption(MerlinData md, Class<T> type, Predicate<? super T> filter) {
			this(md,type,Intl.intl("[None]"),filter);
		}

		public MerlinComboBoxWithEmptyOption(MerlinData md, Class<T> type) {
			this(md,type,Intl.intl("[None]"));
		}

		@Override public List<T> getItems(MerlinData md) {
			List<T> list = super.getItems(md);
			// The null goes ahead of any special values, so it always sits at index 0.
			list.add(0,null);
			return list;
		}

		@Override public int getSelectedIndex() {
			int index = super.getSelectedIndex();
			// With no selection, index 0 (the null entry) is reported instead of -1.
			if(index==-1)
				index = 0;
			return index;
		}
	}
}
