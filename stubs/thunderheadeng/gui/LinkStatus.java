// Small replacement of the vendor class thunderheadeng.gui.LinkStatus, written from its callers.
package thunderheadeng.gui;


public class LinkStatus {
}
