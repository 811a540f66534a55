package inferno.data2;

import common.data.EscalatorPreference;
import common.data.SpeedInSmoke;

import inferno.data2.ai.IGoal;
import inferno.data2.ai.ITargetPtSupplier;
import inferno.data2.value.IFunction1d;
import inferno.sim.BehaviorSim;
import inferno.sim.DoorQueue;
import inferno.sim.IFormationLeaderAgent;
import inferno.sim.KnownFuncs;
import inferno.sim.OccGroup;
import inferno.sim.OccProfileSim;
import inferno.sim.steering.ITpSource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Color3b;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;

/**
 * Per-agent simulation state. The constructor sets defaults that profiles may later override.
 */
public class Occupant implements Serializable, IIdentifiable
{
	static final long serialVersionUID = 1L;
	
	/**
	 * The bytes -52, -52, -1 are the unsigned values 204, 204, 255.
	 */
	public static final Color3b DEF_COLOR = new Color3b((byte) -52, (byte) -52, (byte) -1);
	
	/**
	 * Not serialized, so it is null after deserialization.
	 */
	public transient Map<String,Object> dbgProps = null;
	
	public int id;
	
	/** Random seed specific to this occupant. */
	public long rseed;
	/** Orientation seed. {@link OccProfileSim#PROP_INIT_ORIENT}. */
	public long orientSeed;
	
	/** Name of the agent. */
	public String name;
	/** Avatar. */
	public String avatar;
	
	public float boundaryLayer;
	
	@Steering
	public float mass;
	public float accelFactor;
	public float decelFactor;
	
	public float radialAccelFactor;
	
	public Color3b visColor;
	
	public final TriPoint initLoc;
	public Tri tri; 
	public Point3d loc;
	// for walking the stairs etc
	public TriPoint displayLoc;
	public Matrix4d xform;
	
	// animation tags used while idling and while moving
	public Set<String> animTagsIdling;
	public Set<String> animTagsMoving;
	
	public float terrainSpeed;
	
	// centralized sim/inferno behavior/goal logic
	public BehaviorSim behavior;
	// each BehaviorInProgress contains its own 'Behavior' to run
	public Deque<BehaviorSim.BehaviorInProgress> behaviorStack;
	
	// for bookkeeping 
	public transient ITpSource lookAtSource;
	public transient ITargetPtSupplier lookAtSupplier;

	
	public Vector3d vel;
	public Vector3d orient;
	public Vector3d displayOrient;
	// for bookkeeping
	public ANode curNode;
	public Pair<DoorQueue, DoorDir> doorQueue; 
	public ANode prevNode;
	public boolean reEnteredDoorQueue = false;
	
	/** Used to check if we are waiting in place (i.e. was stopped by someone). */
	public boolean waiting;
	
	/** Indicates finished state; but allows export after. */
	private boolean d_finished;
	/** Whether to remove this occupant once it's active simulation ends (i.e. is done walking). */
	public boolean removeWhenFinished;
	
	@Steering
	public float squeezeFactor;
	@Steering
	public float minSqueezeFactor;
	
	/** Squeeze factor applied together with squeezeFactor in the collision factor. */
	public float nodeSqueezeFactor;
	
	@Steering
	public float reacTime;
	/** Time in which to brake for a collision. */
	@Steering
	public float collisionResponseTime;

	/** MinDistance between agents. */
	@Steering
	public float comfortDist;

	/** Predicate used to select the other occupants to which the social distance applies. */
	@Steering
	public Predicate<Occupant> socialDistFilter;

	/** Distance between agents when in social range. */
	@Steering
	public float socialDist;

	public double priority;
	
	@Steering
	public float persistTime;
	
	@Steering
	public float slowFactor;
	
	public boolean reqAssistedBy;
	
	public boolean obeyOnewayDoors;
	
	public EscalatorPreference movingTerrainPref; // what moving terrain they prefer to walk on 
	
	/** Used internally to keep track of target doors. */
	public Pair<ANode, DoorDir> targetDoor;
	
	public IAgentBodyShape bodyShape;
	
	// speed (metres/sec)
	public float maxVel;
	public IFunction1d fundamental; // base fundamental diagram for agent
	public SlopeSpeed stairSpeed;
	public SlopeSpeed rampSpeed;

	public boolean isPassive = false;
	
	public boolean isCollidable = true;
	
	public IFormationLeaderAgent formationLeader = null;
	
	public OccProfileSim parentProfile;
	public boolean canMove = true;
	public boolean requiresAssistance = false;
	public boolean isGroupLeader = false;
	public OccGroup occupantGroup;
	public OccProfileSim.CompRestrictions compRestrictions;
	public OccProfileSim.DynamicCompRestrictions dynamicCompRestrictions;
	public OccProfileSim.ElevatorWaitTime elevatorWaitTime;
	
	public QPath qpath = null;
	
	public float attractorSuscSeek = 0;
	public float attractorSuscIdle = 0;
	
	public Predicate<AttractorSim> allowedAttractors = Predicates.alwaysFalse();
	
	public OccTarget mostRecentOccTarget;
	
	public SpeedInSmokeSim smokeSpeed;
	
	public double localQueueTimeFactor;
	public double localTravelTimeFactor;
	
	public double tailTimeFactor;
	
	public double currDoorFactor;
	public double distTravelledFactor;
	
	public int outputTimeHistory;
	
	public double tFinished;
	public double tStarted;
	public double totalDistanceMeters;
	
	
	public Occupant
	(
		int id, 
		String name, 
		long seed,
		long orientSeed,
		OccProfileSim profile, 
		BehaviorSim goal, 
		Tri initTri, 
		Point3d loc, 		
		double currTime
	)
	{		
		this.id = id;
		this.name = name;
		this.avatar = "";
		
		this.curNode = null;
		this.prevNode = null;
		behavior = goal;
		behaviorStack = new ArrayDeque<>();
		// The initial goal sits at the bottom of the behavior stack.
		behaviorStack.push(new BehaviorSim.BehaviorInProgress(goal));
		parentProfile = profile;
		tri = initTri;
		// Copied so that later moves do not alias the caller's point. initLoc keeps its own
		// copy, so it stays at the starting position.
		this.loc = new Point3d(loc);
		
		this.displayLoc = new TriPoint(initTri, new Point3d(loc));
		
		this.animTagsIdling = CommonAnimTags.DEFAULT_UPRIGHT.tags;
		this.animTagsMoving = CommonAnimTags.DEFAULT_UPRIGHT.tags;
		this.terrainSpeed = 0;
		
		this.xform = null;
		
		this.initLoc = new TriPoint(initTri, new Point3d(loc));
		this.minSqueezeFactor = 0.6f;
		this.squeezeFactor = 1;
		this.nodeSqueezeFactor = 1;
		
		this.mass = 67.5f;
		this.maxVel = 1.24f;
		
		this.stairSpeed = KnownFuncs.SFPE_STAIR_SPEED;
		this.rampSpeed = KnownFuncs.SFPE_RAMP_SPEED;
		
		// Equals 1/1.1.
		this.accelFactor = 0.9090909f;
		this.decelFactor = 2;
		this.radialAccelFactor = 1.5f;

		this.orient = new Vector3d(0,1,0);
		// Shares the same vector as orient until one of them is reassigned.
		this.displayOrient = this.orient;
		this.vel = new Vector3d();

		// Both diameters are 9 inches, about 0.2286 m, giving a circular footprint. The height
		// 1.8288 m is 6 feet.
		double minorDia = Util.inchesToMeters(9.0);
		double majorDia = Util.inchesToMeters(9.0);
		double height = 1.8288;
		this.bodyShape = new CylinderShape(loc, minorDia, majorDia, height, orient, id);
		
		this.boundaryLayer = 0.15f;
		
		this.visColor = DEF_COLOR;
		this.waiting = false;
		
		this.reacTime = 0;
		// Occupant priority starts from OccPriority.init with zero arguments.
		this.priority = OccPriority.init(0, 0.0);
		
		this.persistTime = 1f;
		this.collisionResponseTime = 1.5f;
		this.comfortDist = (float) Util.feetToMeters(1.0);
		this.socialDistFilter = Predicates.alwaysFalse();
		// NaN until a profile sets it. socialDistFilter rejects everyone by default.
		this.socialDist = Float.NaN;
		
		this.slowFactor = 0.1f;
		
		this.reqAssistedBy = false;
		this.obeyOnewayDoors = true;
		this.movingTerrainPref = EscalatorPreference.STAND_ANYWHERE;
		this.targetDoor = null;
		
		this.fundamental = KnownFuncs.SFPE_FUNDAMENTAL_DIAGRAM;
		
		this.smokeSpeed = new SpeedInSmokeSim(SpeedInSmoke.Data.DEFAULT);
		
		this.localQueueTimeFactor = 1;
		this.localTravelTimeFactor =  1d;
		
		this.tailTimeFactor =  1d;
		
		this.currDoorFactor = 0.65;
		// About 0.0198. This is ln 2 over 35, a halving constant of 35 units.
		this.distTravelledFactor = Math.log(2) / 35;
		
		this.outputTimeHistory = 0;
		
		// NaN marks an occupant that has not finished. finishNoExit asserts that it stays NaN.
		this.tFinished = Double.NaN;
		this.tStarted = currTime;
		this.totalDistanceMeters = 0;
		
		this.removeWhenFinished = true;
		
		this.elevatorWaitTime = new OccProfileSim.ElevatorWaitTime(0);
		
		this.rseed = seed;
		this.orientSeed = orientSeed;

		d_finished = false;
		
	}
	
	/**
	 * Transient look-at fields are written separately. readSelfRefData must read them in the same
	 * order.
	 */
	public void writeSelfRefData(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(lookAtSource);
		oos.writeObject(lookAtSupplier);
	}
	public void readSelfRefData(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		lookAtSource = (ITpSource)ois.readObject();
		lookAtSupplier = (ITargetPtSupplier)ois.readObject();
	}
	
	
	@Override
	public int getId() { return id; }
	
	
	
	public boolean mightBeSusceptibleToAttractors(boolean idling)
	{
		// occupants in a group are not affected
		if (occupantGroup != null) return false;
		
		// Returns true unless the filter is the shared always-false predicate. It does not test
		// any attractor, so a true result is only "might".
		if (!Predicates.alwaysFalse(allowedAttractors))
			return true;
		
		return false;
	}
	
	/** Returns the susceptibility of this occupant for this attractor. */ 
	public double getAttractorSusceptibility(boolean idling, AttractorSim attr, double suscOverride)
	{
		// occupants in a group are not affected
		if (occupantGroup != null) return 0;
		
		if (allowedAttractors.test(attr.rootAttractor))
			return getNonGroupAttractorSusceptibility(idling, suscOverride);
		
		return 0;
	}
	
	private double getNonGroupAttractorSusceptibility(boolean idling, double suscOverride)
	{
		// NaN means no override. Any other value, including 0, replaces the profile
		// susceptibility.
		if (!Double.isNaN(suscOverride)) return suscOverride;
		
		return idling ? attractorSuscIdle : attractorSuscSeek;
	}
	
	@Override
	public String toString()
	{
		String wait = this.waiting ? ":waiting" : "";
		return "[Occupant" + wait + "] " + this.name + " " + this.loc;
	}
	
	public AABox getBoundingBox(boolean collision)
	{
		return getBoundingBox(loc, collision);
	}
	
	public AABox getBoundingBox(Point3d loc, boolean collision)
	{
		IAgentBodyShape shape = bodyShape;
		if (collision)
		{
			// With collision, the shape is scaled by squeeze times node squeeze. Example: 0.6 × 1
			// = 0.6 of full size.
			shape = shape.adjust(loc, getCollisionFactor());
		} else
			shape = shape.moveTo(loc);
		
		return shape.getAABox3D();
	}
	
	public double getCollisionFactor()
	{
		return this.squeezeFactor * this.nodeSqueezeFactor;
	}
	
	public double getCollisionFactor(double squeezeFactor)
	{
		return squeezeFactor * this.nodeSqueezeFactor;
	}
	
	public void finish(double t)
	{
		// An occupant must have left its node before it can finish.
		assert this.curNode == null;
		
		d_finished = true;
		this.tFinished = t;
	}
	
	/** Indicates that this occ has reached the end but shouldn't exit (i.e. stays forever). */
	public void finishNoExit()
	{
		d_finished = true;
		assert Double.isNaN(this.tFinished);
	}
	
	/** Returns true if this occ is finished and shouldn't be simulated (can be removed). */
	public boolean isDone()
	{
		return d_finished;
	}
	
	public Point3d getDisplayLoc()
	{
		return this.xform != null ? Util3D.xform(this.xform, this.displayLoc.p) : this.displayLoc.p;
	}
	
	public long getSeed(IPropertySet.Prop<?> prop)
	{
		// Only the initial-orientation property uses orientSeed. Every other property draws from
		// rseed.
		return prop == OccProfileSim.PROP_INIT_ORIENT ? orientSeed : rseed;
	}
	
	/** Returns a predicate filter for available doors for the <code>currentGoal</code> for this occ. */
	public Predicate<WingedEdge> getRestrictedDoorsFilter(IGoal currentGoal)
	{
		Predicate<WingedEdge> filter = Filters.acceptAll();

		// Group restrictions take precedence over the occupant's own restrictions.
		OccProfileSim.CompRestrictions componentRestrictions = occupantGroup != null 
		? occupantGroup.componentRestrictions
		: compRestrictions;

		if (componentRestrictions != null) 
		{
			filter = componentRestrictions.getRestrictedDoorsFilter(currentGoal);
		}			

		if (dynamicCompRestrictions != null)
		{
			// Dynamic restrictions are combined with AND, so they can only narrow the set of
			// allowed doors.
			filter = Predicates.and(filter, dynamicCompRestrictions.getRestrictedDoorsFilter());
		}
		
		return filter;
	}

	@interface Steering {}

	@interface SFPE {}
}
