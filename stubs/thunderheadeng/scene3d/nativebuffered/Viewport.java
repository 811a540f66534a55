// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.Viewport): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

/** A rectangle of a render surface, in pixels. */
public class Viewport {
    private int d_x, d_y, d_w, d_h;

    public Viewport(int x, int y, int w, int h) {
        d_x = x;
        d_y = y;
        d_w = w;
        d_h = h;
    }

    public int x() {
        return d_x;
    }

    public int y() {
        return d_y;
    }

    public int w() {
        return d_w;
    }

    public int h() {
        return d_h;
    }

    /** Grows this rectangle to cover vp too. */
    public void add(Viewport vp) {
        if (vp == null)
            return;
        int x1 = Math.min(d_x, vp.d_x), y1 = Math.min(d_y, vp.d_y);
        int x2 = Math.max(d_x + d_w, vp.d_x + vp.d_w), y2 = Math.max(d_y + d_h, vp.d_y + vp.d_h);
        d_x = x1;
        d_y = y1;
        d_w = x2 - x1;
        d_h = y2 - y1;
    }

    @Override
    public String toString() {
        return "[" + d_x + "," + d_y + " " + d_w + "x" + d_h + "]";
    }
}
