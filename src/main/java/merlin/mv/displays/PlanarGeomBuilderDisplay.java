package merlin.mv.displays;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.builders.PlanarGeomBuilder;
import merlin.data.ImportedGeom;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.SceneColors;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * Preview of the shape a planar drawing tool is drawing: its outline on the working plane, in the
 * tool color.
 */
public class PlanarGeomBuilderDisplay extends APropsDisplay<PlanarGeomBuilder> {

	public PlanarGeomBuilderDisplay(ModelView mv) {
		super(mv);
	}

	@Override
	protected Object[] getInterestingChanges() {
		// builders report their shape changes under their own names, so every change counts
		return null;
	}

	@Override
	protected IMerlinGeomSrc constructGeom(PlanarGeomBuilder builder) {
		Shape shape = builder.getShape();
		if (shape == null)
			return null;
		// All points of the outline are placed at the builder's z, in the model length unit.
		double z = builder.getZLoc().getValue(Geometry.LENGTH_UNIT);
		List<IGeomNode> lines = new ArrayList<>();
		List<Point3d> pts = new ArrayList<>();
		double[] c = new double[6];
		// A flattening iterator with flatness 1e-3 turns curves into line segments, so only move,
		// line and close segments arrive.
		for (PathIterator it = shape.getPathIterator(null, 1e-3); !it.isDone(); it.next()) {
			switch (it.currentSegment(c)) {
			case PathIterator.SEG_MOVETO:
				// A move ends the previous subpath and begins a new one.
				addLine(lines, pts);
				pts.add(new Point3d(c[0], c[1], z));
				break;
			case PathIterator.SEG_LINETO:
				pts.add(new Point3d(c[0], c[1], z));
				break;
			case PathIterator.SEG_CLOSE:
				// The first point is repeated so the closed outline is drawn all the way round.
				if (!pts.isEmpty())
					pts.add(new Point3d(pts.get(0)));
				addLine(lines, pts);
				break;
			default:
			}
		}
		// This adds a last subpath that was never closed.
		addLine(lines, pts);
		// A shape whose subpaths all have fewer than two points draws nothing.
		if (lines.isEmpty())
			return null;
		Color color = getModelView().getColors().getColor(SceneColors.TOOL_COLOR);
		IPrimProps props = new IPrimProps.Edge(color, 2.0, IPrimProps.DEF_STIPPLE, 0);
		return new ImportedGeom("", new DisplayGeom(GeomNodeUtil.newNode(lines), props));
	}

	/** Turns the collected points into a line (when they make one) and starts a new one. */
	private static void addLine(List<IGeomNode> lines, List<Point3d> pts) {
		// Runs of one point or none make no line and are discarded.
		if (pts.size() >= 2) {
			// The points are copied because the list is cleared and reused for the next subpath.
			IGeom line = new PolyLine(new ArrayList<>(pts));
			lines.add(GeomNodeUtil.newNode(line));
		}
		pts.clear();
	}
}
