/*
 * Defines a pause behavior that lasts until a time given by a wait source stored under
 * TIME_SOURCE. It adds TIME_SOURCE after AWaitAction's property keys and exposes it through
 * getSource and setSource. The display name formats the current source with guiWaitSrcUtil.format,
 * passing false, so it follows each setSource call.
 */
package merlin.data.egress.scripting;

import java.util.Set;

import merlin.Intl;
import merlin.data.INamed;
import merlin.mv.gui.behaviors.guiWaitSrcUtil;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;

/**
 * Represents a pause until the time given by a wait source.
 *
 */
public class WaitUntil extends AWaitAction implements INamed
{
	static final long serialVersionUID = 1;
	
	@SuppressWarnings("unchecked")
	public static final IPropertySet.Prop<IWaitUntilSrc> TIME_SOURCE = 
			new IPropertySet.Prop<>("WaitUntil.TIME_SOURCE", null);
	
	public static final Set<Object> PROP_TYPES = Sets.appendLHS(AWaitAction.PROP_TYPES, TIME_SOURCE);
	
	public WaitUntil(IWaitUntilSrc time)
	{
		set(TIME_SOURCE, time);
	}
	
	@Override
	public String getName()
	{
		return String.format(Intl.intl("Wait Until (%s)"), guiWaitSrcUtil.format(get(TIME_SOURCE), false));
	}
	
	@Override
	public void setName(String name)
	{ /* nothing to do */ }
	
	public void setSource(IWaitUntilSrc waitTime) { set(TIME_SOURCE, waitTime); }
	
	public IWaitUntilSrc getSource() { return get(TIME_SOURCE); }

	@Override
	public WaitUntil getRestoreObj()
	{
		return (WaitUntil) super.getRestoreObj();
	}

	@Override
	public Set<Object> getPropTypes(int multiplexPolicy)
	{
		return PROP_TYPES;
	}

	@Override
	public boolean mustBeLast()
	{
		return (false);
	}

	@Override
	public boolean isTerminal()
	{
		return (false);
	}
}
