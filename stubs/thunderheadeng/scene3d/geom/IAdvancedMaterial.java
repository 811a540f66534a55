// Small replacement of the vendor class thunderheadeng.scene3d.geom.IAdvancedMaterial, written from its callers.
package thunderheadeng.scene3d.geom;

import thunderheadeng.units.UnitDouble;

/** A material that can be edited in the material dialog and copied. */
public interface IAdvancedMaterial extends IMaterial {
    IAdvancedMaterial clone_2();

    /** World size of one texture tile. */
    UnitDouble getWidth();

    UnitDouble getHeight();
}
