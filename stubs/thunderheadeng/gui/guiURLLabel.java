// Small replacement of the vendor class thunderheadeng.gui.guiURLLabel, written from its callers.
package thunderheadeng.gui;


public class guiURLLabel extends guiLabel {
}
