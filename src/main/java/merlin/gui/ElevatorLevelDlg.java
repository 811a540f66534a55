/*
 * Shows a table of per-floor elevator settings, one row per floor sorted by working Z, with
 * columns for delay and combined open+close time. When the timing model is distance based, it adds
 * pickup and discharge times computed from each floor's pickup distance. The constructor fills the
 * table and builds a loader that refreshes the timing label and the pickup/discharge cells; the
 * edit-timing button reuses that loader after a nested timing dialog is accepted. validateData
 * rejects rows with only one of delay and open+close set, getLevelData turns complete rows back
 * into LevelData, and getTimingModel rebuilds a distance model from the pickup and discharge
 * cells.
 */
package merlin.gui;

import common.data.IElevatorTimingModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import merlin.Intl;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

/**
 * Dialog for setting elevator level values.
 */
public class ElevatorLevelDlg extends guiDialog {
	private static final long serialVersionUID = -262599694019603607L;

	/**
	 * Starts as the passed model and is replaced when the nested timing dialog returns a non-null
	 * model; getTimingModel reads it to decide whether to rebuild from the table.
	 */
	private IElevatorTimingModel d_timingModel;
	/**
	 * Held as passed in; a floor's positive distance yields its pickup time and the negated
	 * distance its discharge time.
	 */
	private final Map<Floor, Double> d_distsToPickup;

	private guiTable d_table;
	private guiLabel d_timingModelLabel;
	private JButton d_btnEditTiming;

	public ElevatorLevelDlg(Window parent,
			Map<Floor, Elevator.LevelData> data, Map<Floor, Double> distsToPickup, final IElevatorTimingModel timingModel) {
		super(parent, Intl.intl("Elevator Levels"), 9);
		d_distsToPickup = distsToPickup;
		d_timingModel = timingModel;

		setResizable(true);

		// Five model columns: floor, delay, open+close, pickup and discharge.
		guiDefaultTableModel model =
				new guiDefaultTableModel(data.size(), 5, false, data.size(), false, 4);
		// Every column is first set to UnitDouble and column 0 is then overridden, so the order of
		// these two calls matters.
		model.setColumnClass(UnitDouble.class);
		model.setColumnClass(0, Floor.class);
		List<Map.Entry<Floor, Elevator.LevelData>> sortedFloors = new ArrayList<>(data.entrySet());
		// Rows follow ascending working Z, and the loader below relies on row index matching the
		// index into sortedFloors.
		Collections.sort(sortedFloors, (o1, o2) -> o1.getKey().getWorkingZ().compareTo(o2.getKey().getWorkingZ()));
		for (int row = 0; row < sortedFloors.size(); ++row) {
			Elevator.LevelData ls = sortedFloors.get(row).getValue();
			model.setValueAt(sortedFloors.get(row).getKey(), row, 0);
			// A floor with null LevelData leaves delay and open+close empty, which validateData
			// accepts as an empty row and getLevelData skips.
			if (ls != null) {
				model.setValueAt(ls.delay, row, 1);
				// Open and close are shown as one sum and split evenly in getLevelData, so open 2
				// s and close 4 s show as 6 s and come back as 3 s each.
				model.setValueAt(ls.openTime.add(ls.closeTime), row, 2);
			}
		}
		d_table = new guiTable(model, 0);
		d_table.setDefaultRenderer(Floor.class, new DefaultTableCellRenderer() {
			private static final long serialVersionUID = -4522168946834984796L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// Shows the floor's name instead of its toString.
				setText(((Floor) value).getName());
				return this;
			}
		});
		d_table.setDefaultRenderer(UnitDouble.class, new guiTable.UnitDoubleRenderer());
		// Edited times are entered in seconds.
		d_table.setDefaultEditor(UnitDouble.class, new guiTable.UnitDoubleEditor(SI.SECOND));
		d_table.setColumnEditable(0, false);
		TableColumnModel tcm = d_table.getColumnModel();
		tcm.getColumn(0).setHeaderValue(Intl.intl("Floor"));
		tcm.getColumn(1).setHeaderValue(Intl.intl("Delay"));
		tcm.getColumn(2).setHeaderValue(Intl.intl("Open+Close Time"));
		tcm.getColumn(3).setHeaderValue(Intl.intl("Pickup Time"));
		tcm.getColumn(4).setHeaderValue(Intl.intl("Discharge Time"));
		IElevatorTimingModel initTimingModel = timingModel;
		// Columns are removed from the view only, so the model keeps all five and model indices 3
		// and 4 stay valid. Column 4 goes first because removing view column 3 first would shift
		// discharge to index 3 and leave no view index 4.
		if (!(initTimingModel instanceof IElevatorTimingModel.DistModel)) {
			// Timing model is not distance based, hide pickup and discharge columns
			d_table.removeColumn(tcm.getColumn(4));
			d_table.removeColumn(tcm.getColumn(3));
		}
		d_table.autoSizeColumns();
		d_btnEditTiming = new JButton(Intl.intl("Edit Elevator Timing..."));
		d_timingModelLabel = new guiLabel("");

		// Must run after the label and button exist, because it places both in the button panel.
		updateButtonBar();

		// Dynamically load the timing model into the dialog
		Consumer<IElevatorTimingModel> loadTimingModel = (IElevatorTimingModel timMdl) -> {
			// Update timing model label
			d_timingModelLabel.setText(String.format(Intl.intl("Timing Model: %s"), timMdl != null ? timMdl.getModelName() : "<mixed>"));

			// Tests the model being loaded, so the pickup and discharge cells are filled whenever
			// it is distance based.
			if (timMdl instanceof IElevatorTimingModel.DistModel) {
				// Update table
				for (int row = 0; row < sortedFloors.size(); ++row) {
					Floor floor = sortedFloors.get(row).getKey();
					// A floor without a pickup distance keeps whatever its pickup and discharge
					// cells already held.
					Double pickupDist = distsToPickup.get(floor);
					if (pickupDist != null) {
						// The same model is queried with the distance and its negation; for a
						// distance of 10, getTime(10) fills pickup and getTime(-10) fills
						// discharge.
						final UnitDouble pickupTime = new UnitDouble(timMdl.getTime(pickupDist), SI.SECOND);
						final UnitDouble dischargeTime = new UnitDouble(timMdl.getTime(-pickupDist), SI.SECOND);
						// Writes go to the model, so they land in columns 3 and 4 even while those
						// columns are hidden from the view.
						d_table.getModel().setValueAt(pickupTime, row, 3);
						d_table.getModel().setValueAt(dischargeTime, row, 4);
					}
				}
			}
		};
		// Runs once with the initial model so the label is set before display; a null model shows
		// "<mixed>".
		loadTimingModel.accept(initTimingModel);

		// When timing edit button pushed, launch a dialog
		d_btnEditTiming.addActionListener((e) -> {
			guiDialog timingDlg = new guiDialog(this, Intl.intl("Elevator Timing"), 9);
			NewElevatorDlg.TimingPnl timingPnl = new NewElevatorDlg.TimingPnl();
			timingDlg.getDialogPane().add(timingPnl);
			// The nested panel starts from the current model, or DEF_MODEL when none is set.
			timingPnl.load(d_timingModel == null ? IElevatorTimingModel.DEF_MODEL : d_timingModel);
			// Result 1 matches button 1, which updateButtonBar makes the dialog's default button.
			if (timingDlg.doModal() == 1) {
				IElevatorTimingModel timMdl = timingPnl.save();
				if (timMdl != null) {
					d_timingModel = timMdl;
					loadTimingModel.accept(timMdl);
					// Pickup and discharge are made non-editable so the cells keep the values just
					// computed from the model.
					d_table.setColumnEditable(3, false);
					d_table.setColumnEditable(4, false);
				}
			}
		});

		JScrollPane tablesp = new JScrollPane(d_table);
		// Keeps the natural width but fixes the preferred height at 200.
		tablesp.setPreferredSize(new Dimension(tablesp.getPreferredSize().width, 200));

		// Add components to dialog
		getDialogPane().add(tablesp, BorderLayout.CENTER);
	}

	/**
	 * Rebuilds the button panel as two rows: the timing label, then the edit button, horizontal
	 * glue, and dialog buttons 1 and 8.
	 */
	private void updateButtonBar() {
		guiPanel buttonPanel = getButtonPanel();
		// Clears the panel's existing buttons so they are re-added in the new layout rather than
		// duplicated.
		buttonPanel.removeAll();
		buttonPanel.setLayout(new GridBagLayout());
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 11, 11, 10));

		GridBagHelper gbh = new GridBagHelper(buttonPanel);
		gbh.addRow(new Object[] { d_timingModelLabel });
		gbh.addRow(new Object[] { d_btnEditTiming, Box.createHorizontalGlue(), 1., getButton(1), getButton(8) });
		// Pressing Enter triggers button 1.
		getRootPane().setDefaultButton(getButton(1));
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// Superclass checks run first; any failure there ends validation.
		if (!super.validateData(showWarn, allowModify))
			return false;

		// Exclusive bound, so only columns 1 and 2 (delay and open+close) are checked; pickup and
		// discharge are not.
		final int maxColumn = 3;
		for (int i = 0; i < d_table.getModel().getRowCount(); ++i) {
			int emptyCount = 0;	// Keep track of how many of each row are empty
			for (int j = 1; j < maxColumn; ++j) {
				// User is allowed to create empty values or complete values; partial values are deemed invalid.
				Object val = d_table.getModel().getValueAt(i, j);
				if (val == null)
					++emptyCount;
			}
			// With two checked columns, only a count of 1 is partial: delay set and open+close
			// null gives 1 and is rejected, while both null gives 2 and passes.
			if (emptyCount > 0 && emptyCount < maxColumn-1) {
				// The offending cells are selected only when the caller permits changing the
				// dialog.
				if (allowModify) {
					d_table.setRowSelectionInterval(i, i);
					d_table.setColumnSelectionInterval(1, maxColumn-1);
				}
				if (showWarn)
					showInvalidEntryMessage(this, Intl.intl("Delay and Open+Close Time must be completely filled on each row or left empty."));
				return false;
			}
		}

		return true;
	}

	public Map<Floor, Elevator.LevelData> getLevelData() {
		// Return copy of level data only from non-empty entries of table
		final Map<Floor, Elevator.LevelData> levelData = new IdentityHashMap<>();
		for (int i = 0; i < d_table.getModel().getRowCount(); ++i) {
			Floor floor = (Floor) d_table.getModel().getValueAt(i, 0);
			UnitDouble delay = (UnitDouble) d_table.getModel().getValueAt(i, 1);
			UnitDouble openClose = (UnitDouble) d_table.getModel().getValueAt(i, 2);
			// Rows missing either value are left out, so empty rows produce no entry.
			if (delay != null && openClose != null) {
				// Inverse of the constructor's sum: a 6 s total becomes 3 s open and 3 s close.
				UnitDouble halfOpenClose = openClose.scale(.5);
				levelData.put(floor, new Elevator.LevelData(halfOpenClose, halfOpenClose, delay));
			}
		}
		return levelData;
	}
	
	public IElevatorTimingModel getTimingModel() {
		// Any model that is not distance based, including null, is returned unchanged.
		if (!(d_timingModel instanceof IElevatorTimingModel.DistModel))
			return d_timingModel;	// Return non distance based timing model as is
		// Build a new timing model out of the pickup and discharge times in the table
		final Map<Floor, Pair<UnitDouble, UnitDouble>> dischargePickupTimeMap = new IdentityHashMap<>();
		for (int i = 0; i < d_table.getModel().getRowCount(); ++i) {
			Floor floor = (Floor) d_table.getModel().getValueAt(i, 0);
			final UnitDouble pickup = (UnitDouble) d_table.getModel().getValueAt(i, 3);
			final UnitDouble discharge = (UnitDouble) d_table.getModel().getValueAt(i, 4);
			// Any row lacking pickup or discharge makes the whole result null.
			if (discharge == null || pickup == null)
				return null;	// A missing discharge or pickup time invalidates the entire operation
			dischargePickupTimeMap.put(floor, new Pair<>(pickup, discharge));
		}
		// Also null when any table floor has no pickup distance.
		if (dischargePickupTimeMap.keySet().stream().anyMatch((f) -> !d_distsToPickup.containsKey(f)))
			return null;	// One of the floors with a discharge/pickup time does not have a pickup distance
		final Map<Double, Double> distTimeMap = new HashMap<>();
		for (Map.Entry<Floor, Pair<UnitDouble, UnitDouble>> entry : dischargePickupTimeMap.entrySet()) {
			final Double dist = d_distsToPickup.get(entry.getKey());
			assert(dist != null);
			// Pickup is stored under the positive distance and discharge under its negation;
			// floors sharing a distance share keys, so one overwrites the other.
			distTimeMap.put(dist, entry.getValue().v1.get(SI.SECOND));
			distTimeMap.put(-dist, entry.getValue().v2.get(SI.SECOND));
		}
		// Average speed over samples with nonzero time: samples (10, 5 s) and (-10, 4 s) give 2
		// and 2.5, averaging 2.25; with no usable samples it falls back to DEF_MODEL.maxVel.
		final double defaultVel = distTimeMap.entrySet().stream()
				.filter((e) -> e.getValue() != 0)	// Filter out zeros and prevent division by zero
				.mapToDouble((e) -> Math.abs(e.getKey()) / e.getValue())	// Speeds of samples in table
				.average().orElseGet(() -> IElevatorTimingModel.DEF_MODEL.maxVel);	// default velocity, else default timing model velocity
		return new IElevatorTimingModel.DistModel(distTimeMap, defaultVel);
	}
}
