// Small replacement of the vendor class thunderheadeng.gui.HTMLBtn, written from its callers.
package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * Button drawn as a hyperlink: its (HTML) text is shown underlined, without a button border.
 * Editors built on it report their value changes as "value" property changes.
 */
public class HTMLBtn extends JButton {
    private static final long serialVersionUID = 1L;

    private String d_rawText = "";
    private boolean d_wrap = false;
    private int d_prefWidth = -1;

    public HTMLBtn(String text) {
        super();
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setOpaque(false);
        setHorizontalAlignment(SwingConstants.LEFT);
        setMargin(new java.awt.Insets(0, 0, 0, 0));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setText(text);
    }

    /** Sets the text (plain or HTML), shown as a link. */
    @Override
    public void setText(String text) {
        d_rawText = text == null ? "" : text;
        super.setText(toHtml());
    }

    private String toHtml() {
        String body = d_rawText.startsWith("<html>") ? d_rawText.substring(6).replace("</html>", "") : d_rawText;
        if (body.isEmpty())
            return "";
        String style = d_wrap && d_prefWidth > 0 ? " style='width:" + d_prefWidth + "px'" : "";
        return "<html><div" + style + "><a href=''>" + body + "</a></div></html>";
    }

    /** Lets long text wrap onto more lines (within the preferred width). */
    public void setWrapEnabled(boolean wrap) {
        d_wrap = wrap;
        super.setText(toHtml());
    }

    /** The width the button asks for (and wraps its text at). */
    public void setPreferredWidth(int width) {
        d_prefWidth = width;
        super.setText(toHtml());
        revalidate();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        if (d_prefWidth > 0)
            d.width = d_prefWidth;
        return d;
    }

    public void addValueListener(PropertyChangeListener l) {
        addPropertyChangeListener("value", l);
    }
}
