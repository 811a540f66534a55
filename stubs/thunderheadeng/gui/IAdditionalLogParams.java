// Small replacement of the vendor class thunderheadeng.gui.IAdditionalLogParams, written from its callers.
package thunderheadeng.gui;


public interface IAdditionalLogParams {
}
