// Small replacement of the vendor class thunderheadeng.gui.guiField, written from its callers.
package thunderheadeng.gui;

import javax.swing.JFormattedTextField;

/** Base of the text fields: a formatted text field (plain text when it has no formatter). */
public abstract class guiField extends JFormattedTextField {
    private static final long serialVersionUID = 1L;

    protected guiField() {
        super();
    }

    protected guiField(AbstractFormatterFactory factory) {
        super(factory);
    }
}
