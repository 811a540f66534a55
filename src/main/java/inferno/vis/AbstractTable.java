package inferno.vis;

import inferno.sim.KB;

import java.awt.Color;
import java.awt.Component;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A table of the debug window. Subclasses fill d_columnNames and d_values in
 * {@link #initModel(String)} and change them in {@link #update(List)}; the table shows them. The
 * row named by the table's "HIGHLIGHTED_ROW" client property is highlighted.
 */
public abstract class AbstractTable {

	/**
	 * Null when made with the no-argument constructor.
	 */
	protected KB d_kb;
	protected String[] d_columnNames = new String[0];
	protected Object[][] d_values = new Object[0][0];
	protected final AbstractTableModel d_tableModel;
	protected final JTable d_table;

	protected AbstractTable() {
		this(null);
	}

	protected AbstractTable(KB kb) {
		d_kb = kb;
		try {
			// Runs before d_tableModel and d_table exist, and before the subclass's own field
			// initializers, so initModel must not use either.
			initModel(getClass().getName());
		} catch (SecurityException | ClassNotFoundException e) {
			// Wrapped so that subclass constructors need not declare these checked exceptions.
			throw new IllegalStateException(e);
		}
		d_tableModel = new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount() {
				// The model reads the arrays on every call, so subclasses may replace them and
				// then call refresh.
				return d_values.length;
			}

			@Override
			public int getColumnCount() {
				return d_columnNames.length;
			}

			@Override
			public String getColumnName(int col) {
				return col < d_columnNames.length ? d_columnNames[col] : "";
			}

			@Override
			public Object getValueAt(int row, int col) {
				// Rows may be shorter than the column count; the missing cells show as empty.
				if (row >= d_values.length || col >= d_values[row].length) return null;
				return d_values[row][col];
			}

			@Override
			public void setValueAt(Object value, int row, int col) {
				// Edits outside a row's length are dropped.
				if (row < d_values.length && col < d_values[row].length) d_values[row][col] = value;
			}
		};
		d_table = new JTable(d_tableModel);
		d_table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				Object hl = table.getClientProperty("HIGHLIGHTED_ROW");
				// The renderer component is reused for every cell, so the background must be reset
				// on unhighlighted rows too. Selected rows keep the selection colour.
				if (!isSelected)
					c.setBackground(hl instanceof Integer && (Integer) hl == row ? new Color(255, 255, 160) : table.getBackground());
				return c;
			}
		});
	}

	/** Sets up d_columnNames and d_values; className is the name of the table's class. */
	public abstract void initModel(String className) throws SecurityException, ClassNotFoundException;

	/** Shows the data (the first element is the object shown); null clears the table. */
	public abstract void update(List<Object> data);

	/** Shows the object; null clears the table. */
	public void update(Object data) {
		// A null object passes straight through to clear the table; any other object becomes a
		// one-element list.
		update(data == null ? (List<Object>) null : Collections.singletonList(data));
	}

	/** Tells the table that the rows changed. */
	protected void refresh() {
		// A structure change rebuilds the columns too, so changed column names or counts show.
		d_tableModel.fireTableStructureChanged();
		d_table.repaint();
	}

	public JTable getTable() {
		return d_table;
	}
}
