// Small replacement of the vendor class thunderheadeng.gui.ISeries, written from its callers.
package thunderheadeng.gui;


public interface ISeries {
}
