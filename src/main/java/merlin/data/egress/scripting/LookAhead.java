/*
 * Defines a behavior action with no settings that makes an occupant look ahead. Its only listed
 * property is NAME, and that is read-only: getName returns a fixed localized label, and setName,
 * and setProperty with NAME, discard the value. With no per-instance state, any two instances of
 * the class compare equal, and restoring from a snapshot has nothing to copy.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;

/**
 * Causes the occupant to look ahead.
 *
 */
public class LookAhead extends AMerlinObj implements IBehaviorAction
{

	private static final long serialVersionUID = 1L;
	
	/**
	 * PROP_TYPES holds only the NAME key, and getPropTypes returns this same set whatever
	 * multiplex policy is asked for.
	 */
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(
			NamedMerlinObj.NAME);;
	public static final List<IPropertySet.Prop<?>> ALL_PROPS =
		IPropertySet.getAllDeclaredPublicStaticProps(LookAhead.class);;
	
	@Override
	public boolean surrogateEquals(Object comparable)
	{
		return (comparable == this) ||
		       ((comparable != null) && (comparable.getClass().equals(getClass())));
	}
	
	@Override
	public LookAhead clone()
	{
		LookAhead clone = (LookAhead) super.clone();

		return(clone);
	}
	
	@Override
	public LookAhead getRestoreObj()
	{
		return(clone());
	}
	
	@Override
	public void restoreFrom(Object obj)
	{
		// Nothing to do...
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
	public boolean isImmediate()
	{
		return(true);
	}

	@Override
	public String getName()
	{
		return(Intl.intl("Look ahead"));
	}
	
	@Override
	public void setName(String name)
	{ /* nothing to do */ }

	@Override
	public boolean isSetNameSupported()
	{
		return false;
	}

	@Override
	public Set<Object> getPropTypes(int multiplexPolicy)
	{
		return PROP_TYPES;
	}
	
	@Override
	public Object getProperty(Object property)
	{
		// The key is matched by identity against NAME, and any other key yields NOT_SUPPORTED.
		if(property == NamedMerlinObj.NAME)
			return getName();
		else
			return ICompElement.NOT_SUPPORTED;
	}

	@Override
	public <T> void setProperty(Object property, T value)
	{
		// A name write is routed to setName, which ignores it, so the value is accepted and
		// dropped.
		if(property == NamedMerlinObj.NAME)
			setName((String) value);
	}

}
