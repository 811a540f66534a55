package merlin.builders;

import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import javax.vecmath.Point2d;

import merlin.data.MerlinData;

/**
 * Planar builder of an axis-aligned rectangle given by two opposite corners on the working plane.
 */
public class RectBuilder extends PlanarGeomBuilder {
	public static final Object POINT_SET = "RectBuilder.POINT_SET";

	private Point2d d_p1;
	private Point2d d_p2;

	public RectBuilder(MerlinData d, WorkingPlane workingPlane, IGeomBuilder builder) {
		super(d, workingPlane, builder);
	}

	public Point2d getPoint1() {
		// Returns a copy, so callers cannot move the stored corner.
		return d_p1 == null ? null : new Point2d(d_p1);
	}

	public Point2d getPoint2() {
		return d_p2 == null ? null : new Point2d(d_p2);
	}

	/** Sets the first corner; the second is dropped. */
	public void setPoint1(Point2d p) {
		d_p1 = p == null ? null : new Point2d(p);
		// A new first corner starts a new rectangle, so an old second corner must not survive.
		d_p2 = null;
		firePropChanged(POINT_SET);
	}

	/** Sets the second corner (it may change until the shape is finished). */
	public void setPoint2(Point2d p) {
		d_p2 = p == null ? null : new Point2d(p);
		firePropChanged(POINT_SET);
	}

	public boolean hasPoint1() {
		return d_p1 != null;
	}

	/** Whether both corners are set and give a shape with some extent. */
	public boolean isValid() {
		// Corners closer than 1e-9 count as the same point.
		return d_p1 != null && d_p2 != null && d_p1.distance(d_p2) > 1e-9 && getShape() != null;
	}

	@Override
	public Shape getShape() {
		if (d_p1 == null || d_p2 == null)
			return null;
		// Rectangle2D needs its minimum corner and positive sizes. For example, (3,5) and (1,2)
		// give x=1, y=2, width 2, height 3.
		double x = Math.min(d_p1.x, d_p2.x);
		double y = Math.min(d_p1.y, d_p2.y);
		return new Rectangle2D.Double(x, y, Math.abs(d_p2.x - d_p1.x), Math.abs(d_p2.y - d_p1.y));
	}

	/** A closed polygon through the given corners, in order. */
	protected static Shape polygon(Point2d... pts) {
		Path2D.Double path = new Path2D.Double();
		// pts must hold at least one point; an empty array throws here.
		path.moveTo(pts[0].x, pts[0].y);
		for (int i = 1; i < pts.length; i++)
			path.lineTo(pts[i].x, pts[i].y);
		path.closePath();
		return path;
	}

	@Override
	protected void reset() {
		d_p1 = null;
		d_p2 = null;
	}

	@Override
	public boolean isReadyToBegin() {
		// A new shape can begin only before the first corner is placed.
		return d_p1 == null;
	}

	/** Builds the shape through the geometry builder, then starts over. */
	public void finish(Component c) {
		// An invalid shape is dropped silently and the corners are kept.
		if (!isValid())
			return;
		addGeom(c);
		pause();
		// Resetting before COMPLETED fires means listeners see an empty builder.
		reset();
		firePropChanged(COMPLETED);
		resume();
	}
}
