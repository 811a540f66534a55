// Small replacement of the vendor class thunderheadeng.gui.tool.ToolManager, written from its callers.
package thunderheadeng.gui.tool;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

import thunderheadeng.gui.BooleanAction;

/**
 * Keeps the tools of a view and which one is current. Each tool gets a {@link ToolAction} (and a
 * toolbar button) that makes it current; the mouse and key events of the view go to the current
 * tool. A temporary or non-modal tool gives way to the previous tool when it ends.
 */
public class ToolManager {

    /** Hears that the current tool is about to change. */
    @FunctionalInterface
    public interface ToolChangeListener {
        void toolWillChanged(Tool oldTool, Tool newTool);
    }

    /** What the manager keeps of a tool. */
    public static class ToolProps {
        public final Tool tool;
        public final ToolAction action;
        public final JToggleButton toolbarBtn;
        /** Whether the tool stays current after it ends a piece of work. */
        public final boolean modal;
        /** Whatever the owner attached to the tool. */
        public final Object meta;

        ToolProps(Tool tool, ToolAction action, boolean modal, Object meta) {
            this.tool = tool;
            this.action = action;
            this.modal = modal;
            this.meta = meta;
            toolbarBtn = new JToggleButton(action);
            toolbarBtn.setHideActionText(action.getValue(javax.swing.Action.SMALL_ICON) != null);
            toolbarBtn.setFocusable(false);
            // a shortcut bound to the tool in the button's window-wide input map chooses it
            toolbarBtn.getActionMap().put(tool, action);
        }
    }

    /** Action that makes its tool current (selected while it is). */
    public class ToolAction extends BooleanAction {
        private static final long serialVersionUID = 1L;
        private final Tool d_tool;

        ToolAction(Tool tool, String name, String tooltip, Icon icon) {
            super(name, false, icon);
            d_tool = tool;
            putValue(SHORT_DESCRIPTION, tooltip);
        }

        public Tool getTool() {
            return d_tool;
        }

        /** Lets the key stroke choose the tool in the view. */
        public void addAccelerator(KeyStroke ks) {
            if (ks == null)
                return;
            putValue(ACCELERATOR_KEY, ks);
            if (d_comp instanceof JComponent) {
                JComponent jc = (JComponent) d_comp;
                jc.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, this);
                jc.getActionMap().put(this, this);
            }
        }

        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            if (selected && d_current != d_tool)
                setCurrentTool(d_tool);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            setCurrentTool(d_tool);
            putValue(SELECTED_KEY, d_current == d_tool);
        }
    }

    private final Component d_comp;
    private final IDeviceManager d_devices = new DefaultDeviceMgr(new SwingKeyboard(), new SwingMouse());
    private final Map<Tool, ToolProps> d_tools = new LinkedHashMap<>();
    private final List<ToolChangeListener> d_listeners = new ArrayList<>();
    private Tool d_current;
    private Tool d_previous;
    private boolean d_currentTemp;
    private boolean d_changing;

    public ToolManager(Component comp) {
        d_comp = comp;
        d_devices.attach(comp);
        Dispatcher d = new Dispatcher();
        comp.addMouseListener(d);
        comp.addMouseMotionListener(d);
        comp.addMouseWheelListener(d);
        comp.addKeyListener(d);
    }

    public IDeviceManager getDevices() {
        return d_devices;
    }

    public void addTool(Tool tool, String name, String tooltip, Icon icon) {
        addTool(tool, name, tooltip, icon, true, null, null);
    }

    /**
     * @param modal whether the tool stays current after it ends a piece of work
     * @param meta whatever the owner attaches to the tool (see {@link ToolProps#meta})
     * @param accelerator key that makes the tool current, or null
     */
    public void addTool(Tool tool, String name, String tooltip, Icon icon, boolean modal, Object meta,
            KeyStroke accelerator) {
        ToolAction action = new ToolAction(tool, name, tooltip, icon);
        d_tools.put(tool, new ToolProps(tool, action, modal, meta));
        action.addAccelerator(accelerator);
    }

    public Collection<Tool> getTools() {
        return Collections.unmodifiableCollection(new ArrayList<>(d_tools.keySet()));
    }

    public ToolProps getProps(Tool tool) {
        return d_tools.get(tool);
    }

    public ToolAction getToolAction(Tool tool) {
        ToolProps p = d_tools.get(tool);
        return p == null ? null : p.action;
    }

    public JToggleButton getToolbarButton(Tool tool) {
        ToolProps p = d_tools.get(tool);
        return p == null ? null : p.toolbarBtn;
    }

    public void addToolChangeListener(ToolChangeListener l) {
        d_listeners.add(l);
    }

    public Tool getCurrentTool() {
        return d_current;
    }

    public void setCurrentTool(Tool tool) {
        setCurrentTool(tool, false);
    }

    /** Makes tool current; a temporary one gives way to the tool before it when it ends. */
    public void setCurrentTool(Tool tool, boolean temporary) {
        if (tool == d_current || d_changing)
            return;
        d_changing = true;
        try {
            Tool old = d_current;
            for (ToolChangeListener l : new ArrayList<>(d_listeners))
                l.toolWillChanged(old, tool);
            if (old != null) {
                old.deactivate();
                ToolProps op = d_tools.get(old);
                if (op != null)
                    op.action.putValue(BooleanAction.SELECTED_KEY, false);
                if (!d_currentTemp)
                    d_previous = old;
            }
            d_current = tool;
            d_currentTemp = temporary;
            if (tool != null) {
                ToolProps np = d_tools.get(tool);
                if (np != null)
                    np.action.putValue(BooleanAction.SELECTED_KEY, true);
                tool.activate();
                Cursor c = tool.getCursor();
                if (c != null)
                    d_comp.setCursor(c);
            } else
                d_comp.setCursor(Cursor.getDefaultCursor());
        } finally {
            d_changing = false;
        }
    }

    /** Cancels the current tool's work; a temporary tool gives way to the previous one. */
    public void cancelCurrentTool() {
        if (d_current == null)
            return;
        d_current.cancel();
        if (d_currentTemp)
            setCurrentTool(fallback());
    }

    /**
     * The tool ended a piece of work (or was cancelled). A modal tool stays current and starts
     * over; any other gives way to the tool before it. False when tool is not the current one.
     */
    public boolean endTool(Tool tool, boolean cancelled) {
        if (tool == null || tool != d_current)
            return false;
        ToolProps p = d_tools.get(tool);
        if (cancelled)
            tool.cancel();
        if (!d_currentTemp && p != null && p.modal) {
            tool.deactivate();
            tool.activate();
        } else
            setCurrentTool(fallback());
        return true;
    }

    private Tool fallback() {
        if (d_previous != null && d_previous != d_current)
            return d_previous;
        for (Tool t : d_tools.keySet())
            if (t != d_current)
                return t;
        return null;
    }

    /** Passes the view's input events to the current tool. */
    private class Dispatcher implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {
        private <L> L cur(Class<L> type) {
            return type.isInstance(d_current) ? type.cast(d_current) : null;
        }

        @Override public void mouseClicked(MouseEvent e) { MouseListener l = cur(MouseListener.class); if (l != null) l.mouseClicked(e); }
        @Override public void mousePressed(MouseEvent e) {
            if (!d_comp.hasFocus())
                d_comp.requestFocusInWindow();
            MouseListener l = cur(MouseListener.class); if (l != null) l.mousePressed(e);
        }
        @Override public void mouseReleased(MouseEvent e) { MouseListener l = cur(MouseListener.class); if (l != null) l.mouseReleased(e); }
        @Override public void mouseEntered(MouseEvent e) { MouseListener l = cur(MouseListener.class); if (l != null) l.mouseEntered(e); }
        @Override public void mouseExited(MouseEvent e) { MouseListener l = cur(MouseListener.class); if (l != null) l.mouseExited(e); }
        @Override public void mouseDragged(MouseEvent e) { MouseMotionListener l = cur(MouseMotionListener.class); if (l != null) l.mouseDragged(e); }
        @Override public void mouseMoved(MouseEvent e) { MouseMotionListener l = cur(MouseMotionListener.class); if (l != null) l.mouseMoved(e); }
        @Override public void mouseWheelMoved(MouseWheelEvent e) { MouseWheelListener l = cur(MouseWheelListener.class); if (l != null) l.mouseWheelMoved(e); }
        @Override public void keyTyped(KeyEvent e) { KeyListener l = cur(KeyListener.class); if (l != null) l.keyTyped(e); }
        @Override public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE && cur(KeyListener.class) == null) {
                cancelCurrentTool();
                return;
            }
            KeyListener l = cur(KeyListener.class); if (l != null) l.keyPressed(e);
        }
        @Override public void keyReleased(KeyEvent e) { KeyListener l = cur(KeyListener.class); if (l != null) l.keyReleased(e); }
    }
}
