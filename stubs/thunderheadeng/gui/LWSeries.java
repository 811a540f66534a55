// Small replacement of the vendor class thunderheadeng.gui.LWSeries, written from its callers.
package thunderheadeng.gui;

import java.awt.Color;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/**
 * Lightweight series: its data come from sources (point indices, x and y by index), read only
 * while the series is open. Line styles 0-4 (solid, dash, dot, dash-dot, dash-dot-dot; 5 none),
 * marker styles 6-13 (square, circle, triangle, diamond, cross, plus, star, bar; 14 none).
 */
public class LWSeries implements ISeries {

    private Supplier<IntStream> d_ixSrc;
    private Supplier<IntToDoubleFunction> d_xSrc;
    private Supplier<IntToDoubleFunction> d_ySrc;
    private String d_name;
    private final Color d_color;
    private final int d_markStyle;
    private final int d_lineStyle;
    private final int d_lineWidth;
    private int[] d_ixes;
    private IntToDoubleFunction d_x, d_y;
    private boolean d_boundsValid;
    private double d_minX, d_maxX, d_minY, d_maxY;

    public LWSeries(Supplier<IntStream> ixSrc, Supplier<IntToDoubleFunction> xSrc, Supplier<IntToDoubleFunction> ySrc,
            String name, Color color, int markStyle, int lineStyle, int lineWidth) {
        d_ixSrc = ixSrc;
        d_xSrc = xSrc;
        d_ySrc = ySrc;
        d_name = name;
        d_color = color;
        d_markStyle = markStyle;
        d_lineStyle = lineStyle;
        d_lineWidth = lineWidth;
    }

    /** Reads the data from the sources. */
    public synchronized void open() {
        d_ixes = d_ixSrc.get().toArray();
        d_x = d_xSrc.get();
        d_y = d_ySrc.get();
        d_boundsValid = false;
    }

    /** Lets the data go. */
    public synchronized void close() {
        d_ixes = null;
        d_x = null;
        d_y = null;
        d_boundsValid = false;
    }

    public synchronized boolean isOpen() {
        return d_ixes != null;
    }

    /** Replaces the sources (re-reading them when the series is open). */
    public synchronized void setData(Supplier<IntStream> ixSrc, Supplier<IntToDoubleFunction> xSrc,
            Supplier<IntToDoubleFunction> ySrc) {
        d_ixSrc = ixSrc;
        d_xSrc = xSrc;
        d_ySrc = ySrc;
        if (isOpen())
            open();
    }

    public Supplier<IntStream> getIndexesSrc() {
        return d_ixSrc;
    }

    public Supplier<IntToDoubleFunction> getXSrc() {
        return d_xSrc;
    }

    public Supplier<IntToDoubleFunction> getYSrc() {
        return d_ySrc;
    }

    public String getName() {
        return d_name;
    }

    public void setName(String name) {
        d_name = name;
    }

    @Override
    public Color getColor() {
        return d_color;
    }

    public int getMarkStyle() {
        return d_markStyle;
    }

    public int getLineStyle() {
        return d_lineStyle;
    }

    public int getLineWidth() {
        return d_lineWidth;
    }

    @Override
    public synchronized IntToDoubleFunction getX() {
        return d_x != null ? d_x : d_xSrc.get();
    }

    @Override
    public synchronized IntToDoubleFunction getY() {
        return d_y != null ? d_y : d_ySrc.get();
    }

    /** The point indices (of an open series; empty when closed). */
    public synchronized int[] getIndexes() {
        return d_ixes != null ? d_ixes : new int[0];
    }

    /** Works out the data bounds (of an open series) when they are out of date. */
    public synchronized void makeBoundsValid() {
        if (d_boundsValid)
            return;
        if (!isOpen())
            throw new IllegalStateException("Series " + d_name + " is not open");
        d_minX = d_minY = Double.POSITIVE_INFINITY;
        d_maxX = d_maxY = Double.NEGATIVE_INFINITY;
        for (int i : d_ixes) {
            double x = d_x.applyAsDouble(i), y = d_y.applyAsDouble(i);
            if (Double.isFinite(x)) {
                d_minX = Math.min(d_minX, x);
                d_maxX = Math.max(d_maxX, x);
            }
            if (Double.isFinite(y)) {
                d_minY = Math.min(d_minY, y);
                d_maxY = Math.max(d_maxY, y);
            }
        }
        if (d_minX > d_maxX)
            d_minX = d_maxX = 0;
        if (d_minY > d_maxY)
            d_minY = d_maxY = 0;
        d_boundsValid = true;
    }

    public double getMinX() {
        makeBoundsValid();
        return d_minX;
    }

    public double getMaxX() {
        makeBoundsValid();
        return d_maxX;
    }

    public double getMinY() {
        makeBoundsValid();
        return d_minY;
    }

    public double getMaxY() {
        makeBoundsValid();
        return d_maxY;
    }
}
