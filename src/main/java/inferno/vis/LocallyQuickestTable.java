/*
 * Displays the locally quickest steering algorithm's per-target debug results for one occupant,
 * read from the properties store under fixed keys. update fetches the target info, cost comparers,
 * target evaluations and chosen best target. Only when target info, best and evaluations are all
 * present does addRows rebuild the rows, one per target-info entry, through addRow with the
 * comparer that findTcc matches. The best target's row index goes into the table's HIGHLIGHTED_ROW
 * client property, and the label names the agent shown.
 */
package inferno.vis;

import static thunderheadeng.util.Global.format;

import inferno.data2.IProps;
import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.locallyquickest.ILocalTarget;
import inferno.sim.steering.locallyquickest.LocallyQuickest.AdditionalTimeEstType;
import inferno.sim.steering.locallyquickest.LocallyQuickest.TargetCostComparer;
import inferno.sim.steering.locallyquickest.LocallyQuickest.TargetEval;
import inferno.sim.steering.locallyquickest.LocallyQuickest.TargetInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Shows results from locally quickest cost comparison algorithm.
 */
public class LocallyQuickestTable extends AbstractTable {
    /**
     * Knowledge base used to reach the properties store and to look up the agent for tail-time
     * estimates.
     */
    private KB d_kb;
    private String d_selectedAgentName;
    private JPanel d_panel = new JPanel(new BorderLayout());
    private JLabel d_label = new JLabel("Showing results for: ");
    /**
     * Row that addRow writes next; update resets it to 0 only when target info is found, and
     * addRow advances it once per row.
     */
    private int d_rowIndex;

    /**
     * The bold label sits above the table, which fills the rest of the panel inside a scroll pane.
     */
    public LocallyQuickestTable(KB kb) {
        d_kb = kb;
        d_label.setFont(d_label.getFont().deriveFont(Font.BOLD));
        d_panel.add(d_label, BorderLayout.NORTH);
        d_panel.add(new JScrollPane(d_table), BorderLayout.CENTER);
    }

    @SuppressWarnings("boxing")
    @Override
    public void initModel(String className)
            throws SecurityException, ClassNotFoundException {
        // Set default model data.
        d_columnNames = new String[] { "local target", "global target",
                "local dist", "global dist", "total dist", "local time",
                "global time", "total time" };
        // One blank row until update has data to show.
        d_values = new Object[1][d_columnNames.length];
    }

    @SuppressWarnings({ "boxing", "unchecked" })
    @Override
    public void update(List<Object> data) {
        if (data != null) {
            IProps props = d_kb.getProps();
            // Only the first element is read, and it must be an Occupant.
            Occupant occ = (Occupant) data.get(0);
            Serializable locQuickSer = props.getDbgObj(occ,
                    "LOCQUICKEST_TARGETINFO");
            List<TargetCostComparer> targetCosts = null;
            Map<ILocalTarget, TargetInfo> locQuickData = null;
            Map<ILocalTarget, TargetEval> targetEvals = null;
            ILocalTarget best = null;
            Serializable targetCostsSer = props.getDbgObj(occ,
                    "LOCQUICKEST_TARGETCOSTS");
            if (targetCostsSer != null) {
                targetCosts = (List<TargetCostComparer>) targetCostsSer;
            }
            if (locQuickSer != null) {
                locQuickData = (Map<ILocalTarget, TargetInfo>) locQuickSer;
                d_rowIndex = 0;
            }
            Serializable targetEvalsSer = props.getDbgObj(occ,
                    "LOCQUICKEST_TARGETEVALS");
            if (targetEvalsSer != null) {
                targetEvals = (Map<ILocalTarget, TargetEval>) targetEvalsSer;
            }
            Serializable bestSer = props.getDbgObj(occ, "LOCQUICKEST_BEST");
            if (bestSer != null) {
                best = (ILocalTarget) bestSer;
            }
            // Without all three of these the previous rows and label stay as they were; the cost
            // comparers are optional.
            if (locQuickData != null && (best != null)
                    && (targetEvals != null)) {
                addRows(occ, locQuickData, targetCosts, best, targetEvals);
                d_selectedAgentName = occ.name;
                updateLabel();
            }
            d_table.repaint();
        } else {
            // A null list resets to a single blank row and an empty agent name.
            d_values = new Object[1][d_columnNames.length];
            d_selectedAgentName = "";
            updateLabel();
            d_table.repaint();
        }
    }

    private void addRows(Occupant occ,
            Map<ILocalTarget, TargetInfo> locQuickData,
            List<TargetCostComparer> targetCosts, ILocalTarget best,
            Map<ILocalTarget, TargetEval> targetEvals) {
        // Cleared first so that no row is highlighted when the best target is not among the
        // entries.
        d_table.putClientProperty("HIGHLIGHTED_ROW", -1);
        // One row per target-info entry, in the map's iteration order.
        d_values = new Object[locQuickData.size()][d_columnNames.length];
        for (Entry<ILocalTarget, TargetInfo> entry : locQuickData.entrySet()) {
            addRow(occ, entry.getKey(), entry.getValue(),
                    findTcc(entry.getKey(), targetCosts), best,
                    targetEvals.get(entry.getKey()));
        }
    }

    /**
     * Linear search for the comparer whose target equals key; a null list or no match gives null,
     * which sends addRow to its fallback branch.
     */
    private TargetCostComparer findTcc(ILocalTarget key,
            List<TargetCostComparer> targetCosts) {
        if (targetCosts == null) {
            return null;
        }
        for (TargetCostComparer tcc : targetCosts) {
            if (tcc.target.equals(key)) {
                return tcc;
            }
        }
        return null;
    }

    private void addRow(Occupant occ, ILocalTarget target,
            TargetInfo targetInfo, TargetCostComparer tcc, ILocalTarget best,
            TargetEval targetEval) {
        // d_rowIndex must already point at the row being filled for the highlight to land on it.
        if (target.equals(best)) {
            d_table.putClientProperty("HIGHLIGHTED_ROW", d_rowIndex);
        }
        int colIndex = 0;
        d_table.setValueAt(target, d_rowIndex, colIndex++);
        d_table.setValueAt(targetInfo.target, d_rowIndex, colIndex++);

        OccAgent agent = d_kb.getAgent(occ);
        // With a comparer, distances and times combine its local estimate with the target
        // evaluation's tail; without one, only the evaluation is used and the local and total time
        // cells show NA.
        if (tcc != null) {
            double tailDist = tcc.targetEval.getTailDist();
            double tailTime = tcc.targetEval.getTailTime(d_kb, agent);
            double locTimeEst = tcc.localTimeEst.getTotalTimeEst(AdditionalTimeEstType.NONE);
            // The v1 and v2 parts of the local estimate are shown as q and t.
            double locQ = tcc.localTimeEst.getLocalTimeEstimate(AdditionalTimeEstType.NONE).v1;
            double locT = tcc.localTimeEst.getLocalTimeEstimate(AdditionalTimeEstType.NONE).v2;
            double locTimeElevatorEst = tcc.localTimeEst.getTotalTimeEst(AdditionalTimeEstType.TRANSPORT_DOOR);
            double locElQ = tcc.localTimeEst.getLocalTimeEstimate(AdditionalTimeEstType.TRANSPORT_DOOR).v1;
            double locElT = tcc.localTimeEst.getLocalTimeEstimate(AdditionalTimeEstType.TRANSPORT_DOOR).v2;
            d_table.setValueAt(format(tcc.localDist), d_rowIndex, colIndex++);
            d_table.setValueAt(format(tailDist), d_rowIndex, colIndex++);
            d_table.setValueAt(format(tcc.localDist + tailDist), d_rowIndex,
                    colIndex++);

            // The transport-door estimate is appended only when it differs; with locTimeEst 5 and
            // locTimeElevatorEst 12 the cell shows the 5 estimate with its q and t, followed by an
            // [elev: ...] block for 12 with its own parts.
            if (locTimeEst != locTimeElevatorEst) {
                d_table.setValueAt(
                        format(locTimeEst) + " (q: " + format(locQ) + ", t: "
                                + format(locT) + ")" + " [elev: "
                                + format(locTimeElevatorEst) + " (q: "
                                + format(locElQ) + ", t: " + format(locElT)
                                + ")]",
                        d_rowIndex, colIndex++);
            } else {
                d_table.setValueAt(format(locTimeEst) + " (q: " + format(locQ)
                        + ", t: " + format(locT) + ")", d_rowIndex, colIndex++);
            }

            d_table.setValueAt(format(tailTime), d_rowIndex, colIndex++);
            // Total time adds the tail time to the estimate without the transport-door addition.
            d_table.setValueAt(format(locTimeEst + tailTime), d_rowIndex,
                    colIndex++);
        } else {
            double tailDist = targetEval.getTailDist();
            double tailTime = targetEval.getTailTime(d_kb, agent);
            // Here pathLenEst and the total distance are stored unformatted, unlike the comparer
            // branch.
            d_table.setValueAt(targetEval.pathLenEst, d_rowIndex, colIndex++);
            d_table.setValueAt(format(tailDist), d_rowIndex, colIndex++);
            d_table.setValueAt(targetEval.pathLenEst + tailDist, d_rowIndex,
                    colIndex++);

            // N/A for local values.
            d_table.setValueAt("NA", d_rowIndex, colIndex++);

            d_table.setValueAt(format(tailTime), d_rowIndex, colIndex++);

            // N/A for total time.
            d_table.setValueAt("NA", d_rowIndex, colIndex++);
        }
        // Listeners are notified after each row, so n targets fire n change events.
        d_tableModel.fireTableDataChanged();
        d_rowIndex++;
    }

    private void updateLabel() {
        d_label.setText("Showing results for: " + d_selectedAgentName);
    }

    /**
     * Returns the panel built in the constructor, label included, rather than the bare table.
     */
    public Component getPanel() {
        return d_panel;
    }
}
