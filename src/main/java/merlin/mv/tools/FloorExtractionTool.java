package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import merlin.builders.FloorExtractor3D;
import merlin.data.ImportedGeom;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitPoint3D;

/**
 * Tool that picks a point on a face of imported geometry; the room around it is then extracted
 * with the panel's Extract button, or with Enter.
 */
public class FloorExtractionTool extends MerlinTool<FloorExtractor3D> {

	public FloorExtractionTool(ModelView mv) {
		super(mv, new Func());
		setSnapInfo(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(ImportedGeom.class, GeomType.FACE));
	}

	@Override
	public void keyPressed(KeyEvent e) {
		super.keyPressed(e);
		if (e.getKeyCode() == KeyEvent.VK_ENTER && props() != null)
			props().extractFloor(e.getComponent());
	}

	@Override
	protected void propsChanged(FloorExtractor3D props, Object arg) {
		if (props.aPropChanged(FloorExtractor3D.COMPLETED)) {
			finishOnce();
			return;
		}
		repaintSurface();
	}

	/** Picks the first imported geometry face under the cursor. */
	private void pick() {
		for (IsectInfo ii : getP1().snaps) {
			if (ii.obj instanceof ImportedGeom && !((ImportedGeom)ii.obj).isIgnoredInModelGeneration()) {
				props().setPickPoint(new UnitPoint3D(ii.isectPoint, Geometry.LENGTH_UNIT), (ImportedGeom)ii.obj);
				repaintSurface();
				return;
			}
		}
	}

	protected static class Func extends AToolFunction<FloorExtractionTool> {
		@Override
		public Cursor getCursor(FloorExtractionTool tool) {
			return null;
		}

		@Override
		public void mouseReleased(FloorExtractionTool tool, MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON1 && tool.props() != null)
				tool.pick();
		}
	}
}
