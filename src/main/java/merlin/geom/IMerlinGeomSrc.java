package merlin.geom;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;

/**
 * Merlin adds these methods to {@link IDisplayableGeomSrc} to make interactive
 * operations easier to implement, such as picking and transforming.
 * 
 * @see IDisplayableGeomSrc
 * @see IPickable
 */
public interface IMerlinGeomSrc extends IDisplayableGeomSrc, IPickable, IMutableGeomSrc
{

    /**
     * A null-op display properties instance.
     */
    static final IDisplayProps NO_DISP_PROPS = new IDisplayProps()
    {
        // Zero errors and no wireframe for callers that pass no display properties.
        public double getCurveError()
        {
            return 0;
        }

        public double getFaceError()
        {
            return 0;
        }

        public boolean isWireframe( Object context )
        {
            return false;
        }
    };

    /**
     * Gets the pickable geometry object to use for this implementation.
     * 
     * @param dispProps
     *            the display properties
     * @param validateProgress
     *            a progress indicator, may be ignored
     * @return the pickable geometry instance
     */
    default DisplayGeom getPickGeom( IDisplayProps dispProps, Runnable validateProgress )
    {
        // The given display properties and progress are ignored here and the default properties
        // used.
        return new DisplayGeom( getGeom(), DEF_PROPS );
    }

    /**
     * Gets the bounding box of this geometry.
     * 
     * @return the bounds
     */
    default AABox getBounds()
    {
        // The box is built fresh on each call.
        return getGeom().getBoundingBox( new AABox() );
    }

    /*
     * (non-Javadoc)
     * @see
     * thunderheadeng.scene3d.picking.IPickable#pickPoints(thunderheadeng.scene3d
     * .picking.IIsectCollector,
     * thunderheadeng.scene3d.picking.IIsectFilter, javax.vecmath.Point3d,
     * javax.vecmath.Vector3d, double,
     * thunderheadeng.geometry.search.ITest)
     */
    default void pickPoints( IIsectCollector isects, IIsectFilter filter, Point3d rayBegin,
            Vector3d rayDirN, double maxDist, ITest<AABox> tester )
    {
        pickPoints( isects, filter, rayBegin, rayDirN, maxDist, tester, NO_DISP_PROPS );
    }

    /*
     * (non-Javadoc)
     * @see
     * thunderheadeng.scene3d.picking.IPickable#pickPoints(thunderheadeng.scene3d
     * .picking.IIsectCollector,
     * thunderheadeng.scene3d.picking.IIsectFilter, javax.vecmath.Point3d,
     * javax.vecmath.Vector3d, double,
     * thunderheadeng.geometry.search.ITest,
     * thunderheadeng.scene3d.geom.IDisplayProps)
     */
    default void pickPoints( IIsectCollector isects, IIsectFilter filter, Point3d rayBegin,
            Vector3d rayDirN, double maxDist, ITest<AABox> tester, IDisplayProps dprops )
    {
        // Pick geometry is built lazily through the supplier, with the collector's validate as
        // progress.
        IPickable.pickPoints( this, () -> getPickGeom( dprops, isects::validate ), isects, filter, rayBegin,
                rayDirN, maxDist, tester );
    }

    /*
     * (non-Javadoc)
     * @see
     * thunderheadeng.scene3d.picking.IPickable#pickBox(thunderheadeng.scene3d
     * .picking.IBoxCollector,
     * thunderheadeng.scene3d.picking.IIsectFilter,
     * thunderheadeng.geometry.ConvexHull)
     */
    default void pickBox( IBoxCollector result, IIsectFilter filter, ConvexHull region )
    {
        pickBox( result, filter, region, NO_DISP_PROPS );
    }

    /*
     * (non-Javadoc)
     * @see
     * thunderheadeng.scene3d.picking.IPickable#pickBox(thunderheadeng.scene3d
     * .picking.IBoxCollector,
     * thunderheadeng.scene3d.picking.IIsectFilter,
     * thunderheadeng.geometry.ConvexHull,
     * thunderheadeng.scene3d.geom.IDisplayProps)
     */
    default void pickBox( IBoxCollector result, IIsectFilter filter, ConvexHull region,
            IDisplayProps dispProps )
    {
        // Box picking reports no progress, so an empty runnable is passed.
        IPickable.pickBox( this, () -> getPickGeom( dispProps, () -> {} ), result, filter, region );
    }

    /**
     * Passes this object to the result if the filter accepts it.
     * 
     * @param result
     *            the result
     * @param filter
     *            the pick filter
     */
    default void getAll( Consumer<Object> result, IIsectFilter filter )
    {
        if( filter.acceptPickObject( this ) )
            result.accept( this );
    }

    /**
     * Transforms the geometry of this object.
     * 
     * @param ti
     *            the transform
     */
    default void transform( TransformInfo ti )
    {
        // An identity transform returns early, avoiding rebuilding and resetting the geometry.
        if( ti.isIdentity() )
            return;

        IGeomNode geom = getGeom().transform( ti );
        setGeom( geom );
    }
}
