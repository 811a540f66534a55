/*
 * Shows a modal-style form for choosing how the selected objects are moved along Z, and exchanges
 * its choices with callers as an IPropertySet. The constructor builds read-only bounds fields, an
 * optional flatten checkbox, a combo box of MoveOption values and a CardLayout panel holding one
 * set of distance fields per option. Item listeners on the combo box switch the visible card and
 * refresh its tooltip. The flatten checkbox rebuilds the option list. Callers use load to fill the
 * fields from a property set and save to read them back into a new one.
 */
package merlin.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.Intl;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

/**
 * Dialog for modifying the displacement of objects.
 */
public class SetZDialog extends guiDialog {
    private static final long serialVersionUID = -1067617725256271244L;

    /**
     * Move option choice options.  Some are only meaningful for flattened objects
     * and hence show different tooltips for different states of {@link SetZDialog#d_flattenCB}.
     */
    public static enum MoveOption {
        /**
         * Uses the four-argument constructor because the wording differs between flattened and
         * unflattened objects.
         */
        MOVE_ABS(
                false,
                Intl.intl("Absolute Z"),
                Intl.intl("Moves all flattened objects to an absolute Z location."),
                Intl.intl("Moves the bottom of all objects to an absolute Z location.")
        ),
        /**
         * Uses the three-argument constructor, so flattenTT and unflattenTT hold the same text.
         */
        MOVE_REL(
                false,
                Intl.intl("Z Offset"),
                Intl.intl("Moves each object by a Z distance.")
        ),
        MOVE_TO_MULTIPLE(
                false,
                Intl.intl("Z Multiple"),
                Intl.intl("Moves each flattened object to the nearest multiple of a Z location."),
                Intl.intl("Moves the bottom of each object to the nearest multiple of a Z location.")
        );

        /**
         * updateChoices drops options with this set to true whenever the flatten checkbox is not
         * selected.
         */
        public final boolean flattenOnly;
        public final String desc;
        /**
         * The list renderer and updateTooltip pick flattenTT when the flatten checkbox is selected
         * and unflattenTT otherwise.
         */
        public final String flattenTT;
        public final String unflattenTT;

        /**
         * Delegates with the single tooltip passed twice, so both tooltip fields are always
         * non-null when tt is.
         */
        MoveOption(final boolean flattenOnly, final String desc, final String tt) {
            this(flattenOnly, desc, tt, tt);
        }
        MoveOption(final boolean flattenOnly, final String desc, final String flattenTT, final String unflattenTT) {
            this.flattenOnly = flattenOnly;
            this.desc = desc;
            this.flattenTT = flattenTT;
            this.unflattenTT = unflattenTT;
        }
    }

    /**
     * Move option choice.
     */
    public static final IPropertySet.Prop<MoveOption> PROP_MOVE_OPTION = new IPropertySet.Prop<>(0, MoveOption.MOVE_ABS);

    /**
     * Whether to flatten the geometry.
     */
    public static final IPropertySet.Prop<Boolean> PROP_FLATTEN = new IPropertySet.Prop<>(1, false);

    /**
     * Location to move to if {@link #PROP_MOVE_OPTION} is {@link MoveOption#MOVE_ABS}.
     */
    public static final IPropertySet.Prop<UnitDouble> PROP_MOVE_TO_LOCATION = new IPropertySet.Prop<>(2, new UnitDouble(0.0, SI.METER));

    /**
     * Vertical distance to move if {@link #PROP_MOVE_OPTION} is {@link MoveOption#MOVE_REL}.
     */
    public static final IPropertySet.Prop<UnitDouble> PROP_OFFSET_LOCATION = new IPropertySet.Prop<>(3, new UnitDouble(0.0, SI.METER));

    /**
     * Multiple offset if {@link #PROP_MOVE_OPTION} is {@link MoveOption#MOVE_TO_MULTIPLE}.
     */
    public static final IPropertySet.Prop<UnitDouble> PROP_MULTIPLE_OFFSET = new IPropertySet.Prop<>(4, new UnitDouble(0.0, SI.METER));

    /**
     * Multiple scale if {@link #PROP_MOVE_OPTION} is {@link MoveOption#MOVE_TO_MULTIPLE}.
     */
    public static final IPropertySet.Prop<UnitDouble> PROP_MULTIPLE_SCALE = new IPropertySet.Prop<>(5, new UnitDouble(0.0, SI.METER));


    /**
     * Fixed at construction and read in three places: the layout code (whether the checkbox is
     * added), and save.
     */
    private final boolean d_anyHeight;
    /**
     * The two bounds fields are disabled and save never reads them, so they only display the
     * values passed to the constructor.
     */
    private final ValueField<UnitDouble> d_boundsMinZ;
    private final ValueField<UnitDouble> d_boundsMaxZ;
    private final guiComboBox<MoveOption> d_moveChoices;
    private final guiCheckBox d_flattenCB;
    /**
     * Each of these four fields sits on one card of the CardLayout and maps one-to-one to a PROP_
     * constant in load and save.
     */
    private final ValueField<UnitDouble> d_absZ;
    private final ValueField<UnitDouble> d_relZ;
    private final ValueField<UnitDouble> d_multipleOffset;
    private final ValueField<UnitDouble> d_multipleScale;


    /**
     * Build a Z height selection dialog.
     *
     * @param owner usual meaning
     * @param boundsMinZ bounds minimum Z value (for static reference)
     * @param boundsMaxZ bounds maximum Z value (for static reference)
     * @param anyHasHeight whether there is at least one object for which moving the Z plane is enabled (and hence by extension flattening)
     */
    public SetZDialog(final Window owner, final UnitDouble boundsMinZ, final UnitDouble boundsMaxZ, final boolean anyHasHeight) {
        super(owner, Intl.intl("Set Z"), 9);

        // d_anyHeight follows the anyHasHeight argument; when false the flatten box is hidden
        // and save() reports flatten as false.
        d_anyHeight = anyHasHeight;
        // Every value field in the dialog is given this same unit source, so all Z values are
        // shown and entered in one unit.
        final IUnitSrc lunit = UnitSystem.getType(0, true);

        d_boundsMinZ = ValueFields.udFld(boundsMinZ, lunit);
        d_boundsMinZ.setEnabled(false);

        d_boundsMaxZ = ValueFields.udFld(boundsMaxZ, lunit);
        d_boundsMaxZ.setEnabled(false);

        d_flattenCB = new guiCheckBox(Intl.intl("Flatten Objects"));
        d_flattenCB.setToolTipText(Intl.intl("Whether to flatten the geometry of the selected objects."));
        // Only a SELECTED state change triggers updateChoices; the callback is not reached when
        // the box is cleared.
        d_flattenCB.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                updateChoices();
            }
        });

        d_moveChoices = new guiComboBox<>();
        // The renderer replaces the default toString text with desc and sets a per-row tooltip.
        // The cast assumes every combo item is a MoveOption.
        d_moveChoices.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = -5109338203680122774L;

            @Override
            public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
                final Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                final MoveOption choice = (MoveOption)value;
                setText(choice.desc);
                setToolTipText(d_flattenCB.isSelected() ? choice.flattenTT : choice.unflattenTT);
                return c;
            }
        });
        // Keeps the combo box's own tooltip in step with the newly selected option.
        d_moveChoices.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                updateTooltip();
            }
        });

        d_absZ = ValueFields.udFld(lunit);
        d_relZ = ValueFields.udFld(lunit);
        d_multipleOffset = ValueFields.udFld(lunit);
        d_multipleScale = ValueFields.udFld(lunit);

        guiPanel moveToPnl = new guiPanel();
        GridBagHelper gb = new GridBagHelper(moveToPnl);
        gb.addRow(Intl.intl("Z = "), d_absZ, 0);
        gb.finalizeRows();

        guiPanel offsetPnl = new guiPanel();
        gb = new GridBagHelper(offsetPnl);
        gb.addRow(Intl.intl("Z Distance:"), d_relZ, 0);
        gb.finalizeRows();

        guiPanel multiplePnl = new guiPanel();
        gb = new GridBagHelper(multiplePnl);
        gb.addRow(Intl.intl("Z Offset:"), d_multipleOffset, 0);
        gb.addRow(Intl.intl("Z Multiplier:"), d_multipleScale, 0);
        gb.finalizeRows();

        // Returns each panel unchanged, so the cards added below are the panels built above.
        final Function<guiPanel,guiPanel> addSep = pnl -> pnl;

        // Cards are keyed by the enum constant's name(), which is the same key the listener below
        // passes to show(). Renaming a constant stays consistent, but a card added under any other
        // string would never be shown.
        final CardLayout choiceDataLyt = new CardLayout();
        final guiPanel choiceDataPnl = new guiPanel(choiceDataLyt);
        choiceDataPnl.add(addSep.apply(moveToPnl), MoveOption.MOVE_ABS.name());
        choiceDataPnl.add(addSep.apply(offsetPnl), MoveOption.MOVE_REL.name());
        choiceDataPnl.add(addSep.apply(multiplePnl), MoveOption.MOVE_TO_MULTIPLE.name());

        // For example, selecting MOVE_REL shows the card holding d_relZ and hides the other two
        // cards.
        d_moveChoices.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                choiceDataLyt.show(choiceDataPnl, ((MoveOption)e.getItem()).name());
            }
        });

        final guiPanel dlgPanel = getDialogPane();

        gb = new GridBagHelper(dlgPanel);
        gb.addFilledRow(new TitleSeparator(Intl.intl("Selection Bounds")));

        final guiPanel boundsPnl = new guiPanel();
        GridBagHelper gb2 = new GridBagHelper(boundsPnl);

        gb2.addRow(Intl.intl("Min. Z:"), d_boundsMinZ, 0);
        gb2.addRow(Intl.intl("Max. Z:"), d_boundsMaxZ, 0);
        gb2.finalizeRows();

        gb.indent();
        gb.addFilledRow(boundsPnl);
        gb.unindent();

        // Without any object that has height, the checkbox is not laid out, so it keeps whatever
        // state load gives it.
        if (d_anyHeight) {
            gb.addRow(d_flattenCB, 0);
        }

        gb.addRow(Intl.intl("Move to:"), d_moveChoices, 0);

        gb.indent();
        gb.addFilledRow(choiceDataPnl);
        gb.unindent();

        gb.finalizeRows();

        GridBagUtil.addGlue(dlgPanel);

        // Fills the combo box for the first time and selects an option, so the dialog opens with a
        // valid choice before load is called.
        updateChoices();
    }

    /**
     * The option and flatten state are set first, and the option list is then rebuilt. If the
     * loaded option is not allowed for the loaded flatten state, updateChoices falls back to the
     * first allowed option. updateTooltip runs last because the tooltip depends on both values.
     */
    public void load(final IPropertySet props) {
        d_moveChoices.setSelectedItem(props.get(PROP_MOVE_OPTION));
        d_flattenCB.setSelected(props.get(PROP_FLATTEN));
        d_absZ.setValue(props.get(PROP_MOVE_TO_LOCATION));
        d_relZ.setValue(props.get(PROP_OFFSET_LOCATION));
        d_multipleOffset.setValue(props.get(PROP_MULTIPLE_OFFSET));
        d_multipleScale.setValue(props.get(PROP_MULTIPLE_SCALE));

        updateChoices();
        updateTooltip();
    }

    /**
     * All three sets of distance values are written whichever option is chosen, so values on
     * hidden cards survive a save and load round trip.
     */
    public IPropertySet save() {
        final IPropertySet result = new PropertySet();
        result.set(PROP_MOVE_OPTION, (MoveOption)d_moveChoices.getSelectedItem());
        final boolean flatten = d_anyHeight ? d_flattenCB.isSelected() : false;
        result.set(PROP_FLATTEN, flatten);
        result.set(PROP_MOVE_TO_LOCATION, d_absZ.getValue());
        result.set(PROP_OFFSET_LOCATION, d_relZ.getValue());
        result.set(PROP_MULTIPLE_OFFSET, d_multipleOffset.getValue());
        result.set(PROP_MULTIPLE_SCALE, d_multipleScale.getValue());
        return result;
    }


    /**
     * Applies the same flatten rule as the list renderer, but to the combo box itself rather than
     * to its drop-down rows.
     */
    private void updateTooltip() {
        final MoveOption choice = (MoveOption)d_moveChoices.getSelectedItem();
        final String tt = d_flattenCB.isSelected() ? choice.flattenTT : choice.unflattenTT;
        d_moveChoices.setToolTipText(tt);
    }


    /**
     * Update the available choices for transform type if the flatten box is toggled.
     */
    private void updateChoices() {
        // If flatten is selected, every constant is offered and the current choice is kept.
        // Otherwise only options with flattenOnly false are offered. If the current choice is not
        // among them, the first remaining option is picked. At least one option must have
        // flattenOnly false, or next() throws NoSuchElementException.
        MoveOption currOption = (MoveOption)d_moveChoices.getSelectedItem();
        if (d_flattenCB.isSelected()) {
            d_moveChoices.setItems(MoveOption.values());
            d_moveChoices.setSelectedItem(currOption);
        } else {
            final Collection<MoveOption> newOptions = theUtil.filter(Arrays.asList(MoveOption.values()), c -> !c.flattenOnly);
            d_moveChoices.setItems(newOptions);
            if (!newOptions.contains(currOption)) {
                currOption = newOptions.iterator().next();
            }
            d_moveChoices.setSelectedItem(currOption);
        }
    }
}
