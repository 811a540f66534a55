// Small replacement of the vendor class thunderheadeng.scene3d.geom.PropsBuilder, written from its callers.
package thunderheadeng.scene3d.geom;

import java.util.ArrayList;
import java.util.List;

/** Builds the props of consecutive primitives, run by run. */
public class PropsBuilder implements IPropsSrc {
    private static final long serialVersionUID = 1L;

    /** Runs: props and the index one past the run's last primitive. */
    private final List<IPrimProps> d_props = new ArrayList<>();
    private final List<Integer> d_ends = new ArrayList<>();

    /** Props for the next primitive. */
    public PropsBuilder add(IPrimProps props) {
        return add(props, 1);
    }

    /** Props for the next count primitives. */
    public PropsBuilder add(IPrimProps props, int count) {
        if (count <= 0)
            return this;
        int end = size() + count;
        int last = d_props.size() - 1;
        if (last >= 0 && d_props.get(last).equals(props))
            d_ends.set(last, end);
        else {
            d_props.add(props);
            d_ends.add(end);
        }
        return this;
    }

    /** Props for the next primitives, as many as the source covers (count of them). */
    public PropsBuilder add(IPropsSrc src, int count) {
        int ix = 0;
        while (ix < count) {
            int n = Math.max(1, src.getUniformCount(ix, count - ix));
            add(src.get(ix), n);
            ix += n;
        }
        return this;
    }

    /** Number of primitives covered. */
    public int size() {
        return d_ends.isEmpty() ? 0 : d_ends.get(d_ends.size() - 1);
    }

    private int run(int primIx) {
        int lo = 0, hi = d_ends.size() - 1;
        while (lo < hi) {
            int mid = (lo + hi) / 2;
            if (d_ends.get(mid) > primIx)
                hi = mid;
            else
                lo = mid + 1;
        }
        return lo;
    }

    @Override
    public IPrimProps get(int primIx) {
        if (d_props.isEmpty())
            return IPrimProps.DEF;
        return d_props.get(run(primIx));
    }

    @Override
    public int getUniformCount(int primIx, int maxCount) {
        if (d_props.isEmpty())
            return maxCount;
        int r = run(primIx);
        if (r == d_props.size() - 1)
            return maxCount;
        return Math.min(maxCount, d_ends.get(r) - primIx);
    }

    /** The finished props: uniform when all primitives share one entry. */
    public IPropsSrc finalizeProps() {
        if (d_props.size() <= 1)
            return new UniformProps(d_props.isEmpty() ? IPrimProps.DEF : d_props.get(0));
        PropsBuilder copy = new PropsBuilder();
        copy.d_props.addAll(d_props);
        copy.d_ends.addAll(d_ends);
        return copy;
    }
}
