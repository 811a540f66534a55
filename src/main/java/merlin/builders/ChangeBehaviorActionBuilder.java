/*
 * Builds a ChangeBehavior action from the distribution currently chosen in the panel given to the
 * constructor. The builder is always valid and has nothing to reset. Its name and its must-be-last
 * flag come from a newly created action, so both follow whatever the panel holds when they are
 * asked for.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.mv.gui.behaviors.NewChangeBehaviorPnl;

public class ChangeBehaviorActionBuilder extends ABehaviorActionBuilder {

   private NewChangeBehaviorPnl d_changeBehaviorPnl;

   public ChangeBehaviorActionBuilder(MerlinData md, NewChangeBehaviorPnl changeBehaviorPnl) {
      super(md);
      d_changeBehaviorPnl = changeBehaviorPnl;
   }

   @Override
   protected IBehaviorAction create(MerlinData md) {
      return new ChangeBehavior(d_changeBehaviorPnl.getDistribution());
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
