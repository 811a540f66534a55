// Small replacement of the vendor class thunderheadeng.scene3d.picking.IPickRoot, written from its callers.
package thunderheadeng.scene3d.picking;

/** Source of pick sessions over an application's objects. */
public interface IPickRoot {
    IPickSession beginPicking();
}
