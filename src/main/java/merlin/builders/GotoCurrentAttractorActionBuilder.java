/*
 * Builds a GotoCurrentAttractor behavior action by copying every declared public static property
 * of that class from the values this builder holds onto a fresh instance. The builder has no state
 * to reset and is always valid. Its name and must-be-last answers come from a newly created
 * action.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.GotoCurrentAttractor;
import merlin.data.egress.scripting.IBehaviorAction;

import thunderheadeng.util.IPropertySet;

public class GotoCurrentAttractorActionBuilder extends ABehaviorActionBuilder
{
  public GotoCurrentAttractorActionBuilder(MerlinData md)
  {
    super(md);
  }

  @Override
  protected IBehaviorAction create(MerlinData md)
  {
    GotoCurrentAttractor result = new GotoCurrentAttractor();
    IPropertySet.getAllDeclaredPublicStaticProps(GotoCurrentAttractor.class).forEach(prop -> result.set(prop, get(prop)));
    return result;
  }

  @Override
  protected void reset()
  {}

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
