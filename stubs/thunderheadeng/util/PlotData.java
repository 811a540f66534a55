// Small replacement of the vendor class thunderheadeng.util.PlotData, written from its callers.
package thunderheadeng.util;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

/** Points of a plot, (x, y) pairs in one array, with the units of x and y. */
public class PlotData implements Serializable {
    private static final long serialVersionUID = 1L;

    public final Unit ux;
    public final Unit uy;
    /** True if the points are joined by steps instead of lines. */
    public final boolean stepped;
    /** x0, y0, x1, y1, ... */
    public final double[] xyValues;

    public PlotData(Unit ux, Unit uy, boolean stepped, double[] xyValues) {
        this.ux = ux;
        this.uy = uy;
        this.stepped = stepped;
        this.xyValues = xyValues;
    }
}
