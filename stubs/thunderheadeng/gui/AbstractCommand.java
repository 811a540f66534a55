// Small replacement of the vendor class thunderheadeng.gui.AbstractCommand, written from its callers.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;

/** Action that runs {@link #execute()}; it has a name and an icon (a class-path image). */
public abstract class AbstractCommand extends guiAction {
    private static final long serialVersionUID = 1L;

    protected AbstractCommand(String name, String iconPath) {
        super(name, iconPath == null ? null : guiUtil.loadIcon(iconPath), null);
        putValue(SHORT_DESCRIPTION, name);
    }

    /** What the command does (subclasses add to it). */
    public void execute() {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        execute();
    }
}
