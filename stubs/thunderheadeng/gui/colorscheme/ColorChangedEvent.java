// Small replacement of the vendor class thunderheadeng.gui.colorscheme.ColorChangedEvent, written from its callers.
package thunderheadeng.gui.colorscheme;

import java.util.EventObject;

/** The colors of a {@link ColorMgr} changed (its scheme was replaced). */
public class ColorChangedEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final ColorScheme d_scheme;

    public ColorChangedEvent(ColorMgr source, ColorScheme scheme) {
        super(source);
        d_scheme = scheme;
    }
}
