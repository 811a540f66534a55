/*
 * Produces GotoOcc behavior actions: create makes a new GotoOcc and sets each of its declared
 * public static properties to the value this builder holds for it. Reset does nothing, isValid is
 * always true, and getName and mustBeLast each build a throwaway action to ask.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.egress.scripting.IBehaviorAction;

import thunderheadeng.util.IPropertySet;

public class GotoOccActionBuilder extends ABehaviorActionBuilder
{
  public GotoOccActionBuilder(MerlinData md)
  {
    super(md);
  }

  @Override
  protected IBehaviorAction create(MerlinData md)
  {
    GotoOcc result = new GotoOcc();
    IPropertySet.getAllDeclaredPublicStaticProps(GotoOcc.class).forEach(prop -> result.set(prop, get(prop)));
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
