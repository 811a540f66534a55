// Small replacement of the vendor class thunderheadeng.gui.PanPane, written from its callers.
package thunderheadeng.gui;


public class PanPane extends guiPanel {
}
