/*
 * Measures a path the user clicks out in the view, showing a yellow polyline that follows the
 * cursor and a running length in the status bar. Left clicks add snapped points, and a right click
 * reports the total length to the listener, clears the points and finishes the tool. In a
 * non-perspective view, each point is projected onto the camera's reference plane before distances
 * are summed.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.ImportedGeom;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.displays.GeomDispMgr;
import merlin.mv.displays.IMerlinDisplay;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.NavtoolUtil;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.units.UnitDouble;

public class MeasureTool extends CursorTool {

	private final GeomDispMgr.Display d_actor;
	private IMeasureListener d_measureListener;
	private final List<Point3d> d_points;
	
	public MeasureTool(ModelView mv) {
		super(mv, NavtoolUtil.newPannableDrawTool(new Func()));
		// Right click must reach Func.mouseReleased to end the measurement, not cancel the tool.
		setCancelOnRightClick(false);
		setSnapInfo(SnapMode.ANY, null);

		d_points= new ArrayList<>();
		// Starts with an empty display, because the point list is still empty here.
		d_actor = new GeomDispMgr.Display(mv.getDisplayProps(), createDisplay(d_points));
	}
	
	/**
	 * Reads d_points, which is the list every caller passes. With fewer than two points it returns
	 * an empty ImportedGeom, so no line is drawn.
	 */
	protected IMerlinGeomSrc createDisplay(List<Point3d> points) {
		if (d_points.size() < 2) {
			return new ImportedGeom("");
		} else {
			PolyLine pl = new PolyLine(d_points.toArray(new Point3d[d_points.size()]));
			IPrimProps props = new IPrimProps.Edge(Color.YELLOW, 3.0, IPrimProps.DEF_STIPPLE, 0);
			return new ImportedGeom("", new DisplayGeom(GeomNodeUtil.newNode(pl), props));
		}
	}
	
	public IMerlinDisplay getDisplay() {
		return d_actor;
	}
	
	public void setListener(IMeasureListener listener) {
		d_measureListener = listener;
	}
	
	private UnitDouble measurePath() {		
		List<Point3d> filtered = new ArrayList<>(d_points.size());
		for (Point3d p : d_points) {
			filtered.add(filterPoint(p));
		}
		
		double length = 0.;
		// Sum of consecutive segment lengths; zero or one point gives 0. For example, (0,0,0),
		// (3,4,0), (3,4,12) gives 5 + 12 = 17.
		for (int m = 0; m < filtered.size() - 1; ++m) {
			Point3d p1 = filtered.get(m);
			Point3d p2 = filtered.get(m + 1);
			length += p1.distance(p2);
		}
		
		return new UnitDouble(length, Geometry.LENGTH_UNIT);
	}
	
	@Override
	public boolean cancel() {
		// Repaint is paused so that clearing the points and resetting the display show in one
		// repaint.
		pauseRepaint();
		d_points.clear();
		updateActor(d_points);
		boolean canceled = super.cancel();
		
		resumeRepaint();
		
		return canceled;
	}
	
	/**
	 * If the camera is not a perspective camera, snap the point onto the camera's ref plane
	 */
	private Point3d filterPoint(Point3d p) {
		Camera cam = getView().getCamera();
		if (cam instanceof PerspectiveCamera) return p;
		
		Plane3d viewPlane = cam.getRefPlane();
		Ray pickRay = getPickRay(p);
		Point3d filtered = Inter3D.rayPlaneIntersection(pickRay.begin, pickRay.dir, viewPlane, 1e-6);
		// If the ray misses the plane, the point is kept as it is.
		return filtered != null ? filtered : p;
	}
	
	private void updateActor(List<Point3d> points) {
		d_actor.setSource(createDisplay(points));
		repaintSurface();
	}
	
	protected static class Func extends AToolFunction<MeasureTool> {
		@Override
		public Cursor getCursor(MeasureTool tool) {
			return null;
		}
		
		@Override
		public void mouseDragged(MeasureTool tool, MouseEvent e) {		
		}

		@Override
		public void mousePressed(MeasureTool tool, MouseEvent e) {

		}

		@Override
		public void mouseMoved(MeasureTool tool, MouseEvent e) {
			// The cursor point is appended only for the preview and removed right away, so
			// d_points holds only clicked points.
			tool.d_points.add(new Point3d(tool.getP1().referenceSnap));
			tool.updateActor(tool.d_points);
			tool.d_points.remove(tool.d_points.size()-1);
		}

		@Override
		public void mouseReleased(MeasureTool tool, MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON1) {
				tool.d_points.add(new Point3d(tool.getP1().referenceSnap));
				tool.updateActor(tool.d_points);
			} else if (e.getButton() == MouseEvent.BUTTON3) {
				// Repainting is resumed around the listener call, which gets the length of the
				// clicked points before they are cleared, and is paused again before the reset and
				// finish.
				tool.updateActor(tool.d_points);
				tool.resumeRepaint();
				if (tool.d_measureListener != null) {
					tool.d_measureListener.measurementMade(tool.measurePath());
				}
				tool.pauseRepaint();
				
				tool.d_points.clear();
				tool.updateActor(tool.d_points);
				tool.finish();
			}
		}

		@Override
		public String getStatusMessage(MeasureTool tool) {
			Point3d p = tool.getP1().referenceSnap;
			// The next point number is one more than the clicked count.
			String msg = String.format(Intl.intl("Point %d: %s"), tool.d_points.size() + 1, tool.toString(p));

			if (tool.d_points.size() > 0) {
				// The cursor point is added for a moment so the total includes the segment to the
				// cursor, then removed.
				tool.d_points.add(p);
				UnitDouble len = tool.measurePath();
				tool.d_points.remove(tool.d_points.size() - 1);
				msg += "        ";
				msg += String.format(Intl.intl("[total length = %s]"), tool.toString(len.getValue(Geometry.LENGTH_UNIT)));
			}
			
			return msg;
		}
	}
	
	/**
	 * Called once per finished measurement with the path length in Geometry.LENGTH_UNIT.
	 */
	public static interface IMeasureListener {
		public void measurementMade(UnitDouble length);
	}
}
