// Small replacement of the vendor class thunderheadeng.scene3d.picking.IsectInfo, written from its callers.
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;

/** One pick hit: the object, the point, and what it lies on. */
public class IsectInfo {
    public final GeomType searchType;
    public final Object obj;
    public final Point3d isectPoint;
    public final Supplier<? extends IGeom> getPrim;
    public final Supplier<Vector3d> getFaceNormal;
    public final IPrimElements elements;
    public final IPrimProps props;
    public final IPickConfig config;

    public IsectInfo(GeomType searchType, Object obj, Point3d isectPoint, Supplier<? extends IGeom> getPrim,
            Supplier<Vector3d> getFaceNormal, IPrimElements elements, IPrimProps props, IPickConfig config) {
        this.searchType = searchType;
        this.obj = obj;
        this.isectPoint = isectPoint;
        this.getPrim = getPrim;
        this.getFaceNormal = getFaceNormal;
        this.elements = elements;
        this.props = props;
        this.config = config;
    }

    /** A hit with nothing known but its object and point. */
    public IsectInfo(GeomType searchType, Object obj, Point3d isectPoint) {
        this(searchType, obj, isectPoint, null, null, IPrimElements.NONE, null, null);
    }

    @Override
    public String toString() {
        return searchType + " " + obj + " " + isectPoint;
    }
}
