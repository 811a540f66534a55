/*
 * Creates a go-to-occupant action through a modal dialog. activate() builds seven editors: tag
 * logic, tags, distance preference, tracking, arrival radius, the policy for when no occupant is
 * found, and the policy for an unreachable target. It seeds all seven from the builder's current
 * props. Tag logic and tags are laid out side by side in a single row. If the dialog returns 1,
 * all seven values are written back inside a pause()/resume() pair and create() runs. Any other
 * result cancels, leaving the builder unchanged.
 */
package merlin.mv.gui.behaviors;

import java.util.Set;
import java.util.function.Function;

import merlin.Intl;
import merlin.builders.GotoOccActionBuilder;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.property.INamedProp;
import merlin.gui.MerlinValueFields;
import merlin.gui.TagsField;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

public class NewGotoOccPanel extends ANewBehaviorActionPnl<GotoOccActionBuilder>
{
    private static final long serialVersionUID = 1L;

    public NewGotoOccPanel()
    {
        super();

        addSection(new BehaviorPnl<GotoOccActionBuilder>());
        addSeparator();
        addSection(new ActionCreatePnl<GotoOccActionBuilder>());
    }

    @Override
    public void activate()
    {
        guiDialog dlg = new guiDialog(guiUtil.getWindow(this), Intl.intl("Goto Occupant"), 9);
        // Button 1 is relabelled as the create button, and a doModal() result of 1 below is the
        // only path that writes the props.
        dlg.getButton(1).setText(CREATE);

        // Row labels are built from each property's display name and description, so renaming a
        // property changes its label here too.
        Function<INamedProp<?>, guiLabel> lbl = prop -> guiUtil.lblHtml(String.format(Intl.intl("%s:"), prop.getDisplayName()), prop.getDisplayDesc());

        // The combo lists every TagLogic value, each shown as an HTML label built from its name
        // and description.
        guiComboBox<GotoOcc.TagLogic> tagLogicCombo = guiUtil.newCombo((tl -> guiUtil.encodeToHtmlLabel(tl.name, tl.desc)), GotoOcc.TagLogic.values());
        TagsField tagsFld = new TagsField();
        // The tags field is set to reject a null value, so what is written to PROP_TAGS below
        // comes from an accepted entry.
        tagsFld.setNullAllowed(false);
        tagsFld.setColumns(10);
        guiComboBox<GotoOcc.DistancePref> distPrefCombo = guiUtil.newEnumCombo(GotoOcc.DistancePref.class);
        guiComboBox<GotoOcc.Tracking> trackingCombo = guiUtil.newEnumCombo(GotoOcc.Tracking.class);
        // The radius starts at 0.0 metres with DoubleVR.above(0.0, true) as its range; the stored
        // builder value then replaces it.
        ValueField<UnitDouble> arrivalRadiusFld = MerlinValueFields.udFld(0.0, DoubleVR.above(0.0, true), SI.METER, 0);
        guiComboBox<GotoOcc.TargetNotFound> noOccs = guiUtil.newEnumCombo(GotoOcc.TargetNotFound.class);
        guiComboBox<GotoOcc.TargetUnreachable> unreachable = guiUtil.newEnumCombo(GotoOcc.TargetUnreachable.class);

        // Seeding every editor from props() makes reopening the dialog show the builder's current
        // choices.
        tagLogicCombo.setSelectedItem(props().get(GotoOcc.PROP_TAG_LOGIC));
        tagsFld.setTypedValue(props().get(GotoOcc.PROP_TAGS));
        distPrefCombo.setSelectedItem(props().get(GotoOcc.PROP_DIST_PREF));
        trackingCombo.setSelectedItem(props().get(GotoOcc.PROP_TRACKING));
        arrivalRadiusFld.setTypedValue(props().get(GotoOcc.PROP_ARRIVAL_RADIUS));
        noOccs.setSelectedItem(props().get(GotoOcc.PROP_NO_OCCUPANTS));
        unreachable.setSelectedItem(props().get(GotoOcc.PROP_UNREACHABLE));

        // Tag logic and tags share a nested panel, so both appear in one row under the Tags label.
        guiPanel tagsComponents = new guiPanel();
        GridBagHelper gb = new GridBagHelper(tagsComponents);
        gb.addRow(tagLogicCombo, tagsFld, 1.0);

        guiPanel mainPnl = dlg.getDialogPane();

        GridBagHelper gb1 = new GridBagHelper(mainPnl);
        gb1.addRow(lbl.apply(GotoOcc.PROP_TAGS), tagsComponents, 1.0);
        gb1.addRow(lbl.apply(GotoOcc.PROP_DIST_PREF), distPrefCombo, 1.0);
        gb1.addRow(lbl.apply(GotoOcc.PROP_TRACKING), trackingCombo, 1.0);
        gb1.addRow(lbl.apply(GotoOcc.PROP_ARRIVAL_RADIUS), arrivalRadiusFld, 1.0);
        gb1.addRow(lbl.apply(GotoOcc.PROP_NO_OCCUPANTS), noOccs, 1.0);
        gb1.addRow(lbl.apply(GotoOcc.PROP_UNREACHABLE), unreachable, 1.0);
        gb1.finalizeRows();

        // Closing the dialog or pressing any button other than 1 cancels without touching props.
        if (dlg.doModal() != 1)
        {
            cancel();
            return;
        }

        // pause() and resume() bracket the seven set calls so the values are written as one group;
        // any added property set belongs between them.
        props().pause();
        props().set(GotoOcc.PROP_TAG_LOGIC, (GotoOcc.TagLogic)tagLogicCombo.getSelectedItem());
        // The value is cast to a raw Set to match PROP_TAGS; no element type is checked here.
        props().set(GotoOcc.PROP_TAGS, (Set)tagsFld.getValue());
        props().set(GotoOcc.PROP_DIST_PREF, (GotoOcc.DistancePref)distPrefCombo.getSelectedItem());
        props().set(GotoOcc.PROP_TRACKING, (GotoOcc.Tracking)trackingCombo.getSelectedItem());
        props().set(GotoOcc.PROP_ARRIVAL_RADIUS, (UnitDouble)arrivalRadiusFld.getValue());
        props().set(GotoOcc.PROP_NO_OCCUPANTS, (GotoOcc.TargetNotFound)noOccs.getSelectedItem());
        props().set(GotoOcc.PROP_UNREACHABLE, (GotoOcc.TargetUnreachable)unreachable.getSelectedItem());
        props().resume();

        // create() runs only after resume(), so the builder already holds all seven values.
        create();
    }
}
