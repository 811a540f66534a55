// Small replacement of the vendor class thunderheadeng.gui.guiStatusMessage, written from its callers.
package thunderheadeng.gui;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** The message pane of a status bar; its text may be set from any thread. */
public class guiStatusMessage extends JLabel {
    private static final long serialVersionUID = 1L;

    public guiStatusMessage() {
        super(" ");
    }

    @Override
    public void setText(String text) {
        String t = text == null || text.isEmpty() ? " " : text;
        if (SwingUtilities.isEventDispatchThread())
            super.setText(t);
        else
            SwingUtilities.invokeLater(() -> super.setText(t));
    }
}
