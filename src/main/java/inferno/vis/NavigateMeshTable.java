package inferno.vis;

import inferno.data2.NavigateMeshData;
import inferno.data2.Occupant;
import inferno.sim.KB;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Shows, for the selected agent's last steering step, one row per candidate direction with the
 * value (cost or speed limit) each steering behavior gave it; the chosen direction is
 * highlighted.
 */
public class NavigateMeshTable extends AbstractTable {

	/**
	 * Only kept here so that getWindow can return it.
	 */
	private final GLWindow d_window;
	private final Function<NavigateMeshData.DirData, Map<NavigateMeshData.Behavior, Double>> d_getValues;
	private final ToDoubleFunction<NavigateMeshData.DirData> d_getTotal;
	/** Speed limits: infinite values (no limit) are left blank. */
	private final boolean d_isSpeed;
	private final JPanel d_panel = new JPanel(new BorderLayout());

	public NavigateMeshTable(KB kb, GLWindow window,
			Function<NavigateMeshData.DirData, Map<NavigateMeshData.Behavior, Double>> getValues,
			ToDoubleFunction<NavigateMeshData.DirData> getTotal, String title, boolean isSpeed) {
		super(kb);
		d_window = window;
		d_getValues = getValues;
		d_getTotal = getTotal;
		d_isSpeed = isSpeed;
		JLabel label = new JLabel(title);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		d_panel.add(label, BorderLayout.NORTH);
		// The table sits in a scroll pane under the bold title, and getPanel hands out this panel.
		d_panel.add(new JScrollPane(d_table), BorderLayout.CENTER);
	}

	@Override
	public void initModel(String className) {
		NavigateMeshData.Behavior[] behaviors = NavigateMeshData.Behavior.values();
		// The columns are "Dir", one per behavior in enum order, then "TOTAL". With 4 behaviors
		// that makes 6 columns, and update uses the same order.
		d_columnNames = new String[behaviors.length + 2];
		d_columnNames[0] = "Dir";
		for (int m = 0; m < behaviors.length; m++)
			d_columnNames[m + 1] = behaviors[m].name();
		d_columnNames[behaviors.length + 1] = "TOTAL";
		d_values = new Object[0][d_columnNames.length];
	}

	private String format(double v) {
		// Only a speed table blanks infinity. A cost table prints an infinite value as "Infinity".
		if (d_isSpeed && Double.isInfinite(v)) return "";
		return String.format("%.3f", v);
	}

	@Override
	public void update(List<Object> data) {
		// Only the first selected object is used, and it must be an Occupant or the cast throws.
		Occupant occ = data == null || data.isEmpty() ? null : (Occupant) data.get(0);
		Serializable ser = occ == null || d_kb == null ? null : d_kb.getProps().getDbgObj(occ, "NAVMESH_DIR");
		// The highlight is cleared first, so a step without navigation data highlights no row.
		d_table.putClientProperty("HIGHLIGHTED_ROW", -1);
		if (!(ser instanceof NavigateMeshData)) {
			d_values = new Object[0][d_columnNames.length];
		} else {
			NavigateMeshData nmd = (NavigateMeshData) ser;
			List<NavigateMeshData.DirData> dirs = nmd.getData();
			NavigateMeshData.Behavior[] behaviors = NavigateMeshData.Behavior.values();
			// Each row is sized to the column count set in initModel.
			d_values = new Object[dirs.size()][d_columnNames.length];
			for (int row = 0; row < dirs.size(); row++) {
				NavigateMeshData.DirData dd = dirs.get(row);
				// A null direction is the option of not moving.
				d_values[row][0] = dd.dir == null ? "stop"
						: String.format("(%.2f, %.2f)", dd.dir.x, dd.dir.y);
				Map<NavigateMeshData.Behavior, Double> vals = d_getValues.apply(dd);
				for (int m = 0; m < behaviors.length; m++) {
					// A behavior with no value for this direction gets a blank cell, which is not
					// the same as 0.
					Double v = vals.get(behaviors[m]);
					d_values[row][m + 1] = v == null ? "" : format(v);
				}
				d_values[row][behaviors.length + 1] = format(d_getTotal.applyAsDouble(dd));
			}
			// The row of the chosen direction is highlighted. It is set only after the rows for
			// this step are built.
			d_table.putClientProperty("HIGHLIGHTED_ROW", nmd.getBestDirIndex());
		}
		d_tableModel.fireTableDataChanged();
		d_table.repaint();
	}

	public JPanel getPanel() {
		return d_panel;
	}

	public GLWindow getWindow() {
		return d_window;
	}
}
