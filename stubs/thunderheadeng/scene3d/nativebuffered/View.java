// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.View): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.util.function.Supplier;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/** A camera seen on a surface: turns surface points into world points and rays. */
public class View {
    private final IRenderSurface d_surface;
    private final Supplier<Camera> d_camera;

    public View(IRenderSurface surface, Scene scene) {
        this(surface, scene::getCamera);
    }

    public View(IRenderSurface surface, Supplier<Camera> camera) {
        d_surface = surface;
        d_camera = camera;
    }

    public IRenderSurface getSurface() {
        return d_surface;
    }

    /** The camera, sized to the surface. */
    public Camera getCamera() {
        Camera c = d_camera.get();
        if (c != null && d_surface != null)
            c.setViewportSize(d_surface.getWidth(), d_surface.getHeight());
        return c;
    }

    /** A screen point (pixels from the bottom-left, depth 0 to 1) in world coordinates. */
    public Point3d screenToWorld(Point3d screen) {
        return getCamera().transform(screen, Camera.SCREEN, Camera.WORLD);
    }

    /** A world point in screen coordinates (pixels from the bottom-left, depth 0 to 1). */
    public Point3d worldToScreen(Point3d world) {
        return getCamera().transform(world, Camera.WORLD, Camera.SCREEN);
    }

    /** A component point (pixels from the top-left) in screen coordinates. */
    public Point2d componentToScreen(Point2d p) {
        return new Point2d(p.x, d_surface.getHeight() - p.y);
    }

    /** A world point in component coordinates (pixels from the top-left). */
    public Point2d worldToComponent(Point3d world) {
        Point3d s = worldToScreen(world);
        return new Point2d(s.x, d_surface.getHeight() - s.y);
    }

    /** The ray under a component point: its start on the near plane and its unit direction. */
    public Pair<Point3d, Vector3d> getPickRay(Point2d componentPoint) {
        Point2d s = componentToScreen(componentPoint);
        Point3d[] r = getCamera().getScreenRay(s.x, s.y);
        Vector3d dir = new Vector3d();
        dir.sub(r[1], r[0]);
        dir.normalize();
        return new Pair<>(r[0], dir);
    }

    /** The ray from the camera through a world point: its start and its unit direction. */
    public Pair<Point3d, Vector3d> getPickRay(Point3d world) {
        Point3d s = worldToScreen(world);
        return getPickRay(new Point2d(s.x, d_surface.getHeight() - s.y));
    }
}
