// Small replacement of the vendor class thunderheadeng.gui.MenuBuilder, written from its callers.
package thunderheadeng.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * Collects the entries of a menu (actions, headers, separators, groups of exclusive choices) and
 * builds it. On/off actions become check box items.
 */
public class MenuBuilder {

    private final List<Consumer<JMenu>> d_entries = new ArrayList<>();

    public void add(Action action) {
        d_entries.add(menu -> {
            if (action instanceof SelectableAction) {
                JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
                item.addItemListener((SelectableAction) action);
                menu.add(item);
            } else
                menu.add(new JMenuItem(action));
        });
    }

    /** Adds a header (text that cannot be chosen). */
    public void add(String header) {
        d_entries.add(menu -> {
            JMenuItem item = new JMenuItem(header);
            item.setEnabled(false);
            menu.add(item);
        });
    }

    public void addSeparator() {
        d_entries.add(JMenu::addSeparator);
    }

    /** Adds the actions as choices of which one only is selected at a time. */
    public void addMutuallyExclusive(SelectableAction[] actions) {
        d_entries.add(menu -> {
            ButtonGroup group = new ButtonGroup();
            for (SelectableAction a : actions) {
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(a);
                item.addItemListener(a);
                group.add(item);
                menu.add(item);
            }
        });
    }

    public JMenu buildMenu(String name) {
        JMenu menu = new guiMenu(name);
        for (Consumer<JMenu> e : d_entries)
            e.accept(menu);
        return menu;
    }
}
