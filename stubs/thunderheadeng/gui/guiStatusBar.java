// Small replacement of the vendor class thunderheadeng.gui.guiStatusBar, written from its callers.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** A status bar: the message on the left and panes added on the right, each at an index. */
public class guiStatusBar extends JPanel {
    private static final long serialVersionUID = 1L;

    private final JPanel d_panes = new JPanel();
    private final List<Component> d_paneList = new ArrayList<>();
    private Component d_message;

    public guiStatusBar() {
        super(new BorderLayout());
        d_panes.setLayout(new BoxLayout(d_panes, BoxLayout.X_AXIS));
        add(d_panes, BorderLayout.EAST);
        setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
    }

    public void setStatusMessage(guiStatusMessage msg) {
        if (d_message != null)
            remove(d_message);
        d_message = msg;
        add(msg, BorderLayout.CENTER);
        revalidate();
    }

    /**
     * Adds a pane at the right end; minWidth (when positive) is the least width it takes.
     * Returns the pane's index, for {@link #removePane(int)}.
     */
    public int addPane(JComponent pane, int minWidth) {
        pane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0),
                BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
                        BorderFactory.createEmptyBorder(0, 4, 0, 4))));
        if (minWidth > 0)
            pane.setMinimumSize(new java.awt.Dimension(minWidth, pane.getMinimumSize().height));
        d_paneList.add(pane);
        d_panes.add(pane);
        revalidate();
        return d_paneList.size() - 1;
    }

    /** The pane of the index (null if removed). */
    public Component getPane(int index) {
        return index >= 0 && index < d_paneList.size() ? d_paneList.get(index) : null;
    }

    /** Removes the pane of the index (the indices of the others do not change). */
    public void removePane(int index) {
        Component c = getPane(index);
        if (c == null)
            return;
        d_panes.remove(c);
        d_paneList.set(index, null);
        while (!d_paneList.isEmpty() && d_paneList.get(d_paneList.size() - 1) == null)
            d_paneList.remove(d_paneList.size() - 1);
        revalidate();
        repaint();
    }
}
