/*
 * Creates a "go to current trigger" action through a modal dialog rather than through inline
 * sections, so the panel itself holds only the behavior and create sections. activate() seeds
 * three editors from the builder's current props: tracking mode, arrival radius and
 * unreachable-target policy. It then shows the dialog. On confirmation it writes all three values
 * back in one paused group and calls create(). Any other dialog result cancels without changing
 * the props.
 */
package merlin.mv.gui.behaviors;

import java.util.function.Function;

import merlin.Intl;
import merlin.builders.GotoCurrentAttractorActionBuilder;
import merlin.data.egress.scripting.GotoCurrentAttractor;
import merlin.data.property.INamedProp;
import merlin.gui.MerlinValueFields;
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

public class NewGotoCurrentAttractorPnl extends ANewBehaviorActionPnl<GotoCurrentAttractorActionBuilder>
{
    private static final long serialVersionUID = 1L;

    public NewGotoCurrentAttractorPnl()
    {
        super();

        addSection(new BehaviorPnl<GotoCurrentAttractorActionBuilder>());
        addSeparator();
        addSection(new ActionCreatePnl<GotoCurrentAttractorActionBuilder>());
    }

    @Override
    public void activate()
    {
        guiDialog dlg = new guiDialog(guiUtil.getWindow(this), Intl.intl("Goto Current Trigger"), 9);
        // Button 1 is relabelled as the create button, and a doModal() result of 1 is the
        // confirmation tested below.
        dlg.getButton(1).setText(CREATE);

        // Each row label is built from the property's own display name and description, so the
        // labels follow the property definitions.
        Function<INamedProp<?>, guiLabel> lbl = prop -> guiUtil.lblHtml(String.format(Intl.intl("%s:"), prop.getDisplayName()), prop.getDisplayDesc());

        guiComboBox<GotoCurrentAttractor.Tracking> trackingCombo = guiUtil.newEnumCombo(GotoCurrentAttractor.Tracking.class);
        // The field starts at 0.0 metres with DoubleVR.above(0.0, true) as its allowed range; the
        // builder's stored radius replaces the 0.0 a few lines down.
        ValueField<UnitDouble> arrivalRadiusFld = MerlinValueFields.udFld(0.0, DoubleVR.above(0.0, true), SI.METER, 0);
        guiComboBox<GotoCurrentAttractor.TargetUnreachable> unreachableCombo = guiUtil.newEnumCombo(GotoCurrentAttractor.TargetUnreachable.class);

        // Seeding from props() means that reopening the dialog shows the builder's current values
        // rather than defaults.
        trackingCombo.setSelectedItem(props().get(GotoCurrentAttractor.PROP_TRACKING));
        arrivalRadiusFld.setTypedValue(props().get(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS));
        unreachableCombo.setSelectedItem(props().get(GotoCurrentAttractor.PROP_UNREACHABLE));

        guiPanel mainPnl = dlg.getDialogPane();

        GridBagHelper gb = new GridBagHelper(mainPnl);
        gb.addRow(lbl.apply(GotoCurrentAttractor.PROP_TRACKING), trackingCombo, 1.0);
        gb.addRow(lbl.apply(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS), arrivalRadiusFld, 1.0);
        gb.addRow(lbl.apply(GotoCurrentAttractor.PROP_UNREACHABLE), unreachableCombo, 1.0);
        gb.finalizeRows();

        // Closing the dialog or choosing any button other than 1 cancels, leaving the builder
        // untouched.
        if (dlg.doModal() != 1)
        {
            cancel();
            return;
        }

        // pause() and resume() bracket the three set calls so the values are written as one group;
        // any new property set belongs between them.
        props().pause();
        props().set(GotoCurrentAttractor.PROP_TRACKING, (GotoCurrentAttractor.Tracking)trackingCombo.getSelectedItem());
        props().set(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS, (UnitDouble)arrivalRadiusFld.getValue());
        props().set(GotoCurrentAttractor.PROP_UNREACHABLE, (GotoCurrentAttractor.TargetUnreachable)unreachableCombo.getSelectedItem());
        props().resume();

        // create() runs after resume(), so the builder already holds all three dialog values.
        create();
    }
}
