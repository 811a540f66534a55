/*
 * Static Swing helpers for the Merlin GUI, built on the inherited thunderheadeng guiUtil: loading
 * icons and cursors from merlin/icons, wiring SelectableAction objects into menus and toolbars,
 * rendering model objects with error badges and tooltips, HTML tooltip and label text, unit-aware
 * number formatting, and combo box builders. Cell rendering runs from decorateComboRenderer into
 * decorateCellRenderer, which holds the data read lock while it asks the tree view entry point for
 * name, font, icons and errors. decorateIcons then overlays the icon set picked by
 * chooseErrorIcons. The only shared state is the two error icon sets, loaded once when the class
 * initializes.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.treeview.TVEntryPoint;
import merlin.treeview.Util;
import merlin.unitsystem.UnitSystem;
import merlin.util.ILabeledEnum;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class guiUtil extends thunderheadeng.gui.guiUtil
    {
    public static final int ICON_HEIGHT = 16;

    /**
     * Cuts at the last dot, so "a.b.txt" gives "a.b", "readme" comes back unchanged and ".hidden"
     * gives "".
     */
    public static String getFileNameNoExt(String filename)
        {
        int extIndex = filename.lastIndexOf('.');
        if (extIndex < 0)
            return filename;
        return filename.substring(0, extIndex);
        }

    public static ImageIcon loadMerlinIcon(String name)
        {
        // Passes -1 as maxDimension to the two-argument overload.
        return loadMerlinIcon(name, -1);
        }

    public static ImageIcon loadMerlinIcon(String name, int maxDimension)
        {
        return loadIcon("merlin/icons/" + name, maxDimension);
        }

    public static Cursor createMerlinCursor(
                    String key,
                    String filename,
                    int hotspotx,
                    int hotspoty)
        {
        return createCursor(key, "merlin/icons/" + filename, hotspotx, hotspoty);
        }

    public static void addSelectableMenuItem(JMenu menu, SelectableAction action)
        {
        // The action serves both as the item's Action and as its ItemListener, so check state
        // changes reach the action.
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
        item.addItemListener(action);

        menu.add(item);
        }

    public static JToggleButton createToolbarToggleButton(SelectableAction action)
        {
        JToggleButton button = new JToggleButton(action);
        initToolbarBtn(action, button);

        button.addItemListener(action);

        return button;
        }

    public static JButton createToolbarButton(Action action)
        {
        JButton btn = new JButton(action);

        initToolbarBtn(action, btn);

        return btn;
        }

    /**
     * Icon buttons drop their text. If the action has no short description, the tooltip falls back
     * to the action name.
     */
    private static void initToolbarBtn(Action action, AbstractButton btn)
        {
        Icon icon = (Icon) action.getValue(Action.SMALL_ICON);
        if (icon == null)
            return; // without an icon the button keeps its text
        btn.setText("");
        // Keep the existing tooltip if there is a description
        String description = (String) action.getValue(Action.SHORT_DESCRIPTION);
        if (description == null || description.trim().equals(""))
            btn.setToolTipText((String) action.getValue(Action.NAME));
        }

    public static void addMEMenuItems(JMenu menu, SelectableAction ... actions)
        {
        // The group makes the items mutually exclusive. Each item's model keeps a reference to the
        // group, so the local variable is enough.
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < actions.length; i++)
            {
            SelectableAction action = actions[i];
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
            item.addItemListener(action);
            menu.add(item);
            group.add(item);
            }
        }

    public static void addMEToolbarItems(JToolBar toolbar, SelectableAction ... actions)
        {
        // Same pattern as addMEMenuItems, but with toolbar toggle buttons built by
        // createToolbarToggleButton.
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < actions.length; i++)
            {
            JToggleButton item = createToolbarToggleButton(actions[i]);
            toolbar.add(item);
            group.add(item);
            }
        }

    public static Icon createDisabledIcon(Icon icon, Component c)
        {
        if (icon == null)
            return null;
        // ImageIcons are grayed directly. Any other icon is first painted into an ARGB buffer of
        // its own size, so it needs a positive width and height.
        if (icon instanceof ImageIcon)
            return new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon)icon).getImage()));
        else
            {
            BufferedImage bi =
                new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics g = bi.getGraphics();
            icon.paintIcon(c, g, 0, 0);
            g.dispose();
            return new ImageIcon(GrayFilter.createDisabledImage(bi));
            }
        }

    /**
     * Each set pairs a 16-pixel standalone icon with an 8-pixel badge for overlaying on another
     * icon.
     */
    private final static ErrorIconSet s_warningIcon = new ErrorIconSet("warn16.gif", "warn8.gif");
    private final static ErrorIconSet s_errorIcon = new ErrorIconSet("error16.gif", "error8.gif");

    private static class ErrorIconSet
        {
        public final Icon icon;
        public final Icon decorator;

        public ErrorIconSet(String iconName16, String iconName8)
            {
            icon = loadMerlinIcon(iconName16);
            decorator = loadMerlinIcon(iconName8);
            }
        }

    public static Icon[] decorateIcons(MerlinData data,
                    TVEntryPoint<Object> ep,
                    Runnable redecorate,
                    Component comp,
                    IMerlinObj obj,
                    Collection<? extends SimError> errors)
        {
        // Slot 0 is the normal icon and slot 1 the disabled icon, as decorateCellRenderer uses
        // them. With no errors, the entry point's array comes back unchanged.
        Icon [] baseIcons = ep.getIcons(data, comp, obj, redecorate);
        if (errors.isEmpty())
            return baseIcons;
        ErrorIconSet icons = chooseErrorIcons(errors);
        // A null base slot is filled with the full-size error icon; otherwise the small badge is
        // layered on the base icon.
        return new Icon[] { baseIcons[0] != null ? new DecoratedIcon(baseIcons[0], icons.decorator, 3) : icons.icon,
                            baseIcons[1] != null ? new DecoratedIcon(baseIcons[1], icons.decorator, 3) : icons.icon };
        }

    private static ErrorIconSet chooseErrorIcons(Collection<? extends SimError> errors)
        {
        // Only a level with greater severity than MODERATE replaces the start value. So the
        // warning set is chosen unless at least one error is more severe than MODERATE, and then
        // the error set is chosen.
        SimError.Level maxLevel = SimError.Level.MODERATE; // worst level present, init to minimum
        for (SimError se : errors)
            {
            if (se.level.severity > maxLevel.severity)
                maxLevel = se.level;
            }
        return (maxLevel == SimError.Level.MODERATE ? s_warningIcon : s_errorIcon);
        }

    public static boolean decorateComboRenderer(MerlinData data,
            JComboBox<?> cb, JList<?> list, Object value, JLabel c, boolean isSelected,
            boolean cellHasFocus)
        {
        // Repaints both the combo and its popup list, so an icon that changes after rendering also
        // shows in the open dropdown. It is handed on to the entry point's getIcons.
        Runnable redecorate = () ->
            {
            cb.repaint();
            list.repaint(); //in case open
            };
        return decorateCellRenderer(data, redecorate, value, c, isSelected, cellHasFocus);
        }

    public static boolean decorateCellRenderer(MerlinData data,
            Runnable redecorate, Object value, JLabel c, boolean isSelected,
            boolean cellHasFocus)
        {
        // Every entry point query runs under the read lock, and try-with-resources releases it on
        // return or on an exception.
        try (MerlinData.ReadLock lock = data.lockRead())
            {
            if (value instanceof IMerlinObj)
                {
                TVEntryPoint<Object> ep = Util.getEP(value);
                IMerlinObj obj = (IMerlinObj) value;
                c.setText(ep.getName(data, obj));
                c.setFont(ep.getFont(data, obj));
                // Objects the entry point reports as not visible are drawn disabled, so the label
                // shows the disabled icon from slot 1.
                c.setEnabled(ep.isVisible(data, obj));

                Collection<? extends SimError> errors = ep.getErrors(data, obj);
                Icon[] decorators = decorateIcons(data, ep, redecorate, c, obj, errors);
                c.setIcon(decorators[0]);
                c.setDisabledIcon(decorators[1]);
                c.setToolTipText(formatErrors(errors));

                c.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));

                return true;
                }
            // Values that are not IMerlinObj leave the label untouched, and false reports that
            // nothing was rendered.
            return false;
            }
        }

    /**
     * Returns null when there is nothing to show. For example, a CRITICAL error with cause X and
     * another error with cause Y give "<html><b>Error: X</b><br>Warning: Y</html>", with the
     * prefixes translated by Intl.
     */
    private static String formatErrors(Collection<? extends SimError> errors)
        {
        if (errors.isEmpty())
            return null;
        String msg = "";
        for (SimError error : errors)
            {
            // Errors with an empty cause are skipped. If every cause is empty, the check below
            // returns null rather than an empty html tooltip.
            if (error.cause.isEmpty())
                continue;
            if (!msg.isEmpty())
                msg += "<br>";
            if (error.level == SimError.Level.CRITICAL)
                msg += String.format("<b>%s %s</b>", Intl.intl("Error:"), error.cause);
            else
                msg += String.format("%s %s", Intl.intl("Warning:"), error.cause);
            }
        if (msg.isEmpty())
            return null;
        return "<html>" + msg + "</html>";
        }

    public static String format(UnitDouble ud)
        {
        // UnitSystem.getType returns -1 when it finds no type for the unit, which the overload
        // below handles.
        int type = UnitSystem.getType(ud.getUnit());
        return format(ud, type);
        }

    public static String format(UnitDouble ud, int unitType)
        {
        // A caller can pass -1 to let the type be looked up from the value's own unit. If that
        // also gives -1, the value is formatted in its own unit without conversion.
        if (unitType == -1)
            unitType = UnitSystem.getType(ud.getUnit());
        if (unitType == -1)
            return Global.format(ud);

        // Known types are converted to the unit that the application's current unit system assigns
        // to that type before formatting.
        UnitSystem us = MerlinApp.getApp().getUnitSystem();
        Unit unit = us.getUnit(unitType);
        return Global.format(ud.convert(unit));
        }

    /**
     * Sets the tooltip as HTML, turning newlines into line breaks.
     */
    public static void setLongTooltip(JComponent component, String text)
        {
        // Null text throws NullPointerException here.
        text = text.replace("\n", "<br>");
        text = "<html>" + text + "</html>";
        component.setToolTipText(text);
        }

    // return # wrapped lines in multiline text
    public static int getWrappedLines(JTextComponent component)
        {
        int lines = 0;
        // Child 0 of the root view holds one child view per paragraph. Each paragraph's child
        // count is taken as the number of rows it wraps into, and the counts are summed.
        View view = component.getUI().getRootView(component).getView(0);
        int paragraphs = view.getViewCount();
        for (int i = 0; i < paragraphs; i++)
            lines += view.getView(i).getViewCount();
        return lines;
        }

    // cuts the string and appends "..." so that it fits in the given pixel width
    public static String shorten(String text, int maxPixelWidth, FontMetrics metrics)
        {
        if (metrics.stringWidth(text) <= maxPixelWidth)
            return text;

        String prevBestStr = "";
        // Tries prefixes of growing length and keeps the last one that fits, so it returns "" when
        // even the first character plus "..." is too wide. Since i stops at length minus one, the
        // longest result keeps all but the last character.
        for (int i=1; i<text.length(); ++i)
            {
            String testStr = text.substring(0, i) + "...";
            int width = metrics.stringWidth(testStr);
            if (width > maxPixelWidth)
                return prevBestStr;
            prevBestStr = testStr;
            }
        return prevBestStr;
        }

    public static <T extends Enum<T>> guiComboBox<T> newEnumCombo(Class<T> clazz)
        {
        // The null entry is labelled with the translated "<mixed>".
        return newEnumCombo(clazz, Intl.intl("<mixed>"));
        }

    public static <T extends Enum<T>> guiComboBox<T> newEnumCombo(Class<T> clazz, String nullLabel)
        {
        return newEnumCombo(clazz, Predicates.alwaysTrue(), nullLabel);
        }

    public static <T extends Enum<T>> guiComboBox<T> newEnumCombo(Class<T> clazz, Predicate<? super T> filter,
            String nullLabel)
        {
        // Checks ILabeledEnum before INamed, so a constant implementing both is shown with its
        // name and description as HTML. A null value shows nullLabel with no description.
        return newCombo(v ->
            {
            if (v == null)
                return new Pair<>(nullLabel, null);
            else if (v instanceof ILabeledEnum)
                {
                ILabeledEnum labeled = (ILabeledEnum) v;
                return encodeToHtmlLabel(labeled.getName(), labeled.getDescription());
                }
            else if (v instanceof INamed)
                return new Pair<>(((INamed) v).getName(), null);
            else
                return new Pair<>(v.name(), null);
            }, theUtil.filter(Arrays.asList(clazz.getEnumConstants()), filter));
        }

    // wraps the text in HTML so that newlines become line breaks
    public static String encodeToHtmlLabel(String text)
        {
        // Null and empty text come back unchanged. For "a\nb" the result is "<html>a<br>b", with
        // no closing tag.
        if (text == null || text.isEmpty())
            return text;
        return "<html>" + text.replace("\n", "<br>");
        }

    public static Pair<String, String> encodeToHtmlLabel(String name, String description)
        {
        return new Pair<>(guiUtil.encodeToHtmlLabel(name), guiUtil.encodeToHtmlLabel(description));
        }

    public static Pair<String, String> encodeToHtmlLabels(String name, String description)
        {
        // Gives the same result as the two-argument encodeToHtmlLabel.
        return new Pair<>(encodeToHtmlLabel(name), encodeToHtmlLabel(description));
        }

    public static Window getWindow(Component c)
        {
        // A Window is returned as itself. Any other component gets its nearest window ancestor,
        // which is null when it has none.
        return (c instanceof Window
                ? (Window) c
                : SwingUtilities.getWindowAncestor(c));
        }

    public static <T> guiComboBox<T> newCombo(T firstItem, String firstLabel, Object... args)
        {
        // Arguments alternate item, label. With assertions off, an odd count throws
        // ArrayIndexOutOfBoundsException when the last label is read.
        assert args.length % 2 == 0;
        List<T> items = new ArrayList<>();
        Map<T, String> labels = new HashMap<>();
        BiConsumer<T, String> add = (item, label) ->
            {
            items.add(item);
            // A repeated item appears twice in the list but keeps only its last label.
            labels.put(item, label);
            };
        add.accept(firstItem, firstLabel);
        for (int m = 0; m < args.length; )
            {
            // The item cast is unchecked under erasure and never fails here. A non-String label
            // throws ClassCastException on the next line.
            T item = (T) args[m++];
            String label = (String) args[m++];
            add.accept(item, label);
            }
        guiComboBox<T> result = new guiComboBox<>(items);
        result.setRenderer(new DefaultListCellRenderer()
            {
            private static final long serialVersionUID = 1L;
            @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus)
                {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Text comes only from the label map, so a value with no entry, such as a null
                // selection, is drawn with no text.
                setText(labels.get(value));
                return this;
                }
            });
        return result;
        }

    public static Pair<guiRadioButton, guiRadioButton> createPlacementButtons()
        {
        guiRadioButton d_uniformRB = new guiRadioButton(Intl.intl("Uniform (hex grid)"), false);
        d_uniformRB.setToolTipText(Intl.intl("Places occupants uniformly in a hexagonal grid pattern."));

        guiRadioButton d_randomRB = new guiRadioButton(Intl.intl("Random"), true);
        d_randomRB.setToolTipText(Intl.intl("Places occupants randomly in the space."));

        // Returned as a pair with the uniform button first and the random button second.
        group(d_uniformRB, d_randomRB);
        return new Pair<>(d_uniformRB, d_randomRB);
        }
    }
