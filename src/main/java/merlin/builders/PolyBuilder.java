package merlin.builders;

import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.vecmath.Point2d;

import merlin.data.MerlinData;

/**
 * Planar builder of a polygon placed one point at a time. A test point follows the cursor to show
 * the next edge; placed points can be undone and redone while the polygon is open.
 */
public class PolyBuilder extends PlanarGeomBuilder {
	public static final Object POINTS_CHANGED = "PolyBuilder.POINTS_CHANGED";
	public static final Object TEST_POINT_CHANGED = "PolyBuilder.TEST_POINT_CHANGED";

	/**
	 * Placed points are copies; d_redo holds undone points with the most recent on top.
	 */
	private final List<Point2d> d_points = new ArrayList<>();
	private final Deque<Point2d> d_redo = new ArrayDeque<>();
	private Point2d d_testPoint;
	private boolean d_complete;

	public PolyBuilder(MerlinData d, WorkingPlane workingPlane, IGeomBuilder builder) {
		super(d, workingPlane, builder);
	}

	public List<Point2d> getPoints() {
		return Collections.unmodifiableList(d_points);
	}

	public void addPoint(Point2d p) {
		if (d_complete)
			return;
		// a point on top of the last one adds nothing
		if (!d_points.isEmpty() && d_points.get(d_points.size() - 1).distance(p) < 1e-9)
			return;
		// Copied so a caller reusing its Point2d cannot move a placed point.
		d_points.add(new Point2d(p));
		// A new point ends the redo history.
		d_redo.clear();
		firePropChanged(POINTS_CHANGED);
	}

	public void addTestPoint(Point2d p) {
		d_testPoint = new Point2d(p);
		firePropChanged(TEST_POINT_CHANGED);
	}

	public void cancelTestPoint() {
		if (d_testPoint == null)
			return;
		d_testPoint = null;
		firePropChanged(TEST_POINT_CHANGED);
	}

	public boolean isComplete() {
		return d_complete;
	}

	/** A polygon needs three points to close. */
	public boolean canClosePoly() {
		return !d_complete && d_points.size() >= 3;
	}

	/** Closes the polygon and builds it; a polygon that cannot close is left as it is. */
	public void closePoly(Component c) {
		if (!canClosePoly())
			return;
		pause();
		// getShape would otherwise still include the cursor point.
		d_testPoint = null;
		// Set before addGeom, so addPoint, undo and redo do nothing while the geometry is built.
		d_complete = true;
		addGeom(c);
		// reset clears d_complete, so the builder is ready for the next polygon.
		reset();
		firePropChanged(COMPLETED);
		resume();
	}

	public boolean isUndoAvailable() {
		return !d_complete && !d_points.isEmpty();
	}

	public boolean isRedoAvailable() {
		return !d_complete && !d_redo.isEmpty();
	}

	/** Removes the last placed point. */
	public void undo() {
		if (!isUndoAvailable())
			return;
		// The removed point goes on the redo stack for redo to restore.
		d_redo.push(d_points.remove(d_points.size() - 1));
		firePropChanged(POINTS_CHANGED);
	}

	/** Puts back the last undone point. */
	public void redo() {
		if (!isRedoAvailable())
			return;
		d_points.add(d_redo.pop());
		firePropChanged(POINTS_CHANGED);
	}

	/** The placed points and the test point as a path; closed once three points are placed. */
	@Override
	public Shape getShape() {
		List<Point2d> pts = new ArrayList<>(d_points);
		if (d_testPoint != null)
			pts.add(d_testPoint);
		if (pts.isEmpty())
			return null;
		Path2D.Double path = new Path2D.Double();
		path.moveTo(pts.get(0).x, pts.get(0).y);
		for (int i = 1; i < pts.size(); i++)
			path.lineTo(pts.get(i).x, pts.get(i).y);
		// With fewer than three points the path stays an open line.
		if (pts.size() >= 3)
			path.closePath();
		return path;
	}

	@Override
	protected void reset() {
		d_points.clear();
		d_redo.clear();
		d_testPoint = null;
		d_complete = false;
	}

	@Override
	public boolean isReadyToBegin() {
		// Ready to begin only before the first point is placed.
		return d_points.isEmpty();
	}
}
