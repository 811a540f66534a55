// Small replacement of the vendor class thunderheadeng.gui.LinkStatus, written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Ties the enabled state of components to buttons: a linked component is enabled while each
 * button it is linked to is enabled and selected (or, linked inverted, not selected). Panels are
 * enabled or disabled with everything inside them.
 */
public final class LinkStatus {

    private static final String KEY = "LinkStatus.links";

    private LinkStatus() {
    }

    private static final class Link {
        final AbstractButton button;
        final boolean invert;

        Link(AbstractButton button, boolean invert) {
            this.button = button;
            this.invert = invert;
        }

        boolean allows() {
            return button.isEnabled() && (button.isSelected() != invert);
        }
    }

    /** Enables the components while button is selected. */
    public static void link(AbstractButton button, Component... comps) {
        link2(button, false, comps);
    }

    public static void link2(AbstractButton button, Component... comps) {
        link2(button, false, comps);
    }

    /** With invert, the components are enabled while button is not selected. */
    public static void link2(AbstractButton button, boolean invert, Component... comps) {
        Link link = new Link(button, invert);
        for (Component c : comps) {
            if (c == null)
                continue;
            links(c).add(link);
        }
        Runnable update = () -> {
            for (Component c : comps)
                if (c != null)
                    update(c);
        };
        button.addItemListener(e -> update.run());
        button.addChangeListener(e -> update.run());
        button.addPropertyChangeListener("enabled", e -> update.run());
        update.run();
    }

    @SuppressWarnings("unchecked")
    private static List<Link> links(Component c) {
        if (c instanceof JComponent) {
            JComponent jc = (JComponent) c;
            Object l = jc.getClientProperty(KEY);
            if (l == null) {
                l = new ArrayList<Link>();
                jc.putClientProperty(KEY, l);
            }
            return (List<Link>) l;
        }
        return new ArrayList<>();
    }

    private static void update(Component c) {
        setEnabled(c, allowed(c));
    }

    /** Whether the links of c (if any) allow it to be enabled. */
    private static boolean allowed(Component c) {
        if (c instanceof JComponent && ((JComponent) c).getClientProperty(KEY) != null)
            for (Link l : links(c))
                if (!l.allows())
                    return false;
        return true;
    }

    /** Sets the enabled state of c, and of everything in it when it is a panel (as far as their own links allow). */
    static void setEnabled(Component c, boolean enabled) {
        if (c.isEnabled() != enabled)
            c.setEnabled(enabled);
        if (c instanceof JPanel)
            for (Component child : ((Container) c).getComponents())
                setEnabled(child, enabled && allowed(child));
    }
}
