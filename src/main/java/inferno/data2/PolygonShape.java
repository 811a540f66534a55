package inferno.data2;

import inferno.geom.Inter;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.VehicleBody;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.theUtil;

/**
 * The body of a vehicle agent: the polygon of its {@link VehicleBody}, turned to face dir and
 * placed at center. The outer polygon (with the attached agents) is used while the vehicle is
 * fully occupied.
 */
public class PolygonShape implements IAgentBodyShape {
	/**
	 * Objects of this class are serialized; changing its fields calls for a new version id.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Read once, when the class loads.
	 */
	private static final double MIN_TURNAROUND_TIME = theUtil.getSystemDouble("PolygonShape.minTurnaroundTime", 4d);

	public final VehicleBody vehicleBody;
	private Point3d center;
	private Vector3d dir;
	private final int occId;
	private boolean useOuterPoints;
	/** The polygon in model coordinates, for the current placement. */
	private Point3d[] points;

	public PolygonShape(Point3d center, Vector3d dir, int occId, VehicleBody vehicleBody) {
		this(center, dir, occId, vehicleBody, false);
	}

	public PolygonShape(Point3d center, Vector3d dir, int occId, VehicleBody vehicleBody, boolean useOuterPoints) {
		this.vehicleBody = vehicleBody;
		this.center = center;
		this.dir = dir;
		this.occId = occId;
		this.useOuterPoints = useOuterPoints;
		// The placed polygon is worked out once here; the other methods rely on it matching
		// center, dir and useOuterPoints.
		this.points = placePoints(vehicleBody, center, dir, useOuterPoints);
	}

	/** The static polygon of the body turned to face dir (XY only) and moved to pos. */
	private static Point3d[] placePoints(VehicleBody body, Point3d pos, Vector3d dir, boolean outer) {
		Point3d[] src = outer ? body.getStaticOuterPoints() : body.getStaticInnerPoints();
		double len = Math.hypot(dir.x, dir.y);
		// A direction with no XY part leaves the body unrotated, facing +x.
		double c = len == 0 ? 1 : dir.x / len, s = len == 0 ? 0 : dir.y / len;
		Point3d[] result = new Point3d[src.length];
		for (int m = 0; m < src.length; m++) {
			Point3d p = src[m];
			// Body x turns toward dir: facing (0,1,0), body point (1,0,0) lands at pos + (0,1,0).
			// z is an offset and is not rotated.
			result[m] = new Point3d(pos.x + c * p.x - s * p.y, pos.y + s * p.x + c * p.y, pos.z + p.z);
		}
		return result;
	}

	public VehicleBody getVehicleBody() { return vehicleBody; }

	/** The polygon for the current placement. */
	public Point3d[] getPoints() { return points; }

	public boolean isUsingOuterPoints() { return useOuterPoints; }

	/** The polygon this body would have at position, facing direction. */
	public Point3d[] getUpdatedPoints(Point3d position, Vector3d direction, boolean useOuter) {
		return placePoints(vehicleBody, position, direction, useOuter);
	}

	/** A copy of this shape at position, facing direction. */
	public PolygonShape transform(Point3d position, Vector3d direction, boolean useOuter) {
		return new PolygonShape(position, direction, occId, vehicleBody, useOuter);
	}

	/** Changes this shape in place. */
	public void update(Point3d center, Point3d[] points, Vector3d dir, boolean useOuter) {
		// Changes this object, unlike the copying methods; the points must already match the given
		// center, dir and useOuter. Since move and orientTo may return this, callers holding those
		// results see the change.
		this.center = center;
		this.points = points;
		this.dir = dir;
		this.useOuterPoints = useOuter;
	}

	/** A copy at newCenter with its direction turned by rotAngle (radians, counterclockwise). */
	public PolygonShape translateToAndRotate(Point3d newCenter, double rotAngle) {
		double c = Math.cos(rotAngle), s = Math.sin(rotAngle);
		// Turns dir in XY, keeping its length and z.
		Vector3d newDir = new Vector3d(c * dir.x - s * dir.y, s * dir.x + c * dir.y, dir.z);
		return new PolygonShape(newCenter, newDir, occId, vehicleBody, useOuterPoints);
	}

	/**
	 * Limits the turn from the current facing direction to the velocity to tolerance radians.
	 * A vehicle that may move sideways keeps its velocity. Velocities pointing backwards are
	 * snapped against the reverse direction, so the vehicle backs up.
	 */
	public Vector3d snapVelToOrient(Vector3d vel, double tolerance) {
		// A vehicle that can move sideways is not snapped.
		if (vehicleBody.allowLateral) return vel;
		double speed = Math.hypot(vel.x, vel.y);
		double dlen = Math.hypot(dir.x, dir.y);
		if (speed == 0 || dlen == 0) return vel;
		double dx = dir.x / dlen, dy = dir.y / dlen;
		// A velocity pointing backwards is measured against the reverse of the facing direction,
		// so the vehicle reverses instead of turning around.
		if (dx * vel.x + dy * vel.y < 0) {
			dx = -dx;
			dy = -dy;
		}
		double angle = Math.atan2(dx * vel.y - dy * vel.x, dx * vel.x + dy * vel.y);
		if (Math.abs(angle) <= tolerance) return vel;
		// Example: tolerance 0.1, angle 0.3 turns the velocity to 0.1 from the facing direction,
		// keeping its XY speed and z.
		double a = Math.copySign(tolerance, angle);
		double c = Math.cos(a), s = Math.sin(a);
		return new Vector3d((c * dx - s * dy) * speed, (s * dx + c * dy) * speed, vel.z);
	}

	/** True if this shape, grown by tol, overlaps any boundary or any accepted agent. */
	public boolean testCollisionAll(KB kb, double tol, Predicate<OccAgent> filter, OccAgent self) {
		// A boundary hit returns true before any agent is looked at.
		if (kb.clipsBoundary(self.getOcc(), this, tol)) return true;
		return testCollisionOccs(kb, tol, filter, self);
	}

	/** True if this shape, grown by tol, overlaps any active agent other than self that the filter accepts. */
	public boolean testCollisionOccs(KB kb, double tol, Predicate<OccAgent> filter, OccAgent self) {
		for (OccAgent other : kb.getActiveAgents()) {
			if (other == self || (filter != null && !filter.test(other))) continue;
			IAgentBodyShape otherShape = other.getOcc().bodyShape;
			// Bounding circles reject far agents before the exact overlap test; the distance is
			// measured in XY only.
			double reach = getEnclosingRadius() + otherShape.getEnclosingRadius() + tol;
			Point3d oc = otherShape.getCenter();
			if (Math.hypot(oc.x - center.x, oc.y - center.y) > reach) continue;
			if (Inter.shapesOverlap(this, otherShape, tol)) return true;
		}
		return false;
	}

	@Override
	public String getName() { return vehicleBody.name; }
	@Override
	public double getProjectedArea() { return vehicleBody.area; }
	@Override
	public Point3d getCenter() { return center; }
	@Override
	public Vector3d getDir() { return dir; }

	@Override
	public IAgentBodyShape adjust(Point3d pos, double sizeFactor) {
		// the vehicle keeps its size; only its placement changes
		return new PolygonShape(pos, dir, occId, vehicleBody, useOuterPoints);
	}

	@Override
	public double getNearDist2d(Point3d p) {
		// Inside gives 0; otherwise the nearest edge counts, including the closing edge from the
		// last point to the first.
		if (contains2d(p)) return 0;
		double best = Double.POSITIVE_INFINITY;
		for (int m = 0; m < points.length; m++) {
			Point3d a = points[m], b = points[(m + 1) % points.length];
			best = Math.min(best, Inter.distToLineSeg2d(p, a, b));
		}
		return best;
	}

	@Override
	public AABox getAABox3D() {
		AABox box = new AABox(points);
		// Adds the top at the center so the box spans the vehicle's height.
		box.add(new Point3d(center.x, center.y, center.z + getHeight()));
		return box;
	}

	@Override
	public Point3d[] getAABox2DVerts() {
		// With no points, the corners are infinite.
		double minx = Double.POSITIVE_INFINITY, miny = minx, maxx = Double.NEGATIVE_INFINITY, maxy = maxx;
		for (Point3d p : points) {
			minx = Math.min(minx, p.x);
			miny = Math.min(miny, p.y);
			maxx = Math.max(maxx, p.x);
			maxy = Math.max(maxy, p.y);
		}
		// Corners at center height, counterclockwise from the minimum corner.
		return new Point3d[] { new Point3d(minx, miny, center.z), new Point3d(maxx, miny, center.z),
				new Point3d(maxx, maxy, center.z), new Point3d(minx, maxy, center.z) };
	}

	@Override
	public boolean contains2d(Point3d p) {
		return Inter.pointInPoly2d(p, points);
	}

	@Override
	public double getEnclosingRadius() {
		return useOuterPoints ? vehicleBody.enclosingOuterRadius : vehicleBody.enclosingRadius;
	}
	/**
	 * The same radius serves for agents and for geometry.
	 */
	@Override
	public double getOccRadius() { return vehicleBody.getRadius(useOuterPoints); }
	@Override
	public double getGeomRadius() { return vehicleBody.getRadius(useOuterPoints); }
	@Override
	public double getDistToFront() {
		return useOuterPoints ? vehicleBody.distToFrontOuter : vehicleBody.distToFrontInner;
	}
	@Override
	public double getLength() { return useOuterPoints ? vehicleBody.outerLength : vehicleBody.length; }
	@Override
	public double getWidth() { return useOuterPoints ? vehicleBody.outerWidth : vehicleBody.width; }
	@Override
	public double getHeight() { return vehicleBody.height; }
	@Override
	public double getMinTurnaroundTime() { return MIN_TURNAROUND_TIME; }
	/**
	 * A vehicle never turns in place.
	 */
	@Override
	public boolean canRotate360(KB world) { return false; }
	@Override
	public boolean canTravel360() { return vehicleBody.allowLateral; }
	@Override
	public int getOccId() { return occId; }

	@Override
	public List<TriPoint> getVisibilityPoints(KB kb, OccAgent agent) {
		List<TriPoint> result = new ArrayList<>();
		// The agent's location comes first, then each corner lying on a mesh triangle; corners off
		// the mesh are left out.
		result.add(agent.getLoc());
		for (Point3d p : points) {
			Tri tri = kb.getMesh().getTri(p);
			if (tri != null) result.add(new TriPoint(tri, p));
		}
		return result;
	}

	@Override
	public IAgentBodyShape moveInDirBy(double distOffset) { return moveInDirBy(dir, distOffset); }

	@Override
	public IAgentBodyShape move(Vector3d moveVec) {
		// A zero move returns this object itself.
		if (moveVec.lengthSquared() == 0) return this;
		// Copies center and dir so the new shape shares no vectors with this one.
		Point3d newCenter = new Point3d(center);
		newCenter.add(moveVec);
		return new PolygonShape(newCenter, new Vector3d(dir), occId, vehicleBody, useOuterPoints);
	}

	@Override
	public PolygonShape orientTo(Vector3d dir) {
		// equals compares components exactly, so a nearly equal direction still builds a new
		// shape; the new shape shares center with this and keeps the caller's dir vector.
		if (dir.equals(this.dir)) return this;
		return new PolygonShape(center, dir, occId, vehicleBody, useOuterPoints);
	}

	@Override
	public boolean getPrefersLateralAvoidance() { return vehicleBody.allowLateral; }

	@Override
	public OccProfileSim.IShapeGen toShapeGen() { return new OccProfileSim.PolyShapeGen(vehicleBody); }

	@Override
	public Object getStaticHash() { return new StaticHash(vehicleBody, useOuterPoints); }

	/**
	 * Bodies match by identity, so two equal but distinct VehicleBody objects give different keys.
	 */
	private record StaticHash(VehicleBody body, boolean outer) {
		@Override
		public boolean equals(Object obj) {
			return obj instanceof StaticHash h && h.body == body && h.outer == outer;
		}
		@Override
		public int hashCode() { return 0x5e3b1 ^ Objects.hash(System.identityHashCode(body), outer); }
	}

	@Override
	public String toString() {
		return String.format("PolygonShape: %s at %s facing %s", vehicleBody.name, center, dir);
	}
}
