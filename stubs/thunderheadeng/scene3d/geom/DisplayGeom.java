// Small replacement of the vendor class thunderheadeng.scene3d.geom.DisplayGeom, written from its callers.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;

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
}
