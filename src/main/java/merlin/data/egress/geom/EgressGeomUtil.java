package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressComp.ConflictType;
import merlin.geom.GeomLocator;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.util.Pair;

/** Conflicts between doors, stairs and ramps that sit on the same edges. */
public final class EgressGeomUtil {

	/** Distance within which edges count as touching. */
	private static final double TOL = 1e-4;

	private EgressGeomUtil() {
	}

	/**
	 * The doors, stairs and ramps (accepted by the filter) whose attaching edges overlap any of the
	 * given edges. An edge may carry <code>maxUses</code> connectors (a thin door's edge is shared
	 * by its two rooms): overlaps within that count are EDGE conflicts, more make the geometry
	 * NON_MANIFOLD.
	 *
	 * @param edge report EDGE conflicts
	 * @param manifold report NON_MANIFOLD conflicts
	 */
	public static Collection<Pair<IEgressComp, ConflictType>> computeConflicts(MerlinData md,
			Predicate<IEgressComp> filter, boolean edge, boolean manifold, int maxUses, LineSeg... edges) {
		List<Pair<IEgressComp, ConflictType>> conflicts = new ArrayList<>();
		GeomLocator locator = md.geomLocation.getLocator();
		for (LineSeg seg : edges) {
			// A coarse search by bounding box; the exact overlap test below filters the results.
			AABox box = new AABox(seg.p1, seg.p2);
			// Only doors and corridors are considered, invisible ones included.
			Collection<IEgressComp> found = locator.find(new AABoxTest(box, TOL), IEgressComp.class,
					c -> (c instanceof EgressDoor || c instanceof EgressCorridor) && filter.test(c),
					GeomLocator.INCLUDE_INVISIBLE);
			List<IEgressComp> overlapping = new ArrayList<>();
			for (IEgressComp comp : found) {
				Point3d[] bnd = comp instanceof EgressDoor ? ((EgressDoor) comp).getBoundary()
						: ((EgressCorridor) comp).getBoundary();
				// Components without a boundary are skipped.
				if (bnd != null && overlapsAny(seg, bnd))
					overlapping.add(comp);
			}
			// this connector uses the edge once
			boolean nonManifold = overlapping.size() + 1 > maxUses;
			for (IEgressComp comp : overlapping) {
				// Every overlap on one edge gets the same type; with both flags off nothing is
				// reported.
				if (nonManifold && manifold)
					conflicts.add(new Pair<>(comp, ConflictType.NON_MANIFOLD));
				else if (!nonManifold && edge)
					conflicts.add(new Pair<>(comp, ConflictType.EDGE));
			}
		}
		return conflicts;
	}

	/** Removes the conflicts with the object; true when there were any. */
	public static boolean removeConflict(Collection<Pair<IEgressComp, ConflictType>> conflicts, IEgressObj obj) {
		if (conflicts == null)
			return false;
		boolean removed = false;
		for (Iterator<Pair<IEgressComp, ConflictType>> it = conflicts.iterator(); it.hasNext();) {
			// Matched by identity, not equals.
			if (it.next().v1 == obj) {
				it.remove();
				removed = true;
			}
		}
		return removed;
	}

	/** True when the segment overlaps (over more than a point) an edge of the boundary (point pairs). */
	private static boolean overlapsAny(LineSeg seg, Point3d[] bnd) {
		// The boundary is read as point pairs (0,1), (2,3), ...; an odd last point is ignored.
		for (int i = 0; i + 1 < bnd.length; i += 2)
			if (overlap(seg.p1, seg.p2, bnd[i], bnd[i + 1]))
				return true;
		return false;
	}

	private static boolean overlap(Point3d a1, Point3d a2, Point3d b1, Point3d b2) {
		Vector3d dir = new Vector3d();
		dir.sub(a2, a1);
		double len = dir.length();
		// A segment shorter than TOL overlaps nothing, and scaling it to a unit vector would
		// divide by near zero.
		if (len < TOL)
			return false;
		// With a unit direction, proj gives distances along a.
		dir.scale(1 / len);
		// both ends of b on the line of a
		if (distToLine(a1, dir, b1) > TOL || distToLine(a1, dir, b2) > TOL)
			return false;
		double s1 = proj(a1, dir, b1), s2 = proj(a1, dir, b2);
		// Clamps b's span to a's extent [0, len]; it must exceed TOL, so a shared end point alone
		// does not count.
		double lo = Math.max(0, Math.min(s1, s2));
		double hi = Math.min(len, Math.max(s1, s2));
		return hi - lo > TOL;
	}

	private static double proj(Point3d o, Vector3d dir, Point3d p) {
		return (p.x - o.x) * dir.x + (p.y - o.y) * dir.y + (p.z - o.z) * dir.z;
	}

	private static double distToLine(Point3d o, Vector3d dir, Point3d p) {
		double t = proj(o, dir, p);
		// The perpendicular offset of p from the line.
		double dx = p.x - o.x - t * dir.x, dy = p.y - o.y - t * dir.y, dz = p.z - o.z - t * dir.z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
}
