// Small replacement of the vendor class thunderheadeng.gui.PropEditors, written from its callers.
package thunderheadeng.gui;


public class PropEditors {
}
