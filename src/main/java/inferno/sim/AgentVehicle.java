package inferno.sim;

import inferno.data2.CommonAnimTags;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Links an occupant agent to a polygonal vehicle body and tracks how long it has been stuck.
 */
public class AgentVehicle implements Serializable {
	private static final long serialVersionUID = 1L;

	//  private modifiers
	private transient OccAgent agent;
	private final VehicleBody vehicle;
	private Set<String> vehicleAnimTags;
	private Point3d[] points = null;

	private double stuckTime;
	private boolean freePass;
	private Vector3d prevOrient;

	// this is used to chose if we should use outer points / overlap agents or not
	private boolean useOuterPoints = false;
	private int correspondingOccCount;

	public AgentVehicle(KB kb, OccAgent agent) {
		// The agent's shape must be a PolygonShape; the cast below relies on this.
		assert agent.getShape() instanceof PolygonShape;
		this.agent = agent;
		vehicle = ((PolygonShape) agent.getShape()).vehicleBody;
		vehicleAnimTags = CommonAnimTags.NO_ANIMATION.tags;
		Occupant occ = agent.getOcc();
		this.points = getUpdatedPoints(occ.loc, occ.orient);
		this.prevOrient = agent.getOcc().orient;
		double area = Util3D.simplePolygonArea(Arrays.asList(this.points)); // m^2
		// THIS CONTAINS AN ASSUMPTION ABOUT OCC SIZE (radius 0.24)
		double occArea = Math.PI * Math.pow(0.24,2);
		// Number of ordinary occupants the footprint stands for, e.g. a 1.81 m^2 polygon over a
		// 0.181 m^2 disc gives 10.
		this.correspondingOccCount = (int) Math.round(area/occArea);
		// Adds count minus one to the node, since the agent itself already counts once; abandon
		// reverses exactly this amount.
		occ.tri.node.changeCorrespondingOccCount(kb,agent,this.correspondingOccCount - 1);
	}

	public void abandon(KB kb, OccAgent agent) {
		// Must use the same correspondingOccCount as the constructor so the node's count returns
		// to its prior value.
		agent.getOcc().tri.node.changeCorrespondingOccCount(kb,agent, -this.correspondingOccCount + 1);
	}

	public Set<String> getAnim() {
		return vehicleAnimTags;
	}

	public void setAnim(Set<String> anim) {
		vehicleAnimTags = anim;
	}

	protected void setAgent(OccAgent agent) {
		this.agent = agent;
	}

	public OccAgent getAgent() {
		return agent;
	}

	public Occupant getOcc() {
		return agent.getOcc();
	}

	public Point3d[] getPoints() {
		return points;
	}
	
	public AABox getCurrentBoundingBox(){
		return new AABox(points);
	}

	protected void preUpdate(KB kb, Param p, double dt) {
		updateStuckTime(kb,dt);
		// Outer points are used only when the assisted evacuation module is present and reports
		// fully occupied.
		useOuterPoints =
				agent.getAssistedEvacClientModule().isPresent() &&
				((AssistedEvacClientAgent) agent.getAssistedEvacClientModule().get()).isFullyOccupied();
		// Taken before movement so isStuckOrientSafe can compare the old and new orientation.
		prevOrient = getOcc().orient; // save the orientation before changing the position
	}

	protected void postUpdate(KB kb, Param p, double dt) {
		Occupant occ = getOcc();
		// Points are recomputed after movement so they match the new location and orientation.
		points = getUpdatedPoints(occ.loc, occ.orient);
		PolygonShape shape = (PolygonShape) occ.bodyShape;
		// use outer ring == true if desired and the agent has the module
		shape.update(occ.loc, points, occ.orient, useOuterPoints);
	}

	private void updateStuckTime(KB kb, double dt) {
		if (agent.getUpdatePacket() != null) {
			// Accumulates stuck time only while an update packet exists; any non-stuck step resets
			// it to zero.
			stuckTime = isStuckOrientSafe(kb) ? stuckTime + dt : 0;
		}
	}

	protected void init(KB kb, Param p) {
		// run an initial zero-length update of the agent
		agent.update(kb,p,0.0);
	}

	public PolygonShape transformShape(Point3d position, Vector3d direction) {
		return getShape().transform(position, direction, useOuterPoints);
	}

	public PolygonShape rotateShape(Vector3d newDir) {
		return rotateShape(getShape(), newDir);
	}

	public PolygonShape rotateShape(PolygonShape shape, Vector3d newDir) {
		return shape.transform(agent.getPos(), newDir, useOuterPoints);
	}

	public Point3d[] getUpdatedPoints(Point3d position, Vector3d direction) {
		return getShape().getUpdatedPoints(position, direction, useOuterPoints);
	}

	/**
	 * This always returns the most up to date shape associated with the occupant
	 */
	public PolygonShape getShape() {
		return (PolygonShape) getOcc().bodyShape;
	}

	public VehicleBody getBody() {
		return vehicle;
	}

	public boolean isValid() {
		if (!(getOcc().bodyShape instanceof PolygonShape)) return false;
		// Invalid once the occupant's shape is replaced by one with a different vehicle body.
		return vehicle == ((PolygonShape) getShape()).getVehicleBody();
	}

	public double getStuckTime() {
		return this.stuckTime;
	}

	public boolean getFreePass() {
		return this.freePass;
	}
	public void setFreePass(boolean freepass) {
		this.freePass = freepass;
	}

	public boolean isStuckOrient(KB kb) {
		return !getOcc().waiting && isStuckOrientSafe(kb);
	}

	/**
	 *  It returns true if the agent is not done, is seeking, and
	 *  -- its velocity is (nearly) perpendicular to the seek direction, or it is slow, and
	 *  -- the angle between orientation at present time step and previous time step is at most
	 *     9 degrees.
	 */
	public boolean isStuckOrientSafe(KB kb) {
		if (agent.isDone()){
			return false;
		}

		// The cosine of 89.999 degrees tests for near-perpendicular motion; the cosine of PI/20 is
		// 9 degrees, the turn limit.
		return agent.isBehaviorSeeking() &&
				(compareAngle2d(agent.getVel(), agent.getSeekDir(), Math.cos(Math.toRadians(89.999)))> 0 ||
						agent.isSlow(kb, getOcc().vel.length(), 0.5)) &&
				compareAngle2d(prevOrient, getOcc().orient, Math.cos((Math.PI /20))) <=0;
	}
	
	/** Return +1 if angle(v1,v2) is greater than the angle corresponding to the given cos
	 * 	        0 if angle(v1,v2) is equal to the angle corresponding to the given cos
	 * 		   -1 if angle(v1,v2) is less than the angle corresponding to the given cos
	 * 		   quick and dirty but with some optimization.
	 * 		   */
	private static int compareAngle2d(Vector3d v1, Vector3d v2, double cosAngle) {
		// A zero-length 2D vector gives an infinite factor and a NaN dot product.
		double ilen1 = 1.0/len2d(v1);
		double ilen2 = 1.0/len2d(v2);
		double dot2d = dot(v1.x*ilen1, v1.y*ilen1, v2.x*ilen2, v2.y*ilen2);
		// Uses the absolute dot product, so opposite directions count as a small angle; a larger
		// cosine means a smaller angle, giving +1.
		return Double.compare(cosAngle, Math.abs(dot2d));
	}
	private static double len2d(Vector3d v) {
		return Math.sqrt( v.x*v.x + v.y*v.y );
	}
	private static double dot(double v1x, double v1y, double v2x, double v2y) {
		return v1x*v2x + v1y*v2y;
	}

	public boolean isStuckForAtLeast(KB kb, double time) {
		// Uses a 1e-9 tolerance so accumulated dt sums that reach the time threshold count as
		// reaching it.
		return theUtil.ge(stuckTime,time,1e-9) && isStuckOrient(kb);
	}

	protected int getCorrespondingOccCount(){
		return this.correspondingOccCount;
	}
	
	protected List<Point3d> getStaticAttachedAgentsPositions(){
		return this.getBody().getStaticAttachedAgentsPositions();
	}
} // class
