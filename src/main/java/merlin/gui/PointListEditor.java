package merlin.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import merlin.Intl;
import merlin.geom.Geometry;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;

/**
 * A table of points (X, Y and, if asked for, Z) shown in the length unit of the model's unit
 * system. The points are kept in {@link Geometry#LENGTH_UNIT}.
 */
public class PointListEditor extends guiPanel {
	private static final long serialVersionUID = 1L;

	private final boolean d_show3d;
	private final boolean d_allowEmpty;
	/**
	 * Each row always holds three values in Geometry.LENGTH_UNIT. Without show3d the Z column is
	 * hidden, but Z stays as it was loaded or added.
	 */
	private final PointModel d_model = new PointModel();
	private final guiTable d_table;

	/**
	 * @param show3d whether Z is shown and edited (else Z is 0)
	 * @param resizable whether the user can add and remove rows
	 * @param visibleRows rows the table shows (0: the default)
	 * @param allowEmpty whether empty cells are accepted (they are read as 0)
	 */
	public PointListEditor(boolean show3d, boolean resizable, int visibleRows, boolean allowEmpty) {
		super(new BorderLayout(0, 4));
		d_show3d = show3d;
		d_allowEmpty = allowEmpty;
		d_table = new guiTable(d_model, visibleRows);
		// Empty cells are accepted only with allowEmpty; getPoint reads them as 0.
		d_table.setNullValuesAllowed(allowEmpty);
		d_table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// The display unit is read once, when the editor is made.
		Unit unit = UnitSystem.getCurrent().getUnit(UnitSystem.LENGTH);
		for (int c = 0; c < d_model.getColumnCount(); c++) {
			d_table.getColumnModel().getColumn(c).setCellRenderer(new guiTable.UnitDoubleRenderer(unit));
			d_table.getColumnModel().getColumn(c).setCellEditor(new guiTable.UnitDoubleEditor(unit, (java.util.function.Predicate<UnitDouble>) null, allowEmpty));
		}
		add(new JScrollPane(d_table), BorderLayout.CENTER);

		if (resizable) {
			JButton addBtn = new JButton(Intl.intl("Add"));
			addBtn.addActionListener(e -> {
				int[] sel = getSelectedRows();
				// Inserts after the last selected row, or at the end with no selection. The new
				// point copies the one before it, or is the origin at row 0. With rows 1 and 3
				// selected it goes in at 4 as a copy of row 3.
				int ix = sel.length > 0 ? sel[sel.length - 1] + 1 : d_model.d_rows.size();
				Point3d p = ix > 0 ? new Point3d(d_model.getPoint(ix - 1)) : new Point3d();
				addPoint(p, ix);
				selectRow(ix);
			});
			JButton removeBtn = new JButton(Intl.intl("Remove"));
			removeBtn.addActionListener(e -> {
				int[] sel = getSelectedRows();
				// Removes from the last selected row back, so the indices still to remove stay
				// valid. With rows 1 and 3 selected, 3 goes first.
				for (int i = sel.length - 1; i >= 0; i--)
					removePoint(sel[i]);
			});
			guiPanel btns = new guiPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
			btns.add(addBtn);
			btns.add(removeBtn);
			add(btns, BorderLayout.SOUTH);
		}
	}

	public TableModel getModel() {
		return d_model;
	}

	public guiTable getTable() {
		return d_table;
	}

	public ListSelectionModel getSelectionModel() {
		return d_table.getSelectionModel();
	}

	public int[] getSelectedRows() {
		return d_table.getSelectedRows();
	}

	public void clearSelection() {
		d_table.clearSelection();
	}

	public void selectRow(int ix) {
		if (ix >= 0 && ix < d_model.d_rows.size()) {
			d_table.setRowSelectionInterval(ix, ix);
			d_table.scrollRectToVisible(d_table.getCellRect(ix, 0, true));
		}
	}

	/** Shows the points (none for null). */
	public void load(List<Point3d> points) {
		// Cancels any edit in progress so it is not written into the replaced rows.
		stopEditing(false);
		d_model.d_rows.clear();
		if (points != null)
			for (Point3d p : points)
				d_model.d_rows.add(toRow(p));
		d_model.fireTableDataChanged();
		// Freshly loaded points do not count as a change.
		setModified(false);
	}

	public void load(Point3d[] points) {
		load(points == null ? null : Arrays.asList(points));
	}

	/** The points of the table (empty cells read as 0). */
	public List<Point3d> save() {
		// Keeps an edit in progress if the editor accepts its text, else drops it.
		stopEditing(true);
		List<Point3d> points = new ArrayList<>();
		for (int r = 0; r < d_model.d_rows.size(); r++)
			points.add(d_model.getPoint(r));
		return points;
	}

	/** Sets the point of row ix, adding rows up to it if needed. */
	public void setPoint(Point3d p, int ix) {
		if (p == null)
			return;
		stopEditing(false);
		// Pads with origin points up to ix; ix must not be negative. Setting a point does not mark
		// the editor modified.
		while (d_model.d_rows.size() <= ix) {
			d_model.d_rows.add(toRow(new Point3d()));
			d_model.fireTableRowsInserted(d_model.d_rows.size() - 1, d_model.d_rows.size() - 1);
		}
		d_model.d_rows.set(ix, toRow(p));
		d_model.fireTableRowsUpdated(ix, ix);
	}

	public void addPoint(Point3d p) {
		addPoint(p, d_model.d_rows.size());
	}

	public void addPoint(Point3d p, int ix) {
		stopEditing(false);
		// ix is clamped to 0..size. With 5 rows, -3 becomes 0 and 99 becomes 5.
		ix = Math.max(0, Math.min(ix, d_model.d_rows.size()));
		d_model.d_rows.add(ix, toRow(p));
		d_model.fireTableRowsInserted(ix, ix);
		setModified(true);
	}

	public void removePoint(int ix) {
		if (ix < 0 || ix >= d_model.d_rows.size())
			return;
		stopEditing(false);
		d_model.d_rows.remove(ix);
		d_model.fireTableRowsDeleted(ix, ix);
		setModified(true);
	}

	public int getNumPoints() {
		return d_model.d_rows.size();
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// Commits an edit in progress first; an editor that refuses its text fails validation.
		if (d_table.isEditing() && !d_table.getCellEditor().stopCellEditing())
			return false;
		if (!d_allowEmpty) {
			for (int r = 0; r < d_model.d_rows.size(); r++) {
				for (UnitDouble v : d_model.d_rows.get(r)) {
					// NaN and infinite values count as missing, like empty cells.
					if (v == null || v.isNaN() || v.isInfinite()) {
						if (showWarn)
							JOptionPane.showMessageDialog(this, Intl.intl("Each point needs all its coordinates."),
									Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
			}
		}
		return super.validateData(showWarn, allowModify);
	}

	private void stopEditing(boolean keep) {
		if (!d_table.isEditing())
			return;
		// With keep false, or when the editor refuses its value, the edit is cancelled, so editing
		// always ends.
		if (!keep || !d_table.getCellEditor().stopCellEditing())
			d_table.getCellEditor().cancelCellEditing();
	}

	private UnitDouble[] toRow(Point3d p) {
		Unit u = Geometry.LENGTH_UNIT;
		return new UnitDouble[] { new UnitDouble(p.x, u), new UnitDouble(p.y, u), new UnitDouble(p.z, u) };
	}

	private class PointModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		final List<UnitDouble[]> d_rows = new ArrayList<>();

		Point3d getPoint(int r) {
			UnitDouble[] row = d_rows.get(r);
			double[] c = new double[3];
			for (int i = 0; i < 3; i++)
				c[i] = row[i] == null ? 0 : row[i].getValue(Geometry.LENGTH_UNIT);
			return new Point3d(c[0], c[1], c[2]);
		}

		@Override
		public int getRowCount() {
			return d_rows.size();
		}

		@Override
		public int getColumnCount() {
			return d_show3d ? 3 : 2;
		}

		@Override
		public String getColumnName(int column) {
			// The Z column exists only with show3d.
			return column == 0 ? "X" : column == 1 ? "Y" : "Z";
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return UnitDouble.class;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return true;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return d_rows.get(rowIndex)[columnIndex];
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			d_rows.get(rowIndex)[columnIndex] = (UnitDouble) aValue;
			fireTableCellUpdated(rowIndex, columnIndex);
			// Every cell edit marks the editor modified.
			setModified(true);
		}
	}
}
