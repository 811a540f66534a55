/*
 * Defines a pause behavior whose length is a distributed value stored under the TIME property. It
 * builds on AWaitAction, using the inherited set and get, and adds TIME after the parent's
 * property keys. The display name embeds the wait time's text, so it follows each change made
 * through setWaitTime.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;

import merlin.Intl;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * Represents a pause behavior.
 *
 */
public class Wait extends AWaitAction
{
	static final long serialVersionUID = -7002352485265400649L;
	/**
	 * TIME has a null default; the constructor and setWaitTime both write it.
	 */
	public static final IPropertySet.Prop<IDistributedVal<UnitDouble>> TIME = 
			new IPropertySet.Prop<>("Wait.TIME", null);		
	public static final Set<Object> PROP_TYPES = Sets.appendLHS(AWaitAction.PROP_TYPES, TIME);
	
	public Wait(IDistributedVal<UnitDouble> time)
	{
		set(TIME, time);
	}
	
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
	}
	
	@Override
	public boolean mustBeLast()
	{
		return(false);
	}
	
	@Override
	public boolean isTerminal()
	{
		return(false);
	}
	
	@Override
	public String getName()
	{
		// The stored time's toString form is placed inside the localized "Wait (%s)" pattern.
		String time = getWaitTime().toString();
		return String.format(Intl.intl("Wait (%s)"), time);
	}
	
	@Override
	public void setName(String name)
	{ /* nothing to do */ }
	
	public IDistributedVal<UnitDouble> getWaitTime() { return get(TIME); }
	
	public void setWaitTime(IDistributedVal<UnitDouble> time) { set(TIME, time); }
	
	@Override
	public Set<Object> getPropTypes(int multiplexPolicy)
	{
		return(PROP_TYPES);
	}
}
