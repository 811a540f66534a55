// Small replacement of the vendor class thunderheadeng.gui.guiJFXDirectoryChooser, written from its callers.
package thunderheadeng.gui;


public class guiJFXDirectoryChooser {
}
