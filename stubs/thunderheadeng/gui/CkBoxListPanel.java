// Small replacement of the vendor class thunderheadeng.gui.CkBoxListPanel, written from its callers.
package thunderheadeng.gui;


public class CkBoxListPanel extends guiPanel {
}
