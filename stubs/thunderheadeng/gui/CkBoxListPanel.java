// Small replacement of the vendor class thunderheadeng.gui.CkBoxListPanel, written from its callers.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A scrolling list of check boxes; its observers get an {@link EvtMessage} each time a box is
 * checked (type 0) or unchecked (type 1).
 */
public class CkBoxListPanel extends guiPanel {
    private static final long serialVersionUID = 1L;

    /** What happened to which row. */
    public static class EvtMessage {
        /** 0: checked, 1: unchecked. */
        public final int type;
        public final int row;

        public EvtMessage(int type, int row) {
            this.type = type;
            this.row = row;
        }
    }

    private final JPanel d_boxes = new JPanel();
    private final List<JCheckBox> d_list = new ArrayList<>();

    public CkBoxListPanel() {
        super(new BorderLayout());
        d_boxes.setLayout(new BoxLayout(d_boxes, BoxLayout.Y_AXIS));
        add(new JScrollPane(d_boxes), BorderLayout.CENTER);
    }

    /** Replaces the rows (all unchecked) with one per item. */
    public void setItems(Object[] items) {
        d_boxes.removeAll();
        d_list.clear();
        for (int i = 0; i < items.length; i++) {
            int row = i;
            JCheckBox cb = new JCheckBox(String.valueOf(items[i]));
            cb.addItemListener(e -> notifyObservers(new EvtMessage(cb.isSelected() ? 0 : 1, row)));
            d_list.add(cb);
            d_boxes.add(cb);
        }
        d_boxes.revalidate();
        d_boxes.repaint();
    }

    public boolean isSelected(int row) {
        return row >= 0 && row < d_list.size() && d_list.get(row).isSelected();
    }

    public void setSelected(int row, boolean selected) {
        if (row >= 0 && row < d_list.size())
            d_list.get(row).setSelected(selected);
    }

    public void setSelectedAll(boolean selected) {
        for (JCheckBox cb : d_list)
            cb.setSelected(selected);
    }
}
