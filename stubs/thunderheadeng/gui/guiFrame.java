// Small replacement of the vendor class thunderheadeng.gui.guiFrame, written from its callers.
package thunderheadeng.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Top-level window whose close box goes through {@link #close()}, which subclasses may
 * override to ask first or to clean up.
 */
public class guiFrame extends JFrame {
    private static final long serialVersionUID = 1L;

    public guiFrame(String title) {
        super(title);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
    }

    /** Hides and disposes the frame; returns true when it was closed. */
    public boolean close() {
        setVisible(false);
        dispose();
        return true;
    }
}
