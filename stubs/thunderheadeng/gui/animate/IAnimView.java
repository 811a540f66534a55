// Small replacement of the vendor class thunderheadeng.gui.animate.IAnimView, written from its callers.
package thunderheadeng.gui.animate;

import java.awt.Component;

import thunderheadeng.util.IBindable;

/** A view of an animation session: connected, it follows the session; its UI shows it. */
public interface IAnimView extends IBindable {
    Component getViewUI();

    /** Shows the session's current state. */
    void sync();
}
