// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.GenericActor): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/** A scene actor made of loose lines and points, with its colors and styles. */
public class GenericActor implements IRenderable, IDisplayable, ISceneObject, Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Point3d[]> d_lines = new ArrayList<>();
    private final List<Point3d> d_points = new ArrayList<>();
    private final java.util.Map<Integer, Color> d_lineColors = new java.util.HashMap<>();
    private Color d_color = Color.WHITE, d_faceColor = Color.WHITE, d_edgeColor = Color.WHITE,
            d_vertexColor = Color.WHITE;
    private double d_lineWidth = 1, d_pointSize = 1;
    private int d_stippleFactor = 1;
    private short d_stipple = (short) 0xFFFF;
    private boolean d_final;
    private boolean d_visible = true;

    public synchronized void resetData() {
        d_lines.clear();
        d_lineColors.clear();
        d_points.clear();
        d_final = false;
    }

    public synchronized void addLine(Point3d p1, Point3d p2) {
        d_lines.add(new Point3d[] { new Point3d(p1), new Point3d(p2) });
    }

    /** A line of its own color. */
    public synchronized void addLine(Point3d p1, Point3d p2, Color c) {
        d_lines.add(new Point3d[] { new Point3d(p1), new Point3d(p2) });
        d_lineColors.put(d_lines.size() - 1, c);
    }

    public synchronized void addPoint(Point3d p) {
        d_points.add(new Point3d(p));
    }

    /** Ends a batch of addLine/addPoint calls. */
    public synchronized void finalizeData() {
        d_final = true;
    }

    public void setVisible(boolean visible) {
        d_visible = visible;
    }

    public void setColor(Color c) {
        d_color = c;
        d_faceColor = c;
        d_edgeColor = c;
        d_vertexColor = c;
    }

    public void setFaceColor(Color c) {
        d_faceColor = c;
    }

    public void setEdgeColor(Color c) {
        d_edgeColor = c;
    }

    public void setVertexColor(Color c) {
        d_vertexColor = c;
    }

    public void setLineWidth(double w) {
        d_lineWidth = w;
    }

    public void setPointSize(double s) {
        d_pointSize = s;
    }

    public void setLineStipplePattern(int factor, short pattern) {
        d_stippleFactor = factor;
        d_stipple = pattern;
    }
}
