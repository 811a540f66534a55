package results.nativebuffered.mv;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import results.nativebuffered.session.Session;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.ISelectionLogic;
import thunderheadeng.scene3d.picking.GeomPicker;

/**
 * Selects results objects under a click or inside a drag box; the renderer picks the objects. Shift
 * or Ctrl adds to the selection.
 */
public class Selector implements ISelectionLogic
{
	private final ResultsSceneView d_sceneView;
	private final Session d_session;

	public Selector(ResultsSceneView sceneView, Session session)
	{
		d_sceneView = sceneView;
		d_session = session;
	}

	/**
	 * A null event, as when no mouse event is at hand, replaces the selection.
	 */
	private static boolean isAdding(MouseEvent e)
	{
		return e != null && (e.isShiftDown() || e.isControlDown());
	}

	/** the pick ray under the point, as its start and a point at the far plane */
	private Point3d[] getRay(CursorTool tool, Point2d viewPoint)
	{
		CursorTool.Ray ray = tool.getPickRay(viewPoint);
		// A unit direction makes the far distance a length along the ray; for example, a far plane
		// of 500 puts the end 500 units from the start.
		Vector3d dir = new Vector3d(ray.dir);
		dir.normalize();
		Point3d end = new Point3d();
		end.scaleAdd(d_session.get(Session.CAMERA).getFar(), dir, ray.begin);
		return new Point3d[] { new Point3d(ray.begin), end };
	}

	@Override
	public void selectSingle(CursorTool tool, MouseEvent e, Point2d viewPoint, GeomPicker picker)
	{
		Point3d[] ray = getRay(tool, viewPoint);
		d_sceneView.pickPoint(ray[0], ray[1], isAdding(e));
	}

	@Override
	public void selectMultiple(CursorTool tool, MouseEvent e, Point2d viewPoint1, Point2d viewPoint2, GeomPicker picker)
	{
		// the rays at the corners of the box, in order around it
		double x1 = Math.min(viewPoint1.x, viewPoint2.x), x2 = Math.max(viewPoint1.x, viewPoint2.x);
		double y1 = Math.min(viewPoint1.y, viewPoint2.y), y2 = Math.max(viewPoint1.y, viewPoint2.y);
		Point2d[] corners = { new Point2d(x1, y1), new Point2d(x2, y1), new Point2d(x2, y2), new Point2d(x1, y2) };
		List<Point3d[]> rays = new ArrayList<>();
		for (Point2d c : corners)
			rays.add(getRay(tool, c));
		// The centre ray gives a point halfway along it, between its start and its far end, that
		// lies inside the box.
		Point3d[] center = getRay(tool, new Point2d((x1 + x2) / 2, (y1 + y2) / 2));
		Point3d inside = new Point3d();
		inside.interpolate(center[0], center[1], 0.5);

		// one side plane through each pair of neighbouring rays, facing out of the box
		List<Plane3d> planes = new ArrayList<>();
		for (int m = 0; m < 4; m++)
		{
			Point3d[] a = rays.get(m), b = rays.get((m + 1) % 4);
			// The plane passes through the start of one corner ray and the far ends of it and its
			// neighbour.
			Plane3d plane = new Plane3d(a[0], a[1], b[1]);
			// Coinciding corners, as in a drag of zero width or height, give no plane; the side is
			// left open.
			if (plane.getNormal().lengthSquared() == 0)
				continue;
			// Flips each plane so that the inside point is on its negative side, whichever way
			// round the corners turned.
			planes.add(plane.distance(inside) > 0 ? plane.negate() : plane);
		}
		d_sceneView.pickBox(new ConvexHull(planes), isAdding(e));
	}
}
