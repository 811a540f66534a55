// Small replacement of the vendor class thunderheadeng.gui.guiTextField, written from its callers.
package thunderheadeng.gui;

/** Plain text field. */
public class guiTextField extends guiField {
    private static final long serialVersionUID = 1L;

    public guiTextField() {
        super();
    }

    public guiTextField(String text) {
        super();
        setText(text);
    }

    public guiTextField(String text, int columns) {
        this(text);
        setColumns(columns);
    }
}
