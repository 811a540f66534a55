/*
 * Builds a RevertProfileProp action for the profile property held in PROFILE_PROP, and passes the
 * superclass a filter that accepts PROFILE_PROP. The builder is valid once that property is set.
 * Its name and must-be-last answers come from a freshly made action.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.RevertProfileProp;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;

public class RevertProfilePropActionBuilder extends ABehaviorActionBuilder
{
  public RevertProfilePropActionBuilder(MerlinData md)
  {
    super(md, Filters.accept(RevertProfileProp.PROFILE_PROP));
  }

  @Override
  public <T> void set(IPropertySet.Prop<T> prop, T val)
  {
    super.set(prop, val);
  }

  @Override
  protected IBehaviorAction create(MerlinData md)
  {
    return new RevertProfileProp<>(get(RevertProfileProp.PROFILE_PROP));
  }

  @Override
  protected void reset()
  {}

  @Override
  public boolean isValid()
  {
    return get(RevertProfileProp.PROFILE_PROP) != null;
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
