// Small replacement of the vendor class thunderheadeng.gui.ThemeChooserMenu, written from its callers.
package thunderheadeng.gui;

import java.awt.Window;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** Menu of the installed look-and-feels; choosing one applies it to every window. */
public class ThemeChooserMenu extends JMenu {
    private static final long serialVersionUID = 1L;

    public ThemeChooserMenu(String name) {
        super(name);
        ButtonGroup group = new ButtonGroup();
        String current = UIManager.getLookAndFeel() == null ? "" : UIManager.getLookAndFeel().getClass().getName();
        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(info.getName(), info.getClassName().equals(current));
            item.addActionListener(e -> {
                try {
                    UIManager.setLookAndFeel(info.getClassName());
                    for (Window w : Window.getWindows())
                        SwingUtilities.updateComponentTreeUI(w);
                } catch (Exception ex) {
                    guiUtil.showError(this, "Theme", "Could not use the theme " + info.getName(), ex);
                }
            });
            group.add(item);
            add(item);
        }
    }
}
