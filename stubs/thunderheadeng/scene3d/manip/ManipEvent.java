// Small replacement of the vendor class thunderheadeng.scene3d.manip.ManipEvent, written from its callers.
package thunderheadeng.scene3d.manip;

import thunderheadeng.geometry.objs.node.IGeomNode;

/** A step of a handle manipulation. */
public class ManipEvent {
    public enum Type {
        MANIP_STARTED, HANDLES_MODIFIED, MANIP_ENDED
    }

    private final ManipMgr d_source;
    private final Type d_type;
    private final boolean d_committed;
    private final IGeomNode d_newNode;

    public ManipEvent(ManipMgr source, Type type, boolean committed, IGeomNode newNode) {
        d_source = source;
        d_type = type;
        d_committed = committed;
        d_newNode = newNode;
    }

    public Type getType() {
        return d_type;
    }

    /** For MANIP_ENDED: whether the new geometry is to be kept. */
    public boolean isCommitted() {
        return d_committed;
    }

    /** The manipulated object's new geometry (null when nothing changed). */
    public IGeomNode getNewNode() {
        return d_newNode;
    }
}
