// Small replacement of the vendor class thunderheadeng.gui.guiPanel, written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.util.Observer;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Panel with a modified flag (observers hear when it is set, and the panel that holds it is
 * marked modified too) and validation of the {@link Validateable} components it holds.
 */
@SuppressWarnings("deprecation")
public class guiPanel extends JPanel implements Modifiable, Validateable {
    private static final long serialVersionUID = 1L;

    private boolean d_modified = false;
    /** Edit events of the panel's components go here; they mark the panel modified. */
    protected final transient Comm d_comm = new Comm(this);

    public guiPanel() {
        super();
    }

    public guiPanel(LayoutManager layout) {
        super(layout);
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
        if (!modified)
            return;
        d_comm.fire(this);
        guiPanel holder = (guiPanel) SwingUtilities.getAncestorOfClass(guiPanel.class, this);
        if (holder != null)
            holder.setModified(true);
    }

    @Override
    public boolean isModified() {
        return d_modified;
    }

    public void addObserver(Observer o) {
        d_comm.addObserver(o);
    }

    public Comm getComm() {
        return d_comm;
    }

    public void removeObserver(Observer o) {
        d_comm.deleteObserver(o);
    }

    /** Tells the observers that this panel changed. */
    public void notifyObservers(Object arg) {
        d_comm.fire(arg);
    }

    /** Validates every {@link Validateable} component inside this panel. */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        return validateChildren(this, showWarn, allowModify);
    }

    static boolean validateChildren(Container c, boolean showWarn, boolean allowModify) {
        for (Component child : c.getComponents()) {
            if (!child.isVisible())
                continue;
            if (child instanceof Validateable) {
                if (!((Validateable) child).validateData(showWarn, allowModify))
                    return false;
            } else if (child instanceof Container) {
                if (!validateChildren((Container) child, showWarn, allowModify))
                    return false;
            }
        }
        return true;
    }

}
