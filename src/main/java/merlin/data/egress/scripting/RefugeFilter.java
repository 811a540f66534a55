/*
 * Defines a single shared room filter that accepts a room only when its occupant tags contain the
 * name of the predefined SAFE tag. The constructor is private, and readResolve turns any
 * deserialized copy back into INSTANCE. Combining it with another RefugeFilter through and or or
 * returns this filter unchanged, since both sides apply the same test; any other predicate falls
 * through to APredicate.
 */
package merlin.data.egress.scripting;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.PredefTags;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.util.APredicate;

/**
 * A filter for rooms that represent a "refuge" (safe place).
 *
 */
public class RefugeFilter extends APredicate<IEgressOccupiable> implements GotoRooms.IFilter, Serializable
{
	private static final long serialVersionUID = 1L;

	public static final RefugeFilter INSTANCE = new RefugeFilter();

	private RefugeFilter() { }

	@Override
	public String getName()
	{
		return Intl.intl("Refuge");
	}

	@Override
	public boolean isTerminal()
	{
		return true;
	}

	@Override
	public boolean test(IEgressOccupiable t)
	{
		return(t.getOccTags().contains(PredefTags.SAFE.name));
	}

	private Object readResolve() throws ObjectStreamException
	{
		return(INSTANCE);
	}

	@Override
	public Predicate<IEgressOccupiable> and(Predicate<? super IEgressOccupiable> other)
	{
		if(other instanceof RefugeFilter)
		{
			return(this);
		}
		return super.and(other);
	}

	@Override
	public Predicate<IEgressOccupiable> or(Predicate<? super IEgressOccupiable> other)
	{
		if(other instanceof RefugeFilter)
		{
			return(this);
		}
		return super.or(other);
	}
}
