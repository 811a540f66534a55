package inferno.vis;

import inferno.sim.Engine;
import inferno.sim.KB;

import java.util.List;

/**
 * Shows global values of the running simulation.
 */
public class PropertiesTableGlobal extends AbstractTable {

	/**
	 * The update method writes values by row index, so this order must match it.
	 */
	private static final String[] ROWS = { "Time (s)", "Time step (s)", "Active occupants",
			"Occupants created", "Rooms and doors" };

	public PropertiesTableGlobal() {
		super();
	}

	@Override
	public void initModel(String className) {
		d_columnNames = new String[] { "Property", "Value" };
		// The labels are set once; update only writes column 1.
		d_values = new Object[ROWS.length][2];
		for (int row = 0; row < ROWS.length; row++)
			d_values[row][0] = ROWS[row];
	}

	@Override
	public void update(List<Object> data) {
		Engine engine = data == null || data.isEmpty() ? null : (Engine) data.get(0);
		if (engine == null) {
			// Without an engine the values are blanked and the labels stay.
			for (Object[] row : d_values) row[1] = "";
		} else {
			KB kb = engine.getKB();
			// The time is shown with 2 decimals and the time step with 4, e.g. "12.50" and
			// "0.0250".
			d_values[0][1] = String.format("%.2f", engine.t());
			d_values[1][1] = String.format("%.4f", kb.getDt());
			d_values[2][1] = kb.getActiveAgents().size();
			d_values[3][1] = kb.getAllAgentsEver().size();
			// This row counts every node in the KB.
			d_values[4][1] = kb.getNodes().size();
		}
		d_tableModel.fireTableDataChanged();
		d_table.repaint();
	}
}
