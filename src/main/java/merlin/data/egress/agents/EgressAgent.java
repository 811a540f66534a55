/*
 * Represents one evacuating occupant: a name, a location, an occupant profile, a behavior, two
 * random seeds and visibility flags, all reachable through a keyed get/set property interface.
 * Most profile values are distributions, and reading them draws a sample through the profile with
 * the profile seed, except the initial orientation, which uses the orient seed. Setters mark
 * topology dirty, refresh the domain's agent overlap detector and fire change events, so edits
 * reach the domain model that works out rooms and overlaps. The nested AgentGeom and its handles
 * let the 3D editor move and rotate the agent, re-validating each candidate position through the
 * application's data before accepting it.
 */
package merlin.data.egress.agents;

import inferno.geom.Inter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IOrientable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.Inter2D;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

/**
 * Implements ICyclicSurrogate through cyclicEquals, IDirectDependent through replaceDependency and
 * takeDepSnapshot, and the egress topology hooks through getConnections, connectTo and
 * disconnectFrom.
 */
public class EgressAgent 
	extends AMerlinObj 
	implements Serializable, IEgressObj,IDirectDependent<MerlinData>,ICyclicSurrogate,IOrientable
{
	/** Average contact shoulder width. */
	public static final UnitDouble AVG_SHOULDER_WIDTH = new UnitDouble(0.4558,SI.METER); 
	
	static final private long serialVersionUID = 1L;

	/**
	 * Uses the same key object as named objects, so a lookup by NamedMerlinObj.NAME matches this
	 * key by identity.
	 */
	public static final Object NAME = NamedMerlinObj.NAME;
	
	// property types
	public static final Object LOC = "Agent.LOC";
	/**
	 * ORIENT is only fired as an event key, by setOrient; neither getProperty nor setProperty has
	 * a branch for it.
	 */
	public static final Object ORIENT = "Agent.ORIENT";
	public static final Object PROFILE = "Agent.Profile";
	public static final Object BEHAVIOR = "Agent.Behavior";
	/** Returns the movement group the agent belongs to or null, if none. */
	public static final Object MOVEMENT_GROUP = "Agent.MovementGroup";
	
	/** The seed used to sample random profile values for this agent with a perturbing distribution */
	public static final IPropertySet.Prop<Long> PROFILE_SEED = MerlinData.SEED;
	
	
	/**
	 * These are the keys the agent owns itself. cyclicEquals compares exactly these, in this
	 * order, and s_propTypes includes them.
	 */
	private static final Set<Object> PROP_TYPES = new LinkedHashSet<Object>(Arrays.asList(
		NAME, LOC, ORIENT, PROFILE, BEHAVIOR, MOVEMENT_GROUP, PROFILE_SEED
	));
	
	/**
	 * This is the full key set reported by getPropTypes: every profile property, an IsLocalProp
	 * for each profile property plus one for tags, the profile-parent key, the agent's own keys,
	 * and the visibility, enabled and tag keys. LinkedHashSet keeps this insertion order and drops
	 * duplicates.
	 */
	private static final Set<Object> s_propTypes = new LinkedHashSet<Object>(OccProfile.ALL_PROPS);
	static {
		s_propTypes.addAll(OccProfile.getIsLocalTypes(OccProfile.PROFILE_PROPS));
		s_propTypes.add(new OccProfile.IsLocalProp<>(MerlinData.TAGS));
		s_propTypes.add(OccProfile.PROP_PROF_PARENT);
		
		s_propTypes.addAll(PROP_TYPES);
		s_propTypes.addAll(Arrays.asList(MerlinData.VISIBILITY, MerlinData.ENABLED, MerlinData.TAGS));
	}

	// instance variables
	private String d_name;
	/**
	 * Marked SkipDep; takeDepSnapshot adds the profile's parent, its locally defined values and
	 * the profile's own snapshot explicitly.
	 */
	@SkipDep
	private OccProfile d_profile;
	/**
	 * The orient seed drives only the initial-orientation sample; the profile seed drives every
	 * other distributed profile value (see calcDistributedProfileVal).
	 */
	private long d_profileSeed, d_orientSeed;
	/**
	 * Starts at the origin with no room. setLocation carries the room and overlap data over and
	 * replaces only the point.
	 */
	private OccLocation d_location=new OccLocation(new Point3d());
	private Behavior d_behavior;
	private boolean d_visible=true, d_enabled=true;
	/**
	 * Only read and cleared by the two deprecated getAndClear methods below.
	 */
	@Deprecated
	private Object d_exit = null;
	/**
	 * One full turn in radians, used by toCompareAngle.
	 */
	private static final double PI2 = 2 * Math.PI;
	
	public EgressAgent(OccProfile prof,Behavior behavior) {
		// Draws a fresh seed from MerlinUtil.newSeed, so agents created this way get their own
		// seeds.
		this(prof,behavior,MerlinUtil.newSeed());
	}
	public EgressAgent(OccProfile prof,Behavior behavior,long profileSeed) {
		// Requires a profile that has a parent. The orient seed starts equal to the profile seed,
		// and setOrientSeed can later separate them.
		assert prof.getProfParent() != null;
		
		d_profile=prof;
		d_behavior=behavior;
		d_profileSeed=profileSeed;
		d_orientSeed = profileSeed;
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Set before defaultReadObject because deserialization does not run field initializers; a
		// stream that lacks d_enabled leaves it true rather than false.
		d_enabled = true;
		in.defaultReadObject();
		// A missing profile is replaced with an empty OccProfile, so later reads of the profile
		// have an object to work on.
		if (d_profile == null) d_profile = new OccProfile();
		// For streams older than VER_0004 a new profile seed is generated. For streams older than
		// VER_0123 the orient seed copies the profile seed, as the constructor does.
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0004)) d_profileSeed = MerlinUtil.newSeed();
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0123)) d_orientSeed = d_profileSeed;
	}
	
	/**
	 * Topology is delegated to the location in both directions, so readTopology expects the layout
	 * that writeTopology produced.
	 */
	public void writeTopology(ObjectOutputStream oos) throws IOException {
		d_location.writeTopology(oos);
	}
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		d_location.readTopology(ois);
	}
	public EgressAgent clone() {
		// Only the profile gets its own copy here, so edits to the clone's profile do not reach
		// this agent's profile; other fields are whatever super.clone produced.
		EgressAgent agent = (EgressAgent)super.clone();
		agent.d_profile = d_profile.clone();
		return agent;
	}

	public Predicate<IEgressOccupiable> getRoomFilter() {
		return getRoomFilter(d_profile);
	}
	/**
	 * When the profile has no domain, every occupiable passes. Otherwise the result also requires
	 * the profile's restricted-components setting to accept the room.
	 */
	public static Predicate<IEgressOccupiable> getRoomFilter(OccProfile profile)
	{
		Predicate<IEgressOccupiable> filter = Filters.acceptAll(IEgressOccupiable.class);
		MerlinData md = (MerlinData)profile.getDomain();
		if (md == null) return filter; // shouldn't throw if unset
		
		// See if restricted
		final OccProfile.CompRestrictions compRestrictions = profile.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
		return Predicates.and(filter, o -> compRestrictions.isAccepted(o));
	}
	
	@Override
	public Object getRestoreObj() {
		return clone();
	}
	@Override
	public void restoreFrom(Object obj) {
		assert obj instanceof EgressAgent;
		EgressAgent agent = (EgressAgent)obj; 
		// Updates are paused for the whole copy, and one general changed event fires before they
		// resume.
		pauseUpdates();
		
		d_name = agent.d_name;
		setProfile(agent.d_profile); // This will directly set the domain on the new profile, so no fixups needed
		d_behavior = agent.d_behavior;
		d_profileSeed = agent.d_profileSeed;
		d_orientSeed = agent.d_orientSeed;
		d_visible = agent.d_visible;
		d_enabled = agent.d_enabled;
		// setLocation takes only the point of the saved location and returns early when it equals
		// the current one, so the room and overlaps stay as they are.
		setLocation(agent.d_location);
		
		changedEvt();
		resumeUpdates();
	}
	
	/**
	 * @return whether or not this agent is going to offer to help other special populations
	 */
	public boolean getAssistanceOffered()
	{
		// True when the flattened behavior contains at least one AssistOccupants step.
		return !getBehavior().flatten(AssistOccupants.class).isEmpty();
	}
	/**
	 * @return whether or not the agent will attempt to find someone to help them evacuate
	 */
	public boolean getAssistanceDesired()
	{
		// If the agent is using a custom shape we can't have an assistant.
		VehicleShape shape = getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
		// Checked first, so an agent whose shape is VehicleShape.NONE never desires assistance,
		// whatever the profile or behavior say.
		if (shape == VehicleShape.NONE)
			return false;
		
		// If the agent say's they require assistance, we should go ask for assistance.
		if ((Boolean)calcDistributedProfileVal(OccProfile.PROP_REQUIRES_ASSISTANCE, new Random()))
			return true;
		
		// If the behavior says they should wait for someone to help them, they should
		// go ask for assistance.
		if (!getBehavior().flatten(WaitForAssistance.class).isEmpty())
			return true;						
		
		// Reached only when the shape is not NONE, the sampled requires-assistance value is false
		// and the behavior has no WaitForAssistance step.
		return false;
	}

	
	// Geometric
	
	public boolean updateTopo() {
		// Asks the domain for a valid location from this agent's profile, profile seed, current
		// point and sampled angle, with this agent passed to Filters.accept; the domain must be
		// set. The result replaces the whole location, room and overlap data included, and the
		// method returns true in every case.
		OccLocation loc= ((MerlinData)getDomain()).findValidOccLocation( getProfile(),getProfileSeed(),
													d_location.point, getAngle().getValue(Geometry.ANGLE_UNIT),
													0, Filters.accept(this));
		d_location=loc;
		changedEvt(); 
		return true;
	}
	
	public boolean hasOpenSpots(Class<? extends IEgressObj> type)
	{
		// True exactly when the agent has no room, whatever type is passed.
		return getRoom() == null;
	}
	/**
	 * Fires on the TOPOLOGY channel; setters call it after changes to location, orientation,
	 * behavior, seeds or geometric profile values.
	 */
	private void markTopoDirty()	{ changedEvt(MerlinData.TOPOLOGY); }
	
	public Class<? extends IEgressObj>[] getTopoTypes() {
		// An agent connects to occupiable rooms and to other agents.
		return new Class[] {IEgressOccupiable.class,EgressAgent.class};
	}
	public Collection<? extends IEgressObj> getConnections()
	{
		// The room comes first when present, then the overlapping agents; the capacity reserves
		// one extra slot for the room.
		ArrayList<IEgressObj> conns = new ArrayList<IEgressObj>(d_location.getOverlappingAgents().size()+1);
		if (d_location.room != null) conns.add(d_location.room);
		conns.addAll(d_location.getOverlappingAgents());
		return conns;
	}
	public void connectTo(IEgressObj obj)
	{
		if (obj instanceof EgressAgent) {
			// Only agent connections are handled here. The event fires only when add reports true.
			if (d_location.add((EgressAgent)obj)) // may fire again
				changedEvt(MerlinData.CONNECTION);
		}
	}
	public void disconnectFrom(IEgressObj obj) {
		if (obj instanceof IEgressOccupiable) {
			// Rooms other than the current one are ignored. For the current room, a new location
			// without a room is built that keeps the overlaps, flags and point.
			if (d_location.room != obj) return;
			d_location = new OccLocation(null, d_location.getOverlappingAgents(), d_location.overlapsWalls, d_location.failsFilter, d_location.point);
			changedEvt(MerlinData.CONNECTION);
		} else {
			if (obj instanceof EgressAgent) {
				if (d_location.remove((EgressAgent)obj)) // may fire again
					changedEvt(MerlinData.CONNECTION);
			}
		}
	}
	
	protected void addToDomain(MerlinData domain,IMerlinObj parent) {
		super.addToDomain(domain,parent);
		// The agent is registered with the overlap detector and the profile gets the domain after
		// the base class adds the agent; removal undoes these steps in reverse order.
		domain.agentOverlapDetector.add(this);
		d_profile.setDomain(domain);
	}
	protected void removeFromDomain(MerlinData domain,IMerlinObj parent) {
		d_profile.setDomain(null);
		domain.agentOverlapDetector.remove(this);
		super.removeFromDomain(domain,parent);
	}

	/**
	 * Both A* hooks return the agent's point regardless of their arguments.
	 */
	public Point3d astarProject(IEgressObj obj,Point3d p)	{ return d_location.point; }	// returns the projection.. soley of internal use..
	public Point3d astarGetSharedPt(IEgressObj adj)	{ return d_location.point; }
	
	private void markOverlapDirty() { 
		// Without a domain there is no overlap detector, so changes made before addToDomain are
		// not sent to it; addToDomain registers the agent at that point.
		if (getDomain() == null) return;
		((MerlinData)getDomain()).agentOverlapDetector.update(this);
	}

	public boolean isEnabled()	{ return d_enabled; }
	public void setEnabled(boolean val) {
		// An unchanged value fires nothing. A change fires the visibility, enabled and general
		// events, since isVisible depends on both flags.
		if (val == d_enabled) return;
		d_enabled = val;
		this.changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
	}
	
	/**
	 * A disabled agent reports invisible even when its visible flag is true.
	 */
	public boolean isVisible()					{ return d_visible && d_enabled; }
	public void setVisible(boolean visible)		{ if (visible != d_visible) { d_visible = visible; changedEvt(MerlinData.VISIBILITY); } } 
	
	/**
	 * Fires NAME even when the value is unchanged.
	 */
	public void setName(String val) { d_name = val; changedEvt(NAME); }
	public String getName()			{ return d_name; }
	
	/**
	 * Returns the shoulder width chosen directly from the given profile with the given profile seed
	 * (for optimization), without needing an agent.
	 */
	public static UnitDouble getShoulderWidth(OccProfile profile, long profileSeed) {
		// The orient seed passed here is 0 but is not used, because diameter is not the
		// initial-orientation property; only profileSeed is handed to the profile.
		return calcDistributedProfileVal(profile, OccProfile.PROP_DIAMETER, 
				new Random(), 0L, profileSeed);
	}
	
	public UnitDouble getShoulderWidth() { 
		// Sampled from the diameter distribution with this agent's profile seed.
		// getMaxShoulderWidth returns the curve's maximum instead.
		return calcDistributedProfileVal(OccProfile.PROP_DIAMETER, new Random());
	}
	public UnitDouble getMaxShoulderWidth()
	{
		final ICurve diam = d_profile.getProperty(OccProfile.PROP_DIAMETER);
		return diam.getMax();
	}
	
	public UnitDouble getGeomShoulderWidth(boolean nullAllowed)
	{
		// A separately set geometric diameter takes priority. Otherwise the result is null when
		// nullAllowed is true, else the sampled shoulder width.
		UnitDouble geomDiameter = getProfile().getProperty(OccProfile.PROP_GEOM_DIAMETER);
		if (geomDiameter == null)
		{
			if (nullAllowed) return null;
			geomDiameter = getShoulderWidth();
		}
		return geomDiameter;
	}
	
	public OccGroupObj getMovementGroup() {
		MerlinData md = (MerlinData)getDomain();
		if (md == null) return null;
		
		// The agent may have several proxies; return the first parent that is a movement group
		for(Proxy<? extends ICompElement> proxy : md.proxies.getProxies(this)) {
			// Proxies are checked in getProxies order, so when several qualify the first one found
			// decides.
			Object parent = md.hierarchy.getParent(proxy);
			if (parent instanceof OccGroupObj) return (OccGroupObj)parent;
		}
		return null;
	}
	public UnitDouble getAngle() { 
		// The initial orientation is sampled with the orient seed, not the profile seed; setOrient
		// stores a ConstantCurve for it.
		return calcDistributedProfileVal(OccProfile.PROP_INIT_ORIENT, new Random());
	}
	
	public UnitDouble getMaxSpeed()
	{
		// Returns the maximum of the max-velocity curve, not a sample.
		final ICurve vel = d_profile.getProperty(OccProfile.PROP_MAXVEL);
		return vel.getMax();
	}

	public IAvatar getAvatar() {
		// The avatar is sampled with the profile seed.
		return d_profile.getDistVal(OccProfile.PROP_OCCMODEL, new Random(), d_profileSeed);
	}

	public long getProfileSeed() 				{ return d_profileSeed; }
	public void setProfileSeed(long seedValue) {
		// The same seed is a no-op. A new one can change every sampled profile value, so topology,
		// overlap and profile are all refreshed.
		if (d_profileSeed == seedValue) return;
		d_profileSeed = seedValue;
		updateProps();
	}

	
	public long getOrientSeed() {
		return d_orientSeed;
	}
	public void setOrientSeed(long seed) {
		// A new orient seed affects only the initial-orientation sample, yet the same full refresh
		// runs.
		if (d_orientSeed == seed) return;
		d_orientSeed = seed;
		updateProps();
	}
	
	public void setLocation(OccLocation loc)	{
		// Returns without events when the locations are equal. Only loc.point is used; the room,
		// overlapping agents and wall/filter flags are carried over from the current location.
		if (d_location.equals(loc))
			return;
		
		d_location = new OccLocation(d_location.room, d_location.getOverlappingAgents(), 
					d_location.overlapsWalls, d_location.failsFilter, loc.point);
		markTopoDirty();
		markOverlapDirty();
		changedEvt(LOC);
	}
	
	public void setOrient(double angle) {
		// Reads the current angle through getProfileProp, which samples PROP_INIT_ORIENT with the
		// orient seed.
		UnitDouble oldAngle = (UnitDouble)getProfileProp(OccProfile.PROP_INIT_ORIENT);
		final UnitDouble newAngle = new UnitDouble(angle,Geometry.ANGLE_UNIT);
		// Both angles are normalized to [0, 2pi) and compared with a 1e-9 tolerance. So setting
		// 2pi when the stored angle is 0 fires nothing: 2pi/2pi is 1, its floor is 1, and the
		// remainder is 0.
		if (!equalAngles(oldAngle, newAngle, 1E-9)) {
			setConstantProfileProp(OccProfile.PROP_INIT_ORIENT,
					new ConstantCurve(newAngle));
			markTopoDirty();	
			markOverlapDirty();
			changedEvt(ORIENT);
		}
	}	
	public void setOrientTarget(Point3d target)
	{
		UnitDouble angle = GeomUtil.getOccOrient(getLocation(), target);
		setOrient(angle); // Use setorient, for angle compare
	}
	public void setOrient(UnitDouble angle)
	{
		setOrient(angle.get(Geometry.ANGLE_UNIT));
	}
	
	/** Returns the angle normalized to the range 0-2pi range for comparison. */
	private static double toCompareAngle(UnitDouble angle) {
		final double arad = angle.get(SI.RADIAN);
		// Worked example: -pi/2 rad gives div -0.25 and floor -1, so the fraction is 0.75, which
		// times 2pi is 3pi/2. Values already in range pass through unchanged.
		final double div = arad / PI2;
		final double frac = (div - Math.floor(div)) * PI2;
		return frac;
	}
	
	private static boolean equalAngles(UnitDouble a1, UnitDouble a2, double tol) {
		final double a1r = toCompareAngle(a1), a2r = toCompareAngle(a2);
		return theUtil.eq(a1r, a2r, tol);
	}
	
	public IEgressOccupiable getRoom() { return d_location.room; }
	
	public Point3d getLocation()				{ return d_location.point; }
	public OccLocation getLocInfo()			{ return d_location; }
	
	public IGeomNode getGeom() {
		boolean checkAttachedPositions = true;
		// The radius is half the sampled shoulder width, so a width of 0.5 gives a radius of 0.25.
		// A fresh AgentGeom is built on each call, and its bounds include attached positions.
		IGeom geom = new AgentGeom(getProfile().getProperty(OccProfile.PROP_SHAPE), 
									d_location,
									getShoulderWidth().getValue(Geometry.LENGTH_UNIT) * 0.5, 
									getAngle().getValue(Geometry.ANGLE_UNIT), 
									getRoomFilter(),
									checkAttachedPositions);
		return GeomNodeUtil.newNode(geom);
	}
	public void setGeom(IGeomNode node) {
		// Editor results come back either as a manipulated AgentGeom, which sets both location and
		// angle, or as a plain Point, which moves the agent and keeps its orientation; any other
		// geometry is ignored.
		IGeom geom = node.flatten().getLocalGeom();
		if (geom instanceof AgentGeom) {
			final AgentGeom ag = (AgentGeom)geom;
			setLocation(ag.location);
			setOrient(ag.angle);
		} else if (geom instanceof Point) {
			setLocation(new OccLocation(((Point)geom).loc));
		}
	}	
	/**
	 * The agent supplies empty display geometry, and these picking methods do nothing.
	 */
	public DisplayGeom getDisplayGeom(IDisplayProps dprops) { return DisplayGeom.EMPTY; } 
	public void getAll(Consumer<Object> result, IIsectFilter filter) { }	
	public void pickBox(IBoxCollector isects, IIsectFilter filter, ConvexHull hull, IDisplayProps dp) { }
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d pos, Vector3d dir, double maxDist,  ITest<AABox> tester, IDisplayProps dprops) { }

	
	public String toString() { return "name="+d_name+" loc="+getLocation(); }

	
	// Property Handling
	public OccProfile getProfile()	{ return d_profile; }
	public void setProfile(OccProfile profile) {
		// The new profile gets this agent's current domain, which is null before the agent is
		// added.
		d_profile = profile;
		d_profile.setDomain((MerlinData)getDomain());
		updateProps();
	}
	public void setProfileParent(OccProfile parent) {
		pauseUpdates();
		d_profile.setProfParent(parent);
		updateProps();
		resumeUpdates();
	}
	
	/** Returns and clears the temporary exit object - may be null */
	@Deprecated
	public Object getAndClearPre9ExitObj() {
		// Hands the old value to the caller once; later calls return null.
		Object exit = d_exit;
		d_exit = null;
		return exit;
	}
	
	@SuppressWarnings("unchecked")
	@Deprecated
	public Set<EgressDoor> getAndClearPre17Exits() {
		// The finally block clears d_exit on every path, including the empty and single-door
		// returns. A single door is wrapped in a one-element set, and any other non-null value is
		// cast to a set.
		try {
			if (d_exit == null) return Collections.emptySet();
			if (d_exit instanceof EgressDoor) return Sets.fromArrayIHS(new EgressDoor[] {(EgressDoor)d_exit});
			return (Set<EgressDoor>)d_exit;
		} finally {
			d_exit = null;
		}
	}
	
	public Behavior getBehavior()						{ return d_behavior; }
	public void setBehavior(Behavior behavior)			
	{
		// Marks overlap and topology dirty and fires a general event, all while updates are
		// paused.
		d_behavior= behavior;
		
		pauseUpdates();
		markOverlapDirty();
		markTopoDirty();
		changedEvt();
		resumeUpdates();
	}

	/**
	 * The same shared set is returned for every options value.
	 */
	public Set<Object> getPropTypes(int options) { return s_propTypes; }
	public Object getProperty(Object prop) {
		// VISIBILITY returns the combined isVisible value, so a disabled agent reads false.
		if (prop == MerlinData.VISIBILITY) return isVisible();
		if (prop == MerlinData.ENABLED) return isEnabled();
		
		if (prop == LOC) return getLocation();
		if (prop == NAME) return d_name;

		if (prop == PROFILE) return d_profile;
		if (prop == BEHAVIOR) return getBehavior();
		if (prop == MOVEMENT_GROUP) return getMovementGroup();
		// PROFILE_SEED is itself an IPropertySet.Prop, so it must be tested before the generic
		// Prop branch below, which would otherwise read it from the profile.
		if (prop == PROFILE_SEED) return getProfileSeed();
		if (prop == MerlinData.TAGS) return getProperty(OccProfile.PROP_TAGS);

		// Any other Prop is resolved through getProfileProp, which samples distributed values.
		// IsLocalProp keys are passed to the profile as they are, and unknown keys return
		// NOT_SUPPORTED.
		if (prop instanceof IPropertySet.Prop) return getProfileProp((IPropertySet.Prop<?>)prop);
		if (prop instanceof OccProfile.IsLocalProp) return getProfile().getProperty(prop);
		if (prop == OccProfile.PROP_PROF_PARENT) return getProfile().getProfParent();
		return NOT_SUPPORTED;
	}

	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object prop,T value)
	{
		// Follows the same order as getProperty. LOC, ORIENT and MOVEMENT_GROUP have no branch
		// here and reach the assertion.
		if (prop == MerlinData.VISIBILITY) setVisible((Boolean)value);
		else if (prop == MerlinData.ENABLED) setEnabled((Boolean)value);
		
		else if (prop == NAME) { d_name = (String)value; changedEvt(prop); }
		else if (prop == PROFILE) setProfile((OccProfile)value);
		else if (prop == BEHAVIOR) setBehavior((Behavior)value);
		else if (prop == PROFILE_SEED) setProfileSeed((Long)value);
		else if (prop == MerlinData.TAGS) setProperty(OccProfile.PROP_TAGS,value);
		else if (prop instanceof IPropertySet.Prop) setProfileProp((IPropertySet.Prop)prop,value);
		else if (prop instanceof OccProfile.IsLocalProp) {
			// False removes the agent's local value. True reads the current value and writes it
			// back locally; for a distributed property that value is a single sample, which
			// setProfileProp wraps with newDistConstant, so the local value becomes a constant.
			final OccProfile.IsLocalProp<T> ilp = (OccProfile.IsLocalProp<T>)prop;
			final Boolean val = (Boolean)value;
			if (!val) {
				removeProfileProp(ilp.prop);
			} else {
				Object distVal = getProfileProp(ilp.prop);
				setProfileProp(ilp.prop, distVal);
			}
		}
		else if (prop == OccProfile.PROP_PROF_PARENT) setProfileParent((OccProfile)value);
		else assert false : "Unsupported Operation: <EgressAgent>.setProperty("+prop+")";
	}


	public Object getProfileProp(IPropertySet.Prop<?> oprop) {
		// Spacing keeps its type, but its distribution is replaced by a constant curve holding the
		// value sampled with the profile seed.
		if (oprop == OccProfile.PROP_SPACING) {
			final OccProfile.Spacing spacing = getProfile().getProperty(OccProfile.PROP_SPACING); 
			final UnitDouble val = getProfile().getSpacingVal(new Random(), getProfileSeed());
			return new OccProfile.Spacing(spacing.type, new ConstantCurve(val));
		}
		if (oprop == OccProfile.PROP_SHAPE) {
			// The shape is rebuilt with constant curves of the sampled diameter and height,
			// keeping the vehicle shape, geometric diameter and minimum squeeze factor as stored.
			final UnitDouble shoulderWidth = calcDistributedProfileVal(OccProfile.PROP_DIAMETER, new Random());
			final UnitDouble geomShoulderWidth = (UnitDouble)getProfile().getProperty(OccProfile.PROP_GEOM_DIAMETER);
			final UnitDouble height = calcDistributedProfileVal(OccProfile.PROP_HEIGHT, new Random());
			final VehicleShape vehicleShape = getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
			final Double minSqueezeFactor = getProfile().getProperty(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST);
			
			return new OccProfile.OccShape(vehicleShape, new ConstantCurve(shoulderWidth), geomShoulderWidth, new ConstantCurve(height), minSqueezeFactor);
		}
		// Distributed OccProfile props return one sample rather than the distribution; everything
		// else comes straight from the profile.
		if (oprop instanceof OccProfile.Prop && ((OccProfile.Prop<?>)oprop).isDistributed()) {
			return calcDistributedProfileVal((OccProfile.Prop)oprop, new Random());
		}
		return getProfile().getProperty(oprop);
	}
	
	/**
	 * Convenience form that uses this agent's profile and both of its seeds.
	 */
	public <T> T calcDistributedProfileVal(OccProfile.Prop<? extends IDistributedVal<T>> oprop, Random rnd) {
		return calcDistributedProfileVal(getProfile(), oprop, rnd, getOrientSeed(), getProfileSeed()); 
	}
	
    public static <T> T calcDistributedProfileVal(OccProfile profile, OccProfile.Prop<? extends IDistributedVal<T>> oprop, Random rnd, long orientSeed, long profileSeed) {
		assert oprop.isDistributed();
		// The prop is compared by identity with PROP_INIT_ORIENT; only that property uses the
		// orient seed.
		long seed = ((Object) oprop == OccProfile.PROP_INIT_ORIENT) ? orientSeed : profileSeed;
		return profile.getDistVal(oprop, rnd, seed);
	}
	
	public <T> T calcDistributedVal(IDistributedVal<T> dval, long propSeed, Random rnd) {
		// Samples an arbitrary distribution with its own property seed alongside the agent's
		// profile seed.
		return OccProfile.getDistVal(dval,propSeed,rnd,getProfileSeed());
	}
	
	public void setProfileProp(IPropertySet.Prop oprop,Object value) {
		// Distributed props have their value wrapped as a constant distribution; other props are
		// stored as given.
		if (oprop instanceof OccProfile.Prop && ((OccProfile.Prop<?>)oprop).isDistributed())
			setDistributedProfileProp((OccProfile.Prop)oprop,value);
		else
			setConstantProfileProp(oprop,value);
	}
	private <T> void setConstantProfileProp(IPropertySet.Prop<T> oprop,T value) 
	{
		// Each profile write is bracketed by pause and resume, and propChanged decides which dirty
		// flags to raise.
		pauseUpdates();
		getProfile().setProperty(oprop,value);
		propChanged(oprop);
		resumeUpdates();
	}
	
	public <T> void setDistributedProfileProp(OccProfile.Prop<? extends IDistributedVal<T>> oprop,T value) {
		assert oprop.isDistributed();
		// newDistConstant turns the plain value into a distribution holding only that value, so a
		// width of 0.5 becomes a constant 0.5.
		setConstantProfileProp((IPropertySet.Prop) oprop,oprop.newDistConstant(value));
	}

	public void removeProfileProp(IPropertySet.Prop<?> prop)
	{
		pauseUpdates();
		getProfile().remove(prop);
		propChanged(prop);
		resumeUpdates();
	}
	
	protected void propChanged(IPropertySet.Prop<?> prop) {
		// Only props flagged geometric mark topology, and only diameter and shape refresh the
		// overlap detector; a PROFILE event fires for every change.
		if (prop instanceof OccProfile.Prop && ((OccProfile.Prop<?>)prop).geometric) markTopoDirty();
		if (prop == OccProfile.PROP_DIAMETER || prop == OccProfile.PROP_SHAPE) markOverlapDirty();
		changedEvt(PROFILE);
	}
	public void updateProps() {
		// The full refresh used when the profile, its parent or a seed changes, since any sampled
		// value may then differ.
		markTopoDirty();
		markOverlapDirty();
		changedEvt(PROFILE);
	}
	
	/** Specialized class that returns a geom which will correctly manipulate agent location / orientation */
	protected static class AgentGeom implements IGeom,IManipulatable
	{
		private static final long serialVersionUID = -5824877637848085033L;
		/**
		 * All fields are final. The handles never change an AgentGeom; each accepted move builds a
		 * new one.
		 */
		private final OccLocation location; 
		private final double radius;
		private final Predicate<IEgressOccupiable> roomFilter;
		private final OccProfile.OccShape shape;
		private final double angle;
		/**
		 * When true, the bounds use the vehicle's outer points, otherwise its body points; getGeom
		 * passes true.
		 */
		private final boolean includeAttachedPositions;
		
		public AgentGeom(OccProfile.OccShape shape,OccLocation loc,double radius,double angle,
						 Predicate<IEgressOccupiable> roomFilter,boolean includesAttachedPositions)
		{
			this.shape = shape;
			location = loc;
			this.radius = radius;
			this.angle = angle;
			this.roomFilter = roomFilter;
			includeAttachedPositions = includesAttachedPositions;
		}

		/** Returns this geometry.  Doesn't need to be collapsed into triangles */
		public IGeom optimize(IPointOptimizer pointOptimizer)
		{
			return this; 
		}

		public AABox getBoundingBox(AABox aabb)
		{
			final Point3d loc = location.point;
			final AABox aabox;
			// Polygon shapes are bounded by their points at the location and angle. Every other
			// type uses a cube of side 2*radius; for example, radius 0.25 at (1,2,0) gives
			// (0.75,1.75,-0.25) to (1.25,2.25,0.25).
			switch (shape.type){
			case POLYGON:
				Point3d[] points = includeAttachedPositions ? shape.vehicleShape.getOuterPoints(loc,angle) : 
														   shape.vehicleShape.getBodyPoints(loc,angle);
				aabox = new AABox(points);
				break;
			default:
				Point3d min = new Point3d(loc.x-radius,loc.y-radius,loc.z-radius);
				Point3d max = new Point3d(loc.x+radius,loc.y+radius,loc.z+radius);
				aabox = new AABox(min,max);
				break;
			}
			// The box is merged into the caller's aabb, which is also the return value.
			aabb.add(aabox);
			return aabb;
		}
		
		public IDOF getDOF() {
			return IDOF.INVERTIBLE;
		}
		
		/** Returns transform degrees of freedom that this geometry can handle without having to regenerate itself.
		 *  (most geometry retains the transform). */
		public IDOF getRetainingDOF()
		{
			return IDOF.INVERTIBLE;
		}
		
		public IGeom transform(TransformInfo ti,int options) {
			// An identity transform returns this geometry unchanged, with no location search.
			if (ti.isIdentity()) return this;
			Matrix4d xform = ti.getMatrix();
			Point3d newLoc = Util3D.xform(xform, location.point);
			// The heading is found by rotating the +X unit vector by angle about +Z, applying the
			// full matrix, dropping z, and measuring from +X into [0, 2pi). A 90 degree turn about
			// Z applied to angle 0 gives pi/2.
			Vector3d ref = new Vector3d(1,0,0);
			Inter.rotateTuple2D(ref, angle, GeomConstants.VEC3D_ZPOS);
			xform.transform(ref);
			double newAngle = Util3D.angle0To2PI(GeomConstants.VEC3D_XPOS, new Vector3d(ref.x,ref.y,0), GeomConstants.VEC3D_ZPOS);
			
			// Validation uses the application's current data, and the diameter is rebuilt as
			// 2*radius; the returned location is used whatever its room or flags.
			OccLocation loc = MerlinApp.getApp().getData().findValidOccLocation(shape, newLoc, new UnitDouble(radius*2,Geometry.LENGTH_UNIT), newAngle, 0, roomFilter);
			return new AgentGeom(shape, loc, radius, newAngle, roomFilter,includeAttachedPositions);
		}
		
		public boolean isAxisAlignedBlock(TransformInfo parentXform) { return false; }
		public boolean isShell() { return false; }
		/**
		 * There are no primitives, so counting, iteration, search and explode all report nothing.
		 */
		public int getNumPrims(int types) { return 0; }
		public Iterator<Byte> iteratePrimTypes(int offset) { return Collections.emptyIterator(); }
		
		public void pickPoints(thunderheadeng.geometry.objs.IIsectCollector isects,IIsectFilter filter,Object source,IElemSource<Boolean> creases, 
								Point3d rayBegin,Vector3d rayDirN, double maxDist,ITest<AABox> tester)
		{
			
		}
		
		public void pickBox(Object source,IElemSource<Boolean> visFaceEdges,IIsectFilter filter,ConvexHull region,thunderheadeng.geometry.objs.IBoxCollector isects)
			throws CancelObjectPicking
		{
			
		}
		
		public boolean canExplode() { return false; }
		public Collection<IGeom> explode(Collection<IGeom> prims) { return prims; }
		
		public void find(ITest<AABox> test,IResult<? super FoundPrimitive> result) {}
		public void getAll(IResult<? super IPrimitive> result) {}		
		
		public void generateManipHandles(Consumer<? super IHandle> handles) {
			// Always produces two handles: one moves the location and one turns the orientation.
			handles.accept(new LocHandle(this));
			handles.accept(new OrientHandle(this));
			
			// TODO: non-round shapes, shape scaling handles
		}
		
		/** Handle that can move an occupant loc to the handle location */
		protected static class LocHandle implements IHandle {
			/**
			 * Replaced on each successful modify, so end returns the last accepted geometry.
			 */
			protected AgentGeom d_geom;
			public LocHandle(AgentGeom geom) 
			{ d_geom = geom; }
			
			/**
			 * Any two LocHandles compare equal, so handles are matched by kind rather than by
			 * geometry.
			 */
			public boolean equals(Object obj) { return obj == this || obj instanceof LocHandle; }
			
			public IGeomNode getGeom() {
				return GeomNodeUtil.newNode(new Point(d_geom.location.point));
			}
			/** SnapMode specific to agent... no point snapping to other occupants */
			public Pair<SnapMode, IIsectFilter> getPickFilter()
			{
				// Snapping accepts only faces of occupiable rooms that allow occupants, so the
				// handle does not snap onto other agents.
				IIsectFilter filter = new DefaultFilter(IEgressOccupiable.class, GeomType.FACE) {
					public boolean acceptPickObject(Object obj) {
						return super.acceptPickObject(obj) && ((IEgressOccupiable)obj).getOccupantsAllowed();
					}
				};
				return new Pair<SnapMode, IIsectFilter>(SnapMode.FILTERED_TWO_PASS,filter); 
			}
			/**
			 * No constraint is applied, and begin needs no setup.
			 */
			public ISnapConstraint getConstraint(Point3d handleLoc) { return null; }
			public void begin(Point3d handleLoc,ISnapConstraint constraint) {}
			
			public AgentGeom modify(Point3d newLoc) throws ManipException
			{
				final MerlinData md = (MerlinData)MerlinApp.getApp().getData();
				// Keeps the shape, radius and angle and searches for a valid location from the
				// dragged point.
				OccLocation loc = md.findValidOccLocation(d_geom.shape , newLoc, new UnitDouble(d_geom.radius*2,Geometry.LENGTH_UNIT), d_geom.angle, 0, d_geom.roomFilter);
				// A location with no room, overlapping walls or a failed room filter aborts the
				// move with ManipException and leaves d_geom unchanged.
				if (loc.room == null || loc.overlapsWalls || loc.failsFilter) throw new ManipException();
				// TODO: show some kind of error if failed
				d_geom = new AgentGeom(d_geom.shape, loc, d_geom.radius, d_geom.angle, d_geom.roomFilter,d_geom.includeAttachedPositions);
				return d_geom;
			}
			
			public AgentGeom end()	{ return d_geom; }
		}
		
		protected static class OrientHandle implements IHandle {
			/**
			 * Length of the drawn orientation line, fixed when the handle is built.
			 */
			private final double handleLength;
			private AgentGeom d_geom;
			public OrientHandle(AgentGeom geom)
			{ 
				d_geom = geom;
				
				// Calculate the handle length from the shape.
				double handleLength;
				// Non-polygon shapes, and polygons without a vehicle shape, use the radius.
				if (geom.shape.type != VehicleShape.ShapeType.POLYGON || geom.shape.vehicleShape == null) {
					handleLength = geom.radius;
				} else {
					// For polygons, the length is the shortest distance from the body centroid to
					// any edge, with the last edge closing back to the first point through the
					// modulo. If no edge is measured, the maximum stays untouched and 1 is used.
					Point3d[] shape = geom.shape.vehicleShape.getBodyPoints();
					Point3d centroid = Util3D.simplePolygonCentroid(shape);
					double minDistSq = Double.MAX_VALUE;
					for(int m = 0; m < shape.length; m++){
						final Point3d p1 = shape[m], p2 = shape[(m+1) % shape.length];
						double distsq = Inter3D.distSqToNearestPtOnLineSeg(p1, p2, centroid);
						if (distsq < minDistSq) minDistSq = distsq;
					}
					handleLength = minDistSq == Double.MAX_VALUE ? 1 : Math.sqrt(minDistSq);
				}
				
				// Clamp the handle length size.
				handleLength = Math.max(handleLength, 0.50);
				this.handleLength = handleLength;
			}
			
			public boolean equals(Object obj) { return obj == this || obj instanceof OrientHandle; }

			public IGeomNode getGeom() {
				// Draws a segment from the agent's point along its heading, by rotating +X by the
				// angle and scaling it to handleLength.
				Vector3d orient = new Vector3d(1,0,0);
				Inter.rotateTuple2D(orient, d_geom.angle, new Point3d(0,0,0));
				orient.scale(handleLength);
				orient.add(d_geom.location.point);
				Point3d orientPoint = new Point3d(orient);
				return GeomNodeUtil.newNode(new LineSeg(d_geom.location.point,orientPoint));
			}
			public Pair<SnapMode, IIsectFilter> getPickFilter() { return new Pair<SnapMode, IIsectFilter>(SnapMode.ANY,null); }
			public ISnapConstraint getConstraint(Point3d handleLoc) {
				// Drags are confined to the plane through the agent's point whose normal is +Z.
				return new PlanarConstraint(new Plane3d(GeomConstants.VEC3D_ZPOS,d_geom.location.point));
			}
			public void begin(Point3d handleLoc,ISnapConstraint constraint) {}

			public AgentGeom modify(Point3d newLoc) throws ManipException
			{
				// Calculate the orientation of the agent 
				final Point3d agentLoc = d_geom.location.point;
				// A reference point one unit along +X from the agent sets the zero direction, so
				// newAngle is measured from +X to the ray toward newLoc.
				final Point3d agentOrient = new Point3d(agentLoc);
				agentOrient.add(new Point3d(1,0,0));
				
				// Calc the angle between the agent's orientation and the line formed by agentLoc -> newLoc.
				double newAngle = Inter2D.getAngle(agentLoc, agentOrient, newLoc);
					
				// Create a new location for the agent, with reference to the new orientation.
				final MerlinData md = (MerlinData)MerlinApp.getApp().getData();
				// The point stays the same; only the angle changes, and the location is
				// re-validated with the new angle.
				OccLocation loc = md.findValidOccLocation(d_geom.shape, d_geom.location.point, 
						new UnitDouble(d_geom.radius*2,Geometry.LENGTH_UNIT), newAngle, 0, d_geom.roomFilter);
				// Same rejection rule as LocHandle: no room, overlapping walls or a failed filter
				// throws and keeps the previous geometry.
				if (loc.room == null || loc.overlapsWalls || loc.failsFilter) throw new ManipException();
				// TODO: show some kind of error if failed

				// Create the new agent.
				d_geom = new AgentGeom(d_geom.shape, loc, d_geom.radius, newAngle, d_geom.roomFilter,d_geom.includeAttachedPositions);
				return d_geom;
			}

			public Object end() { return d_geom; }
		}
	}
	
	public void replaceDependency(MerlinData md,Object old,Object replacement) {
		// The profile itself must never be the replaced object; only its parent, the behavior, or
		// objects the profile depends on can be.
		assert old != null;
		assert old != d_profile;
		
		// A replaced parent or behavior with no replacement falls back to the domain's default
		// profile or default behavior.
		if (old == d_profile.getProfParent()) {
			replacement = replacement != null ? replacement : md.profiles.DEFAULT;
			setProfileParent((OccProfile)replacement);
		} else if (old == getBehavior()) { 
			replacement = replacement != null ? replacement : md.behaviors.DEFAULT;
			setBehavior((Behavior)replacement);
		}
		// The profile is always told as well, so dependencies it holds are replaced too.
		d_profile.replaceDependency(md, old, replacement);
	}
	public void takeDepSnapshot(DepList deps) {
		// All links are weak: the profile parent, the behavior, and each profile property value
		// defined locally on this agent's profile.
		deps.add(DLink.WEAK, getProperty(OccProfile.PROP_PROF_PARENT));
		deps.add(DLink.WEAK, getProperty(BEHAVIOR));
		for(IPropertySet.Prop<?> prop : OccProfile.PROFILE_PROPS) {
			if (d_profile.isDefinedLocally(prop)) deps.add(DLink.WEAK, (Object)d_profile.getProperty(prop));
		}
		d_profile.takeDepSnapshot(deps);
	}


	
	public boolean cyclicEquals(Object comparable,HashSet<UnorderedPair<Object,Object>> comparedSet)
	{
		// Compares only the PROP_TYPES values through theUtil.equal, passing comparedSet along for
		// pairs that refer back to each other.
		if (comparable == this) return true;
		if (comparable == null || getClass() != comparable.getClass())	return false;
		
		EgressAgent comparableAgent = (EgressAgent)comparable;
		for(Object prop : PROP_TYPES)
		{
			if (!theUtil.equal(getProperty(prop), comparableAgent.getProperty(prop),comparedSet))
				return false;
		}
		return true;
	}
	
	
}
