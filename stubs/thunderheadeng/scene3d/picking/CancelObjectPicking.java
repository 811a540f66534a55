// Small replacement of the vendor class thunderheadeng.scene3d.picking.CancelObjectPicking, written from its callers.
package thunderheadeng.scene3d.picking;

/** Thrown by a collector to stop picking the current object. */
public class CancelObjectPicking extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CancelObjectPicking() {
        super(null, null, false, false);
    }
}
