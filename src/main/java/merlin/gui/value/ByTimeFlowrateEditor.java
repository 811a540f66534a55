/*
 * Edits occupant entry times as a one-column table of times in seconds, one row per occupant, and
 * converts them to and from an impulse function. Loading expands each pulse into round(duration ×
 * y) rows at the pulse's x time. Saving sorts the non-null times and builds a function from them.
 * A table listener marks the cached value dirty so getValue rebuilds it on demand. A one-permit
 * semaphore keeps loadValue and that rebuild from overlapping.
 */
package merlin.gui.value;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.data.property.Function1dProp;
import merlin.data.value.ImpulseFunction1d;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;

public class ByTimeFlowrateEditor extends AValEditor<ImpulseFunction1d> {
	private static final long serialVersionUID = 1L;

	private final guiTable d_table;
	/**
	 * Shared by getValue and loadValue through tryAcquire, so whichever holds the permit makes the
	 * other skip its work rather than wait.
	 */
	private final Semaphore d_valLock = new Semaphore(1);
	/**
	 * Starts true so the first getValue builds the value from the table; every table model change
	 * sets it again.
	 */
	private boolean d_valueDirty = true;

	public ByTimeFlowrateEditor(Function1dProp prop) {
		super(ImpulseFunction1d.class);

		String[] headers = { Intl.intl("Time") };
		guiTableEditor ed = new guiTableEditor(guiTableUtil.fixedColumnTable(headers, new Class[]{UnitDouble.class}),
				30);
		d_table = ed.getTable();
		d_table.setNullValuesAllowed(true);

		d_table.getColumnModel().getColumn(0)
			.setCellEditor(new guiTable.UnitDoubleEditor(SI.SECOND));
		d_table.autoSizeColumns(700);
		d_table.getColumnModel().getColumn(0).setPreferredWidth(100);
		d_table.setPreferredScrollableViewportSize(new Dimension(
				d_table.getPreferredSize().width, Math.max(300, d_table.getPreferredSize().height)));

		// whenever the table changes, invalidate the current cached value
		d_table.getModel().addTableModelListener(e -> d_valueDirty = true);

		GridBagHelper gb = new GridBagHelper(this);
		gb.addTitle(Intl.intl("Occupant Entry Times"));
		gb.addRow(ed,
			new double[]{1,1},
			new int[]{1,1});
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.addRow(this, 1.0);
	}
	
	@Override
	public ImpulseFunction1d getValue() {
		// If the permit is held, for example by a loadValue in progress, the rebuild is skipped
		// and the cached value is returned.
		if (d_valueDirty && d_valLock.tryAcquire()) {
			updateValue();
			d_valueDirty = false;
			d_valLock.release();
		}
		return super.getValue();
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify)) return false;

		// getTimes drops blank cells, so a table with only empty rows also fails here.
		if (!this.getTimes().findAny().isPresent()) {
			if (showWarn) JOptionPane.showMessageDialog(
					guiUtil.getWindow(this),
					Intl.intl("There must be at least one entry."),
					Intl.intl("Missing Occupants"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	public Stream<UnitDouble> getTimes() {
		guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
		int rows = model.getRowCount();
		// Nulls are allowed in the table, so blank cells read as null and are filtered out.
		return IntStream.range(0, rows)
				.mapToObj(row->(UnitDouble)model.getValueAt(row, 0))
				.filter(ud->ud!=null);
	}

	@Override
	protected void loadValue(ImpulseFunction1d value) {
		// skip reloading the table while the value is being computed from it
		if (!d_valLock.tryAcquire()) return;

		d_table.clearRows();

		guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();

		if (value != null) {
			// this should definitely be the case if the occupants were generated properly
			assert value.defaultValue.getRawValue() == 0;

			// Example: a pulse at x = 60 s with duration 2 s and y = 1.5 per second gives
			// round(3.0) = 3 rows, each reading 60 s.
			int row=0;
			for (ImpulseFunction1d.Pulse entry : value.entries) {
				int numOccs = (int)Math.round(entry.duration.multiply(entry.y).get(Unit.ONE));
				for (int m = 0; m < numOccs; m++) {
					model.setValueAt(entry.x, row++, 0);
				}
			}
		}

		// Sets the value directly and clears the dirty flag, so the next getValue returns it
		// without rebuilding it from the rows just written.
		super.setValue(value);
		d_valueDirty = false;
		setModified(false);
		d_valLock.release();
	}

	@Override
	protected ImpulseFunction1d saveValue() {
		// sort the times so occupants are entered in order
		List<UnitDouble> times = getTimes().collect(Collectors.toCollection(()->new ArrayList<>()));
		Collections.sort(times);

		return ImpulseFunction1d.toImpulseFunction(13, times);
	}
}
