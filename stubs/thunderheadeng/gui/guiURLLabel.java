// Small replacement of the vendor class thunderheadeng.gui.guiURLLabel, written from its callers.
package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

/** A label showing a web address as a link; a click opens it in the browser. */
public class guiURLLabel extends guiLabel {
    private static final long serialVersionUID = 1L;

    public guiURLLabel(String url) {
        super("<html><a href=''>" + url + "</a></html>");
        setToolTipText(url);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    if (Desktop.isDesktopSupported())
                        Desktop.getDesktop().browse(new URI(url.contains("://") ? url : "http://" + url));
                } catch (Exception ex) {
                    guiUtil.showError(guiURLLabel.this, "Link", "Could not open " + url, ex);
                }
            }
        });
    }
}
