// Small replacement of the vendor class thunderheadeng.gui.Validateable, written from its callers.
package thunderheadeng.gui;


public interface Validateable {
}
