package merlin.geom;

import java.util.ArrayList;
import java.util.Set;

import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * A class which locates a scene geometry data; supports deferred updates.
 */
public class GeomLocation
{
    /**
     * Instantiate this geometry locator.
     * 
     * @param data
     *            the scene data to locate
     */
    public GeomLocation( MerlinData data )
    {
        d_locator = new GeomLocator( data );
        // The constructor starts with an empty pending set through the same path that resets it
        // later.
        clearDirty();
    }

    /**
     * Clears the dirty geom set.
     */
    private void clearDirty()
    {
        d_dirtyGeom = new LinkedIdentityHashSet<IDisplayableGeomSrc>();
    }

    /**
     * Gets the bounds of the data.
     * 
     * @return the bounds
     */
    public AABox getBounds()
    {
        return d_locator.getBounds();
    }

    /**
     * Adds geom to this locator.
     * 
     * @param geom
     *            the geom to add
     */
    public synchronized void add( IDisplayableGeomSrc geom )
    {
        // Adding only records the geom; the locator sees it at the next updateDirty, so bounds may
        // lag until then.
        d_dirtyGeom.add( geom );
    }

    /**
     * Removes geom from this locator.
     * 
     * @param geom
     *            the geom to remove
     */
    public synchronized void remove( IDisplayableGeomSrc geom )
    {
        // Removal goes to the locator at once and also drops any pending update, so a removed geom
        // is not re-added later.
        d_locator.remove( geom );
        d_dirtyGeom.remove( geom );
    }

    /**
     * Updates geom in this locator.
     * 
     * @param geom
     *            the geometry
     */
    public synchronized void update( IDisplayableGeomSrc geom )
    {
        d_dirtyGeom.add( geom );
    }

    /**
     * Gets the geometry locator.
     * 
     * @return the locator
     */
    public GeomLocator getLocator()
    {
        // Pending geoms are flushed first, so callers always search an up-to-date locator.
        updateDirty();
        return d_locator;
    }

    /**
     * The geometry locator.
     */
    private final GeomLocator d_locator;

    /**
     * Updates dirty geoms.
     */
    public synchronized void updateDirty()
    {
        if( d_dirtyGeom.isEmpty() )
            return;
        
        // The pending set is copied and replaced before updating, so geoms added while updating
        // land in the new set.
        ArrayList<IDisplayableGeomSrc> dirty = new ArrayList<IDisplayableGeomSrc>( d_dirtyGeom );
        clearDirty();

        // update all dirty geoms
        int count = dirty.size();
        for( int i = 0; i < count; i++ )
            d_locator.update( dirty.get( i ) );
    }

    /**
     * The dirty geometry.
     */
    private Set<IDisplayableGeomSrc> d_dirtyGeom;
}
