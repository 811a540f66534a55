/*
 * Defines a pause behavior that waits until the end of the egress sequence and adds no settings
 * beyond those of AWaitAction. Unlike Wait, WaitForAssistance and WaitUntil, it reports itself as
 * both terminal and must-be-last.
 */
package merlin.data.egress.scripting;

import java.util.Set;

import merlin.Intl;

/**
 * Represents to wait until the end of the egress sequence.
 *
 */
public class WaitUntilEnd extends AWaitAction
{
	private static final long serialVersionUID = 1L;

	/**
	 * The parent's property keys are reused as they are, since nothing is added.
	 */
	public static final Set<Object> PROP_TYPES = AWaitAction.PROP_TYPES;

	@Override
	public WaitUntilEnd clone()
	{
		WaitUntilEnd clone = (WaitUntilEnd) super.clone();
		return clone;
	}

	@Override
	public WaitUntilEnd getRestoreObj()
	{
		return (WaitUntilEnd) super.getRestoreObj();
	}

	@Override
	public boolean mustBeLast()
	{
		return(true);
	}
		
	@Override
	public boolean isTerminal()
	{
		return(true);
	}
	
	@Override
	public String getName()
	{
		return(Intl.intl("Wait until end"));
	}
	
	@Override
	public void setName(String name)
	{ /* nothing to do */ }
	
	@Override
	public Set<Object> getPropTypes(int multiplexPolicy)
	{
		return(PROP_TYPES);
	}
}
