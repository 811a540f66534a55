/*
 * Builder for AbandonOccTargets actions. create copies the builder's WHICH property into a new
 * action, and getName and mustBeLast each build a throwaway action to ask, so their answers follow
 * the current WHICH value. Every state counts as valid, and reset has nothing to clear.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.AbandonOccTargets;

public class AbandonOccTargetActionBuilder
    extends ABehaviorActionBuilder
{
    public AbandonOccTargetActionBuilder(MerlinData md)
    {
        super(md);
    }

    @Override
    protected AbandonOccTargets create(MerlinData md)
    {
        AbandonOccTargets aol = new AbandonOccTargets();
        aol.set(AbandonOccTargets.WHICH,
            get(AbandonOccTargets.WHICH));
        return aol;
    }

    @Override
    protected void reset()
    {
    }

    @Override
    public boolean isValid()
    {
        return true;
    }
    
    @Override
    protected String getName(MerlinData md)
    {
        return create(md).getName();
    }
    
    @Override
    protected boolean mustBeLast(MerlinData md)
    {
        return create(md).mustBeLast();
    }
}
