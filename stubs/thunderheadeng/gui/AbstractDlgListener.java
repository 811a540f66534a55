// Small replacement of the vendor class thunderheadeng.gui.AbstractDlgListener, written from its callers.
package thunderheadeng.gui;


public class AbstractDlgListener {
}
