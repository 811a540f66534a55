/*
 * Builds the editor for an action that switches occupants to behaviors drawn from a distribution.
 * The inner BehaviorDistributionPnl creates the DistributionEditor and stores it in the outer
 * field. That field is therefore set only once the constructor has added that section, and
 * updateFromProps, activate and getDistribution all depend on it. activate runs the distribution
 * edit and ends in create or cancel, and getDistribution returns the edited urn.
 */
package merlin.mv.gui.behaviors;

import static merlin.Intl.intl;

import java.util.Collections;

import merlin.builders.ChangeBehaviorActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.util.stat.IUrn;

public class NewChangeBehaviorPnl extends ANewBehaviorActionPnl<ChangeBehaviorActionBuilder> {
    private static final long serialVersionUID = 1L;
    /**
     * Assigned by the inner panel's constructor, not here, and null until that section is
     * constructed.
     */
    private DistributionEditor<Behavior> d_behaviorDistEd;

    public NewChangeBehaviorPnl(MerlinData md) {
        super();

        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new BehaviorDistributionPnl(md));
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }

    @Override
    public void activate() {
        // A true result from editValue creates the action, and any other result cancels it.
        if (d_behaviorDistEd.editValue())
            create();
        else
            cancel();
    }

    @Override
    protected void updateFromProps(ChangeBehaviorActionBuilder props) {
        // Offers the model's NO_CHANGE behavior as an extra choice, and the refresh afterwards
        // makes that choice appear in the list.
        d_behaviorDistEd.setExtraObjs((MerlinData data) -> Collections.singleton(data.behaviors.NO_CHANGE));
        d_behaviorDistEd.updateAvailable();
    }

    /**
     * Non-static inner class, because it must assign the outer panel's editor field.
     */
    public class BehaviorDistributionPnl extends APropEditPanel<ChangeBehaviorActionBuilder> {
        private static final long serialVersionUID = 1L;
        public BehaviorDistributionPnl(MerlinData md) {
            super();

            d_behaviorDistEd = new DistributionEditor<>(md, intl("Target Behaviors"), md.behaviors,
                    Behavior.class, null);
            d_behaviorDistEd.setButtonLabel(1, CREATE);

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(intl("Target Behaviors:"), d_behaviorDistEd);
        }
    }
    public IUrn<Behavior> getDistribution() { return d_behaviorDistEd.getValue(); }
}
