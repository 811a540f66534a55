// Small replacement of the vendor class thunderheadeng.geometry.objs.node.AGeomNode, written from its callers.
package thunderheadeng.geometry.objs.node;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.util.IPropertySet;

/** Base of geometry nodes: a local transform, geometry and elements; subclasses give the children. */
public abstract class AGeomNode implements IGeomNode {
    private static final long serialVersionUID = 1L;

    private final ITransform d_xform;
    private final IGeom d_geom;
    private final IPropertySet d_elements;

    protected AGeomNode(ITransform xform, IGeom geom, IPropertySet elements) {
        d_xform = xform;
        d_geom = geom;
        d_elements = elements;
    }

    @Override public ITransform getLocalTransform() { return d_xform; }
    @Override public IGeom getLocalGeom() { return d_geom; }
    @Override public IPropertySet getLocalElements() { return d_elements; }
}
