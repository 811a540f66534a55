package merlin.events;

import java.util.Collections;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * <p>
 * A base class which indicates that this event is not intended to modify the
 * model.
 * 
 * <p>
 * Each instance is stored so that all non modifying events ever created can be
 * inquired about.
 * 
 * <p>
 * <b>Note: because NonModifyingEvent instances are stored permanently, they
 * should be used very sparingly.</b>
 */
@SuppressWarnings("serial")
public class NonModifyingEvent
{
    /**
     * Stores all NonModifyingEvent instances ever created, so they can be
     * checked against.
     */
    private static final Set<Object> ALL = Collections
            .synchronizedSet( new LinkedIdentityHashSet<Object>() );

    /**
     * Instantiates a non modifying event.
     */
    public NonModifyingEvent()
    {
        // With no id, equality and hashing fall back to identity, so every such instance is
        // distinct.
        this( null );
    }

    /**
     * Instantiates a non modifying event.
     * 
     * @param id
     *            drives equality
     */
    public NonModifyingEvent( String id )
    {
        // Registered before the id is set; the set is identity based, so equal-id events are all
        // kept and none is ever removed.
        ALL.add( this );
        d_id = id;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Must agree with equals: two events with the same non-null id hash alike.
        return d_id != null ? d_id.hashCode() : super.hashCode();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj == this )
            return true;
        if( !( obj instanceof NonModifyingEvent ) )
            return false;
        NonModifyingEvent evt = (NonModifyingEvent)obj;
        // An event with a null id equals only itself, even if the other event has an id; equality
        // is not symmetric when one id is null and the other is not.
        return d_id != null ? d_id.equals( evt.d_id ) : super.equals( obj );
    }

    /**
     * The identifier which drives equality between two events when it is
     * non-null.
     */
    private final String d_id;

    /**
     * Gets all NonModifyingEvent instances ever created.
     * 
     * @return that set
     */
    public static Set<Object> getAll()
    {
        // The live synchronized set is returned; iterating it needs a lock on the set itself.
        return ALL;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        if( d_id != null )
            return d_id;
        return super.toString();
    }

}
