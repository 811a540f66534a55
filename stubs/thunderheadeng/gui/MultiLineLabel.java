// Small replacement of the vendor class thunderheadeng.gui.MultiLineLabel, written from its callers.
package thunderheadeng.gui;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/** Read-only label whose text wraps at word boundaries. */
public class MultiLineLabel extends JTextArea {
    private static final long serialVersionUID = 1L;

    public MultiLineLabel(String text) {
        super(text);
        setEditable(false);
        setFocusable(false);
        setOpaque(false);
        setLineWrap(true);
        setWrapStyleWord(true);
        setBorder(null);
        setFont(UIManager.getFont("Label.font"));
        setForeground(UIManager.getColor("Label.foreground"));
    }
}
