// Small replacement of the vendor class thunderheadeng.gui.AbstractCommand, written from its callers.
package thunderheadeng.gui;


public abstract class AbstractCommand extends guiAction {
}
