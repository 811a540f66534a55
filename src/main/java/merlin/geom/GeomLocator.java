package merlin.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

/**
 * A class which supports bounding box tests against data.
 */
public class GeomLocator
{
    /**
     * Instantiate this geometry locator.
     * 
     * @param data
     *            the scene data to search through
     */
    public GeomLocator( MerlinData data )
    {
        d_data = data;

        // Finite geoms go in an R-tree with node capacity between 2 and 16.
        d_finite = new RTree<IDisplayableGeomSrc>( 2, 16 );
        d_infinite = new LinkedIdentityHashSet<IDisplayableGeomSrc>();
    }

    /**
     * Gets the bounds of the data.
     * 
     * @return the bounds
     */
    public AABox getBounds()
    {
        return d_finite.getBoundingBox();
    }

    /**
     * Pause condensing.
     */
    public void pauseCondensing()
    {
        d_finite.pauseCondensing();
    }

    /**
     * Resume condensing.
     */
    public void resumeCondensing()
    {
        d_finite.resumeCondensing();
    }

    /**
     * Adds geom to this locator.
     * 
     * @param geom
     *            the geom to add
     */
    public void add( IDisplayableGeomSrc geom )
    {
        AABox bounds = geom.getBounds();
        // Geoms with no bounds or infinite bounds cannot be placed in the tree and are kept in a
        // plain set that every search visits.
        if( bounds != null && !bounds.isInfinite() )
            d_finite.insert( bounds, geom );
        else
            d_infinite.add( geom );
    }

    /**
     * Adds list of geometry to this locator.
     * 
     * @param searchGeom
     *            the geometry to add
     */
    public void add( Collection<? extends IDisplayableGeomSrc> searchGeom )
    {
        for( IDisplayableGeomSrc snapper : searchGeom )
            add( snapper );
    }

    /**
     * Removes geom from this locator.
     * 
     * @param geom
     *            the geom to remove
     * @return true if it was removed, false if it wasn't in this locator
     */
    public boolean remove( IDisplayableGeomSrc geom )
    {
        // Condensing is paused so the tree is not rebuilt while a geom is removed.
        pauseCondensing();
        boolean result = true;
        // The infinite set is tried first; the tree is searched only if the geom was not there.
        if( !d_infinite.remove( geom ) )
            result = d_finite.remove( geom );
        resumeCondensing();
        return result;
    }

    /**
     * Removes geometry from this locator.
     * 
     * @param searchGeom
     *            the geom to remove
     * @return true if it was removed, false if something wasn't in this locator
     */
    public boolean remove( Collection<? extends IDisplayableGeomSrc> searchGeom )
    {
        // Paused around the whole batch; the inner per-geom pause and resume nest inside it.
        pauseCondensing();
        boolean result = true;
        for( IDisplayableGeomSrc snapper : searchGeom )
            result &= remove( snapper );
        resumeCondensing();
        return result;
    }

    /**
     * Updates geom in this locator.
     * 
     * @param geom
     *            the geometry
     */
    public void update( IDisplayableGeomSrc geom )
    {
        // A remove then add, so a geom whose bounds changed between finite and infinite moves to
        // the right store; an unknown geom is simply added.
        remove( geom );
        add( geom );
    }

    /**
     * The scene data.
     */
    private final MerlinData d_data;

    /**
     * The finite geometry.
     */
    final private RTree<IDisplayableGeomSrc> d_finite;

    /**
     * The infinite geometry.
     */
    final private Set<IDisplayableGeomSrc> d_infinite;

    /**
     * Include invisble geom in find operation.
     */
    public static final int INCLUDE_INVISIBLE = 1;

    /**
     * Include disabled geom in find operation.
     */
    public static final int INCLUDE_DISABLED = 2;

    /**
     * Exclude finite geom in find operation. Infinite geom will still be searched.
     **/
    public static final int EXCLUDE_FINITE = 4;
    
    /**
     * Finds geom in this locator.
     * 
     * @param test
     *            the test
     * @param result
     *            the result
     * @param options
     *            the find options
     */
    public void find( ITest<AABox> test, IResult<? super IDisplayableGeomSrc> result, int options )
    {
        // Options are bit flags and may be combined, e.g. INCLUDE_INVISIBLE | INCLUDE_DISABLED = 3
        // skips both filters.
        if( (options & EXCLUDE_FINITE) == 0 )
            find( test, result, d_finite, options );
        // Infinite geoms ignore the box test and are always checked, even with EXCLUDE_FINITE.
        find( result, d_infinite, options );
    }

    /**
     * Finds geometry of the given type in this locator.
     * 
     * @param test
     *            the test
     * @param type
     *            the type of geometry
     * @param options
     *            the find options
     * @return the geometry
     */
    public <T extends IDisplayableGeomSrc> Collection<T> find( ITest<AABox> test, Class<T> type,
            int options )
    {
        return find( test, type, Predicates.alwaysTrue(), options );
    }

    /**
     * Finds geometry of the given type in this locator.
     * 
     * @param test
     *            the test
     * @param type
     *            the type
     * @param options
     *            the find options
     * @param result
     *            the result
     */
    public <T extends IDisplayableGeomSrc> void find( ITest<AABox> test, Class<T> type, int options,
            Consumer<T> result )
    {
        find( test, type, Predicates.alwaysTrue(), options, result );
    }

    /**
     * Finds geometry with the given filter.
     * 
     * @param test
     *            the test
     * @param type
     *            the filter class
     * @param filter
     *            the object reporting filter
     * @param options
     *            the find options
     * @return the found objects
     */
    public <T extends IDisplayableGeomSrc> Collection<T> find( ITest<AABox> test, Class<T> type,
            Predicate<T> filter, int options )
    {
        List<T> result = new ArrayList<T>();
        find( test, type, filter, options, result::add );
        return result;
    }

    /**
     * Finds geometry with the given filter.
     * 
     * @param test
     *            the test
     * @param type
     *            the class to filter on
     * @param filter
     *            the object filter
     * @param options
     *            the find options
     * @param result
     *            the result
     */
    public <T extends IDisplayableGeomSrc> void find( ITest<AABox> test, final Class<T> type,
            final Predicate<T> filter, int options, final Consumer<T> result )
    {
        IResult<IDisplayableGeomSrc> mark = new IResult<IDisplayableGeomSrc>()
        {
            public void mark( IDisplayableGeomSrc obj, Containment ctmt )
            {
                // Type and filter are applied after the visibility and enabled checks, to each
                // geom the search marks.
                if( type.isInstance( obj ) && filter.test( type.cast( obj ) ) )
                    result.accept( type.cast( obj ) );
            }
        };
        find( test, mark, options );
    }

    /**
     * Finds geom in the given geometry structure.
     * 
     * @param test
     *            the test
     * @param result
     *            the result
     * @param finiteGeom
     *            the finite geometry
     * @param options
     *            the find options
     */
    private void find( ITest<AABox> test, IResult<? super IDisplayableGeomSrc> result,
            RTree<IDisplayableGeomSrc> finiteGeom, int options )
    {
        IResult<? super IDisplayableGeomSrc> res = result;
        // The wrapper is skipped only when both include flags are set, saving per-hit checks.
        if( (options & INCLUDE_INVISIBLE) == 0 || (options & INCLUDE_DISABLED) == 0 )
        {
            res = new IResult<IDisplayableGeomSrc>()
            {

                public void mark( IDisplayableGeomSrc obj, Containment ctmt )
                {
                    if( ((options & INCLUDE_INVISIBLE) == 0) && !isVisible(obj) )
                        return;

                    if( (options & INCLUDE_DISABLED) == 0 && !isEnabled(obj) )
                        return;

                    result.mark( obj, ctmt );
                }
            };
        }
        finiteGeom.find( test, res );
    }

    /**
     * Finds geom in the given geometry collection.
     * 
     * @param result
     *            the result
     * @param infiniteGeom
     *            the infinite geometry
     * @param options
     *            the find options
     */
    private void find( IResult<? super IDisplayableGeomSrc> result,
            Set<IDisplayableGeomSrc> infiniteGeom, int options )
    {
        for( IDisplayableGeomSrc geom: infiniteGeom )
        {
            if( ((options & INCLUDE_INVISIBLE) == 0) && !isVisible(geom) )
                continue;
            if( ((options & INCLUDE_DISABLED) == 0) && !isEnabled(geom) )
                continue;
            // Infinite geoms have no box to test, so they are always reported as intersecting.
            result.mark( geom, Containment.INTERSECTS );
        }
    }

    /**
     * Gets whether the given geom is visible.
     * 
     * @param geom
     *            the geom
     * @return true if it is visible, false if not
     */
    private boolean isVisible( IDisplayableGeomSrc geom )
    {
        return d_data.isVisible( geom );
    }

    /**
     * Gets whether the given geometry is enabled.
     * 
     * @param obj
     *            the geometry object
     * @return true if it is enabled, false if not
     */
    protected boolean isEnabled( IDisplayableGeomSrc obj )
    {
        // Only a Boolean ENABLED property can disable a geom; a missing or non-Boolean value
        // counts as enabled.
        if( obj instanceof ICompElement )
        {
            Object enabled = ( (ICompElement)obj ).getProperty( MerlinData.ENABLED );
            if( enabled instanceof Boolean )
                return (Boolean)enabled;
        }
        return true;
    }

    /**
     * Resets this locator.
     */
    public void reset()
    {
        // Both the tree and the infinite geoms are cleared.
        d_finite.clear();
        d_infinite.clear();
    }

}
