package merlin.mv;

import java.util.Observable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.units.UnitDouble;

/** Snap sources the model view adds to the model's geometry locator. */
public final class Snappers {
	private Snappers() {
	}

	/**
	 * Snaps the cursor to the points of a square grid (or to the origin only) in the plane through
	 * the origin facing the view. It has no extent of its own, so the locator visits it in every
	 * search; it draws nothing (the grid display does).
	 */
	public static class GridSnapper extends Observable implements IDisplayableGeomSrc, IPickable {
		private UnitDouble d_spacing;
		private boolean d_originOnly;

		public GridSnapper(UnitDouble spacing) {
			d_spacing = spacing;
		}

		public UnitDouble getSpacing() {
			return d_spacing;
		}

		/** Sets the grid spacing and tells the observers. */
		public void setSpacing(UnitDouble spacing) {
			// Null and unchanged spacings are ignored, so observers hear only of real changes.
			if (spacing == null || spacing.equals(d_spacing))
				return;
			d_spacing = spacing;
			// Observable notifies nobody unless setChanged is called first. The observers receive
			// the new spacing as the argument.
			setChanged();
			notifyObservers(spacing);
		}

		public void setOriginOnly(boolean originOnly) {
			d_originOnly = originOnly;
		}

		@Override
		public DisplayGeom getDisplayGeom(IDisplayProps props) {
			return DisplayGeom.EMPTY;
		}

		@Override
		public AABox getBounds() {
			double inf = Double.POSITIVE_INFINITY;
			// Infinite bounds mean no box test can exclude the snapper.
			return new AABox(-inf, -inf, -inf, inf, inf, inf);
		}

		@Override
		public boolean isVisible() {
			return true;
		}

		/** It draws nothing, so there is nothing to hide. */
		public void setVisible(boolean visible) {
		}

		/** The grid point nearest to where the ray meets the grid plane, or null when parallel. */
		private Point3d snap(Point3d rayBegin, Vector3d rayDirN) {
			// the grid plane passes through the origin, facing the ray
			double denom = rayDirN.dot(rayDirN);
			// This is the squared length of the ray direction. A near-zero length leaves no plane
			// to hit.
			if (denom < 1e-12)
				return null;
			// Solves (rayBegin + t·dir)·dir = 0. For example, begin (0,0,10) with dir (0,0,-1)
			// gives t = 10, which puts p at the origin.
			double t = -new Vector3d(rayBegin).dot(rayDirN) / denom;
			Point3d p = new Point3d(rayDirN);
			p.scaleAdd(t, rayBegin);
			// In origin-only mode the origin is returned whatever the ray. The maxDist test in
			// pickPoints still applies to it.
			if (d_originOnly)
				return new Point3d();
			double s = d_spacing.getValue(Geometry.LENGTH_UNIT);
			// The check also rejects a spacing that is NaN, so no rounding divides by zero or NaN.
			if (!(s > 0))
				return null;
			// only the coordinates across the view are rounded; along it the point stays on the plane
			double[] c = { p.x, p.y, p.z };
			double[] d = { rayDirN.x, rayDirN.y, rayDirN.z };
			for (int i = 0; i < 3; i++) {
				// Only axes the ray has almost no component along are rounded. In a view down -z
				// with spacing 0.5, x = 1.27 becomes rint(2.54)·0.5 = 1.5. In an oblique view
				// nothing is rounded.
				if (Math.abs(d[i]) < 1e-6)
					c[i] = Math.rint(c[i] / s) * s;
			}
			return new Point3d(c[0], c[1], c[2]);
		}

		@Override
		public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
				double maxDist, ITest<AABox> tester) {
			// The grid point is offered only to filters that accept this snapper and vertex hits.
			if (!filter.acceptPickObjType(getClass()) || !filter.acceptPickObject(this)
					|| !filter.acceptGeomType(this, GeomType.VERTEX))
				return;
			Point3d p = snap(rayBegin, rayDirN);
			// Grid points farther along the ray than maxDist are not reported.
			if (p != null && p.distance(rayBegin) <= maxDist)
				isects.addNonFace(this, p, GeomType.VERTEX, 0, null);
		}

		@Override
		public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region) {
			// grid points are only snapped to, never selected
		}
	}
}
