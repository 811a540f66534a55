// Small replacement of the vendor class thunderheadeng.gui.tool.IDeviceManager, written from its callers.
package thunderheadeng.gui.tool;

import java.awt.Component;

/** The input devices (keyboard and mouse) of a view, followed as they change. */
public interface IDeviceManager {
    /** Starts following the devices' events on comp. */
    void attach(Component comp);
}
