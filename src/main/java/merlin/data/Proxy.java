package merlin.data;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Wraps an ICompElement and forwards calls directly to the underlying object.
 * 
 * Proxies also have the "enabled" property which enables or disables them. 
 * 
 */
public class Proxy<T extends ICompElement> extends AMerlinObj implements
        ICompElement, IDirectDependent<MerlinData>
{
    static final long serialVersionUID = -3893471045648835311L;

    /** The underlying object */
    private T d_obj;
    /** true if this proxy is enabled, false if ignored */
    private boolean d_enabled = true;

    /**
     * Creates a new proxy
     * 
     * @param obj - underlying simulation object
     */
    public Proxy( T obj )
    {
        d_obj = obj;
    }

    @Override
    public String getName()
    {
        return d_obj.getName();
    }

    @Override
    public void setName( String name )
    {
        d_obj.setName( name );
    }

    @Override
    public boolean isSetNameSupported()
    {
        return d_obj.isSetNameSupported();
    }

    @Override
    public Collection<? extends IMerlinObj> getChildren()
    {
        return d_obj.getChildren();
    }

    @Override
    public Set<Object> getPropTypes( int options )
    {
        return d_obj.getPropTypes( options );
    }

    @Override
    public < U > void setProperty( Object property, U value )
    {
        // The enabled flag belongs to the proxy itself; all other properties go to the wrapped
        // object.
        if ( property == MerlinData.ENABLED )
            setEnabled( ( Boolean ) value );
        else
            d_obj.setProperty( property, value );
    }

    @Override
    public Object getProperty( Object property )
    {
        if ( property == MerlinData.ENABLED )
            return isEnabled();
        return d_obj.getProperty( property );
    }

    /**
     * @return true if this proxy is enabled
     */
    public boolean isEnabled()
    {
        return d_enabled;
    }

    /**
     * Sets whether this Proxy is enabled or disabled. A disabled proxy will be
     * ignored for placing.
     * 
     * @param enabled - true if enabled, false if not
     */
    public void setEnabled( boolean enabled )
    {
        if ( enabled != d_enabled )
        {
            d_enabled = enabled;
            // Both the proxy and the wrapped object fire the change, so listeners on either see
            // it; nothing fires when the value is unchanged.
            changedEvt( MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL );
            // Also notify the object about the change
            d_obj.changedEvt( MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL );
        }
    }

    /**
     * @return the underlying object. This should probably only be done in
     *         circumstances like serialization where the inner object must be
     *         fetched directly.
     */
    public T getObj()
    {
        return d_obj;
    }

    @Override
    public void setDomain( MerlinData domain, IMerlinObj parent )
    {
        updateDomainProxy( domain );
        super.setDomain( domain, parent );
        // Agents refresh their properties once the proxy has a new domain.
        if ( d_obj == null || !( d_obj instanceof EgressAgent ) )
            return;
        ( ( EgressAgent ) d_obj ).updateProps();
    }

    @Override
    public void setDomain( MerlinData owner )
    {
        updateDomainProxy( owner );
        super.setDomain( owner );
    }

    /**
     * Keeps the proxies set in sync. This should be called before the object
     * further updates its domain. Note that null is a valid value for the new
     * domain.
     * 
     * @param domain - new domain the proxy exists in
     */
    private void updateDomainProxy( MerlinData domain )
    {
        MerlinData curDomain = ( MerlinData ) getDomain();
        if ( curDomain != null )
        {
            curDomain.proxies.remove( this );
        }
        if ( domain != null )
        {
            // Added to the new domain after being removed from the current one, so the proxy
            // stays registered when both domains are the same; this must run before the superclass
            // changes the domain.
            domain.proxies.add( this );
        }
    }

    /**
     * Gets the proxies the given object has, and returns the set of their
     * parents. <b>If there are no proxies, null will be returned.</b>
     * 
     * @param obj - object we want to get proxies for
     * @param includeDisabledProxies if true, also use disabled proxies; else
     *        only enabled proxies
     * 
     * @return the set of the parents of the object's proxies, or null if it has none
     */
    public static Collection<Object> getProxyParents( ICompElement obj,
            boolean includeDisabledProxies )
    {
        MerlinData md = ( MerlinData ) obj.getDomain();
        if ( md == null )
            return null;
        Set<Proxy<? extends ICompElement>> allProxies =
                md.proxies != null ? md.proxies.getProxies( obj )
                        : Collections.<Proxy<? extends ICompElement>> emptySet();

        // An empty proxy set returns null rather than an empty collection, so callers can tell "no
        // proxies" from "none enabled".
        if ( allProxies.isEmpty() )
            // We have no proxies
            return null;
        // An identity set keeps each parent once even if several proxies share it.
        Collection<Object> allParents = new LinkedIdentityHashSet<>( );
        for ( Proxy<? extends ICompElement> p : allProxies )
        {
            if ( !includeDisabledProxies && !p.isEnabled() )
                continue;
            Object parent =
                    ( ( MerlinData ) obj.getDomain() ).hierarchy.getParent( p );
            // Proxies without a parent in the hierarchy are skipped.
            if ( parent != null )
                allParents.add( parent );
        }
        return allParents;
    }

    public void takeDepSnapshot(DepList deps) {
        // A strong link ties the proxy to the wrapped object it forwards to.
        deps.add( DLink.STRONG, d_obj );
    }

    @Override
    public void replaceDependency( MerlinData md, Object old, Object replacement )
    {
        // Shouldn't need to be replaced
        assert ( false );
    }
}
