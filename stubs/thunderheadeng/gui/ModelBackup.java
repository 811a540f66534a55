// Small replacement of the vendor class thunderheadeng.gui.ModelBackup, written from its callers.
package thunderheadeng.gui;


public class ModelBackup {
}
