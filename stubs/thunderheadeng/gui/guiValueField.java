// Small replacement of the vendor class thunderheadeng.gui.guiValueField, written from its callers.
package thunderheadeng.gui;

/** Field for a numeric value (see {@link ValueField}). */
public class guiValueField<NT> extends ValueField<NT> {
    private static final long serialVersionUID = 1L;

    public guiValueField(AbstractFormatterFactory factory, NT value) {
        super(factory, value);
        setColumns(8);
        setHorizontalAlignment(RIGHT);
    }

    public guiValueField(Formatter<NT> formatter, NT value) {
        this(new javax.swing.text.DefaultFormatterFactory(formatter), value);
    }
}
