// Small replacement of the vendor class thunderheadeng.gui.guiTextField, written from its callers.
package thunderheadeng.gui;

/** Plain text field with a modified flag (set by the user's typing). */
public class guiTextField extends guiField implements Modifiable, Validateable {
    private static final long serialVersionUID = 1L;

    private boolean d_modified = false;
    private boolean d_settingText = false;

    public guiTextField() {
        super();
        // plain text: nothing to commit or revert when the focus leaves
        setFocusLostBehavior(PERSIST);
        getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override public void insertUpdate(javax.swing.event.DocumentEvent e) { edited(); }
            @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { edited(); }
            @Override public void changedUpdate(javax.swing.event.DocumentEvent e) { edited(); }
        });
    }

    private void edited() {
        if (!d_settingText)
            d_modified = true;
    }

    /** Sets the text from code (the modified flag stays). */
    @Override
    public void setText(String text) {
        d_settingText = true;
        try {
            super.setText(text);
        } finally {
            d_settingText = false;
        }
    }

    /** The value of a plain text field is its text. */
    @Override
    public String getValue() {
        return getText();
    }

    /** Sets the text from code: without a formatter, the formatted field would not show it. */
    @Override
    public void setValue(Object value) {
        setText(value == null ? "" : value.toString());
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
    }

    @Override
    public boolean isModified() {
        return d_modified;
    }

    /** Any text is valid. */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        return true;
    }

    public guiTextField(String text) {
        this();
        setText(text);
    }

    public guiTextField(String text, int columns) {
        this(text);
        setColumns(columns);
    }
}
