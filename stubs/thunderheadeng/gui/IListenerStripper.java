// Small replacement of the vendor class thunderheadeng.gui.IListenerStripper, written from its callers.
package thunderheadeng.gui;


public interface IListenerStripper {
}
