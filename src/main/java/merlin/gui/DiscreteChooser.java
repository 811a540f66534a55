/*
 * Shows the chosen object of type T as a clickable HTML label, and lets the user replace it
 * through a modal single-selection list dialog. The candidates are objects of the class taken from
 * each Composite child of the data, filtered and sorted by name. Confirming the dialog stores the
 * pick, marks the panel modified, runs the registered commit actions and then calls
 * getComm().touch. The panel observes data events and rebuilds the candidate list when an event
 * affects the class, dropping a chosen value that is no longer offered.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;
import merlin.util.Property;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.theUtil;

public class DiscreteChooser<T extends IMerlinObj> extends guiPanel implements Modifiable, IEventObserver {
	private static final long serialVersionUID = -6497902746136640855L;

	/**
	 * Modal picker whose list renders each non-null value through guiUtil.decorateCellRenderer
	 * after the default renderer sets the base look.
	 */
	private static class DiscreteObjDlg<T extends IMerlinObj> extends guiDialog {
		private static final long serialVersionUID = -1877884478905442942L;
		private final DefaultListModel<T> model = new DefaultListModel<>();
		private JList<T> list = new JList<>(model);

		public DiscreteObjDlg(Window parent, String desc, MerlinData md) {
			// 9: dialog button flags (OK and cancel)
			super(parent, desc, 9);

			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setLayoutOrientation(JList.VERTICAL);
			list.setCellRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 2263241758189661454L;

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index,
						boolean isSelected, boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

					if (value != null)
						guiUtil.decorateCellRenderer(md, list::repaint, value, this, isSelected, cellHasFocus);
					return this;
				}
			});
			JScrollPane listScroller = new JScrollPane(list);

			GridBagHelper gb = new GridBagHelper(getDialogPane());

			gb.addRow(listScroller, new double[] { 1.0, 1.0 });

			setResizable(true);
		}

		public T getObj() {
			T selection = list.getSelectedValue();
			return selection;
		}

		/**
		 * Model indices match m only while the model starts empty, so call once per dialog. A null
		 * selectedObject preselects nothing, and a later equal element replaces an earlier
		 * selection.
		 */
		public void setObjs(List<T> availObjs, T selectedObject) {
			for (int m = 0; m < availObjs.size(); m++) {
				final T obj = availObjs.get(m);
				boolean selected = obj.equals(selectedObject);
				model.addElement(obj);
				if (selected)
					list.setSelectedIndex(m);
			}
		}
	}

	private boolean d_modified = false;
	private final List<Runnable> d_commitActions;

	private final MerlinData d_data;
	private final String d_desc;
	private final JEditorPane d_editor;
	private List<T> d_availObjs;
	private Property<T> d_obj;
	private Class<T> d_clazz;
	private Predicate<? super T> d_filter;

	public DiscreteChooser(MerlinData md, String desc, Class<T> clazz, Predicate<? super T> availFilter) {
		d_data = md;
		d_commitActions = new ArrayList<>();
		d_desc = desc;
		d_clazz = clazz;
		d_obj = Property.of(null);
		// A null filter becomes accept-all for the class, so d_filter is never null.
		d_filter = (availFilter == null) ? Filters.acceptAll(clazz) : availFilter;

		d_editor = guiUtil.getHtmlLabel("", e -> edit());

		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(d_editor, 1.0);
		gb.finalizeRows();

		// updateAvailable runs last because updateDesc needs d_editor, d_obj and d_availObjs set.
		d_data.getEvents().addObserver(this);

		updateAvailable();
	}

	protected void edit() {
		Window parent = guiUtil.getWindow(this);

		DiscreteObjDlg<T> dlg = new DiscreteObjDlg<>(parent, d_desc, d_data);
		// A mixed (non-uniform) value opens the dialog with nothing preselected.
		dlg.setObjs(d_availObjs, d_obj.isUniform() ? d_obj.get() : null);
		// 1: dialog confirmed with OK
		if (dlg.doModal() != 1)
			return;

		// set the object
		setObj(Property.of(dlg.getObj()));

		// Set after setObj, which clears the flag.
		d_modified = true;

		// Actions run in registration order and read the new value through getObj.
		d_commitActions.forEach(a -> a.run());

		getComm().touch(this);
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
		super.setModified(modified);
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	protected List<T> getAllAvailableObjs() {
		List<T> items = new ArrayList<>();

		// Only direct children that are Composite contribute; matches from several composites are
		// all kept, duplicates included.
		for (IMerlinObj member : d_data.getChildren()) {
			if (member instanceof Composite) {
				items.addAll(theUtil.filter(((Composite) member).flatten(d_clazz), d_filter));
			}
		}

		// Case-insensitive name order, so "alpha" precedes "Beta".
		Collections.sort(items, (o1, o2) -> MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2)));

		return items;
	}

	/**
	 * Programmatic set: refreshes the label and clears modified without running commit actions.
	 */
	public void setObj(Property<T> obj) {
		d_obj = obj;
		updateDesc();
		d_modified = false;
	}

	public T getObj() {
		return d_obj.get();
	}

	public void addCommitAction(Runnable action) {
		d_commitActions.add(action);
	}

	protected void updateAvailable() {
		d_availObjs = getAllAvailableObjs();

		// Only a uniform, non-null value missing from the new list is reset to none; mixed values
		// stay.
		if (d_obj != null && d_obj.isUniform() && d_obj.get() != null && d_availObjs != null
				&& !d_availObjs.contains(d_obj.get())) {
			d_obj = Property.of(null);
		}

		updateDesc();
	}

	@Override
	public void update(Events events) {
		if (events.isAffected(d_clazz))
			updateAvailable();
	}

	protected void updateDesc() {
		String desc = null;

		// Label reads "[mixed]" for a non-uniform value, "[none]" for null, otherwise the object's
		// name.
		if (!d_obj.isUniform()) {
			desc = Intl.intl("[mixed]");
		} else if (d_obj.get() == null) {
			desc = Intl.intl("[none]");
		} else {
			desc = MerlinUtil.getName(d_obj.get());
		}

		FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
		// When shortening changes the text, the full text becomes the tooltip.
		String displayDesc = guiUtil.shorten(desc, 100, fm);
		final boolean isShortened = !displayDesc.equals(desc);

		// Link markup is added only when candidates exist; otherwise the text is plain.
		if (!d_availObjs.isEmpty()) {
			displayDesc = "<html><a href=\"blank\">" + displayDesc + "</a></html>";
		}

		d_editor.setText(displayDesc);

		if (isShortened) {
			d_editor.setToolTipText(desc);
		} else {
			d_editor.setToolTipText(null);
		}

	}
}
