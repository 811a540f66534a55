// Small replacement of the vendor class thunderheadeng.gui.OutputLog, written from its callers.
package thunderheadeng.gui;


public class OutputLog {
}
