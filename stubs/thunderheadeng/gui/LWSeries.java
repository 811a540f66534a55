// Small replacement of the vendor class thunderheadeng.gui.LWSeries, written from its callers.
package thunderheadeng.gui;


public class LWSeries implements ISeries {
}
