// Small replacement of the vendor class thunderheadeng.gui.guiFormattedFld, written from its callers.
package thunderheadeng.gui;


public class guiFormattedFld<T> extends guiField {
}
