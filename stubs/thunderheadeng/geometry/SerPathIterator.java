// Small replacement of the vendor class thunderheadeng.geometry.SerPathIterator, written from its callers.
package thunderheadeng.geometry;

import java.awt.geom.PathIterator;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The segments of a java.awt path, recorded in serializable form. */
public class SerPathIterator implements Serializable {
    private static final long serialVersionUID = 1L;

    public final int windingRule;
    private final List<Integer> d_types = new ArrayList<>();
    private final List<double[]> d_coords = new ArrayList<>();

    public SerPathIterator(PathIterator it) {
        windingRule = it.getWindingRule();
        for (; !it.isDone(); it.next()) {
            double[] c = new double[6];
            d_types.add(it.currentSegment(c));
            d_coords.add(c);
        }
    }

    /** A fresh iterator over the recorded segments. */
    public PathIterator iterator() {
        return new PathIterator() {
            int ix = 0;

            @Override public int getWindingRule() { return windingRule; }
            @Override public boolean isDone() { return ix >= d_types.size(); }
            @Override public void next() { ix++; }

            @Override public int currentSegment(float[] coords) {
                double[] c = d_coords.get(ix);
                for (int m = 0; m < 6; m++) coords[m] = (float) c[m];
                return d_types.get(ix);
            }

            @Override public int currentSegment(double[] coords) {
                System.arraycopy(d_coords.get(ix), 0, coords, 0, 6);
                return d_types.get(ix);
            }
        };
    }
}
