// Small replacement of the vendor class thunderheadeng.scene3d.geom.IPropsSrc, written from its callers.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;

/** Display properties of a run of primitives, by primitive index. */
public interface IPropsSrc extends Serializable {
    IPrimProps get(int primIx);

    /** How many primitives from primIx on (at most maxCount) share the props of primIx. */
    int getUniformCount(int primIx, int maxCount);

    /** The props of the primitives [offset, offset + count). */
    default IPropsSrc subset(int offset, int count) {
        PropsBuilder pb = new PropsBuilder();
        int ix = offset, end = offset + count;
        while (ix < end) {
            int n = Math.max(1, getUniformCount(ix, end - ix));
            pb.add(get(ix), n);
            ix += n;
        }
        return pb.finalizeProps();
    }
}
