package inferno.vis;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.locallyquickest.ILocalTarget;
import inferno.sim.steering.locallyquickest.LocallyQuickest.TargetCostComparer;

import java.io.Serializable;
import java.util.List;

/**
 * Compares the selected agent's local targets (doors) pairwise, as the locally quickest
 * planner did in its last step: X[i][j] is 1 if target i costs more than target j.
 */
public class LocallyQuickestDoorsTable extends AbstractTable {

	public LocallyQuickestDoorsTable(KB kb) {
		super(kb);
	}

	@Override
	public void initModel(String className) {
		d_columnNames = new String[] { "" };
		d_values = new Object[0][1];
	}

	@SuppressWarnings("unchecked")
	@Override
	public void update(List<Object> data) {
		// Only the first selected object is used, and it must be an OccAgent or the cast throws.
		OccAgent agent = data == null || data.isEmpty() ? null : (OccAgent) data.get(0);
		List<TargetCostComparer> costs = null;
		ILocalTarget best = null;
		if (agent != null && d_kb != null) {
			Serializable ser = d_kb.getProps().getDbgObj(agent.getOcc(), "LOCQUICKEST_TARGETCOSTS");
			// A debug value of any other type is ignored, and the table stays empty.
			if (ser instanceof List) costs = (List<TargetCostComparer>) ser;
			Serializable bestSer = d_kb.getProps().getDbgObj(agent.getOcc(), "LOCQUICKEST_BEST");
			// best may stay null; it is passed on to every comparison as it is.
			if (bestSer instanceof ILocalTarget) best = (ILocalTarget) bestSer;
		}
		// With no recorded costs the table has no rows and one blank column.
		if (costs == null) {
			d_columnNames = new String[] { "" };
			d_values = new Object[0][1];
		} else {
			int n = costs.size();
			// Column 0 holds the row labels and columns 1..n the target indices. For 3 targets the
			// headers are "", "0", "1" and "2".
			d_columnNames = new String[n + 1];
			d_columnNames[0] = "";
			for (int j = 0; j < n; j++) d_columnNames[j + 1] = String.valueOf(j);
			d_values = new Object[n][n + 1];
			for (int i = 0; i < n; i++) {
				d_values[i][0] = i + ": " + costs.get(i).target;
				// The diagonal is blank. Cell (i, j+1) holds 1 when target i compares greater than
				// target j, otherwise 0.
				for (int j = 0; j < n; j++)
					d_values[i][j + 1] = i == j ? "" : (costs.get(i).compareTo(d_kb, agent, best, costs.get(j)) > 0 ? 1 : 0);
			}
		}
		refresh();
	}
}
