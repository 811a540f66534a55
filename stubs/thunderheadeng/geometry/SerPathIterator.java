// Small replacement of the vendor class thunderheadeng.geometry.SerPathIterator, written from its callers.
package thunderheadeng.geometry;

import java.awt.geom.PathIterator;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The segments of a java.awt path, recorded in serializable form. */
public class SerPathIterator implements Serializable {
    private static final long serialVersionUID = 1L;

    /** One path segment: its PathIterator type and coordinates. */
    public static class PathSegment implements Serializable {
        private static final long serialVersionUID = 1L;
        public final int type;
        public final double[] coords;

        public PathSegment(int type, double[] coords) {
            this.type = type;
            this.coords = coords;
        }
    }

    public final int windingRule;
    public final List<PathSegment> segments = new ArrayList<>();

    public SerPathIterator(PathIterator it) {
        windingRule = it.getWindingRule();
        for (; !it.isDone(); it.next()) {
            double[] c = new double[6];
            int type = it.currentSegment(c);
            segments.add(new PathSegment(type, c));
        }
    }

    /** A fresh iterator over the recorded segments. */
    public PathIterator iterator() {
        return new PathIterator() {
            int ix = 0;

            @Override public int getWindingRule() { return windingRule; }
            @Override public boolean isDone() { return ix >= segments.size(); }
            @Override public void next() { ix++; }

            @Override public int currentSegment(float[] coords) {
                double[] c = segments.get(ix).coords;
                for (int m = 0; m < 6; m++) coords[m] = (float) c[m];
                return segments.get(ix).type;
            }

            @Override public int currentSegment(double[] coords) {
                System.arraycopy(segments.get(ix).coords, 0, coords, 0, 6);
                return segments.get(ix).type;
            }
        };
    }
}
