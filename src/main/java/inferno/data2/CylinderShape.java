/*
 * Models an occupant body as an upright cylinder that looks the same from every direction in XY,
 * answering distance, containment and bounding-box queries from its center and radius. adjust,
 * move and orientTo build new shapes, while update changes center and direction in place.
 * getStaticHash yields a key that compares only radius, geometry radius and height, so shapes at
 * different positions or facing different ways count as equal.
 */
package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.theUtil;

/***
 * 
 * An IAgentBody which looks like a cylinder from the top (or for that matter
 * any direction, since it is isotropic in X/Y). It can take a new "direction"
 * argument, and the geometry will be updated, but obviously its shape will not
 * change.
 *
 */
public class CylinderShape implements
		IAgentBodyShape {

	private static final long serialVersionUID = -1955554314623830289L;

	/**
	 * Read once from the system property "CylinderShape.minTurnaroundTime", defaulting to 1, and
	 * shared by every instance.
	 */
	private static final double MIN_TURNAROUND_TIME=theUtil.getSystemDouble("CylinderShape.minTurnaroundTime", 1d);

	private Point3d center;
	/** Radius of the cylinder as seen on its top view (not
	 * necessarily the geometry radius).
	 */
	private final double radius;
	/**
	 * Kept apart from radius: adjust scales only radius, and toShapeGen writes this value only
	 * when it differs from radius.
	 */
	private final double geometryRadius;
	/**
	 * Height of the whole cylinder.
	 */
	private final double height;

	private Vector3d dir;
	/** See {@link Occupant#getOccId()} */
	private final int occId;
	
	
	public CylinderShape(Point3d center, double radius, double geometryRadius,
			double height, Vector3d dir,
			int occId) {
		this.center = center;
		this.radius = radius;
		this.geometryRadius = geometryRadius;
		// The cast rounds height to float precision, and StaticHash compares that rounded value.
		this.height = (float)height;
		this.dir = dir;
		this.occId = occId;
	}
	@Override
	public String getName() { return "Cylinder"; }
	@Override
	public double getProjectedArea() { return Math.PI*radius*radius; }
	@Override
	public Point3d getCenter() { return center; }
	@Override
	public IAgentBodyShape adjust(Point3d pos, double sizeFactor) {
		// Only the top-view radius scales; for example radius 0.3 with sizeFactor 0.5 gives 0.15.
		// The given pos and the current dir are passed on as they are.
		return new CylinderShape(pos, radius * sizeFactor, geometryRadius, height, dir, occId); 
	}
	@Override
	public double getNearDist2d(Point3d p) {
		double dx = p.x - center.x;
		double dy = p.y - center.y;
		double distsq = dx * dx + dy * dy;
		// Points strictly inside give 0; outside it is the gap to the rim. For example, with
		// radius 0.25 and a point offset (0.3, 0.4), the distance 0.5 gives 0.25.
		return distsq < radius * radius
				? 0
				: Math.sqrt(distsq) - radius;
	}
	@Override
	public AABox getAABox3D() {
		// The box runs from center.z up to center.z + height, so center marks the base of the
		// cylinder.
		Point3d loc = center;
		double minx = loc.x - radius;
		double miny = loc.y - radius;
		double maxx = loc.x + radius;
		double maxy = loc.y + radius;
		return new AABox(new Point3d(minx, miny, loc.z),
				new Point3d(maxx, maxy, loc.z + height));
	}
	@Override
	public Point3d[] getAABox2DVerts() {
		Point3d lb = new Point3d(center.x - radius, center.y - radius, center.z);
		Point3d lt = new Point3d(center.x - radius, center.y + radius, center.z);
		Point3d rb = new Point3d(center.x + radius, center.y - radius, center.z);
		Point3d rt = new Point3d(center.x + radius, center.y + radius, center.z);
		// Corners are in the order left-bottom, right-bottom, right-top, left-top, which is
		// counterclockwise seen from +Z.
		Point3d[] box = { lb, rb, rt, lt };
		return box;
	}
	@Override
	public boolean contains2d(Point3d p) {
		double dx = p.x - this.center.x;
		double dy = p.y - this.center.y;
		double distsq = dx * dx + dy * dy;
		// Uses <=, so points exactly on the rim count as inside, whereas getNearDist2d already
		// returns 0 for them.
		return distsq <= radius * radius;
	}
	@Override
	public double getEnclosingRadius() { return radius; }
	@Override
	public double getOccRadius() { return radius; }
	@Override
	public double getGeomRadius() { return geometryRadius; }
	@Override
	public double getDistToFront() { return radius; }
	@Override
	public double getLength() { return 2d * radius; }
	@Override
	public double getWidth() { return 2d * radius; }
	@Override
	public double getHeight() { return height; }
	@Override
	public double getMinTurnaroundTime() { return MIN_TURNAROUND_TIME; }
	public void update(Point3d center, Vector3d dir) {
		this.center = center;
		this.dir = dir;
	}
	@Override
	public boolean canRotate360(KB world) { return true; }
	@Override
	public boolean canTravel360() { return true; }
	@Override
	public int getOccId() { return occId; }
	@Override
	public List<TriPoint> getVisibilityPoints(KB kb, OccAgent agent) { return Collections.singletonList(agent.getLoc()); }
	
	@Override
	public IAgentBodyShape moveInDirBy(double distOffset) { return moveInDirBy(dir, distOffset); }
	@Override
	public Vector3d getDir() { return dir; }
	@Override
	public IAgentBodyShape move(Vector3d moveVec) {
		// A zero move returns this same instance. Otherwise the new shape gets its own copy of
		// dir.
		if (moveVec.lengthSquared() == 0) return this;
		Point3d newCenter = Util3D.add(center, moveVec);
		return new CylinderShape(newCenter, radius, geometryRadius, height, new Vector3d(dir), occId);
	}
	@Override
	public CylinderShape orientTo(Vector3d dir) {
		// Vector equals compares components, so an equal direction keeps the current instance.
		if (dir.equals(this.dir)) return this;
		return new CylinderShape(center, radius, geometryRadius, height, dir, occId);
	}
	@Override
	public boolean getPrefersLateralAvoidance() { return false; }
	
	@Override
	public String toString() {
		return String.format("CylinderShape: radius=%g, geomRadius=%g, height=%g", radius, geometryRadius, height);
	}
	private static ICurve cc(double val, Unit unit) { return new ConstantCurve(new UnitDouble(val, unit)); }
	@Override
	public OccProfileSim.CylShapeGen toShapeGen() {
		// Diameters are passed, not radii. The geometry diameter is null when it matches the
		// top-view radius.
		return new OccProfileSim.CylShapeGen(cc(radius * 2, SI.METER),
				geometryRadius != radius ? new UnitDouble(geometryRadius * 2, SI.METER) : null,
				cc(height, SI.METER));
	}
	@Override
	public Object getStaticHash() { return new StaticHash(this); }
	
	/**
	 * Key for the size of a shape only. Position, direction and occId play no part.
	 */
	public static class StaticHash {
		public final CylinderShape shape;
		
		public StaticHash(CylinderShape shape) { this.shape = shape; }

		@Override
		public int hashCode() { return 0x9a9f83 ^ Objects.hash(shape.height, shape.radius, shape.geometryRadius); }
		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (!(obj instanceof StaticHash)) return false;
			StaticHash hash = (StaticHash)obj;
			return shape.height == hash.shape.height
					&& shape.radius == hash.shape.radius
					&& shape.geometryRadius == hash.shape.geometryRadius;
		}
	}
	
}
