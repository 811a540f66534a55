// Small replacement of the vendor class thunderheadeng.gui.guiTextField, written from its callers.
package thunderheadeng.gui;


public class guiTextField extends guiField {
}
