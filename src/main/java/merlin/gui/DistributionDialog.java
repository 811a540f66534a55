/*
 * Provides a Swing dialog for editing a percentage distribution over a list of objects, such as
 * how a share is split among items, and returns the result as fractions. The constructor scales
 * the caller's fractions to percentages and stores them as (percent, object) rows in
 * ObjTableModel. The table's row sorter filters rows by two controls, the non-zero checkbox and
 * the search field; each change to either re-applies the filter and then refreshes the row-count
 * label. The Clear and Distribute Evenly buttons rewrite many rows at once, and the model listener
 * keeps the total line current. validateData requires a total of 100%, and getDistributionData
 * divides each value by 100 again.
 */
package merlin.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.table.leanGuiTable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Column 0 holds a Double percentage and column 1 holds the object of type T, which is rendered
 * with format.
 */
public class DistributionDialog<T extends IMerlinObj> extends guiDialog implements
		Validateable {

	private static final long serialVersionUID = 1L;
	private final leanGuiTable d_table;
	/**
	 * Used as the base for group-label breadcrumbs in format and as the source of the domain
	 * passed to getExtraObjs.
	 */
	private final Composite<? extends ICompElement> d_root;
	private final SearchField<T> d_searchFld;
	private final guiCheckBox d_showOnlyNonZero, d_showPathBox;

	/**
	 * Clickable "Displaying n/m rows" text; it is shown only while a filter is active.
	 */
	private final HTMLBtn d_showingCountLbl;

	private final guiLabel d_statusMsg;
	/**
	 * Also read by ObjTableModel to map model rows to view rows, so the model can only be used
	 * inside a constructed dialog.
	 */
	private TableRowSorter<TableModel> d_nonZeroRowSorter;

	/**
	 * Creates a distribution dialog to adjust the values of a distribution for
	 * a list of objects. The root component is the selected component from
	 * which the 'modelData' objects were selected. The getExtraObjs is used to
	 * mark the selected items that are not in the tree, e.g. the renderer will
	 * use Italics to emphasize these items. If list does not comply --
	 * e.g. doesn't add to 100% -- it can be handled in the dialog. The
	 * showOnlySelDef indicates whether at startup only objects with non-zero
	 * distributions are shown (the checkbox can toggle this behavior).
	 * 
	 * @param parent
	 * @param desc
	 * @param modelData
	 */
	public DistributionDialog(Window parent, String desc, List<Pair<Double, T>> modelData,
			Composite<? extends ICompElement> root, Function<MerlinData, Collection<T>> getExtraObjs,
			boolean showOnlySelDef) {
		super(parent, desc, 9);

		d_root = root;

		d_showOnlyNonZero = new guiCheckBox(
				Intl.intl("Display only non-zero rows"), showOnlySelDef);
		d_showOnlyNonZero.setToolTipText(Intl
				.intl("If checked, only rows with non-zero distributions are displayed. Uncheck to display all available rows."));

		d_showPathBox = new guiCheckBox(Intl.intl("Show group labels"), false);
		d_showPathBox.setToolTipText(Intl
				.intl("If checked, group labels are shown with the names of the objects."));

		// the table works with percentages, the caller with fractions
		List<Pair<Double, T>> convertedData = new ArrayList<Pair<Double, T>>();
		// Scales each fraction to a percentage, e.g. 0.25 becomes 25.0; the objects are kept in
		// their original order.
		convertedData = modelData.stream().map(pair -> new Pair<Double, T>(pair.v1 * 100.0, pair.v2)).collect(Collectors.toList());

		DistributionDialog<T>.ObjTableModel<T> tm = new ObjTableModel<T>(convertedData);
		d_table = new leanGuiTable(tm, 0);
		d_table.setRowSelectionAllowed(true);
		d_table.setColumnSelectionAllowed(true);
		d_table.getColumnModel().getColumn(0).setHeaderValue(Intl.intl("%"));
		// Forces every row to repaint so the renderer re-runs format with or without breadcrumbs.
		d_showPathBox.addItemListener(e -> getModel().fireTableRowsUpdated(0, getModel().getRowCount() - 1));

		JButton evenDistBtn = new JButton(Intl.intl("Distribute Evenly..."));
		evenDistBtn.addActionListener(e -> distributeEvenly(evenDistBtn));

		JButton clearBtn = new JButton(Intl.intl("Clear..."));
		clearBtn.addActionListener(e -> clearDistribution(clearBtn));

		// The search matches against the same formatted text shown in the table, so matching
		// changes when group labels are toggled.
		d_searchFld = new SearchField<T>(
				() -> tm.getAllModelObjects().stream(), obj -> format(obj));
		// SHOW_ALL_MATCHES unchecks the non-zero filter so matching rows with 0% are not hidden.
		// The filter must be updated before the label, because the label reads the filtered view
		// row count.
		d_searchFld.addObserver((o, evt) -> {
			if (evt.equals(SearchField.SHOW_ALL_MATCHES)) {
				d_showOnlyNonZero.setSelected(false);
			}
			updateRowFilter();
			updateTableHyperlink();
		}, false);

		d_nonZeroRowSorter = new TableRowSorter<TableModel>(tm);
		// Sorts column 1 by the formatted name instead of by object, so the sort order follows the
		// displayed text, including breadcrumbs.
		d_nonZeroRowSorter.setComparator(1,
				(Object a, Object b) -> format((T) a).compareTo(format((T) b)));
		d_table.setRowSorter(null);
		d_table.setRowSorter(d_nonZeroRowSorter);

		d_showOnlyNonZero.addActionListener(e -> {
			updateRowFilter();
			updateTableHyperlink();
		});
		d_showingCountLbl = new HTMLBtn("");
		d_showingCountLbl.setToolTipText(Intl.intl("Click to display all."));
		// Removes both filters so that all rows are displayed; this label is visible only when at
		// least one filter is active.
		d_showingCountLbl.addActionListener(e -> {
			if (d_showOnlyNonZero.isSelected() || !d_searchFld.isEmpty())
				d_searchFld.clear();
			d_showOnlyNonZero.setSelected(false);
			updateRowFilter();
			updateTableHyperlink();
		});

		TableColumn objCol = d_table.getColumnModel().getColumn(1);
		objCol.setHeaderValue(desc);

		objCol.setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				Component comp = super.getTableCellRendererComponent(table,
						value, isSelected, hasFocus, row, column);
				// getExtraObjs is called again for every cell that is painted; a null function
				// means no row is shown in italics.
				if (getExtraObjs != null
						&& getExtraObjs.apply((MerlinData) d_root.getDomain()).contains(
								value))
					comp.setFont(comp.getFont().deriveFont(Font.ITALIC));
				setText(format((T) value));
				return comp;
			}
		});

		d_statusMsg = new guiLabel("");
		d_statusMsg.setForeground(Color.BLACK);
		d_statusMsg.setFont(d_statusMsg.getFont().deriveFont(Font.BOLD));
		// Any model event, including the cell updates fired by bulk clear and distribute,
		// recomputes the total shown in bold.
		d_table.getModel().addTableModelListener(e -> updateTableStatusMessage());

		JScrollPane sp = new JScrollPane(d_table);
		sp.setPreferredSize(new Dimension(150, 120));

		GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addFilledRow(d_searchFld);
		gb.addRow(new Object[] { sp, new double[] { 1.0, 1.0 }, GridBagConstraints.NONE });

		gb.addFilledRow(d_statusMsg);
		gb.addRow(new Object[] { clearBtn, evenDistBtn });
		gb.addFilledRow(d_showingCountLbl);
		gb.addRow(new Object[] { d_showOnlyNonZero, GridBagConstraints.NONE });
		gb.addRow(new Object[] { d_showPathBox, GridBagConstraints.NONE });
		updateTableHyperlink();
		updateTableStatusMessage();

		setResizable(true);

		// Applies the initial showOnlySelDef state; the label is then recomputed because its count
		// depends on the filter.
		updateRowFilter();
		updateTableHyperlink();


	}

	/**
	 * Shows the current total of the distribution.
	 */
	private void updateTableStatusMessage() {
		// For example, rows of 25.0 and 50.0 display "Total distribution: 75.0%".
		double percent = getModel().getSum();
		d_statusMsg.setText(String.format(
				Intl.intl("Total distribution: %.1f%%"), percent));
	}

	/**
	 * Modifies the row filter on the table.
	 */
	private void updateRowFilter() {
		// A row passes when no filter is active. Otherwise it must pass every active filter.
		RowFilter<TableModel, Integer> rf = new RowFilter<TableModel, Integer>() {

			@Override
			public boolean include(RowFilter.Entry<? extends TableModel, ? extends Integer> entry) {
				if (!d_showOnlyNonZero.isSelected() && d_searchFld.isEmpty())
					return true;

				boolean show = true;
				if (d_showOnlyNonZero.isSelected()) {
					if (entry.getValue(0) instanceof Double) {
						Double val = (Double) entry.getValue(0);
						// The comparison is exact, so a value such as 0.0001 still counts as
						// non-zero and stays visible.
						if (val.doubleValue() == 0)
							show = false;
					}
				}
				if (!d_searchFld.isEmpty()) {
					// The search filter is applied to all model objects for each row, and the row
					// is kept only if its object is among the matches.
					Collection<T> objs = theUtil.filter(getModel().getAllModelObjects(),
							d_searchFld.getFilter());
					if (!objs.contains(entry.getValue(1)))
						show = false;
				}
				return show;
			}

		};
		// Replacing the filter makes the sorter re-filter the rows at once.
		d_nonZeroRowSorter.setRowFilter(rf);
	}

	private ObjTableModel<T> getModel() {
		// The model is always the ObjTableModel built in the constructor.
		return (DistributionDialog<T>.ObjTableModel<T>) d_table.getModel();
	}

	/**
	 * Ensures that the table maintains a distribution of percentages.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify))
			return false;

		// Runs only after the superclass checks pass; see validateDistData for the range and total
		// rules.
		return getModel().validateDistData(this, showWarn, allowModify);
	}

	private List<T> getSelectedItems() {
		int[] selRows = d_table.getSelectedRows();
		List<T> items = new ArrayList<T>(selRows.length);
		for (int selRow : selRows)
			items.add((T) getModel().getValueAt(
					d_nonZeroRowSorter.convertRowIndexToModel(selRow), 1));
		return items;
	}

	/**
	 * Returns the objects of all rows that pass the current filter, in view order.
	 */
	private List<T> getViewItems() {
		List<T> items = new ArrayList<T>(d_table.getRowCount());
		for (int i = 0; i < d_table.getRowCount(); ++i) {
			items.add((T) getModel().getValueAt(
					d_nonZeroRowSorter.convertRowIndexToModel(i), 1));
		}
		return items;
	}

	/**
	 * Builds a menu in this order: caller-supplied actions, then "selected" if any row is
	 * selected, then "displayed" if the filter hides rows, then "all". If only "all" remains, it
	 * runs at once with a null event and no popup appears. Otherwise the popup opens just below
	 * component c.
	 */
	private void getActionItems(Component c, List<Action> additionalActions,
			String selName, String visName, String allName,
			Consumer<Collection<T>> consumer) {
		List<Action> actions = new ArrayList<Action>();
		actions.addAll(additionalActions);
		if (d_table.getSelectedRowCount() > 0)
			actions.add(new guiAction(selName, e -> consumer.accept(getSelectedItems())));
		// A view count smaller than the model count means the filter is hiding at least one row.
		if (d_table.getRowSorter().getViewRowCount() < d_table
				.getRowSorter().getModelRowCount())
			actions.add(new guiAction(visName, e -> consumer.accept(getViewItems())));
		actions.add(new guiAction(allName, e -> consumer.accept(getModel().getAllModelObjects())));
		if (actions.size() > 1) {
			JPopupMenu menu = new JPopupMenu();
			for (Action action : actions)
				menu.add(action);
			menu.show(c, 0, c.getHeight());
		} else
			((Action) actions.get(0)).actionPerformed(null);
	}

	private void distributeEvenly(Component c) {
		List<Action> additionalActions = new ArrayList<Action>();

		double sum = getModel().getSum();

		// With a remaining of 100 the rows are overwritten and all other rows are zeroed. For
		// example, 4 items each get 25.0. With any other remaining the share is added to the
		// current values. For example, a sum of 60 with 4 items adds 10.0 to each and leaves the
		// other rows unchanged.
		BiConsumer<Collection<T>, Double> distRemaining = (items, remaining) -> {
			if (items.isEmpty())
				return;
			ArrayList<Integer> changedIndices = new ArrayList<>();
			ArrayList<Integer> clearedIndices = new ArrayList<>();
			boolean isFullDist = theUtil.eq(remaining, 100.0, 1e-06); // distribution 'clears' unneeded items
			double dist = remaining / items.size();

			if (isFullDist) {
				changedIndices = getModel().setDistributionsForEachObject(items, dist);
			} else {
				changedIndices = getModel().addDistributionsForEachObject(items, dist);
			}
			Collection<T> sub = new ArrayList<T>(getModel().getAllModelObjects());
			// removeAll returns true only if some objects were not in items; only those rows are
			// cleared.
			if (sub.removeAll(items))
			{
				if (isFullDist) // maintain 'clear' functionality when full table distribution is demanded
					clearedIndices = getModel().setDistributionsForEachObject(sub, 0.0);
			}

			// Only rows that are visible were recorded, so only visible cells are repainted. Each
			// event also updates the total.
			changedIndices.forEach(i -> getModel().fireTableCellUpdated(i, 0));
			clearedIndices.forEach(i -> getModel().fireTableCellUpdated(i, 0));
		};

		double remaining = 100.0 - sum;
		// A "remaining" choice is offered only when the total is above 0 and below 100. For
		// example, a sum of 60 offers "Distribute remaining 40.0%". The amount is fixed when the
		// menu is built.
		if (theUtil.lt(sum, 100.0, 1e-06) && sum > 0) {
			if (d_table.getSelectedRowCount() > 0)
				additionalActions
						.add(new guiAction(String.format(
								Intl.intl("Distribute remaining %.1f%% to selected rows"),
								remaining), e -> distRemaining.accept(getSelectedItems(), remaining)));
			if (d_table.getRowSorter().getViewRowCount() < d_table.getRowSorter().getModelRowCount())
				additionalActions.add(new guiAction(String.format(
						Intl.intl("Distribute remaining %.1f%% to displayed rows"),
						remaining), e -> distRemaining.accept(getViewItems(), remaining)));
		}

		// These three choices always use 100, so they replace the distribution instead of adding
		// to it.
		getActionItems(c, additionalActions, Intl
				.intl("Distribute 100.0% to selected rows"), Intl
				.intl("Distribute 100.0% to displayed rows"), Intl
				.intl("Distribute 100.0% to all rows"), items -> distRemaining
				.accept(items, 100.0));

	}

	private void clearDistribution(Component c) {
		// No extra actions are supplied, so with no selection and no hidden rows, Clear resets
		// every row without asking.
		getActionItems(c, Collections.emptyList(), Intl
				.intl("Clear selected rows"), Intl.intl("Clear displayed rows"),
				Intl.intl("Clear all rows"), items -> {
					// The "displayed" choice can yield no items when the filter hides every row.
					if (items.isEmpty()) // handles no items filters
						return;
					ArrayList<Integer> clearedItems = getModel().setDistributionsForEachObject(items, 0.0);
					clearedItems.forEach(i -> getModel().fireTableCellUpdated(i, 0));
				});

	}

	/**
	 * Used by the renderer, the name comparator and the search field, so all three follow the
	 * group-label checkbox.
	 */
	private String format(T mobj) {
		if (d_showPathBox.isSelected())
			return MerlinUtil.getNameWithBreadcrumbs(d_root, mobj);
		else
			return MerlinUtil.getName(mobj);
	}

	/**
	 * Returns fractions, e.g. 25.0 becomes 0.25, in a map that cannot be changed.
	 */
	public Map<T, Double> getDistributionData() {
		return getModel().getDistributionData();
	}

	/**
	 * Sets the state of the table hyperlink text if appropriate.
	 */
	private void updateTableHyperlink() {
		// For example, 3 visible rows out of 10 display "Displaying 3/10 rows".
		if (!d_showOnlyNonZero.isSelected() && d_searchFld.isEmpty())
			d_showingCountLbl.setVisible(false);
		else {
			d_showingCountLbl.setText(String.format(Intl
					.intl("Displaying %1$d/%2$d rows"), d_table
					.getRowCount(), d_table.getModel().getRowCount()));
			d_showingCountLbl.setVisible(true);
		}
	}


	/**
	 * Declares its own type parameter T, which is separate from the dialog's T.
	 */
	protected class ObjTableModel<T> extends AbstractTableModel {

		private static final long serialVersionUID = 1L;
		/**
		 * Rows follow list order; each edit stores a new Pair at the same index.
		 */
		List<Pair<Double,T>> d_modelData;

		public ObjTableModel() {
			this(Collections.emptyList());
		}

		public ObjTableModel(List<Pair<Double,T>> data) {
			// Keeps the given list itself rather than a copy, so edits change the caller's list.
			d_modelData = data;
			fireTableDataChanged();
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
			case 0:
				return Double.class;
			case 1:
				return Object.class; // we really can't know what class this
			// will be so just return object
			default:
				return super.getColumnClass(columnIndex);
			}
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Only the percentage can be edited; the object column is read-only.
			return column == 0;
		}

		/**
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		@Override
		public int getRowCount() {
			return d_modelData.size();
		}

		/**
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		@Override
		public int getColumnCount() {
			return 2;
		}

		private Map<T, Double> getDistributionData() {
			Map<T, Double> data = new HashMap<>();
			Iterator<Pair<Double, T>> iter = d_modelData.iterator();
			while (iter.hasNext()) {
				Pair<Double, T> item = iter.next();
				// If an object appears in more than one row, the last row's value is the one
				// returned.
				data.put(item.v2, item.v1 / 100.0);
			}
			return Collections.unmodifiableMap(data);
		}

		protected Collection<T> getAllModelObjects() {
			return d_modelData.stream().map(p -> p.v2).collect(Collectors.toList());
		}

		/**
		 * Any value outside 0 to 100 fails first. Then the total must equal 100 within 1e-6; for
		 * example, three rows of 33.3 total 99.9 and fail.
		 */
		protected boolean validateDistData(Component parent, boolean showWarn, boolean allowModify) {
			Iterator<Pair<Double, T>> iter = d_modelData.iterator();
			while (iter.hasNext()) {
				double val = ((Pair<Double, T>) iter.next()).v1;
				if (val < 0 || val > 100) {
					if (showWarn)
						guiDialog.showInvalidEntryMessage(parent, Intl.intl("Each percentage must be >= 0 and <= 100."));
					return false;
				}
			}
			double totalPercent = getSum();
			if (!theUtil.eq(totalPercent, 100.0, 1e-06)) {
				if (showWarn)
					guiDialog.showInvalidEntryMessage(parent, Intl
							.intl("The total distribution must add to 100%."));
				return false;
			}
			return true;
		}

		private boolean isTableFiltered(int rowIndex) {
			return ((d_nonZeroRowSorter.getViewRowCount() != d_nonZeroRowSorter.getModelRowCount())
					&& rowIndex < d_nonZeroRowSorter.getViewRowCount());
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (columnIndex == 0)
				return d_modelData.get(rowIndex).v1;
			else
				return d_modelData.get(rowIndex).v2;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object,
		 * int, int)
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			ArrayList<Integer> viewUpdated = new ArrayList<>();
			if (columnIndex == 0) {
				// A null value, such as a cleared cell, is stored as 0.0; values that are not
				// Double are ignored.
				if (aValue instanceof Double || aValue == null)
				{
					double dVal = (aValue == null) ? 0.0 : ((Double) aValue).doubleValue();
					Double dist = d_modelData.get(rowIndex).v1;
					T obj = d_modelData.get(rowIndex).v2;
					// An unchanged value returns early so that no update event is fired.
					if (dist.equals(dVal))
						return;
					d_modelData.set(rowIndex, new Pair<Double, T>(dVal, obj));
					viewUpdated.add(rowIndex);
				}
			}
			viewUpdated.forEach(i -> fireTableCellUpdated(i, columnIndex));
		}

		/**
		 * Sums the raw percentages; an empty model gives 0.0.
		 */
		protected double getSum() {
			double sum = 0.0;
			for (Pair<Double, T> par : d_modelData)
				sum += par.v1;
			return sum;
		}

		protected ArrayList<Integer> setDistributionsForEachObject(Collection<T> objs, Double newDist) {
			return modDistributionForEachObject(objs, newDist, false);
		}

		protected ArrayList<Integer> addDistributionsForEachObject(Collection<T> objs, Double newDist) {
			return modDistributionForEachObject(objs, newDist, true);
		}

		private ArrayList<Integer> modDistributionForEachObject(Collection<T> objs, Double newDist, boolean add) {
			// Cancels any open edit so that the editor's pending value cannot overwrite the bulk
			// change when editing ends.
			if (d_table.isEditing())
				d_table.getCellEditor().cancelCellEditing();
			ArrayList<Integer> viewUpdated = new ArrayList<>();
			d_modelData.forEach(pair -> {
				if (objs.contains(pair.v2)) {
					int ix = d_modelData.indexOf(pair);
					// add=true increases the current value by newDist; add=false replaces it.
					d_modelData.set(ix, new Pair<Double, T>(
							add ? pair.v1 + newDist : newDist, pair.v2));

					// Rows hidden by the filter map to -1 and are left out of the returned list.
					// That list holds model indices.
					int viewIx = d_nonZeroRowSorter.convertRowIndexToView(ix);
					if (viewIx >= 0 && viewIx < d_nonZeroRowSorter.getViewRowCount()) {
						viewUpdated.add(ix);
					}
				}
			});
			return viewUpdated;
		}
	}
}
