// Small replacement of the vendor class thunderheadeng.gui.tool.DefaultDeviceMgr, written from its callers.
package thunderheadeng.gui.tool;

import java.awt.Component;

/** A keyboard and a mouse, following the events of the components they are attached to. */
public class DefaultDeviceMgr implements IDeviceManager {
    private final SwingKeyboard d_keyboard;
    private final SwingMouse d_mouse;

    public DefaultDeviceMgr(SwingKeyboard keyboard, SwingMouse mouse) {
        d_keyboard = keyboard;
        d_mouse = mouse;
    }

    @Override
    public void attach(Component comp) {
        comp.addKeyListener(d_keyboard);
        comp.addMouseListener(d_mouse);
        comp.addMouseMotionListener(d_mouse);
    }
}
