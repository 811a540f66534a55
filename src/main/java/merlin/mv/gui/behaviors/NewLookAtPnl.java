/*
 * Creates a look-at action through a modal dialog instead of inline fields. activate builds three
 * controls: a tag-logic combo, a tags field and a distance-preference combo. Each is seeded from
 * the builder's current properties. If the user confirms, the three values are written back
 * together and the action is created. Any other dialog result cancels.
 */
package merlin.mv.gui.behaviors;

import java.util.Set;
import java.util.function.Function;

import merlin.Intl;
import merlin.builders.LookAtActionBuilder;
import merlin.data.egress.scripting.LookAt;
import merlin.data.property.INamedProp;
import merlin.gui.TagsField;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

public class NewLookAtPnl extends ANewBehaviorActionPnl<LookAtActionBuilder>
{

    private static final long serialVersionUID = 1L;

    public NewLookAtPnl()
    {
        super();

        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }

    @Override
    public void activate()
    {
        // Button 1 is relabelled Create, and a doModal result of 1 is treated as confirmation
        // below.
        final guiDialog dlg = new guiDialog(guiUtil.getWindow(this), Intl.intl("Look At"), 9);
        dlg.getButton(1).setText(CREATE);

        // Each property label shows the localized "Name:" text, with the property's description
        // attached through lblHtml.
        final Function<INamedProp<?>, guiLabel> lbl = (prop) -> guiUtil.lblHtml(String.format(Intl.intl("%s:"), prop.getDisplayName()), prop.getDisplayDesc());

        // Each tag-logic choice is shown as an HTML label built from its name and description.
        final guiComboBox<LookAt.TagLogic> tagLogicCombo = guiUtil.newCombo(o -> guiUtil.encodeToHtmlLabel(o.name, o.desc), LookAt.TagLogic.values());
        final TagsField tagsFld = new TagsField();
        // The tags field is set to reject null, so the value read after confirmation is not null.
        tagsFld.setNullAllowed(false);
        tagsFld.setColumns(10);

        final guiComboBox<LookAt.DistancePref> distPrefCombo = guiUtil.newEnumCombo(LookAt.DistancePref.class);

        // Seeding from the current properties means reopening the dialog shows the earlier choices
        // rather than defaults.
        tagLogicCombo.setSelectedItem(props().get(LookAt.PROP_TAG_LOGIC));
        tagsFld.setTypedValue((Set) props().get(LookAt.PROP_TAGS));
        distPrefCombo.setSelectedItem(props().get(LookAt.PROP_DIST_PREF));

        final guiPanel tagsComponents = new guiPanel();
        GridBagHelper gb = new GridBagHelper(tagsComponents);
        gb.addRow(tagLogicCombo, tagsFld, 1.0);

        final guiPanel mainPnl = dlg.getDialogPane();
        gb = new GridBagHelper(mainPnl);
        gb.addRow(lbl.apply(LookAt.PROP_TAGS), tagsComponents, 1.0);
        gb.addRow(lbl.apply(LookAt.PROP_DIST_PREF), distPrefCombo, 1.0);
        gb.finalizeRows();

        // show the dialog
        if (dlg.doModal() != 1) {
            // If the dialog is closed without Create, the new action is cancelled and the
            // builder's properties are left unchanged.
            cancel();
            return;
        }

        // The three sets are bracketed by pause and resume so they are applied as one batch
        // instead of three separate changes.
        props().pause();
        props().set(LookAt.PROP_TAG_LOGIC, (LookAt.TagLogic) tagLogicCombo.getSelectedItem());
        props().set(LookAt.PROP_TAGS, (Set) tagsFld.getValue());
        props().set(LookAt.PROP_DIST_PREF, (LookAt.DistancePref) distPrefCombo.getSelectedItem());
        props().resume();

        // The action is created only after all three properties hold the dialog's values.
        create();
    }
}
