// Small replacement of the vendor class thunderheadeng.gui.AbstractDlgListener, written from its callers.
package thunderheadeng.gui;

/** Hears which button closed a {@link guiDialog}; every method does nothing unless overridden. */
public class AbstractDlgListener {

    public void okPressed() {
    }

    public void cancelPressed() {
    }

    /** The dialog was closed some other way (close button or the window's close box). */
    public void closePressed() {
    }
}
