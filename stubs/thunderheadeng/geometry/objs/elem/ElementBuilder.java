// Small replacement of the vendor class thunderheadeng.geometry.objs.elem.ElementBuilder, written from its callers.
package thunderheadeng.geometry.objs.elem;

import java.util.ArrayList;
import java.util.List;

/** Joins the element sources of consecutive runs of primitives into one source. */
public class ElementBuilder<T> {
    private final IElemSource<T> d_def;
    private final List<IElemSource<T>> d_sources = new ArrayList<>();
    private final List<Integer> d_counts = new ArrayList<>();

    /** defElems: the source that runs without their own values use. */
    public ElementBuilder(IElemSource<T> defElems) {
        d_def = defElems;
    }

    /** The next numPrims primitives take their values from src. */
    public void add(IElemSource<T> src, int numPrims) {
        d_sources.add(src != null ? src : d_def);
        d_counts.add(numPrims);
    }

    public IElemSource<T> finish() {
        if (d_sources.isEmpty()) return d_def;
        boolean same = true;
        for (IElemSource<T> s : d_sources) same &= s.equals(d_sources.get(0)) && s.getNumPrims() < 0;
        if (same) return d_sources.get(0);
        return new Joined<>(d_sources, d_counts);
    }

    /** Sources of consecutive primitive runs. */
    static final class Joined<T> implements IElemSource<T> {
        private static final long serialVersionUID = 1L;
        private final List<IElemSource<T>> sources;
        private final int[] starts;
        private final int total;

        Joined(List<IElemSource<T>> sources, List<Integer> counts) {
            this.sources = new ArrayList<>(sources);
            this.starts = new int[counts.size()];
            int s = 0;
            for (int m = 0; m < counts.size(); m++) {
                starts[m] = s;
                s += counts.get(m);
            }
            this.total = s;
        }

        @Override
        public T get(int prim, int vert) {
            int m = starts.length - 1;
            while (m > 0 && starts[m] > prim) m--;
            return sources.get(m).get(prim - starts[m], vert);
        }

        @Override
        public int getNumPrims() {
            return total;
        }
    }
}
