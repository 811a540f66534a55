// Small replacement of the vendor class thunderheadeng.gui.WarningDlg, written from its callers.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

import thunderheadeng.util.IWarning;
import thunderheadeng.util.WarningReport;

/**
 * Shows the warnings of a report in a table (one column per piece of information of the
 * report). Buttons: 1 OK (or Ignore), 2 Investigate (does not close the dialog), 8 Cancel,
 * 16 Close; {@link #getStatus()} tells which one closed it.
 */
public class WarningDlg<T extends IWarning> extends guiDialog {
    private static final long serialVersionUID = 1L;

    public enum Severity {
        INFO, WARNING, ERROR
    }

    private final List<T> d_rows;
    private final int[] d_infoTypes;
    private final String[] d_headers;
    private final JLabel d_message = new JLabel();
    private final JTable d_table;
    private final WarningModel d_model = new WarningModel();

    public WarningDlg(Window owner, String title, String message, WarningReport<T> report) {
        this(owner, title, message, report, OK, Severity.WARNING);
    }

    public WarningDlg(Window owner, String title, String message, WarningReport<T> report, int buttons, Severity severity) {
        super(owner, title, buttons);
        d_rows = new ArrayList<>(report.getWarnings());
        d_infoTypes = report.getInfoTypes();
        d_headers = report.getInfoDescriptions();
        d_message.setText(message);
        d_message.setIcon(UIManager.getIcon(severity == Severity.ERROR ? "OptionPane.errorIcon"
                : severity == Severity.INFO ? "OptionPane.informationIcon" : "OptionPane.warningIcon"));
        d_table = new JTable(d_model);
        d_table.setAutoCreateRowSorter(true);
        JScrollPane sp = new JScrollPane(d_table);
        sp.setPreferredSize(new Dimension(700, 260));
        getDialogPane().setLayout(new BorderLayout(6, 6));
        getDialogPane().add(d_message, BorderLayout.NORTH);
        getDialogPane().add(sp, BorderLayout.CENTER);
        setResizable(true);
    }

    /** A warning dialog of the report with a close button, owned by the window of parent. */
    public static <T extends IWarning> WarningDlg<T> create(Component parent, String title, String message,
            WarningReport<T> report) {
        Window w = parent == null ? null : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        return new WarningDlg<>(w, title, message, report, OK, Severity.WARNING);
    }

    @Override
    protected String getButtonText(int flag) {
        return flag == APPLY ? "Investigate" : super.getButtonText(flag);
    }

    /** Investigate (2) leaves the dialog open; the other buttons close it. */
    @Override
    protected void buttonPressed(int flag) {
        if (flag == APPLY)
            return;
        super.buttonPressed(flag);
    }

    /** The flag of the button that closed the dialog (0 while open). */
    public int getStatus() {
        return getResult();
    }

    public void setMessage(String message) {
        d_message.setText(message);
    }

    public JTable getTable() {
        return d_table;
    }

    /** The panel of the buttons, where more actions may be added. */
    public guiPanel getActionPanel() {
        return getButtonPanel();
    }

    public List<T> getSelectedWarnings() {
        List<T> sel = new ArrayList<>();
        for (int r : d_table.getSelectedRows())
            sel.add(d_rows.get(d_table.convertRowIndexToModel(r)));
        return sel;
    }

    /** Drops the warnings that test accepts. */
    public void removeIf(Predicate<? super T> test) {
        if (d_rows.removeIf(test))
            d_model.fireTableDataChanged();
    }

    private class WarningModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        @Override
        public int getRowCount() {
            return d_rows.size();
        }

        @Override
        public int getColumnCount() {
            return d_infoTypes.length;
        }

        @Override
        public String getColumnName(int col) {
            return col < d_headers.length ? d_headers[col] : "";
        }

        @Override
        public Object getValueAt(int row, int col) {
            return d_rows.get(row).getInfoText(d_infoTypes[col]);
        }
    }
}
