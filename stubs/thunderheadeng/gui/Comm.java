// Small replacement of the vendor class thunderheadeng.gui.Comm, written from its callers.
package thunderheadeng.gui;


public class Comm {
}
