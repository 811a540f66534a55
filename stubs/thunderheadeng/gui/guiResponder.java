// Small replacement of the vendor class thunderheadeng.gui.guiResponder, written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import thunderheadeng.util.IResponder;

/** Asks the user (in a dialog over a component) to choose one of the responses. */
public class guiResponder implements IResponder<String> {

    private final Component d_parent;

    public guiResponder(Component parent) {
        d_parent = parent;
    }

    /** The chosen response, or defaultResponse when there is no screen or the dialog is closed. */
    @Override
    public String getResponse(String description, String message, String defaultResponse, String... responses) {
        if (GraphicsEnvironment.isHeadless())
            return defaultResponse;
        String[] result = { defaultResponse };
        Runnable ask = () -> {
            int r = JOptionPane.showOptionDialog(d_parent, message, description, JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, responses, defaultResponse);
            if (r >= 0 && r < responses.length)
                result[0] = responses[r];
        };
        if (SwingUtilities.isEventDispatchThread())
            ask.run();
        else {
            try {
                SwingUtilities.invokeAndWait(ask);
            } catch (Exception e) {
                return defaultResponse;
            }
        }
        return result[0];
    }
}
