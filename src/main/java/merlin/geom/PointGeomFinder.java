package merlin.geom;

import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * A tool that locates geometry near a point.
 *
 * @param <T>
 *            the type of geometry to locate
 * 
 * @see IDisplayableGeomSrc
 */
public class PointGeomFinder<T extends IDisplayableGeomSrc>
{
    /**
     * The test.
     */
    public final ITest<AABox> test;

    /**
     * The result object.
     */
    public final IResult<IDisplayableGeomSrc> result;

    /**
     * Creates a point finder tool.
     * 
     * @param loc
     *            the point location
     * @param tol
     *            the tolerance
     * @param type
     *            the geometry type
     */
    public PointGeomFinder( Point3d loc, double tol, Class<T> type )
    {
        // Without a filter, every geom of the type is accepted.
        this( loc, tol, type, Filters.acceptAll( type ) );
    }

    /**
     * Creates a find tool that filters on a specific geometry type
     * 
     * @param loc
     *            the point location
     * @param tol
     *            the tolerance
     * @param type
     *            the type class
     * @param filter
     *            the geometry filter
     */
    public PointGeomFinder( final Point3d loc, final double tol, final Class<T> type,
            Predicate<T> filter )
    {
        test = new ITest<AABox>()
        {

            @Override
            public Containment test( AABox bounds )
            {
                // A box passes when it meets the sphere of radius tol around loc, so hits are only
                // within tol of the box, not of the geometry.
                return Inter3D.testSphereAABB( loc, tol, bounds.getMin(), bounds.getMax() );
            }
        };

        result = new PointGeomFinder.Result<T>( loc, type, filter );
    }

    /**
     * Gets the results map of located geometry to intersection info.
     * 
     * @return the results map
     */
    @SuppressWarnings( "unchecked" )
    public Map<T, IsectInfo> getResults()
    {
        // The live map is returned, and it keeps filling as the result is marked.
        return ((Result<T>) result).d_isects;
    }

    /**
     * An internal result handler.
     * 
     * @param <T>
     *            a specific type of geometry
     */
    private static class Result<T extends IDisplayableGeomSrc> implements IResult<IDisplayableGeomSrc>
    {
        /**
         * Intersection info for located geometry.
         */
        private final Map<T, IsectInfo> d_isects = new LinkedIdentityHashMap<>();

        /**
         * The point location.
         */
        private final Point3d loc;

        /**
         * The class type.
         */
        private final Class<T> type;
        
        /**
         * The filter.
         */
        private final Predicate<T> filter;
        
        /**
         * Instantiate a result.
         * 
         * @param loc
         *            the location
         * @param type
         *            the type class
         * @param filter
         *            the geometry filter
         */
        public Result( Point3d loc, Class<T> type, Predicate<T> filter )
        {
            this.loc = loc;
            this.type = type;
            this.filter = filter;
        }

        /*
         * (non-Javadoc)
         * @see
         * thunderheadeng.geometry.search.IResult#mark(java.lang.Object,
         * thunderheadeng.geometry.search.Containment)
         */
        @Override
        public void mark( IDisplayableGeomSrc geom, Containment ctmt )
        {
            // Every hit is recorded as a vertex at the query point itself, not at a point on the
            // geometry.
            if( type.isInstance(geom) && filter.test( type.cast( geom ) ) )
                d_isects.put( type.cast( geom ), new IsectInfo( GeomType.VERTEX, geom, loc,
                        () -> new Point( loc ), null, IPrimElements.NONE, IPrimProps.DEF, null ) );
        }
    }
}
