// Small replacement of the vendor class thunderheadeng.scene3d.picking.IPickable, written from its callers.
package thunderheadeng.scene3d.picking;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.util.Pair;

/** An object that rays and regions can hit. */
public interface IPickable {
    /** Props of pick-only geometry. */
    IPropsSrc DEF_PROPS = new UniformProps(IPrimProps.DEF);

    void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist,
            ITest<AABox> tester);

    default void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
            double maxDist, ITest<AABox> tester, IDisplayProps dprops) {
        pickPoints(isects, filter, rayBegin, rayDirN, maxDist, tester);
    }

    void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region);

    default void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region, IDisplayProps dprops) {
        pickBox(result, filter, region);
    }

    /** Passes this object to result when the filter accepts it. */
    default void getAll(Consumer<Object> result, IIsectFilter filter) {
        if (filter.acceptPickObject(this))
            result.accept(this);
    }

    /** Picks the display geometry of src along a ray, reporting hits with src as their object. */
    static void pickPoints(IPickable src, Supplier<DisplayGeom> getGeom, IIsectCollector isects, IIsectFilter filter,
            Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
        if (!filter.acceptPickObjType(src.getClass()) || !filter.acceptPickObject(src))
            return;
        DisplayGeom dg = getGeom.get();
        if (dg != null)
            pickGeom(src, dg.node, dg.props, isects, filter, rayBegin, rayDirN, maxDist, tester);
    }

    /** Picks the display geometry of src inside a region, reporting hits with src as their object. */
    static void pickBox(IPickable src, Supplier<DisplayGeom> getGeom, IBoxCollector result, IIsectFilter filter,
            ConvexHull region) {
        if (!filter.acceptPickObjType(src.getClass()) || !filter.acceptPickObject(src))
            return;
        DisplayGeom dg = getGeom.get();
        if (dg != null)
            pickGeomBox(src, dg.node, dg.props, result, filter, region);
    }

    /** Picks geometry along a ray; hits name source as their object and carry the primitive's props. */
    static void pickGeom(Object source, IGeomNode node, IPropsSrc propsSrc, IIsectCollector isects,
            IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
        if (node == null)
            return;
        IGeom geom = node.flatten().getLocalGeom();
        IPropsSrc props = propsSrc != null ? propsSrc : DEF_PROPS;
        geom.pickPoints(new thunderheadeng.geometry.objs.IIsectCollector() {
            @Override
            public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim,
                    Supplier<Vector3d> getNormal, IPrimElements faceElements) {
                isects.validate();
                isects.addFace(obj, p, primIx, getPrim, getNormal, faceElements, props.get(Math.max(0, primIx)));
            }

            @Override
            public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements elements) {
                isects.validate();
                isects.addNonFace(obj, p, type, primIx, elements);
            }
        }, filter, source, null, rayBegin, rayDirN, maxDist, tester);
    }

    /** Picks geometry inside a region; hits name source as their object. */
    static void pickGeomBox(Object source, IGeomNode node, IPropsSrc propsSrc, IBoxCollector result,
            IIsectFilter filter, ConvexHull region) {
        if (node == null)
            return;
        IGeom geom = node.flatten().getLocalGeom();
        IPropsSrc props = propsSrc != null ? propsSrc : DEF_PROPS;
        try {
            geom.pickBox(source, null, filter, region, new thunderheadeng.geometry.objs.IBoxCollector() {
                @Override
                public void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal,
                        IPrimElements faceElements) {
                    result.addFace(obj, primIx, getPointAndNormal, faceElements, props.get(Math.max(0, primIx)));
                }

                @Override
                public void addNonFace(Object obj, int primIx, IPrimElements elements) {
                    result.addNonFace(obj, primIx, elements);
                }
            });
        } catch (CancelObjectPicking e) {
            // the collector is done with this object
        }
    }
}
