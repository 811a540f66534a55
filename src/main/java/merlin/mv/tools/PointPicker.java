package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

/**
 * Tool function that hands clicked points to an IPointPickListener: the first snap on model
 * geometry, or the point on the active floor's working plane when the listener allows it.
 */
public class PointPicker extends AToolFunction<CursorTool> {
	private final MerlinData d_data;
	private final RenderComponent d_comp;
	private IPointPickListener d_listener;

	public PointPicker(MerlinData data, RenderComponent comp) {
		d_data = data;
		d_comp = comp;
	}

	public void setListener(IPointPickListener listener) {
		d_listener = listener;
	}

	@Override
	public Cursor getCursor(CursorTool tool) {
		return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	}

	@Override
	public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool) {
		return d_listener != null ? d_listener.getSnapInfo(tool) : new Pair<>(SnapMode.ANY, null);
	}

	@Override
	public void mouseMoved(CursorTool tool, MouseEvent e) {
		if (d_listener != null)
			d_listener.pointSnapped(tool.getP1());
		d_comp.repaint();
	}

	@Override
	public void mouseDragged(CursorTool tool, MouseEvent e) {
		mouseMoved(tool, e);
	}

	@Override
	public void mouseReleased(CursorTool tool, MouseEvent e) {
		if (d_listener == null || e.getButton() != MouseEvent.BUTTON1)
			return;
		SnapInfo snap = tool.getP1();
		for (IsectInfo ii : snap.getFinalSnaps()) {
			if (ii.isectPoint == null)
				continue;
			IMerlinGeomSrc source = ii.obj instanceof IMerlinGeomSrc ? (IMerlinGeomSrc)ii.obj : null;
			d_listener.pointPicked(source, new UnitPoint3D(ii.isectPoint, Geometry.LENGTH_UNIT));
			return;
		}
		if (d_listener.allowPickFromFloorZ() && snap.referenceSnapSc != null) {
			Point3d p = pickOnFloor(tool, snap);
			if (p != null)
				d_listener.pointPicked(null, new UnitPoint3D(p, Geometry.LENGTH_UNIT));
		}
	}

	/** Where the pick ray meets the working plane of the active floor (z = 0 with no floor). */
	private Point3d pickOnFloor(CursorTool tool, SnapInfo snap) {
		Floor floor = d_data.floors.getActive();
		double z = floor != null ? floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT) : 0.0;
		CursorTool.Ray ray = tool.getPickRay(snap.referenceSnapSc);
		return Inter3D.rayPlaneIntersection(ray.begin, ray.dir, new Plane3d(0, 0, 1, -z), 1e-9);
	}

	@Override
	public void deactivate(CursorTool tool) {
		if (d_listener != null)
			d_listener.stopPicking();
	}
}
