// Small replacement of the vendor class thunderheadeng.gui.tool.IDeviceManager, written from its callers.
package thunderheadeng.gui.tool;


public interface IDeviceManager {
}
