// Small replacement of the vendor class thunderheadeng.gui.guiUtil, written from its callers.
package thunderheadeng.gui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.FocusManager;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;

/** Helpers to make labels, icons, combo boxes and messages, and to quiet components' listeners. */
public class guiUtil {

    /** How an icon's image is filtered when it is drawn; NORMAL leaves it as it is. */
    public enum ImageFilter {
        NORMAL
    }

    /** Filter that greys images out, as disabled icons look. */
    public static final GrayFilter DISABLED_FILTER = new GrayFilter(true, 50);

    private static final String ICON_PATH = "thunderheadeng/icons/";
    private static final Map<String, Cursor> s_cursors = new HashMap<>();

    protected guiUtil() {
    }

    // ---- labels -------------------------------------------------------------------------

    /** A label with a tooltip. */
    public static guiLabel lbl(String text, String tooltip) {
        guiLabel l = new guiLabel(text);
        if (tooltip != null && !tooltip.isEmpty())
            l.setToolTipText(tooltip);
        return l;
    }

    /** A label for a property: its name (with a colon) and its description as tooltip. */
    public static guiLabel lblProp(String name, String description) {
        String text = name == null ? "" : name.trim();
        if (!text.isEmpty() && !text.endsWith(":"))
            text += ":";
        return lbl(text, description);
    }

    /** A label whose tooltip is HTML text. */
    public static guiLabel lblHtml(String text, String htmlTooltip) {
        if (htmlTooltip == null || htmlTooltip.isEmpty())
            return lbl(text, null);
        return lbl(text, htmlTooltip.startsWith("<html>") ? htmlTooltip : "<html>" + htmlTooltip + "</html>");
    }

    /** Read-only HTML text whose links call onClick. */
    public static JEditorPane getHtmlLabel(String html, ActionListener onClick) {
        JEditorPane pane = new JEditorPane("text/html", html);
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        pane.setFont(UIManager.getFont("Label.font"));
        pane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && onClick != null)
                onClick.actionPerformed(new java.awt.event.ActionEvent(pane, java.awt.event.ActionEvent.ACTION_PERFORMED,
                        e.getDescription()));
        });
        return pane;
    }

    /** Escapes the characters that HTML gives a meaning. */
    public static String escapeHTML(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---- buttons ------------------------------------------------------------------------

    /** Puts the buttons in one group (one selected at a time). */
    public static ButtonGroup group(AbstractButton... buttons) {
        return new guiButtonGroup(buttons);
    }

    /** Adds the listener to every button of the group. */
    public static void addItemListener(ButtonGroup group, ItemListener l) {
        for (AbstractButton b : Collections.list(group.getElements()))
            b.addItemListener(l);
    }

    /** Enables the components while button is selected (see {@link LinkStatus}). */
    public static void link(AbstractButton button, Component... comps) {
        LinkStatus.link(button, comps);
    }

    /** With invert, the components are enabled while button is not selected. */
    public static void link(AbstractButton button, boolean invert, Component... comps) {
        LinkStatus.link2(button, invert, comps);
    }

    public static void link(AbstractButton button, ComponentGroup2<? extends Component> group) {
        List<Component> comps = new ArrayList<>();
        for (Component c : group)
            comps.add(c);
        LinkStatus.link(button, comps.toArray(new Component[0]));
    }

    /** Adds the actions to the menu as choices of which one only is selected at a time. */
    public static void addMEMenuItems(javax.swing.JMenu menu, List<? extends SelectableAction> actions) {
        ButtonGroup group = new ButtonGroup();
        for (SelectableAction a : actions) {
            javax.swing.JRadioButtonMenuItem item = new javax.swing.JRadioButtonMenuItem(a);
            item.addItemListener(a);
            menu.add(item);
            group.add(item);
        }
    }

    /** A button of the media controls. */
    public static JButton newMediaBtn(String tooltip, String icon, ActionListener action) {
        JButton b = new JButton();
        b.setToolTipText(tooltip);
        b.addActionListener(action);
        setMediaIcons(b, icon);
        b.setFocusable(false);
        return b;
    }

    /** Sets the button's icons from the named media icon. */
    public static void setMediaIcons(JButton button, String icon) {
        ImageIcon i = loadTeciIcon(icon + ".png");
        button.setIcon(i);
        button.setDisabledIcon(new ImageIcon(GrayFilter.createDisabledImage(i.getImage())));
    }

    // ---- icons and cursors ----------------------------------------------------------------

    /** An icon of the toolkit's own set. */
    public static ImageIcon loadTeciIcon(String name) {
        return loadIcon(ICON_PATH + name);
    }

    /**
     * Icons of a material: here a swatch of its diffuse color (the renderer's preview is not
     * rebuilt), margin pixels in from the edge. The icons are ready at once, so whenReady gets
     * them before they are returned.
     */
    public static Icon[] getIconsAsync(Consumer<Icon[]> whenReady, thunderheadeng.scene3d.geom.IMaterial mat,
            int w, int h, int margin, ImageFilter filter) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(mat.getAttributes().getColor(thunderheadeng.scene3d.geom.MatChannel.DIFFUSE));
        g.fillRect(margin, margin, w - 2 * margin, h - 2 * margin);
        g.dispose();
        Icon[] icons = { new ImageIcon(img) };
        whenReady.accept(icons);
        return icons;
    }

    public static ImageIcon loadIcon(String path) {
        return loadIcon(path, -1);
    }

    /**
     * An icon from the class path, scaled down to maxDimension when that is positive. A missing
     * image gives an empty 16x16 icon.
     */
    public static ImageIcon loadIcon(String path, int maxDimension) {
        URL url = guiUtil.class.getClassLoader().getResource(path);
        ImageIcon icon = url != null ? new ImageIcon(url) : null;
        if (icon == null || icon.getIconWidth() <= 0)
            icon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
        if (maxDimension > 0) {
            int w = icon.getIconWidth(), h = icon.getIconHeight();
            int max = Math.max(w, h);
            if (max > maxDimension) {
                double s = (double) maxDimension / max;
                icon = new ImageIcon(icon.getImage().getScaledInstance((int) Math.round(w * s),
                        (int) Math.round(h * s), Image.SCALE_SMOOTH));
            }
        }
        return icon;
    }

    /** A cursor made from an image on the class path (cached by key); the default cursor if it fails. */
    public static Cursor createCursor(String key, String path, int hotspotX, int hotspotY) {
        synchronized (s_cursors) {
            Cursor c = s_cursors.get(key);
            if (c != null)
                return c;
            try {
                Image img = loadIcon(path).getImage();
                Dimension best = Toolkit.getDefaultToolkit().getBestCursorSize(img.getWidth(null), img.getHeight(null));
                c = best.width > 0 ? Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(hotspotX, hotspotY), key)
                        : Cursor.getDefaultCursor();
            } catch (RuntimeException | java.awt.AWTError e) {
                c = Cursor.getDefaultCursor();
            }
            s_cursors.put(key, c);
            return c;
        }
    }

    // ---- combo boxes ----------------------------------------------------------------------

    /** A combo of items shown by their labels; labeler gives (label, tooltip) for an item. */
    public static <T> guiComboBox<T> newCombo(Function<? super T, Pair<String, String>> labeler, Collection<? extends T> items) {
        guiComboBox<T> cb = new guiComboBox<>(items);
        cb.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            @SuppressWarnings("unchecked")
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                Pair<String, String> lbl = labeler.apply((T) value);
                setText(lbl == null || lbl.v1 == null ? " " : lbl.v1);
                setToolTipText(lbl == null ? null : lbl.v2);
                return this;
            }
        });
        return cb;
    }

    @SafeVarargs
    public static <T> guiComboBox<T> newCombo(Function<? super T, Pair<String, String>> labeler, T... items) {
        return newCombo(labeler, Arrays.asList(items));
    }

    /** Renders Actions by their names and small icons. */
    public static class ActionCellRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof Action) {
                Action a = (Action) value;
                setText((String) a.getValue(Action.NAME));
                setIcon((Icon) a.getValue(Action.SMALL_ICON));
                setToolTipText((String) a.getValue(Action.SHORT_DESCRIPTION));
            }
            return this;
        }
    }

    // ---- preferences ----------------------------------------------------------------------

    /** True when the preference should be loaded: always, or with onlyIfDefined only if props has it. */
    public static boolean canLoadPref(IPropertySet props, boolean onlyIfDefined, TypedProp<?> prop) {
        return !onlyIfDefined || props.isDefined(asProp(prop));
    }

    /** Selects in cb the value of prop in props. */
    public static void loadPref(IPropertySet props, boolean onlyIfDefined, guiComboBox<Boolean> cb, TypedProp<Boolean> prop) {
        if (canLoadPref(props, onlyIfDefined, prop))
            cb.setSelectedItem(props.get(asProp(prop)));
    }

    @SuppressWarnings("unchecked")
    private static <T> IPropertySet.Prop<T> asProp(TypedProp<T> prop) {
        return (IPropertySet.Prop<T>) (Object) prop;
    }

    // ---- messages -------------------------------------------------------------------------

    /** msg followed by the error's message. */
    public static String formatError(String msg, Throwable t) {
        if (t == null)
            return msg;
        String detail = t.getLocalizedMessage();
        if (detail == null || detail.isEmpty())
            detail = t.getClass().getSimpleName();
        return msg + "\n" + detail;
    }

    public static void showError(Component parent, String title, String msg, Throwable t) {
        if (t != null)
            t.printStackTrace();
        JOptionPane.showMessageDialog(parent, formatError(msg, t), title, JOptionPane.ERROR_MESSAGE);
    }

    public static void showError(Application app, String title, String msg, Throwable t) {
        showError(app == null ? null : app.getActiveFrame(), title, msg, t);
    }

    /** A confirm dialog whose default button is the option of index defOption. */
    public static int showConfirmDialog(Component parent, Object msg, String title, int optionType, int defOption) {
        String[] opts;
        switch (optionType) {
        case JOptionPane.YES_NO_OPTION: opts = new String[] { "Yes", "No" }; break;
        case JOptionPane.OK_CANCEL_OPTION: opts = new String[] { "OK", "Cancel" }; break;
        case JOptionPane.YES_NO_CANCEL_OPTION: opts = new String[] { "Yes", "No", "Cancel" }; break;
        default: opts = new String[] { "OK" };
        }
        int r = JOptionPane.showOptionDialog(parent, msg, title, optionType, JOptionPane.QUESTION_MESSAGE, null, opts,
                opts[Math.max(0, Math.min(defOption, opts.length - 1))]);
        return r;
    }

    /** A message of HTML text whose links go to the listener. */
    public static void showHTMLMessageDialog(Component parent, String title, String html, HyperlinkListener l) {
        JEditorPane pane = new JEditorPane("text/html", html);
        pane.setEditable(false);
        pane.setOpaque(false);
        if (l != null)
            pane.addHyperlinkListener(l);
        JOptionPane.showMessageDialog(parent, new JScrollPane(pane), title, JOptionPane.INFORMATION_MESSAGE);
    }

    // ---- wait cursor and keys -------------------------------------------------------------

    /** The wait-cursor manager of c's window (null without a window). */
    public static WaitCursorMgr getWaitMgr(Component c) {
        if (c == null)
            return null;
        Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
        JRootPane root = w == null ? null : SwingUtilities.getRootPane(w);
        if (root == null)
            return null;
        Object m = root.getClientProperty(WaitCursorMgr.class);
        if (!(m instanceof WaitCursorMgr)) {
            m = new WaitCursorMgr(w);
            root.putClientProperty(WaitCursorMgr.class, m);
        }
        return (WaitCursorMgr) m;
    }

    /** True when the key is one that typing uses (no Ctrl, Alt or Meta), so text fields want it. */
    public static boolean keyboardShortcutWrapperNeeded(KeyStroke ks) {
        if (ks == null)
            return false;
        int mods = ks.getModifiers() & (KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK | KeyEvent.META_DOWN_MASK
                | KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK | KeyEvent.META_MASK);
        int code = ks.getKeyCode();
        boolean fkey = code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F12;
        return mods == 0 && !fkey && code != KeyEvent.VK_ESCAPE;
    }

    /** True when the focus owner takes typed keys itself (text being edited, an editable combo, a table editing). */
    public static boolean keyboardShortcutWrapperShouldBlock(FocusManager fm) {
        Component c = fm == null ? null : fm.getFocusOwner();
        if (c instanceof JTextComponent)
            return ((JTextComponent) c).isEditable();
        if (c instanceof JComboBox)
            return ((JComboBox<?>) c).isEditable();
        if (c instanceof JTable)
            return ((JTable) c).isEditing();
        return false;
    }

    /**
     * Binds ks (alone) to the action of actionKey in comp's window-wide input map. The action is
     * wrapped so that a plain key does not run it while the focus owner takes the typing.
     */
    public static void keyboardShortcutUpdate(JComponent comp, KeyStroke ks, Object actionKey) {
        InputMap im = comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        KeyStroke[] keys = im.keys();
        if (keys != null)
            for (KeyStroke k : keys)
                if (actionKey.equals(im.get(k)))
                    im.remove(k);
        if (ks != null)
            im.put(ks, actionKey);
        Action a = comp.getActionMap().get(actionKey);
        if (a != null && !(a instanceof ShortcutWrapper))
            comp.getActionMap().put(actionKey, new ShortcutWrapper(a));
    }

    /** A bound action, off while the key being pressed is a plain key that the focus owner types. */
    private static final class ShortcutWrapper extends AbstractAction {
        private static final long serialVersionUID = 1L;
        private final Action d_action;

        ShortcutWrapper(Action action) {
            d_action = action;
        }

        @Override
        public boolean isEnabled() {
            AWTEvent e = EventQueue.getCurrentEvent();
            return d_action.isEnabled() && !(e instanceof KeyEvent
                    && keyboardShortcutWrapperNeeded(KeyStroke.getKeyStrokeForEvent((KeyEvent) e))
                    && keyboardShortcutWrapperShouldBlock(FocusManager.getCurrentManager()));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            d_action.actionPerformed(e);
        }
    }

    // ---- listener stripping ---------------------------------------------------------------

    /** Takes off all listeners that getter gives; restore() adds them back. */
    public static <L> IListenerStripper stripListeners(Consumer<L> adder, Supplier<L[]> getter, Consumer<L> remover) {
        L[] ls = getter.get();
        for (L l : ls)
            remover.accept(l);
        return () -> {
            for (L l : ls)
                adder.accept(l);
        };
    }

    /**
     * Takes off the listeners that report a component's value changes (action, item and change
     * listeners of buttons and combos, value listeners of editors and fields, the table model's
     * listeners other than the table); restore() adds them back.
     */
    public static IListenerStripper stripListeners(Component c) {
        List<IListenerStripper> all = new ArrayList<>();
        if (c instanceof IValEditor) {
            IValEditor<?> ed = (IValEditor<?>) c;
            all.add(stripListeners(ed::addValueListener, ed::getValueListeners, ed::removeValueListener));
        }
        if (c instanceof guiFormattedFld) {
            guiFormattedFld<?> f = (guiFormattedFld<?>) c;
            all.add(stripListeners(f::addValueListener, f::getValueListeners, f::removeValueListener));
            all.add(stripListeners(f::addValueCommitListener, f::getValueCommitListeners, f::removeValueCommitListener));
        }
        if (c instanceof JComboBox) {
            JComboBox<?> cb = (JComboBox<?>) c;
            all.add(stripListeners(cb::addActionListener, cb::getActionListeners, cb::removeActionListener));
            all.add(stripListeners(cb::addItemListener, cb::getItemListeners, cb::removeItemListener));
        }
        if (c instanceof AbstractButton) {
            AbstractButton b = (AbstractButton) c;
            all.add(stripListeners(b::addActionListener, b::getActionListeners, b::removeActionListener));
            all.add(stripListeners(b::addItemListener, b::getItemListeners, b::removeItemListener));
        }
        if (c instanceof JTable) {
            JTable t = (JTable) c;
            TableModel m = t.getModel();
            if (m instanceof javax.swing.table.AbstractTableModel) {
                javax.swing.table.AbstractTableModel am = (javax.swing.table.AbstractTableModel) m;
                List<javax.swing.event.TableModelListener> ls = new ArrayList<>();
                for (javax.swing.event.TableModelListener l : am.getTableModelListeners())
                    if (l != t)
                        ls.add(l);
                ls.forEach(am::removeTableModelListener);
                all.add(() -> ls.forEach(am::addTableModelListener));
            }
        }
        if (c instanceof JComponent && !(c instanceof guiFormattedFld)) {
            JComponent jc = (JComponent) c;
            PropertyChangeListener[] pls = jc.getPropertyChangeListeners("value");
            for (PropertyChangeListener l : pls)
                jc.removePropertyChangeListener("value", l);
            all.add(() -> {
                for (PropertyChangeListener l : pls)
                    jc.addPropertyChangeListener("value", l);
            });
        }
        return () -> {
            for (int i = all.size() - 1; i >= 0; i--)
                all.get(i).restore();
        };
    }
}
