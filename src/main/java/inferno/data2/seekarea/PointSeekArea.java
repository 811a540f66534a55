/*
 * Seek area around one location taken from an ITpSource, with a radius and an optional facing
 * vector. Idle steering seeks that location over a shortest-path planner, wrapped in a regroup
 * planner when the occupant belongs to a group. Its backup is the location itself paired with the
 * orientation. Containment is a distance test against the radius, and intersects tests an agent
 * body shape against a thin cylinder at the location.
 */
package inferno.data2.seekarea;

import inferno.data2.ANode;
import inferno.data2.CylinderShape;
import inferno.data2.IAgentBodyShape;
import inferno.data2.TriPoint;
import inferno.geom.Inter;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.RegroupPlanner;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.Seek;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.util.Pair;

public class PointSeekArea extends ASeekArea {
	
	private static final long serialVersionUID = 1L;

	public final ITpSource loc;
	public final double radius;
	public final Vector3d orient;
	
	public PointSeekArea(ITpSource loc, double radius, int options) {
		this(loc, radius, null, options);
	}

	public PointSeekArea(ITpSource loc, double radius, Vector3d orient, int options) {
		super(options);
		this.loc = loc;
		this.radius = radius;
		this.orient = orient;
	}
	
	@Override
	public boolean isEqual(ISeekArea obj) {
		if (obj == this) {
			return true;
		}
		if (!super.isEqual(obj)) {
			return false;
		}
		PointSeekArea psa = (PointSeekArea)obj;
		// Radius uses exact double equality, and orient compares through Objects.equals, so two
		// null orientations match.
		return psa.radius == radius && psa.loc.isEqual(loc) && Objects.equals(psa.orient, orient); 
	}
	
	@Override
	public ISteeringBehavior getIdleSteer(final KB kb, final OccAgent agent, final IdleParams idleParams) {
		return SteerUtil.newIdleSteer(kb, agent, idleParams, () -> getIdleSeek(kb, agent),
				() -> new Pair<>(getDestinationLoc(kb, agent), orient));
	}

	/**
	 * The point goal is rebuilt from getDestinationLoc on each call, so it uses whatever point the
	 * ITpSource gives at that moment.
	 */
	protected ISeekCalc getIdleSeek(final KB kb, final OccAgent agent) {
		final PathGen.PointGoal pg = new PathGen.PointGoal(getDestinationLoc(kb, agent));
		final IPathPlanner planner = new Shortest(Arrays.asList(pg), false);
		if (agent.getOcc().occupantGroup != null) {
			final RegroupPlanner planner2 = RegroupPlanner.createRegroupPlanner(agent, kb, planner);
			return new Seek(kb, agent, planner2, radius, orient);
		} else {
			return new Seek(kb, agent, planner, radius, orient);
		}
	}

	@Override
	public Collection<ANode> getDestinationRooms() {
		return Collections.emptySet();
	}

	@Override
	public TriPoint getDestinationLoc(KB kb, OccAgent occ) {
		return loc.getTriPoint();
	}
	
	@Override
	public boolean contains(KB kb, TriPoint p) {
		// Inclusive 3D distance test done on squares to avoid a square root: with radius 0.5, a
		// point 0.4 away gives 0.16 <= 0.25, which is inside. A point exactly 0.5 away is also
		// inside.
		return p.p.distanceSquared(loc.getTriPoint().p) <= radius * radius;
	}

	public boolean intersects(KB kb, IAgentBodyShape shape, Point3d shapeLoc) {
		final IAgentBodyShape thisShape = new CylinderShape(loc.getTriPoint().p, radius, radius, .01, GeomConstants.VEC3D_XPOS, -1);
		// The other shape keeps its x and y but takes the z of this area's location, so vertical
		// separation between the two is ignored.
		shape = shape.moveTo(new Point3d(shapeLoc.x, shapeLoc.y, loc.getTriPoint().p.z)); 
		return Inter.shapesOverlap(thisShape, shape);
	}

}
