/*
 * Defines a behavior action that resets an occupant's value for one profile property, chosen under
 * PROFILE_PROP. It shares that key and its filter with ChangeProfileProp and keeps the chosen Prop
 * in a PropertySet, read and written through get and set or through getProperty and setProperty.
 * Serialization writes only the Prop's key, and reading looks the Prop up again in
 * OccProfile.PROFILE_PROPS_MAP, so the Prop object is not written to the stream. The name is
 * read-only and derived from the chosen Prop.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.INamedProp;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;

/**
 * Resets the occupant's value for a {@link merlin.data.property.INamedProp INamedProp}.  
 * 
 */
public class RevertProfileProp<ValT> extends NamedMerlinObj implements IBehaviorAction, ISurrogate
{
	private static final long serialVersionUID = 1L;
	public static final Predicate<INamedProp> PROP_FILTER = ChangeProfileProp.PROP_FILTER;
	public static final IPropertySet.Prop<IPropertySet.Prop<?>> PROFILE_PROP = 
			ChangeProfileProp.PROFILE_PROP;
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NamedMerlinObj.NAME, PROFILE_PROP); 
	public static final List<IPropertySet.Prop<?>> ALL_PROPS =
		IPropertySet.getAllDeclaredPublicStaticProps(RevertProfileProp.class);
	
	/**
	 * Holds the chosen Prop under PROFILE_PROP; while writeObject runs it holds that Prop's key
	 * instead.
	 */
	private PropertySet d_props = new PropertySet();

	public RevertProfileProp(IPropertySet.Prop<ValT> prop)
	{
		set(PROFILE_PROP, prop);
	}

	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		IPropertySet.Prop<?> prop = (IPropertySet.Prop<?>) d_props.get(PROFILE_PROP);
		
		try
		{
			// Temporarily store only the property's key under a key-only property, so the
			// property object itself is not serialized; readObject maps the key back
			// through OccProfile.PROFILE_PROPS_MAP.
			d_props.set(new IPropertySet.Prop<Object>(PROFILE_PROP.key, null), prop.key);
			oos.defaultWriteObject();
		}
		finally
		{
			// The finally block puts the real Prop back under PROFILE_PROP even when writing
			// throws, so the live object ends as it started.
			d_props.setIfNotDefault(PROFILE_PROP, prop);
		}
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream iis) throws ClassNotFoundException, IOException
	{
		iis.defaultReadObject();

		// A key-only Prop with PROFILE_PROP's key reads the raw key that writeObject stored, and
		// its entry is removed so the key never stands in for the Prop.
		IPropertySet.Prop<Object> tprop = new IPropertySet.Prop<>(PROFILE_PROP.key, null), prop;
		Object propKey = d_props.get(tprop);
		
		d_props.remove(tprop);
		
		// A null key leaves PROFILE_PROP unset; a key absent from PROFILE_PROPS_MAP trips the
		// assertion when assertions are on and otherwise also leaves it unset.
		if(propKey != null)
		{
			prop = (IPropertySet.Prop<Object>) OccProfile.PROFILE_PROPS_MAP.get(propKey);
			
			assert prop != null;
			
			if(prop != null)
				d_props.setIfNotDefault(PROFILE_PROP, prop);
		}
	}

	@Override
	public Object getRestoreObj()
	{
		return(clone());
	}

	@Override
	public Object clone()
	{
		RevertProfileProp<?> cpp = (RevertProfileProp<?>) super.clone();
		// The property set is cloned so the copy gets its own container, and later set calls on it
		// leave this instance unchanged.
		cpp.d_props = d_props.clone();
		return(cpp);
	}

	@Override
	public void restoreFrom(Object obj)
	{
		if(!(obj instanceof RevertProfileProp<?>))
			return;
		
		RevertProfileProp<?> changeProfile = (RevertProfileProp<?>) obj;
		
		pauseUpdates();
		// Every declared Prop, PROFILE_PROP included, is copied from the snapshot while updates
		// are paused.
		for(IPropertySet.Prop prop: ALL_PROPS)
			d_props.setIfNotDefault(prop, changeProfile.d_props.get(prop));
		resumeUpdates();
	}
	
	public IPropertySet.Prop<?> getProp()
	{
		return get(PROFILE_PROP);
	}

	@Override
	public void setName(String name)
	{ /* not supported */ }

	@Override
	public boolean isSetNameSupported()
	{
		return false;
	}
	
	@Override
	public String getName()
	{		
		IPropertySet.Prop<?> prop = get(PROFILE_PROP);
		
		// An INamedProp gives "Reset <display name>", any other Prop a generic label, and no Prop
		// "<invalid>".
		if(prop instanceof INamedProp)
			return String.format(Intl.intl("Reset <%s>"), ((INamedProp) prop).getDisplayName());
		else if(prop != null)
			return Intl.intl("Reset Profile Property");
		else
			return Intl.intl("<invalid>");
	}

	@Override
	public Set<Object> getPropTypes(int multiplexPolicy)
	{
		return PROP_TYPES;
	}
	
	@Override
	public <T> void setProperty(Object property, T value)
	{
		if(property == NamedMerlinObj.NAME)
			setName((String) value);
		else if(property instanceof IPropertySet.Prop<?>)
			set((IPropertySet.Prop<T>) property, value);
	}

	@Override
	public Object getProperty(Object property)
	{
		if(property == NamedMerlinObj.NAME)
			return getName();
		else if(property instanceof IPropertySet.Prop<?>)
			return get((IPropertySet.Prop<?>) property);
		else
			return ICompElement.NOT_SUPPORTED;
	}

	public <T> void set(IPropertySet.Prop<T> prop, T value)
	{
		if (Objects.equals(getProp(prop), value))
			return;
		
		// Otherwise the value is stored with setIfNotDefault and the change event names the Prop.
		d_props.setIfNotDefault(prop, value);
		changedEvt(prop);
	}
		
	public <T> T get(IPropertySet.Prop<T> prop)
	{
		return (T) d_props.get(prop);
	}

	@Override
	public boolean mustBeLast()
	{
		return false;
	}

	@Override
	public boolean isTerminal()
	{
		return false;
	}
	
	@Override
	public boolean isImmediate()
	{
		return true;
	}

	@Override
	public boolean surrogateEquals(Object comparable)
	{
		if(comparable == this)
		{
			return true;
		}
		else if((comparable != null) && (getClass() == comparable.getClass()))
		{
			RevertProfileProp<?> comparableBehavior = (RevertProfileProp<?>)comparable;

			// Two actions are equal when they are of the same class and hold the very same Prop
			// instance.
			return (get(PROFILE_PROP) == comparableBehavior.get(PROFILE_PROP));
		}
		else
		{
			return false;
		}
	}
}
