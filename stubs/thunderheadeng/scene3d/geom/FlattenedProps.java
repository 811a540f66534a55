// Small replacement of the vendor class thunderheadeng.scene3d.geom.FlattenedProps, written from its callers.
package thunderheadeng.scene3d.geom;

import java.util.Arrays;

/** One props entry per primitive; indices past the end repeat the last entry. */
public class FlattenedProps implements IPropsSrc {
    private static final long serialVersionUID = 1L;

    private final IPrimProps[] d_props;

    public FlattenedProps(IPrimProps[] props) {
        d_props = props.clone();
    }

    @Override
    public IPrimProps get(int primIx) {
        if (d_props.length == 0)
            return IPrimProps.DEF;
        return d_props[Math.max(0, Math.min(primIx, d_props.length - 1))];
    }

    @Override
    public int getUniformCount(int primIx, int maxCount) {
        IPrimProps p = get(primIx);
        int n = 1;
        while (n < maxCount && primIx + n < d_props.length && d_props[primIx + n].equals(p))
            n++;
        if (primIx + n >= d_props.length)
            n = maxCount;
        return n;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FlattenedProps && Arrays.equals(d_props, ((FlattenedProps) o).d_props);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(d_props);
    }
}
