// Small replacement of the vendor class thunderheadeng.gui.tool.DefaultDeviceMgr, written from its callers.
package thunderheadeng.gui.tool;


public class DefaultDeviceMgr implements IDeviceManager {
}
