// Small replacement of the vendor class thunderheadeng.scene3d.geom.MatChannel, written from its callers.
package thunderheadeng.scene3d.geom;

/** Color channels of a material; each may have a color and a texture. */
public enum MatChannel {
    AMBIENT("ambient"),
    DIFFUSE("diffuse"),
    SPECULAR("specular"),
    EMISSIVE("emissive");

    /** Key prefix in saved properties ("diffuse.color", "diffuse.tex"). */
    public final String key;

    MatChannel(String key) {
        this.key = key;
    }
}
