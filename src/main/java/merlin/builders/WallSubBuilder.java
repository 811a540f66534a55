package merlin.builders;

import java.awt.Shape;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import merlin.data.MerlinData;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IResponder;

/**
 * Planar builder of a thick wall: a strip of the given width along the line between two points,
 * which is cut out of the rooms it overlaps. The sign of the width picks the side of the line the
 * strip lies on.
 */
public class WallSubBuilder extends RectBuilder {
	public static final Object WIDTH_CHANGED = "WallSubBuilder.WIDTH_CHANGED";

	/** Width in geometry length units; negative puts the wall on the right of p1 to p2. */
	private double d_width = new UnitDouble(0.2, SI.METER).getValue(Geometry.LENGTH_UNIT);

	public WallSubBuilder(MerlinData d, IResponder<String> responder, WorkingPlane workingPlane) {
		// SUBTRACT is why the finished strip is cut out of rooms instead of added.
		super(d, workingPlane, new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.SUBTRACT, responder));
	}

	public double getWidth() {
		return d_width;
	}

	public void setWidth(double width) {
		// An unchanged width fires no event.
		if (width == d_width)
			return;
		d_width = width;
		firePropChanged(WIDTH_CHANGED);
	}

	@Override
	public Shape getShape() {
		Point2d p1 = getPoint1();
		Point2d p2 = getPoint2();
		// A zero-length line has no normal to normalize, and a zero width gives no area.
		if (p1 == null || p2 == null || p1.distance(p2) < 1e-9 || d_width == 0)
			return null;
		// The direction p1 to p2, turned 90 degrees counter-clockwise, so a positive width lies on
		// the left. For example, p1=(0,0), p2=(2,0) and width 0.2 give p3=(2,0.2) and p4=(0,0.2).
		Vector2d n = new Vector2d(-(p2.y - p1.y), p2.x - p1.x);
		n.normalize();
		n.scale(d_width);
		Point2d p3 = new Point2d(p2);
		p3.add(n);
		Point2d p4 = new Point2d(p1);
		p4.add(n);
		return polygon(p1, p2, p3, p4);
	}
}
