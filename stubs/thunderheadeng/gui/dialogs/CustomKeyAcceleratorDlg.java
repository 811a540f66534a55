// Small replacement of the vendor class thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg, written from its callers.
package thunderheadeng.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.Pair;

/**
 * Lets the user change the keyboard shortcuts of the program's actions: one tab per group of
 * actions; a key pressed on a selected row becomes its shortcut (Delete clears it).
 */
public class CustomKeyAcceleratorDlg extends guiDialog {
    private static final long serialVersionUID = 1L;

    /** What the dialog needs to know of the program's actions (by their ids). */
    public interface ICustomKeyUIHelper {
        KeyStroke getKeyStrokeForID(String id);

        KeyStroke getDefaultKeyStrokeForID(String id);

        String getActionNameForID(String id);

        String getTooltipForID(String id);

        /** Replaces the shortcuts with the given ones. */
        void saveToActionMap(Map<String, KeyStroke> keystrokes);

        /** The tabs: a title and the ids of its actions. */
        Collection<Pair<String, Collection<String>>> getTabStrings();
    }

    private final ICustomKeyUIHelper d_helper;
    private final Map<String, KeyStroke> d_keys = new LinkedHashMap<>();

    public CustomKeyAcceleratorDlg(Window owner, ICustomKeyUIHelper helper) {
        super(owner, "Keyboard Shortcuts", OK | CANCEL);
        d_helper = helper;
        JTabbedPane tabs = new JTabbedPane();
        for (Pair<String, Collection<String>> tab : helper.getTabStrings()) {
            List<String> ids = new ArrayList<>(tab.v2);
            for (String id : ids)
                d_keys.put(id, helper.getKeyStrokeForID(id));
            KeyTableModel model = new KeyTableModel(ids);
            JTable table = new JTable(model) {
                private static final long serialVersionUID = 1L;

                @Override
                public String getToolTipText(java.awt.event.MouseEvent e) {
                    int r = rowAtPoint(e.getPoint());
                    return r < 0 ? null : helper.getTooltipForID(ids.get(r));
                }
            };
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    int r = table.getSelectedRow();
                    int code = e.getKeyCode();
                    if (r < 0 || code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL || code == KeyEvent.VK_ALT
                            || code == KeyEvent.VK_META || code == KeyEvent.VK_TAB || code == KeyEvent.VK_UNDEFINED)
                        return;
                    e.consume();
                    String id = ids.get(r);
                    if (code == KeyEvent.VK_DELETE || code == KeyEvent.VK_BACK_SPACE)
                        d_keys.put(id, null);
                    else
                        d_keys.put(id, KeyStroke.getKeyStroke(code, e.getModifiersEx()));
                    model.fireTableRowsUpdated(r, r);
                }
            });
            JPanel p = new JPanel(new BorderLayout(4, 4));
            p.add(new JScrollPane(table), BorderLayout.CENTER);
            JPanel btns = new JPanel(new FlowLayout(FlowLayout.LEFT));
            JButton def = new JButton("Default");
            def.addActionListener(e -> {
                int r = table.getSelectedRow();
                if (r >= 0) {
                    d_keys.put(ids.get(r), helper.getDefaultKeyStrokeForID(ids.get(r)));
                    model.fireTableRowsUpdated(r, r);
                }
            });
            JButton all = new JButton("All Defaults");
            all.addActionListener(e -> {
                for (String id : ids)
                    d_keys.put(id, helper.getDefaultKeyStrokeForID(id));
                model.fireTableDataChanged();
            });
            btns.add(new guiLabel("Select a row and press the new key (Delete clears it)."));
            btns.add(def);
            btns.add(all);
            p.add(btns, BorderLayout.SOUTH);
            tabs.addTab(tab.v1, p);
        }
        getDialogPane().add(tabs, BorderLayout.CENTER);
        setResizable(true);
    }

    /** Gives the edited shortcuts to the program. */
    public void saveData() {
        d_helper.saveToActionMap(new LinkedHashMap<>(d_keys));
    }

    private static String describe(KeyStroke ks) {
        if (ks == null)
            return "";
        String mods = KeyEvent.getModifiersExText(ks.getModifiers());
        String key = KeyEvent.getKeyText(ks.getKeyCode());
        return mods.isEmpty() ? key : mods + "+" + key;
    }

    private class KeyTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        private final List<String> d_ids;

        KeyTableModel(List<String> ids) {
            d_ids = ids;
        }

        @Override
        public int getRowCount() {
            return d_ids.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int col) {
            return col == 0 ? "Action" : "Shortcut";
        }

        @Override
        public Object getValueAt(int row, int col) {
            String id = d_ids.get(row);
            return col == 0 ? d_helper.getActionNameForID(id) : describe(d_keys.get(id));
        }
    }
}
