// Small replacement of the vendor class thunderheadeng.scene3d.nativebuffered.Camera, written from its callers: the camera math is done in Java.
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;

/**
 * A camera: where it stands (loc), what it looks at (ref), which way is up, its clip range and a
 * 2D zoom on the image (zoom about zoomLoc, in normalized device coordinates). Subclasses give the
 * projection. Transforms run between world, eye, normalized device and screen coordinates
 * (screen: pixels from the bottom-left corner, depth 0 at the near plane and 1 at the far plane).
 */
public abstract class Camera {
    public static final int SCREEN = 0;
    public static final int NDC = 1;
    public static final int EYE = 3;
    public static final int WORLD = 4;

    private static int s_nextKey = 1;

    private final int d_key;
    protected final Point3d d_loc = new Point3d();
    protected final Point3d d_ref = new Point3d();
    protected final Vector3d d_up = new Vector3d();
    protected double d_near, d_far;
    protected double d_zoom = 1;
    protected final Point2d d_zoomLoc = new Point2d();
    protected int d_width = 1, d_height = 1;

    protected Camera(Point3d loc, Point3d ref, Vector3d up, double near, double far) {
        synchronized (Camera.class) {
            d_key = s_nextKey++;
        }
        set(loc, ref, up);
        d_near = near;
        d_far = far;
    }

    public int getKey() {
        return d_key;
    }

    /** Places the camera; up is made perpendicular to the view direction. */
    public void set(Point3d loc, Point3d ref, Vector3d up) {
        d_loc.set(loc);
        d_ref.set(ref);
        Vector3d view = getViewVector();
        Vector3d u = new Vector3d(up);
        Vector3d side = new Vector3d();
        side.cross(view, u);
        if (side.lengthSquared() < 1e-20) {
            // up along the view: take any perpendicular
            u = Math.abs(view.z) < 0.9 ? new Vector3d(0, 0, 1) : new Vector3d(0, 1, 0);
            side.cross(view, u);
        }
        u.cross(side, view);
        u.normalize();
        d_up.set(u);
    }

    public Point3d getLocation() {
        return new Point3d(d_loc);
    }

    public Point3d getReference() {
        return new Point3d(d_ref);
    }

    public Vector3d getUp() {
        return new Vector3d(d_up);
    }

    /** Unit vector from loc toward ref. */
    public Vector3d getViewVector() {
        Vector3d v = new Vector3d();
        v.sub(d_ref, d_loc);
        if (v.lengthSquared() == 0)
            return new Vector3d(0, 0, -1);
        v.normalize();
        return v;
    }

    /** Unit vector to the right of the view. */
    public Vector3d getRightVector() {
        Vector3d r = new Vector3d();
        r.cross(getViewVector(), d_up);
        r.normalize();
        return r;
    }

    /** The plane through ref facing the camera. */
    public Plane3d getRefPlane() {
        Vector3d n = getViewVector();
        n.negate();
        return new Plane3d(n, new Point3d(d_ref));
    }

    public double getNear() {
        return d_near;
    }

    public double getFar() {
        return d_far;
    }

    public void setClip(double near, double far) {
        d_near = near;
        d_far = far;
    }

    public void setViewportSize(int width, int height) {
        d_width = Math.max(1, width);
        d_height = Math.max(1, height);
    }

    public int getViewportWidth() {
        return d_width;
    }

    public int getViewportHeight() {
        return d_height;
    }

    protected double aspect() {
        return (double) d_width / d_height;
    }

    /** Eye to normalized device coordinates, before the 2D zoom. */
    protected abstract Matrix4d getProjection(double aspect);

    public abstract CameraRecord.IFrustumRecord captureFrustum();

    public abstract void applyFrustum(CameraRecord.IFrustumRecord frustum);

    /**
     * Sets the lens or distance so a region about center fills the view: halfWidth and halfHeight
     * across the view, depth toward the camera (radius bounds all of it).
     */
    protected abstract void fit(Point3d center, double radius, double halfWidth, double halfHeight, double depth);

    public abstract Camera createCopyCam();

    protected <C extends Camera> C copyTo(C c) {
        c.apply(capture());
        c.setViewportSize(d_width, d_height);
        return c;
    }

    public CameraRecord capture() {
        return new CameraRecord(d_loc, d_ref, d_up, d_zoom, d_zoomLoc, d_near, d_far, captureFrustum());
    }

    public void apply(CameraRecord r) {
        set(r.loc, r.ref, r.up);
        d_zoom = r.zoom;
        d_zoomLoc.set(r.zoomLoc);
        d_near = r.near;
        d_far = r.far;
        if (r.frustum != null)
            applyFrustum(r.frustum);
    }

    /** World to eye: the camera at the origin looking down -z, up along +y. */
    public Matrix4d getViewMatrix() {
        Vector3d f = getViewVector();
        Vector3d s = getRightVector();
        Vector3d u = new Vector3d();
        u.cross(s, f);
        Matrix4d m = new Matrix4d(s.x, s.y, s.z, 0, u.x, u.y, u.z, 0, -f.x, -f.y, -f.z, 0, 0, 0, 0, 1);
        Matrix4d t = new Matrix4d();
        t.setIdentity();
        t.setTranslation(new Vector3d(-d_loc.x, -d_loc.y, -d_loc.z));
        m.mul(t);
        return m;
    }

    private Matrix4d zoomMatrix() {
        return new Matrix4d(d_zoom, 0, 0, -d_zoom * d_zoomLoc.x, 0, d_zoom, 0, -d_zoom * d_zoomLoc.y, 0, 0, 1, 0, 0,
                0, 0, 1);
    }

    private Matrix4d screenMatrix() {
        return new Matrix4d(d_width / 2.0, 0, 0, d_width / 2.0, 0, d_height / 2.0, 0, d_height / 2.0, 0, 0, 0.5, 0.5,
                0, 0, 0, 1);
    }

    /** Matrix from world (WORLD) to the given space. */
    private Matrix4d fromWorld(int space) {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        if (space == WORLD)
            return m;
        m.mul(getViewMatrix(), m);
        if (space == EYE)
            return m;
        Matrix4d proj = getProjection(aspect());
        proj.mul(zoomMatrix(), proj);
        m.mul(proj, m);
        if (space == NDC)
            return m;
        m.mul(screenMatrix(), m);
        return m;
    }

    /**
     * The homogeneous transform between two spaces (SCREEN, NDC, EYE, WORLD); points transformed
     * by it are divided by their w.
     */
    public Matrix4d getTransform(int from, int to) {
        Matrix4d inv = fromWorld(from);
        inv.invert();
        Matrix4d m = fromWorld(to);
        m.mul(inv);
        return m;
    }

    /** A point moved from one space to another (with the homogeneous divide). */
    public Point3d transform(Point3d p, int from, int to) {
        Point4d q = new Point4d(p.x, p.y, p.z, 1);
        getTransform(from, to).transform(q);
        return new Point3d(q.x / q.w, q.y / q.w, q.z / q.w);
    }

    /** The ray under a screen point (pixels from the bottom-left): begin on the near plane. */
    public Point3d[] getScreenRay(double sx, double sy) {
        Point3d p0 = transform(new Point3d(sx, sy, 0), SCREEN, WORLD);
        Point3d p1 = transform(new Point3d(sx, sy, 0.5), SCREEN, WORLD);
        return new Point3d[] { p0, p1 };
    }

    /** Grows an empty or point-sized box to a cube of the given size, so a camera can frame it. */
    public void ensureValidForReset(AABox box, double size) {
        double h = size / 2;
        if (!box.isValid()) {
            box.add(new Point3d(-h, -h, -h));
            box.add(new Point3d(h, h, h));
        } else if (box.getMin().distance(box.getMax()) < 1e-9) {
            Point3d c = box.getCenter();
            box.add(new Point3d(c.x - h, c.y - h, c.z - h));
            box.add(new Point3d(c.x + h, c.y + h, c.z + h));
        }
    }

    /** Looks at the box along the current view direction, framing all of it. */
    public void reset(AABox box, int width, int height) {
        reset(getViewVector(), getUp(), box, width, height);
    }

    /** Looks at the box along viewDir, with the given up, framing all of it. */
    public void reset(Vector3d viewDir, Vector3d up, AABox box, int width, int height) {
        setViewportSize(width, height);
        d_zoom = 1;
        d_zoomLoc.set(0, 0);
        Point3d c = box.getCenter();
        double radius = Math.max(box.getMin().distance(box.getMax()) / 2, 1e-9);
        Vector3d v = new Vector3d(viewDir);
        v.normalize();
        Point3d loc = new Point3d(c);
        loc.scaleAdd(-radius, v, c);
        set(loc, c, up);
        fit(c, radius, radius, radius, radius);
    }

    /** Frames the box as tightly as the view direction allows, keeping the direction. */
    public void fillView(AABox box, int width, int height) {
        setViewportSize(width, height);
        d_zoom = 1;
        d_zoomLoc.set(0, 0);
        Point3d c = box.getCenter();
        Vector3d v = getViewVector(), r = getRightVector(), u = getUp();
        Point3d min = box.getMin(), max = box.getMax();
        double hw = 0, hh = 0, depth = 0;
        for (int i = 0; i < 8; i++) {
            Vector3d d = new Vector3d((i & 1) == 0 ? min.x : max.x, (i & 2) == 0 ? min.y : max.y,
                    (i & 4) == 0 ? min.z : max.z);
            d.sub(c);
            hw = Math.max(hw, Math.abs(d.dot(r)));
            hh = Math.max(hh, Math.abs(d.dot(u)));
            depth = Math.max(depth, -d.dot(v));
        }
        Point3d loc = new Point3d();
        loc.scaleAdd(-Math.max(depth, 1e-9), v, c);
        set(loc, c, u);
        fit(c, Math.max(box.getMin().distance(box.getMax()) / 2, 1e-9), hw, hh, depth);
    }

    /** Turns the camera about ref: yaw about the world z axis, pitch about its right vector. */
    public void orbit(double yaw, double pitch) {
        Vector3d off = new Vector3d();
        off.sub(d_loc, d_ref);
        Vector3d up = getUp();
        javax.vecmath.AxisAngle4d aa = new javax.vecmath.AxisAngle4d(getRightVector(), pitch);
        Matrix4d rot = new Matrix4d();
        rot.set(aa);
        Matrix4d yawRot = new Matrix4d();
        yawRot.rotZ(yaw);
        rot.mul(yawRot, rot);
        rot.transform(off);
        rot.transform(up);
        Point3d loc = new Point3d(d_ref);
        loc.add(off);
        set(loc, d_ref, up);
    }

    /** Moves loc and ref by a world offset. */
    public void translate(Vector3d d) {
        d_loc.add(d);
        d_ref.add(d);
    }

    /** Moves the camera so the world point under screen point a goes under screen point b. */
    public void pan(Point2d a, Point2d b) {
        double depth = transform(new Point3d(d_ref), WORLD, SCREEN).z;
        Point3d pa = transform(new Point3d(a.x, a.y, depth), SCREEN, WORLD);
        Point3d pb = transform(new Point3d(b.x, b.y, depth), SCREEN, WORLD);
        Vector3d d = new Vector3d();
        d.sub(pa, pb);
        translate(d);
    }

    /** Zooms by a factor (greater than 1 comes closer), keeping the point under screen in place. */
    public void zoom(double factor, Point2d screen) {
        double depth = transform(new Point3d(d_ref), WORLD, SCREEN).z;
        Point3d before = transform(new Point3d(screen.x, screen.y, depth), SCREEN, WORLD);
        scaleView(factor);
        depth = transform(new Point3d(d_ref), WORLD, SCREEN).z;
        Point3d after = transform(new Point3d(screen.x, screen.y, depth), SCREEN, WORLD);
        Vector3d d = new Vector3d();
        d.sub(before, after);
        translate(d);
    }

    /** Makes the view show 1/factor as much about ref. */
    protected abstract void scaleView(double factor);
}
