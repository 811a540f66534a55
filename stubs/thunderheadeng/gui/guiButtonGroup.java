// Small replacement of the vendor class thunderheadeng.gui.guiButtonGroup, written from its callers.
package thunderheadeng.gui;

import java.util.Collections;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/** Button group made from its buttons in one call. */
public class guiButtonGroup extends ButtonGroup {
    private static final long serialVersionUID = 1L;

    public guiButtonGroup(AbstractButton... buttons) {
        for (AbstractButton b : buttons)
            add(b);
    }

    public Stream<AbstractButton> stream() {
        return Collections.list(getElements()).stream();
    }
}
