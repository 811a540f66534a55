// Small replacement of the vendor class thunderheadeng.scene3d.geom.MatUtil, written from its callers.
package thunderheadeng.scene3d.geom;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.image.HashableImage;

/** Helpers on material attributes. */
public class MatUtil {
    private MatUtil() {
    }

    /** A copy whose texture images compare by their pixels (for use in hash keys). */
    public static IMatAttrs makeImagesHashable(IMatAttrs attrs) {
        List<Object> kv = new ArrayList<>();
        for (IMatAttrs.MatProp<?> p : IMatAttrs.ALL) {
            Object v = attrs.get(p);
            if (v instanceof Texture && ((Texture) v).image != null
                    && !(((Texture) v).image instanceof HashableImage))
                v = ((Texture) v).setImage(new HashableImage(((Texture) v).image));
            kv.add(p);
            kv.add(v);
        }
        return new MatAttrs(kv);
    }

    /** Whether the attributes have a channel of their own (not taken from another channel). */
    public static boolean isSupported(IMatAttrs attrs, MatChannel chnl) {
        return attrs.resolve(chnl) == chnl;
    }
}
