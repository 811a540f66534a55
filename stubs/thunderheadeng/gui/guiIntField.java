// Small replacement of the vendor class thunderheadeng.gui.guiIntField, written from its callers.
package thunderheadeng.gui;


public class guiIntField extends guiValueField<Integer> {
}
