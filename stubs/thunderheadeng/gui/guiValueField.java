// Small replacement of the vendor class thunderheadeng.gui.guiValueField, written from its callers.
package thunderheadeng.gui;


public class guiValueField<NT> extends guiFormattedFld<NT> {
}
