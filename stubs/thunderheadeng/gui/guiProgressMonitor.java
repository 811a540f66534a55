// Small replacement of the vendor class thunderheadeng.gui.guiProgressMonitor, written from its callers.
package thunderheadeng.gui;


public class guiProgressMonitor {
}
