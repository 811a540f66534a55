// Small replacement of the vendor's old serialized form thunderheadeng.legacy.v10.scene3d.geom.DefMaterial, written from its callers.
package thunderheadeng.legacy.v10.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;

import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.MatAttrs;

/**
 * The material of older files: it was its own attributes (colors and shininess). The model reader
 * turns it into current attributes with {@link #toMatAttrs()}.
 */
public class DefMaterial implements IMaterial, IMatAttrs, Serializable {
    private static final long serialVersionUID = 1L;

    private Color d_ambient, d_diffuse, d_specular, d_emissive;
    private double d_shininess = SHININESS.defVal;

    @Override
    public IMatAttrs getAttributes() {
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(MatProp<T> prop) {
        Object v = null;
        if (prop == AMBIENT_COLOR)
            v = d_ambient;
        else if (prop == DIFFUSE_COLOR)
            v = d_diffuse;
        else if (prop == SPECULAR_COLOR)
            v = d_specular;
        else if (prop == EMISSIVE_COLOR)
            v = d_emissive;
        else if (prop == SHININESS)
            v = d_shininess;
        return (T) v;
    }

    /** The current attributes with the same colors and shininess. */
    public IMatAttrs toMatAttrs() {
        MatAttrs attrs = new MatAttrs();
        if (d_ambient != null)
            attrs = attrs.apply(AMBIENT_COLOR, d_ambient);
        if (d_diffuse != null)
            attrs = attrs.apply(DIFFUSE_COLOR, d_diffuse);
        if (d_specular != null)
            attrs = attrs.apply(SPECULAR_COLOR, d_specular);
        if (d_emissive != null)
            attrs = attrs.apply(EMISSIVE_COLOR, d_emissive);
        return attrs.apply(SHININESS, d_shininess);
    }
}
