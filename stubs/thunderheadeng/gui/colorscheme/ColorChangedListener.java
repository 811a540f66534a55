// Small replacement of the vendor class thunderheadeng.gui.colorscheme.ColorChangedListener, written from its callers.
package thunderheadeng.gui.colorscheme;

import java.util.EventListener;

/** Hears that the colors of a {@link ColorMgr} changed. */
public interface ColorChangedListener extends EventListener {
    void colorChanged(ColorChangedEvent e);
}
