// Small replacement of the vendor class thunderheadeng.gui.guiJFXFileChooser, written from its callers.
package thunderheadeng.gui;


public class guiJFXFileChooser {
}
