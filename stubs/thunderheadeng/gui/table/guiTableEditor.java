// Small replacement of the vendor class thunderheadeng.gui.table.guiTableEditor, written from its callers.
package thunderheadeng.gui.table;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import thunderheadeng.gui.guiPanel;

/** A table in a scroll pane with buttons to add, remove and move rows. */
public class guiTableEditor extends guiPanel {
    private static final long serialVersionUID = 1L;

    private final guiTable d_table;

    /** @param visibleRows rows the table shows without scrolling */
    public guiTableEditor(guiTable table, int visibleRows) {
        super(new BorderLayout(6, 6));
        d_table = table;
        JScrollPane sp = new JScrollPane(table);
        if (visibleRows > 0)
            table.setPreferredScrollableViewportSize(new Dimension(table.getPreferredScrollableViewportSize().width,
                    visibleRows * table.getRowHeight()));
        add(sp, BorderLayout.CENTER);
        JPanel btns = new JPanel(new GridLayout(0, 1, 0, 4));
        btns.add(button("Add Row", this::addRow));
        btns.add(button("Remove Row", this::removeRows));
        btns.add(button("Move Up", () -> move(-1)));
        btns.add(button("Move Down", () -> move(1)));
        JPanel east = new JPanel(new BorderLayout());
        east.add(btns, BorderLayout.NORTH);
        add(east, BorderLayout.EAST);
        table.getModel().addTableModelListener(e -> setModified(true));
    }

    private static JButton button(String text, Runnable r) {
        JButton b = new JButton(text);
        b.addActionListener(e -> r.run());
        return b;
    }

    public guiTable getTable() {
        return d_table;
    }

    private void stopEditing() {
        if (d_table.isEditing())
            d_table.getCellEditor().stopCellEditing();
    }

    private void addRow() {
        stopEditing();
        TableModel m = d_table.getModel();
        int at = d_table.getSelectedRow() >= 0 ? d_table.getSelectedRow() + 1 : m.getRowCount();
        if (m instanceof guiDefaultTableModel && !((guiDefaultTableModel) m).isGrowable())
            return;
        if (m instanceof DefaultTableModel)
            ((DefaultTableModel) m).insertRow(at, new Object[m.getColumnCount()]);
        else if (m instanceof ObjectTableModel)
            ((ObjectTableModel<?>) m).addRow(at);
        else
            return;
        d_table.changeSelection(at, 0, false, false);
    }

    private void removeRows() {
        stopEditing();
        TableModel m = d_table.getModel();
        int[] rows = d_table.getSelectedRows();
        for (int i = rows.length - 1; i >= 0; i--) {
            if (m instanceof DefaultTableModel)
                ((DefaultTableModel) m).removeRow(rows[i]);
            else if (m instanceof ObjectTableModel)
                ((ObjectTableModel<?>) m).removeRow(rows[i]);
        }
    }

    private void move(int dir) {
        stopEditing();
        TableModel m = d_table.getModel();
        int row = d_table.getSelectedRow();
        int to = row + dir;
        if (row < 0 || to < 0 || to >= m.getRowCount())
            return;
        if (m instanceof DefaultTableModel)
            ((DefaultTableModel) m).moveRow(row, row, to);
        else if (m instanceof ObjectTableModel)
            ((ObjectTableModel<?>) m).moveRow(row, to);
        else
            return;
        d_table.changeSelection(to, d_table.getSelectedColumn() < 0 ? 0 : d_table.getSelectedColumn(), false, false);
    }
}
