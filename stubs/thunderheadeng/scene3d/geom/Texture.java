// Small replacement of the vendor class thunderheadeng.scene3d.geom.Texture, written from its callers.
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;

import thunderheadeng.image.IImage;
import thunderheadeng.util.IPropertySet;

/** An image applied to a material channel, with how it is combined and wrapped. */
public class Texture implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Stream flag: save the texture images in the stream (images always carry their pixels here). */
    public static final IPropertySet.Prop<Boolean> PROP_CACHE_IN_STREAM =
            new IPropertySet.Prop<>("PROP_CACHE_IN_STREAM", false);

    public enum Mode {
        MODULATE, DECAL, BLEND, REPLACE
    }

    public enum Wrap {
        REPEAT, CLAMP, CLAMP_TO_EDGE, MIRRORED_REPEAT
    }

    public final IImage image;
    public final Mode mode;
    public final Wrap wrapS, wrapT;
    public final Color borderColor;
    public final String uvSet;

    public Texture(IImage image, Mode mode, Wrap wrapS, Wrap wrapT, Color borderColor, String uvSet) {
        this.image = image;
        this.mode = mode;
        this.wrapS = wrapS;
        this.wrapT = wrapT;
        this.borderColor = borderColor;
        this.uvSet = uvSet;
    }

    /** A modulating texture repeated in both directions. */
    public static Texture repeated(IImage image, String uvSet) {
        return new Texture(image, Mode.MODULATE, Wrap.REPEAT, Wrap.REPEAT, new Color(0, 0, 0, 0), uvSet);
    }

    public Texture setImage(IImage img) {
        return new Texture(img, mode, wrapS, wrapT, borderColor, uvSet);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Texture))
            return false;
        Texture t = (Texture) o;
        return Objects.equals(image, t.image) && mode == t.mode && wrapS == t.wrapS && wrapT == t.wrapT
                && Objects.equals(borderColor, t.borderColor) && Objects.equals(uvSet, t.uvSet);
    }

    @Override
    public int hashCode() {
        return Objects.hash(image, mode, wrapS, wrapT, borderColor, uvSet);
    }
}
