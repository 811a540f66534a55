/*
 * Builds a ChangeProfile action from the distribution currently chosen in the panel given to the
 * constructor. The builder is always valid and has nothing to reset. Its name and its must-be-last
 * flag are read from a newly created action, so both reflect the panel's selection at the moment
 * of the call.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.mv.gui.behaviors.NewChangeProfilePnl;

public class ChangeProfileActionBuilder extends ABehaviorActionBuilder {

    private NewChangeProfilePnl d_changeProfilePnl;

    public ChangeProfileActionBuilder(MerlinData md, NewChangeProfilePnl changeProfilePnl) {
        super(md);
        d_changeProfilePnl = changeProfilePnl;

    }

    @Override
    protected IBehaviorAction create(MerlinData md) {
        return new ChangeProfile(d_changeProfilePnl.getDistribution());
    }

    @Override
    protected void reset() {
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    protected String getName(MerlinData md) {
        return create(md).getName();
    }

    @Override
    protected boolean mustBeLast(MerlinData md) {
        return create(md).mustBeLast();
    }

}
