/*
 * Base for tools that draw flat shapes at the builder's Z location. Func constrains snapping to
 * the horizontal plane at that height. The tool turns the final snap location into a 2D point and
 * lifts 2D points back to 3D at the same height. Func ignores press, release and move events and
 * passes drags to the tool's mouseMoved. Cancel cancels the builder before the base cancel runs.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.builders.PlanarGeomBuilder;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;

public abstract class NewPlanarGeomTool<T extends PlanarGeomBuilder> extends MerlinTool<T>
{
	public NewPlanarGeomTool(ModelView mv, Func<? extends T, ? extends NewPlanarGeomTool<T>> func)
	{
		super(mv, func);
	}

	@Override
	public boolean cancel()
	{
		props().cancel();
		return super.cancel();
	}

	protected Point3d getLoc(Point2d p2d)
	{
		if(p2d == null)
			return null;

		// The z value comes from the builder's Z location in the geometry length unit, so 2D
		// points land back on the drawing plane.
		return new Point3d(p2d.x, p2d.y, props().getZLoc().getValue(Geometry.LENGTH_UNIT));
	}
	protected Point3d getAddLoc()
	{
		return getP1().getFinalSnapLocation();
	}
	protected Point2d getPlanarAddLoc()
	{
		Point3d loc = getAddLoc();
		// Returns null when there is no final snap location; callers must handle it.
		if(loc == null)
			return null;

		return new Point2d(loc.x, loc.y);
	}

	protected abstract String getShapeName();
	protected String getStatusMessage()
	{
		// Coordinates are appended only when a snap location exists. For example, the text is the
		// shape name, then ": ", then the location.
		if (getAddLoc() != null)
			return getShapeName() + ": " + toString(getAddLoc());

		return getShapeName();
	}

	protected static class Func<PropT extends PlanarGeomBuilder, ToolT extends NewPlanarGeomTool<PropT>> extends AToolFunction<ToolT>
	{
		@Override
		public Cursor getCursor(ToolT tool)
		{
			return null;
		}

		@Override
		public ISnapConstraint getSnapConstraint(ToolT tool)
		{
			double z = tool.props().getZLoc().get(Geometry.LENGTH_UNIT);
			// The coefficients (0,0,1,-z) pick out points whose z equals the builder height. For
			// example, z=3 gives z−3=0.
			Plane3d plane = new Plane3d(0.0, 0.0, 1.0, -z);
			return new PlanarConstraint(plane);
		}

		@Override
		public void mousePressed(ToolT tool, MouseEvent e)
		{
			//do nothing
		}

		@Override
		public void mouseReleased(ToolT tool, MouseEvent e)
		{
			//do nothing
		}

		@Override
		public void mouseMoved(ToolT tool, MouseEvent e)
		{
			//do nothing
		}

		@Override
		public void mouseDragged(ToolT tool, MouseEvent e)
		{
			// A drag is handled exactly like a mouse move by the tool itself.
			tool.mouseMoved(e);
		}
	}
}
