// Small replacement of the vendor class thunderheadeng.gui.Modifiable, written from its callers.
package thunderheadeng.gui;


public interface Modifiable {
}
