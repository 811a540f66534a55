// Small replacement of the vendor class thunderheadeng.gui.colorscheme.ColorMgrMenu, written from its callers.
package thunderheadeng.gui.colorscheme;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/** Menu of the color schemes of a {@link ColorMgr}; choosing one makes it current. */
public class ColorMgrMenu extends JMenu {
    private static final long serialVersionUID = 1L;

    public ColorMgrMenu(String name, ColorMgr mgr) {
        super(name);
        addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                removeAll();
                ButtonGroup group = new ButtonGroup();
                for (ColorScheme cs : mgr.getColorSchemes()) {
                    JRadioButtonMenuItem item = new JRadioButtonMenuItem(cs.getName(), cs == mgr.getCurrentColorScheme());
                    item.addActionListener(ev -> mgr.setCurrentColorScheme(cs));
                    group.add(item);
                    add(item);
                }
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
    }
}
