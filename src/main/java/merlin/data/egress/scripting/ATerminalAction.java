package merlin.data.egress.scripting;

import java.util.Set;

import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.Sets;

/**
 * Behavior action without state that ends the behavior: it must be the last action, and its name
 * is fixed.
 */
public abstract class ATerminalAction extends AMerlinObj implements IBehaviorAction
{
	private static final long serialVersionUID = 1L;

	/**
	 * Name is the only property, and it is read-only because setName ignores its argument.
	 */
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NamedMerlinObj.NAME);

	/** Any other action of the same class is equal: the action has no state. */
	@Override
	public boolean surrogateEquals(Object comparable)
	{
		// Equality is decided by class alone. Two instances of one subclass are always equal.
		return comparable == this || (comparable != null && comparable.getClass().equals(getClass()));
	}

	@Override
	public ATerminalAction clone()
	{
		return (ATerminalAction) super.clone();
	}

	@Override
	public ATerminalAction getRestoreObj()
	{
		// There is no state, so restoreFrom has nothing to copy back from this clone.
		return clone();
	}

	@Override
	public void restoreFrom(Object obj)
	{
		// no state
	}

	@Override
	public boolean mustBeLast()
	{
		return true;
	}

	@Override
	public boolean isTerminal()
	{
		return true;
	}

	@Override
	public boolean isImmediate()
	{
		return true;
	}

	@Override
	public void setName(String name)
	{ /* the name is fixed */ }

	@Override
	public boolean isSetNameSupported()
	{
		return false;
	}

	@Override
	public Set<Object> getPropTypes(int options)
	{
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object property)
	{
		if (property == NamedMerlinObj.NAME)
			return getName();
		// Every property other than the name is reported as unsupported.
		return ICompElement.NOT_SUPPORTED;
	}

	@Override
	public <T> void setProperty(Object property, T value)
	{
		// This has no effect, because setName ignores the name.
		if (property == NamedMerlinObj.NAME)
			setName((String) value);
	}
}
