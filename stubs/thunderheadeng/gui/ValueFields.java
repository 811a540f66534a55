// Small replacement of the vendor class thunderheadeng.gui.ValueFields, written from its callers.
package thunderheadeng.gui;


public class ValueFields {
}
