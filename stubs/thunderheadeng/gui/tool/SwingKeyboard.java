// Small replacement of the vendor class thunderheadeng.gui.tool.SwingKeyboard, written from its callers.
package thunderheadeng.gui.tool;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

/** Keeps which keys are held down and the modifier state, from a component's key events. */
public class SwingKeyboard extends KeyAdapter {
    private final Set<Integer> d_down = new HashSet<>();
    private int d_modifiers = 0;

    @Override
    public synchronized void keyPressed(KeyEvent e) {
        d_down.add(e.getKeyCode());
        d_modifiers = e.getModifiersEx();
    }

    @Override
    public synchronized void keyReleased(KeyEvent e) {
        d_down.remove(e.getKeyCode());
        d_modifiers = e.getModifiersEx();
    }
}
