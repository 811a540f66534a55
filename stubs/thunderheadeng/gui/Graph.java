// Small replacement of the vendor class thunderheadeng.gui.Graph, written from its callers.
package thunderheadeng.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntToDoubleFunction;

import javax.swing.JPanel;

/**
 * Line and point chart of {@link LWSeries}: title, axis titles and ticks, legend, and text
 * annotations at data points. The axis ranges are set or follow the data (auto range).
 */
public class Graph extends JPanel {
    private static final long serialVersionUID = 1L;
    private static final int LEFT = 60, RIGHT = 20, TOP = 30, BOTTOM = 45;

    /** The series point picked by {@link Graph#pickPoint}. */
    public static class PickPointVal {
        public ISeries series;
        public int i;
    }

    /** A text shown at a data point. */
    public static class Annotation {
        public final String text;
        public final Point2D pos;
        public final Color color;

        public Annotation(String text, Point2D pos, Color color) {
            this.text = text;
            this.pos = pos;
            this.color = color;
        }
    }

    private final List<LWSeries> d_series = new ArrayList<>();
    private final List<Annotation> d_annotations = new ArrayList<>();
    private String d_title = "", d_xTitle = "", d_yTitle = "";
    private boolean d_autoX = true, d_autoY = true, d_legend = false;
    private double d_minX = 0, d_maxX = 1, d_minY = 0, d_maxY = 1;

    public Graph() {
        setBackground(Color.WHITE);
        setOpaque(true);
        setPreferredSize(new java.awt.Dimension(500, 350));
    }

    public void setTitle(String title) {
        d_title = title == null ? "" : title;
        repaint();
    }

    public void setXTitle(String title) {
        d_xTitle = title == null ? "" : title;
        repaint();
    }

    public void setYTitle(String title) {
        d_yTitle = title == null ? "" : title;
        repaint();
    }

    public void setLegendVisible(boolean visible) {
        d_legend = visible;
        repaint();
    }

    public void setAutoRangeX(boolean auto) {
        d_autoX = auto;
        repaint();
    }

    public void setAutoRangeY(boolean auto) {
        d_autoY = auto;
        repaint();
    }

    public void setRangeX(double min, double max) {
        d_minX = min;
        d_maxX = max;
        repaint();
    }

    public void setRangeY(double min, double max) {
        d_minY = min;
        d_maxY = max;
        repaint();
    }

    public synchronized void addSeries(LWSeries s) {
        if (!d_series.contains(s))
            d_series.add(s);
        repaint();
    }

    public synchronized void removeSeries(LWSeries s) {
        d_series.remove(s);
        repaint();
    }

    /** Removes all series and annotations and goes back to auto range. */
    public synchronized void reset() {
        d_series.clear();
        d_annotations.clear();
        d_autoX = d_autoY = true;
        repaint();
    }

    public synchronized boolean addAnnotation(Annotation a) {
        return d_annotations.add(a);
    }

    public synchronized boolean removeAnnotation(Annotation a) {
        return d_annotations.remove(a);
    }

    /** The shown data range: x from its min to max, y likewise. */
    public synchronized Rectangle2D.Double getDrawBounds() {
        double[] r = range();
        return new Rectangle2D.Double(r[0], r[2], r[1] - r[0], r[3] - r[2]);
    }

    /** The ranges {minX, maxX, minY, maxY}: set, or those of the open series. */
    private double[] range() {
        double minX = d_minX, maxX = d_maxX, minY = d_minY, maxY = d_maxY;
        if (d_autoX || d_autoY) {
            double ax0 = Double.POSITIVE_INFINITY, ax1 = Double.NEGATIVE_INFINITY;
            double ay0 = Double.POSITIVE_INFINITY, ay1 = Double.NEGATIVE_INFINITY;
            for (LWSeries s : d_series) {
                if (!s.isOpen())
                    continue;
                s.makeBoundsValid();
                ax0 = Math.min(ax0, s.getMinX());
                ax1 = Math.max(ax1, s.getMaxX());
                ay0 = Math.min(ay0, s.getMinY());
                ay1 = Math.max(ay1, s.getMaxY());
            }
            if (d_autoX && ax0 <= ax1) {
                minX = ax0;
                maxX = ax1;
            }
            if (d_autoY && ay0 <= ay1) {
                minY = ay0;
                maxY = ay1;
            }
        }
        if (maxX <= minX)
            maxX = minX + 1;
        if (maxY <= minY)
            maxY = minY + 1;
        return new double[] { minX, maxX, minY, maxY };
    }

    private Rectangle plotArea() {
        return new Rectangle(LEFT, TOP, Math.max(10, getWidth() - LEFT - RIGHT), Math.max(10, getHeight() - TOP - BOTTOM));
    }

    private static double sx(Rectangle a, double[] r, double x) {
        return a.x + (x - r[0]) / (r[1] - r[0]) * a.width;
    }

    private static double sy(Rectangle a, double[] r, double y) {
        return a.y + a.height - (y - r[2]) / (r[3] - r[2]) * a.height;
    }

    /**
     * Finds the point of a shown series nearest to the screen point (x, y), within radius pixels;
     * true when found (written to val).
     */
    public synchronized boolean pickPoint(int x, int y, int radius, PickPointVal val) {
        Rectangle a = plotArea();
        double[] r = range();
        double best = (double) radius * radius;
        boolean found = false;
        for (LWSeries s : d_series) {
            if (!s.isOpen())
                continue;
            IntToDoubleFunction fx = s.getX(), fy = s.getY();
            for (int i : s.getIndexes()) {
                double dx = sx(a, r, fx.applyAsDouble(i)) - x, dy = sy(a, r, fy.applyAsDouble(i)) - y;
                double d = dx * dx + dy * dy;
                if (d <= best) {
                    best = d;
                    val.series = s;
                    val.i = i;
                    found = true;
                }
            }
        }
        return found;
    }

    @Override
    protected synchronized void paintComponent(Graphics g0) {
        super.paintComponent(g0);
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Rectangle a = plotArea();
        double[] r = range();
        FontMetrics fm = g.getFontMetrics();
        // frame, ticks and labels
        g.setColor(Color.LIGHT_GRAY);
        for (int k = 0; k <= 5; k++) {
            int px = a.x + a.width * k / 5, py = a.y + a.height * k / 5;
            g.drawLine(px, a.y, px, a.y + a.height);
            g.drawLine(a.x, py, a.x + a.width, py);
        }
        g.setColor(Color.BLACK);
        g.draw(a);
        for (int k = 0; k <= 5; k++) {
            String xl = tick(r[0] + (r[1] - r[0]) * k / 5), yl = tick(r[3] - (r[3] - r[2]) * k / 5);
            int px = a.x + a.width * k / 5, py = a.y + a.height * k / 5;
            g.drawString(xl, px - fm.stringWidth(xl) / 2, a.y + a.height + fm.getAscent() + 2);
            g.drawString(yl, a.x - fm.stringWidth(yl) - 4, py + fm.getAscent() / 2);
        }
        Font f = g.getFont();
        g.setFont(f.deriveFont(Font.BOLD));
        g.drawString(d_title, a.x + (a.width - g.getFontMetrics().stringWidth(d_title)) / 2, TOP - 10);
        g.setFont(f);
        g.drawString(d_xTitle, a.x + (a.width - fm.stringWidth(d_xTitle)) / 2, getHeight() - 6);
        AffineTransform at = g.getTransform();
        g.rotate(-Math.PI / 2);
        g.drawString(d_yTitle, -(a.y + (a.height + fm.stringWidth(d_yTitle)) / 2), fm.getAscent());
        g.setTransform(at);
        // series
        Graphics2D gc = (Graphics2D) g.create();
        gc.clip(a);
        for (LWSeries s : d_series) {
            if (!s.isOpen())
                continue;
            IntToDoubleFunction fx = s.getX(), fy = s.getY();
            gc.setColor(s.getColor() == null ? Color.BLUE : s.getColor());
            int[] ix = s.getIndexes();
            if (s.getLineStyle() < 5) {
                gc.setStroke(stroke(s.getLineStyle(), s.getLineWidth()));
                Path2D.Double p = new Path2D.Double();
                boolean started = false;
                for (int i : ix) {
                    double x = fx.applyAsDouble(i), y = fy.applyAsDouble(i);
                    if (!Double.isFinite(x) || !Double.isFinite(y)) {
                        started = false;
                        continue;
                    }
                    if (started)
                        p.lineTo(sx(a, r, x), sy(a, r, y));
                    else
                        p.moveTo(sx(a, r, x), sy(a, r, y));
                    started = true;
                }
                gc.draw(p);
            }
            if (s.getMarkStyle() >= 6 && s.getMarkStyle() <= 13) {
                gc.setStroke(new BasicStroke(1f));
                for (int i : ix) {
                    double x = fx.applyAsDouble(i), y = fy.applyAsDouble(i);
                    if (Double.isFinite(x) && Double.isFinite(y))
                        mark(gc, s.getMarkStyle(), (int) sx(a, r, x), (int) sy(a, r, y));
                }
            }
        }
        gc.dispose();
        // annotations
        for (Annotation an : d_annotations) {
            int px = (int) sx(a, r, an.pos.getX()), py = (int) sy(a, r, an.pos.getY());
            g.setColor(an.color == null ? Color.BLACK : an.color);
            g.fillOval(px - 3, py - 3, 6, 6);
            g.setColor(Color.BLACK);
            g.drawString(an.text, px + 6, py - 6);
        }
        // legend
        if (d_legend && !d_series.isEmpty()) {
            int y = a.y + 6;
            int w = 0;
            for (LWSeries s : d_series)
                w = Math.max(w, fm.stringWidth(String.valueOf(s.getName())));
            int x = a.x + a.width - w - 30;
            g.setColor(new Color(255, 255, 255, 200));
            g.fillRect(x - 4, y - 2, w + 30, d_series.size() * (fm.getHeight() + 2) + 4);
            for (LWSeries s : d_series) {
                g.setColor(s.getColor() == null ? Color.BLUE : s.getColor());
                g.fillRect(x, y + fm.getHeight() / 2 - 2, 16, 4);
                g.setColor(Color.BLACK);
                g.drawString(String.valueOf(s.getName()), x + 22, y + fm.getAscent());
                y += fm.getHeight() + 2;
            }
        }
        g.dispose();
    }

    private static String tick(double v) {
        if (v != 0 && (Math.abs(v) >= 1e5 || Math.abs(v) < 1e-3))
            return String.format("%.2e", v);
        return new java.text.DecimalFormat("0.###").format(v);
    }

    private static Stroke stroke(int style, int width) {
        float w = Math.max(1, width);
        switch (style) {
        case 1: return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, new float[] { 8, 4 }, 0);
        case 2: return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, new float[] { 2, 3 }, 0);
        case 3: return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, new float[] { 8, 3, 2, 3 }, 0);
        case 4: return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, new float[] { 8, 3, 2, 3, 2, 3 }, 0);
        default: return new BasicStroke(w);
        }
    }

    private static void mark(Graphics2D g, int style, int x, int y) {
        int s = 3;
        switch (style) {
        case 6: g.drawRect(x - s, y - s, 2 * s, 2 * s); break;
        case 7: g.drawOval(x - s, y - s, 2 * s, 2 * s); break;
        case 8: g.drawPolygon(new int[] { x - s, x + s, x }, new int[] { y + s, y + s, y - s }, 3); break;
        case 9: g.drawPolygon(new int[] { x - s, x, x + s, x }, new int[] { y, y - s, y, y + s }, 4); break;
        case 10: g.drawLine(x - s, y - s, x + s, y + s); g.drawLine(x - s, y + s, x + s, y - s); break;
        case 11: g.drawLine(x - s, y, x + s, y); g.drawLine(x, y - s, x, y + s); break;
        case 12: g.drawLine(x - s, y - s, x + s, y + s); g.drawLine(x - s, y + s, x + s, y - s); g.drawLine(x - s, y, x + s, y); break;
        default: g.drawLine(x, y - s, x, y + s); break;
        }
    }
}
