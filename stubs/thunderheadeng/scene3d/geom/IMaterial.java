// Small replacement of the vendor class thunderheadeng.scene3d.geom.IMaterial, written from its callers.
package thunderheadeng.scene3d.geom;

/** A material of displayed faces: its attributes (colors, textures). */
public interface IMaterial {
    IMatAttrs getAttributes();
}
