/*
 * Creates LookAt behavior actions whose declared public static properties are filled from the
 * matching values stored on this builder.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.LookAt;

import thunderheadeng.util.IPropertySet;

public class LookAtActionBuilder extends ABehaviorActionBuilder
{
  public LookAtActionBuilder(MerlinData md)
  {
    super(md);
  }

  @Override
  protected IBehaviorAction create(MerlinData md)
  {
    LookAt result = new LookAt();
    IPropertySet.getAllDeclaredPublicStaticProps(LookAt.class).forEach(prop -> result.set(prop, get(prop)));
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
    // Builds a full action just to read its name, so the name follows the builder's current
    // property values.
    return create(md).getName();
  }

  @Override
  protected boolean mustBeLast(MerlinData md)
  {
    return create(md).mustBeLast();
  }
}
