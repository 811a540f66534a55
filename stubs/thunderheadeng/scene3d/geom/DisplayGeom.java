// Small replacement of the vendor class thunderheadeng.scene3d.geom.DisplayGeom, written from its callers.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Geometry to display with the display properties of each of its primitives. */
public class DisplayGeom implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final DisplayGeom EMPTY = new DisplayGeom(GeomNodeUtil.newNode(EmptyGeom.INSTANCE),
            new UniformProps(IPrimProps.DEF));

    public final IGeomNode node;
    public final IPropsSrc props;

    public DisplayGeom(IGeomNode node, IPropsSrc props) {
        this.node = node;
        this.props = props;
    }

    /** Geometry whose primitives all have the same props. */
    public DisplayGeom(IGeomNode node, IPrimProps props) {
        this(node, new UniformProps(props));
    }

    /** The same display with the geometry transformed. */
    public DisplayGeom transform(TransformInfo ti) {
        if (ti == null || ti.isIdentity() || node == null)
            return this;
        return new DisplayGeom(node.transform(ti), props);
    }
}
