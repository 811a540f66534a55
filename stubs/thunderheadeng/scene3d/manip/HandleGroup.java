// Small replacement of the vendor class thunderheadeng.scene3d.manip.HandleGroup, written from its callers.
package thunderheadeng.scene3d.manip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;

/**
 * The handles of one manipulatable object, displayed and picked together. Picks report the
 * handle hit as their object.
 */
public class HandleGroup implements IDisplayableGeomSrc, IPickable {
    private final Object d_owner;
    private final List<IHandle> d_handles;

    public HandleGroup(Object owner, List<? extends IHandle> handles) {
        d_owner = owner;
        d_handles = Collections.unmodifiableList(new ArrayList<>(handles));
    }

    /** The object the handles change. */
    public Object getOwner() {
        return d_owner;
    }

    public List<IHandle> getHandles() {
        return d_handles;
    }

    /** The geometry of all the handles. */
    public IGeomNode getGeom() {
        List<thunderheadeng.geometry.objs.IGeom> geoms = new ArrayList<>();
        for (IHandle h : d_handles)
            geoms.add(h.getGeom().flatten().getLocalGeom());
        return thunderheadeng.geometry.objs.node.GeomNodeUtil.newNode(thunderheadeng.geometry.objs.GeomUtil.group(geoms));
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        return new DisplayGeom(getGeom(), DEF_PROPS);
    }

    @Override
    public AABox getBounds() {
        return getGeom().getBoundingBox(new AABox());
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
            double maxDist, ITest<AABox> tester) {
        for (IHandle h : d_handles)
            if (filter.acceptPickObjType(h.getClass()) && filter.acceptPickObject(h))
                IPickable.pickGeom(h, h.getGeom(), DEF_PROPS, isects, filter, rayBegin, rayDirN, maxDist, tester);
    }

    @Override
    public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region) {
        for (IHandle h : d_handles)
            if (filter.acceptPickObjType(h.getClass()) && filter.acceptPickObject(h))
                IPickable.pickGeomBox(h, h.getGeom(), DEF_PROPS, result, filter, region);
    }
}
