package merlin.gui.value;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.jscience.physics.units.SI;

import merlin.Intl;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;

import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

/**
 * The usual panel to edit a value that changes over time: a table of times and values whose first
 * row is the initial value (at 0 s). A table of one row is a constant value. Values are edited as
 * text through the formatter of a prototype field, or chosen among fixed values by their names.
 */
public class DefaultVarEditorPnl<T> extends guiPanel {
	private static final long serialVersionUID = 1L;

	private final IUnitSrc d_timeUnit;
	private final EntryModel d_model = new EntryModel();
	private final guiTable d_table;

	/**
	 * Columns: 0 is the time, 1 the value. The value column's editor is set by the newPnl
	 * factories, since it depends on how values are entered.
	 */
	private DefaultVarEditorPnl(IUnitSrc timeUnit, Function<T, String> format, List<String> messages) {
		super(new BorderLayout(0, 6));
		d_timeUnit = timeUnit;

		d_table = new guiTable(d_model, 6);
		d_table.getColumnModel().getColumn(0).setCellRenderer(new guiTable.UnitDoubleRenderer(timeUnit.getUnit()));
		// Only times after 0 s are accepted. Row 0's time cannot be edited at all (see
		// isCellEditable), so this applies only to changes.
		d_table.getColumnModel().getColumn(0).setCellEditor(new guiTable.UnitDoubleEditor(timeUnit.getUnit(),
				t -> t.getValue(SI.SECOND) > 0, false) {
			private static final long serialVersionUID = 1L;

			@Override
			protected String describeInvalid() {
				return Intl.intl("The time of a change must be after 0 s.");
			}
		});
		d_table.getColumnModel().getColumn(1).setCellRenderer(new guiTable.FormattedRenderer(format));

		JButton addBtn = new JButton(Intl.intl("Add Row"));
		addBtn.addActionListener(e -> addRow());
		JButton removeBtn = new JButton(Intl.intl("Remove Row"));
		removeBtn.addActionListener(e -> removeRow());
		guiPanel btns = new guiPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		btns.add(addBtn);
		btns.add(removeBtn);

		if (!messages.isEmpty()) {
			guiPanel msgs = new guiPanel(new BorderLayout());
			msgs.add(new MultiLineLabel(String.join("\n", messages)), BorderLayout.CENTER);
			add(msgs, BorderLayout.NORTH);
		}
		add(new JScrollPane(d_table), BorderLayout.CENTER);
		add(btns, BorderLayout.SOUTH);
	}

	/**
	 * A panel whose values are edited as text through the formatter of protoField.
	 * @param type the class of the values
	 * @param messages notes shown above the table
	 */
	@SuppressWarnings("unchecked")
	public static <T> DefaultVarEditorPnl<T> newPnl(IUnitSrc timeUnit, Class<T> type, ValueField<T> protoField,
			List<String> messages) {
		// Unchecked: the prototype's formatter is taken to produce T. In parse, type.cast turns a
		// value of another class into a ClassCastException.
		guiFormattedFld.Formatter<T> fmt = (guiFormattedFld.Formatter<T>) protoField.getFormatter();
		Function<T, String> format = fmt::valueToString;
		Function<String, T> parse = text -> {
			try {
				return type.cast(fmt.stringToValue(text));
			} catch (ParseException e) {
				// ParseException is checked and cannot leave a Function, so it is rethrown
				// unchecked with the same message.
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		};
		DefaultVarEditorPnl<T> pnl = new DefaultVarEditorPnl<>(timeUnit, format, messages);
		pnl.d_table.getColumnModel().getColumn(1).setCellEditor(new guiTable.ValidatedEditor<>(format, parse,
				null, false));
		return pnl;
	}

	/**
	 * A panel whose values are chosen among the keys of vals, shown by their names (in map order).
	 */
	public static <T> DefaultVarEditorPnl<T> newPnl(IUnitSrc timeUnit, Map<T, String> vals, List<String> messages) {
		// A value that is not a key of vals, such as one loaded from an older variant, is shown by
		// String.valueOf instead of a name.
		DefaultVarEditorPnl<T> pnl = new DefaultVarEditorPnl<>(timeUnit, v -> vals.getOrDefault(v, String.valueOf(v)),
				messages);
		JComboBox<T> cb = new JComboBox<>(new java.util.Vector<>(vals.keySet()));
		cb.setRenderer(new javax.swing.DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, vals.getOrDefault(value, String.valueOf(value)),
						index, isSelected, cellHasFocus);
			}
		});
		pnl.d_table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(cb));
		return pnl;
	}

	/** Shows variant (an empty table for null, meaning differing values). */
	public void load(IVariant<T> variant) {
		// Cancel rather than stop, so a half-typed value is not written into rows that are about
		// to be replaced.
		if (d_table.isEditing())
			d_table.getCellEditor().cancelCellEditing();
		d_model.d_rows.clear();
		for (DiscreteVariant.Entry<T> e : VariantUtil.getDiscreteValues(variant, true))
			d_model.d_rows.add(new Object[] { e.t, e.val });
		// If the variant gives no discrete entries, the table still shows one row: its initial
		// value at 0 s. A null variant leaves the table empty.
		if (d_model.d_rows.isEmpty() && variant != null)
			d_model.d_rows.add(new Object[] { new UnitDouble(0, SI.SECOND), variant.getInitialValue() });
		d_model.fireTableDataChanged();
		// Loading is not an edit. Clearing the flag stays local and does not reach parents (see
		// setModified).
		setModified(false);
	}

	/**
	 * The edited variant: the first row is the initial value, the others are changes sorted by time.
	 * Null when the table is empty.
	 */
	@SuppressWarnings("unchecked")
	public IVariant<T> save() {
		// Commits the value being typed so it is saved. If the editor refuses it, the row keeps
		// its previous value.
		if (d_table.isEditing())
			d_table.getCellEditor().stopCellEditing();
		if (d_model.d_rows.isEmpty())
			return null;
		List<DiscreteVariant.Entry<T>> entries = new ArrayList<>();
		// Row 0 supplies only the initial value; its time is not used. The other rows are sorted
		// by time, so the order they were entered in does not matter.
		for (Object[] row : d_model.d_rows.subList(1, d_model.d_rows.size()))
			entries.add(new DiscreteVariant.Entry<>((UnitDouble) row[0], (T) row[1]));
		Collections.sort(entries);
		return VariantUtil.newVariant((T) d_model.d_rows.get(0)[1], entries);
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// A value that the open editor cannot commit fails validation before any row is checked.
		if (d_table.isEditing() && !d_table.getCellEditor().stopCellEditing())
			return false;
		for (int r = 0; r < d_model.d_rows.size(); r++) {
			Object[] row = d_model.d_rows.get(r);
			String msg = null;
			// Checks in order: missing time, missing value, then time after 0 s. Row 0 is exempt
			// from the last check because its time is fixed at 0 s.
			if (row[0] == null)
				msg = Intl.intl("Each change needs a time.");
			else if (row[1] == null)
				msg = Intl.intl("Each row needs a value.");
			else if (r > 0 && ((UnitDouble) row[0]).getValue(SI.SECOND) <= 0)
				msg = Intl.intl("The time of a change must be after 0 s.");
			if (msg != null) {
				if (showWarn) {
					// Selects the time column when the time is missing, and the value column in
					// every other case.
					d_table.changeSelection(r, row[0] == null ? 0 : 1, false, false);
					JOptionPane.showMessageDialog(this, msg, Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
				}
				return false;
			}
		}
		// The base checks run only after every row has passed.
		return super.validateData(showWarn, allowModify);
	}

	/** Marks this panel and the panels and dialog around it modified. */
	@Override
	public void setModified(boolean modified) {
		super.setModified(modified);
		if (!modified)
			return;
		for (Container c = getParent(); c != null; c = c.getParent())
			if (c instanceof Modifiable)
				((Modifiable) c).setModified(true);
		Window w = SwingUtilities.getWindowAncestor(this);
		if (w instanceof Modifiable)
			((Modifiable) w).setModified(true);
	}

	private void addRow() {
		// If a value in the editor is refused, no row is added.
		if (d_table.isEditing() && !d_table.getCellEditor().stopCellEditing())
			return;
		// The first row is put at 0 s with no value. Each later row is put 60 s after the last
		// row's time and copies its value. Example: a last row at 2 min gives a new row at 180 s,
		// shown in the time unit as 3 min. A missing last time counts as 0, giving 60 s.
		Object[] last = d_model.d_rows.isEmpty() ? null : d_model.d_rows.get(d_model.d_rows.size() - 1);
		UnitDouble t;
		if (last == null)
			t = new UnitDouble(0, SI.SECOND);
		else {
			UnitDouble lastT = (UnitDouble) last[0];
			t = new UnitDouble((lastT == null ? 0 : lastT.getValue(SI.SECOND)) + 60, SI.SECOND)
					.convert(d_timeUnit.getUnit());
		}
		// The first row starts with a null value, which validateData reports until one is chosen.
		d_model.d_rows.add(new Object[] { t, last == null ? null : last[1] });
		int r = d_model.d_rows.size() - 1;
		d_model.fireTableRowsInserted(r, r);
		setModified(true);
	}

	private void removeRow() {
		// No selection gives -1, so it is ignored together with row 0.
		int r = d_table.getSelectedRow();
		// the initial value stays
		if (r < 1 || r >= d_model.d_rows.size())
			return;
		// The editor is bound to a row index. Cancelling first stops it from writing its value
		// into the row that shifts up into index r.
		if (d_table.isEditing())
			d_table.getCellEditor().cancelCellEditing();
		d_model.d_rows.remove(r);
		d_model.fireTableRowsDeleted(r, r);
		setModified(true);
	}

	/** Rows of time and value; the time of the first row is fixed at 0. */
	private class EntryModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		final List<Object[]> d_rows = new ArrayList<>();

		@Override
		public int getRowCount() {
			return d_rows.size();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int column) {
			return column == 0 ? Intl.intl("Time") : Intl.intl("Value");
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return columnIndex == 0 ? UnitDouble.class : Object.class;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Row 0's time is read-only so the initial value stays at 0 s.
			return columnIndex == 1 || rowIndex > 0;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return d_rows.get(rowIndex)[columnIndex];
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			d_rows.get(rowIndex)[columnIndex] = aValue;
			fireTableCellUpdated(rowIndex, columnIndex);
			// Every cell edit marks this panel, its Modifiable parents and the window modified.
			setModified(true);
		}
	}
}
