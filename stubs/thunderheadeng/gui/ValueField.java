// Small replacement of the vendor class thunderheadeng.gui.ValueField, written from its callers.
package thunderheadeng.gui;


public class ValueField<T> extends guiFormattedFld<T> {
}
