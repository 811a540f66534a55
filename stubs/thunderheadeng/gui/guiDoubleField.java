// Small replacement of the vendor class thunderheadeng.gui.guiDoubleField, written from its callers.
package thunderheadeng.gui;


public class guiDoubleField extends guiValueField<Double> {
}
