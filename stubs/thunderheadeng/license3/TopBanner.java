// Small replacement of the vendor class thunderheadeng.license3.TopBanner, written from its callers:
// the coloured band at the top of the licence dialog.
package thunderheadeng.license3;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TopBanner extends JPanel {
    private static final long serialVersionUID = 1L;

    public TopBanner(String title, String subtitle, Color background, Icon icon) {
        super(new BorderLayout(10, 0));
        setBackground(background);
        setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        if (icon != null)
            add(new JLabel(icon), BorderLayout.WEST);
        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        JLabel titleLbl = new JLabel(title);
        titleLbl.setFont(titleLbl.getFont().deriveFont(Font.BOLD, titleLbl.getFont().getSize2D() * 1.4f));
        text.add(Box.createVerticalGlue());
        text.add(titleLbl);
        if (subtitle != null && !subtitle.isEmpty())
            text.add(new JLabel(subtitle));
        text.add(Box.createVerticalGlue());
        add(text, BorderLayout.CENTER);
    }
}
