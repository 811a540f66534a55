/*
 * Builds the editor for an action that switches occupants to profiles drawn from a distribution of
 * occupant profiles. ProfileDistributionPnl constructs the DistributionEditor and hands it to the
 * outer field, so every other member depends on the constructor having added that section.
 * updateFromProps adds a NO_CHANGE profile to the choices. activate runs the edit and calls create
 * or cancel, and getDistribution returns the result.
 */
package merlin.mv.gui.behaviors;

import static merlin.Intl.intl;

import java.util.Collections;

import merlin.builders.ChangeProfileActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.util.stat.IUrn;

public class NewChangeProfilePnl extends ANewBehaviorActionPnl<ChangeProfileActionBuilder> {
    private static final long serialVersionUID = 1L;
    /**
     * Set from inside ProfileDistributionPnl's constructor and null before that section exists.
     */
    private DistributionEditor<OccProfile> d_profileDistEd;

    public NewChangeProfilePnl(MerlinData md) {
        super();

        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new ProfileDistributionPnl(md));
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }

    @Override
    protected void updateFromProps(ChangeProfileActionBuilder props) {
        // Adds the data's NO_CHANGE profile to the available profiles, then refreshes the list so
        // it is shown.
        d_profileDistEd.setExtraObjs((MerlinData data) -> Collections.singleton(data.profiles.NO_CHANGE));
        d_profileDistEd.updateAvailable();
    }

    @Override
    public void activate() {
        // Accepting the edit (a true result) creates the action, and anything else cancels it.
        if (d_profileDistEd.editValue())
            create();
        else
            cancel();
    }


    /**
     * Inner, non-static class, so its constructor can write the outer d_profileDistEd.
     */
    public class ProfileDistributionPnl extends APropEditPanel<ChangeProfileActionBuilder> {

        private static final long serialVersionUID = 1L;

        public ProfileDistributionPnl(MerlinData md) {
            super();

            d_profileDistEd = new DistributionEditor<>(md, intl("Target Profiles"), md.profiles,
                    OccProfile.class, null);
            d_profileDistEd.setButtonLabel(1, CREATE);

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(intl("Target Profiles:"), d_profileDistEd);
        }
    }
    public IUrn<OccProfile> getDistribution() { return d_profileDistEd.getValue(); }
}
