// Small replacement of the vendor class thunderheadeng.gui.WaitCursorMgr, written from its callers.
package thunderheadeng.gui;


public class WaitCursorMgr {
}
