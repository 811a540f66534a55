/*
 * Shows one row per Value constant for the first agent in the update list: initModel writes each
 * property name into column 0, and update fills column 1 by calling that constant's calc function
 * with the knowledge base and agent, then refreshes the table. A null or empty update list blanks
 * column 1.
 */
package inferno.vis;

import inferno.data2.Tag;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import thunderheadeng.util.theUtil;

/**
 * Table showing some calculated properties of a selected agent.
 */
public class CalculatedTable extends AbstractTable {
    /**
     * Each constant is one table row, in declaration order; adding a constant adds a row with its
     * label and a function that turns the knowledge base and agent into the displayed text.
     */
    private enum Value {
        TAGS("Tags", CalculatedTable::calcTags);

        public final String name;
        public final BiFunction<KB, OccAgent, String> calc;

        @SuppressWarnings("hiding")
        Value(String name, BiFunction<KB, OccAgent, String> calc) {
            this.name = name;
            this.calc = calc;
        }
    };

    public CalculatedTable(KB kb) {
        super(kb);
    }

    @Override
    public void initModel(String className)
            throws SecurityException, ClassNotFoundException {
        d_values = new Object[1][1];
        d_columnNames = new String[] { "Property", "Value" };
        // Rows match Value.values() by index, so update can write each result into the same row
        // number.
        d_values = new Object[Value.values().length][2];
        for (int row = 0; row < Value.values().length; row++) {
            Value val = Value.values()[row];
            d_values[row][0] = val.name;
        }
    }

    @Override
    public void update(List<Object> data) {
        if (data != null && !data.isEmpty()) {
            OccAgent agent = (OccAgent) data.get(0);
            for (int row = 0; row < Value.values().length; row++) {
                Value val = Value.values()[row];
                d_tableModel.setValueAt(val.calc.apply(d_kb, agent), row, 1);
            }
        } else {
            for (int row = 0; row < Value.values().length; row++) {
                d_tableModel.setValueAt("", row, 1);
            }
        }
        d_tableModel.fireTableDataChanged();
        d_table.repaint();
    }

    /**
     * Lists the names of tags currently applied to the agent, earliest tLastTagged first; for
     * example tag A last tagged at 10 and tag B at 3 give "B, A".
     */
    private static String calcTags(KB kb, OccAgent agent) {
        List<Tag> tagged = new ArrayList<Tag>();
        for (Tag tag : kb.getTags()) {
            if (tag.isTagged(agent)) {
                tagged.add(tag);
            }
        }
        tagged.sort((t1, t2) -> Double.compare(t1.getInfo(agent).tLastTagged,
                t2.getInfo(agent).tLastTagged));
        return String.join(", ", theUtil.map(tagged, t -> t.name));
    }
}
