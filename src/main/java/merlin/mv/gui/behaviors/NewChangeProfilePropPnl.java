/*
 * Edits an action that sets one occupant-profile property to a chosen value. createPropCombo
 * builds a combo of profile properties grouped under bold headings and can be reused by other
 * callers. activate builds a modal dialog holding that combo and a value editor, and it rebuilds
 * both the editor and the dialog layout whenever a different property is selected. When the dialog
 * is accepted, the property and value are written into the builder between pause and resume, and
 * then create runs.
 */
package merlin.mv.gui.behaviors;

import static merlin.Intl.intl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

import merlin.builders.ChangeProfilePropActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.property.INamedProp;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class NewChangeProfilePropPnl extends ANewBehaviorActionPnl<ChangeProfilePropActionBuilder> {
    private static final long serialVersionUID = 1L;
    private final MerlinData d_data;
    /**
     * Static holder for the grouped item list that createPropCombo computes, shared by every
     * instance and every call.
     */
    private static final CachedValue<List<Object>> s_cachedComboValues = new CachedValue<>();

    public NewChangeProfilePropPnl(MerlinData md) {
        super();
        d_data = md;

        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }

    /**
     * allowMixed only decides whether the null entry, shown as "<mixed>", is selectable. Group
     * heading strings never pass the filter, because it requires a Prop.
     */
    public static guiComboBox<Object> createPropCombo(boolean allowMixed) {
        Function<Object, String> getName = prop -> {
            if (prop == null)
                return intl("<mixed>");
            else if (prop instanceof INamedProp)
                return ((INamedProp<?>)prop).getDisplayName();
            else
                return prop.toString();
        };
        // A description containing newlines becomes HTML with <br> breaks. A description that
        // replace left unchanged is returned as plain text.
        Function<Object, String> getTooltip = prop -> {
            if (prop instanceof INamedProp) {
                String str = ((INamedProp<?>)prop).getDisplayDesc();
                String replaced = str.replace("\n", "<br>");
                if (replaced != str)
                    return "<html>" + replaced;
                return str;
            }
            return null;
        };

        // Example: properties in groups "Speed" and "Doors" give the list ["Doors", its props
        // sorted by display name ignoring case, "Speed", its props...]. The TreeMap keeps the
        // group names in natural String order.
        List<Object> comboItems = s_cachedComboValues.get(() -> {
            // group the filtered profile properties by their group name
            Map<String, List<Prop<?>>> props = new TreeMap<>();
            for (INamedProp<?> nprop : theUtil.filter(OccProfile.PROFILE_PROPS, INamedProp.class, ChangeProfileProp.PROP_FILTER))
                props.computeIfAbsent(nprop.getGroupDisplayName(), g -> new ArrayList<>()).add((Prop<?>)nprop);

            List<Object> comboList = new ArrayList<>();
            for (Entry<String, List<Prop<?>>> entry : props.entrySet()) {
                Collections.sort(entry.getValue(), (p1, p2) -> getName.apply(p1).compareToIgnoreCase(getName.apply(p2)));
                comboList.add(entry.getKey());
                comboList.addAll(entry.getValue());
            }
            return comboList;
        });

        @SuppressWarnings("unchecked")
        Predicate<Object> allowableChoices = allowMixed ?
                (o -> o == null || o instanceof Prop) :
                (o -> o instanceof Prop);
        final guiComboBox<Object> propCB = guiUtil.newCombo(
                (Object o) -> new Pair<>(getName.apply(o), getTooltip.apply(o)),
                comboItems);
        propCB.setSelectionFilter(allowableChoices);
        // Pins the minimum size to the preferred size so a layout cannot squeeze the combo
        // narrower than its contents.
        propCB.setMinimumSize(propCB.getPreferredSize());

        // Wraps the existing renderer so the labels and tooltips from newCombo are kept. Headings
        // are drawn bold, properties are indented four spaces, and the null mixed entry is left as
        // is.
        final ListCellRenderer<Object> baseRenderer = propCB.getRenderer();
        propCB.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;
            public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus) {
                Component result = baseRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                if (value instanceof String) {
                    result.setFont(result.getFont().deriveFont(Font.BOLD));
                } else if (result instanceof JLabel && value != null) {
                    JLabel lbl = (JLabel)result;
                    lbl.setText("    " + lbl.getText());
                }

                return result;
            }
        });

        return propCB;
    }

    @Override
    public void activate() {
        @SuppressWarnings("unchecked")
        guiComboBox<Object> d_propCB = createPropCombo(false);

        final guiDialog dlg = new guiDialog(guiUtil.getWindow(this), intl("Change Profile Property"),
                9);
        dlg.getButton(1).setText(CREATE);
        // One-element array lets the lambdas below swap the editor, since a captured local
        // variable must be effectively final.
        @SuppressWarnings("rawtypes")
        final IValEditor[] editor = {null};
        Runnable updateEditor = () -> {
            INamedProp<?> nprop = (INamedProp<?>)d_propCB.getSelectedItem();
            // Each run makes a fresh editor. Its value listener revalidates the dialog and repacks
            // it while the dialog is showing, so the dialog size follows the editor.
            @SuppressWarnings("unchecked") final IValEditor<Object> e = (IValEditor<Object>)nprop.newValueEditor(d_data, true).get();
            editor[0] = e;
            e.addValueListener(ev -> {
                dlg.validate();
                if (dlg.isShowing())
                    dlg.pack();
            });
        };

        @SuppressWarnings("unchecked")
        Prop<Object> prop = (Prop<Object>)props().get(ChangeProfileProp.PROFILE_PROP);
        // Selection and value come from the builder before the item listener is attached, so this
        // initial selection does not reset the value to the property's default.
        d_propCB.setSelectedItem(prop);
        updateEditor.run();
        editor[0].setValue(props().get(ChangeProfileProp.VALUE));

        // Rebuilds the pane from scratch: the property row, then a value label sized to a text
        // field's height so it lines up with the editor's first row, then whatever components the
        // editor adds to the grid.
        Runnable updatePnl = () -> {
            guiPanel mainPnl = dlg.getDialogPane();
            mainPnl.removeAll();
            GridBagHelper gb = new GridBagHelper(mainPnl);
            gb.addRow(intl("Property:"), d_propCB, 0, 1.0);
            guiLabel valueLbl = new guiLabel(intl("Value:"));
            valueLbl.setPreferredSize(new Dimension(
                    valueLbl.getPreferredSize().width,
                    (new JTextField()).getPreferredSize().height));
            gb.add(valueLbl, GridBagHelper.Anchor.TOP_LEFT);
            editor[0].add(gb);
            gb.nextRow();
            gb.finalizeRows();

            dlg.validate();
            if (dlg.isShowing()) {
                dlg.pack();
                dlg.repaint();
            }
        };
        // On a new property, the order matters: the editor is replaced and set to prop1.defVal
        // first, because updatePnl lays out whatever editor[0] holds.
        d_propCB.addItemListener(e -> {
            if (e.getStateChange() != ItemEvent.SELECTED)
                return;

            Object newSel = e.getItem();
            @SuppressWarnings("unchecked")
            Prop<Object> prop1 = (Prop<Object>)newSel;
            updateEditor.run();
            editor[0].setValue(prop1.defVal);
            updatePnl.run();
        });

        updatePnl.run();

        // Only a result of 1, the button relabelled CREATE, is taken as acceptance; any other
        // result cancels.
        if (dlg.doModal() != 1) {
            cancel();

        } else {
            // Property and value are set together between pause and resume, so they are applied as
            // a pair.
            props().pause();
            props().set(ChangeProfileProp.PROFILE_PROP, (Prop<?>)d_propCB.getSelectedItem());
            props().set(ChangeProfileProp.VALUE, editor[0].getValue());
            props().resume();

            create();
        }
    }
}
