/*
 * Keeps per-agent bookkeeping for occupant agents and gives sequential ids to the shapes, groups,
 * profiles, behaviors and anim-infos they use, so each distinct value is reported once.
 * beginUpdate first asks the superclass for added and removed agents. It then compares each active
 * agent's vehicle shape with the one stored last time and issues or retires vehicle proxy ids.
 * Finally it collects objects seen for the first time into a Changes record. endUpdate must follow
 * with the removed agents, because beginUpdate still reads their vehicle ids, and endUpdate is
 * where the per-agent maps are purged.
 */
package inferno.sim;

import inferno.data2.CylinderShape;
import inferno.data2.IAgentBodyShape;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.util.Pair;

/**
 *
 * this class keeps track of the following things:
 *  1) the occupant agents themselves, and an id for the vehicle of each agent that has one
 *  2) all bodyshapes, behaviors, profiles, groups, and anim-infos used by the agents; each
 *     tracked object gets an id when it is first seen
 *
 */
public class OccTracker extends ObjectTracker<OccAgent, OccTracker.Changes> {
	static final long serialVersionUID = 1L;
	/**
	 * Kind tag returned by getType, so a consumer can tell tracked objects apart without
	 * instanceof checks.
	 */
	static public enum TrackerType {
		SHAPE, GROUP, BEHAVIOR, PROFILE, ANIM_INFO
	}

	static public interface ITrackerObj extends Serializable {
		TrackerType getType();
	}

	static public interface ITrackerShape extends ITrackerObj {
		@Override
		default TrackerType getType() {
			return TrackerType.SHAPE;
		}
	}

	/**
	 * Tracked objects that carry a display name and up to getMaxNumColors colors, indexed from
	 * zero.
	 */
	static public interface ITrackerSharedObj extends ITrackerObj {
		String getName();
		int getMaxNumColors();
		Object getColor(int ix);
	}

	/**
	 * Equality and hash delegate to the wrapped object, so two separate wrappers around equal
	 * objects map to one id in d_objs.
	 */
	static public abstract class ATrackerSharedObj<T> implements ITrackerSharedObj {
		static final long serialVersionUID = 1L;
		public final T obj;

		public ATrackerSharedObj(T obj) {
			this.obj = obj;
		}

		@Override
		public int hashCode() {
			return Objects.hash(obj);
		}

		@Override
		public boolean equals(Object other) {
			return other == this || other instanceof ATrackerSharedObj && Objects.equals(((ATrackerSharedObj<?>) other).obj, obj);
		}
	}

	static public class TrackedBehavior extends ATrackerSharedObj<BehaviorSim> {
		static final long serialVersionUID = 1L;

		public TrackedBehavior(BehaviorSim behavior) {
			super(behavior);
		}

		@Override
		public int getMaxNumColors() {
			return 1;
		}

		@Override
		public Object getColor(int ix) {
			return obj.color;
		}

		@Override
		public String getName() {
			return obj.name;
		}

		@Override
		public TrackerType getType() {
			return TrackerType.BEHAVIOR;
		}
	}

	static public class TrackedGroup extends ATrackerSharedObj<OccGroup> {
		static final long serialVersionUID = 1L;

		public TrackedGroup(OccGroup group) {
			super(group);
		}

		@Override
		public int getMaxNumColors() {
			return 2;
		}

		/**
		 * Index 0 gives the group color and index 1 the template color; any other index falls back
		 * to the group color.
		 */
		@Override
		public Object getColor(int ix) {
			switch (ix) {
				case 0:
					return obj.color;
				case 1:
					return obj.templateColor;
				default:
					return obj.color;
			}
		}

		@Override
		public String getName() {
			return obj.groupName;
		}

		@Override
		public TrackerType getType() {
			return TrackerType.GROUP;
		}
	}

	static public class TrackedProfile extends ATrackerSharedObj<OccProfileSim> {
		static final long serialVersionUID = 1L;

		public TrackedProfile(OccProfileSim profile) {
			super(profile);
		}

		@Override
		public int getMaxNumColors() {
			return 1;
		}

		@Override
		public Object getColor(int ix) {
			return obj.getProperty(OccProfileSim.PROP_COLOR);
		}

		@Override
		public String getName() {
			return obj.getName();
		}

		@Override
		public TrackerType getType() {
			return TrackerType.PROFILE;
		}
	}

	/**
	 * Compared by value on model, offset and isHuman; the Point3d offset is compared by
	 * coordinates, not by reference.
	 */
	static public class RealisticShape implements ITrackerShape, Serializable {
		static final long serialVersionUID = 1L;
		public final String model;
		public final Point3d offset;
		/**if true, this is a human shape.  otherwise, it is a vehicle*/
		public final boolean isHuman;
		public RealisticShape(String model, Point3d offset, boolean isHuman) {
			this.model = model;
			this.offset = offset;
			this.isHuman = isHuman;
		}
		@Override
		public boolean equals(Object obj) {
			if (obj==this) return true;
			if (!(obj instanceof RealisticShape)) return false;
			RealisticShape pshape = (RealisticShape)obj;
			return pshape.isHuman==isHuman && pshape.offset.equals(offset) && pshape.model.equals(model);
		}
		@Override
		public int hashCode() {
			return 0x9a883 ^ Objects.hash(model, offset, isHuman);
		}
	}

	/**shape described by a height and a polygon outline*/
	static public interface IPolyShape extends ITrackerShape {
		double getHeight();
		Point3d[] getPoints();
	}

	/**
	 * Equality uses the identity of the VehicleBody, so two distinct bodies with identical
	 * geometry still receive separate ids.
	 */
	static public class VehicleBodyShape implements IPolyShape, Serializable {
		static final long serialVersionUID = 1L;
		public final VehicleBody body;
		public VehicleBodyShape(PolygonShape shape) {
			this.body = shape.vehicleBody;
		}
		@Override
		public boolean equals(Object obj) {
			if (obj==this) return true;
			if (!(obj instanceof VehicleBodyShape)) return false;
			VehicleBodyShape pshape = (VehicleBodyShape)obj;
			return pshape.body==body;
		}
		@Override
		public int hashCode() {
			return 0x7f9a83  ^ System.identityHashCode(body);
		}
		@Override
		public double getHeight() {
			return body.height;
		}
		@Override
		public Point3d[] getPoints() {
			return body.innerPoints;
		}
	}

	/**
	 * Value-based: equal heights and element-wise equal point arrays make two instances equal,
	 * regardless of which array objects hold the points.
	 */
	static public class PolyShape implements IPolyShape, Serializable {
		static final long serialVersionUID = 1L;
		public final double height;
		public final Point3d[] points;
		public PolyShape(double height, Point3d[] points) {
			this.height = height;
			this.points = points;
		}
		@Override
		public boolean equals(Object obj) {
			if (obj==this) return true;
			if (!(obj instanceof PolyShape)) return false;
			PolyShape pshape = (PolyShape)obj;
			return pshape.height==height && Arrays.equals(pshape.points, points);
		}
		@Override
		public int hashCode() {
			return 0x7f9a83  ^ Objects.hash(height, Arrays.hashCode(points));
		}
		@Override
		public double getHeight() {
			return height;
		}
		@Override
		public Point3d[] getPoints() {
			return points;
		}
	}

	/**
	 * Value-based on radius and height, so every occupant with the same cylinder dimensions shares
	 * one tracked id.
	 */
	static public class CylShape implements ITrackerShape, Serializable {
		static final long serialVersionUID = 1L;
		public final double radius;
		public final double height;
		public CylShape(CylinderShape cshape) {
			radius = cshape.getOccRadius();
			height = cshape.getHeight();
		}
		public CylShape(double radius, double height) {
			this.radius = radius;
			this.height = height;
		}
		@Override
		public int hashCode() {
			return Objects.hash(radius, height);
		}
		@Override
		public boolean equals(Object obj) {
			if (obj==this) return true;
			if (!(obj instanceof CylShape)) return false;
			CylShape c = (CylShape)obj;
			return c.radius==radius && c.height==height;
		}
	}

	/**changes of the vehicle proxies and the newly tracked objects for one update*/
	static public class Changes {
		public final List<Pair<OccAgent, Integer>> removedVehicleProxies = new ArrayList<>();
		/**may not be any new ids..*/
		public final List<Pair<OccAgent, Integer>> addedVehicleProxies = new ArrayList<>();
		public final List<ITrackerObj> addedTrackedObjs = new ArrayList<>();

		/**
		 * True when the update produced no proxy changes and no newly seen objects.
		 */
		public boolean isEmpty() {
			return removedVehicleProxies.isEmpty() && addedVehicleProxies.isEmpty() && addedTrackedObjs.isEmpty();
		}
	}

	static public enum AnimState {
		IDLING(1, true), MOVING(2, false);

		public final boolean idle;
		public final byte nvalue;
		AnimState(int value, boolean idle) {
			// The range check keeps the value inside a signed byte, so the cast to nvalue cannot
			// wrap.
			assert value<=127 && value>=0;
			this.nvalue = (byte)value;
			this.idle = idle;
		}
	}

	static public class TrackedAnimInfo implements ITrackerObj {
		private static final long serialVersionUID = 1L;
		public final AnimState state;
		public final Set<String> tags;
		public TrackedAnimInfo(AnimState state, Set<String> tags) {
			this.state = state;
			this.tags = tags;
		}
		@Override
		public int hashCode() {
			return Objects.hash(state, tags);
		}
		@Override
		public boolean equals(Object obj) {
			if (obj==this) return true;
			// Requires the exact same runtime class, so a subclass instance is never equal to a
			// base instance.
			if (obj==null || !obj.getClass().equals(getClass())) return false;
			TrackedAnimInfo other = (TrackedAnimInfo)obj;
			return other.state==state && other.tags.equals(tags);
		}
		@Override
		public TrackerType getType() {
			return TrackerType.ANIM_INFO;
		}
	}

	static public class ValueChange<T> implements Serializable {
		private static final long serialVersionUID = 1L;
		public final double t;
		public final T value;
		public ValueChange(double t, T value) {
			this.t = t;
			this.value = value;
		}
		/**
		 * Returns this same instance when the value is unchanged, so t keeps the time of the last
		 * real change. Example: value A at t=0, update(5, A) keeps t=0, and update(7, B) yields a
		 * new change at t=7.
		 */
		public ValueChange<T> update(double t, T newValue) {
			if (Objects.equals(value, newValue)) return this;
			return new ValueChange<>(t, newValue);
		}
	}

	static public class ValueChanges implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Starts as a null value at time 0, so the first non-null anim-info creates a change
		 * stamped with the time of that first update.
		 */
		public ValueChange<TrackedAnimInfo> animInfo = new ValueChange<>(0, null);
	}

	private final KB d_kb;
	/**
	 * The id of an object is the map size at insertion, giving 0, 1, 2... in first-seen order; no
	 * code here removes entries, so ids stay stable.
	 */
	private final Map<ITrackerObj, Integer> d_objs = new LinkedHashMap<>();
	/**
	 * Identity-keyed: holds the vehicle PolygonShape last seen per agent, which beginUpdate
	 * compares by reference.
	 */
	private final Map<OccAgent, PolygonShape> d_agentVehicleShapes = new IdentityHashMap<>();
	/**map from agents that have vehicles to their current vehicle ids*/
	private final Map<OccAgent, Integer> d_vehicleIds = new IdentityHashMap<>();
	/**
	 * One entry per agent for the occupant animation (false) and one for the vehicle animation
	 * (true).
	 */
	private final Map<Pair<OccAgent, Boolean>, ValueChanges> d_valueChanges = new HashMap<>();

	public OccTracker(KB kb) {
		d_kb = kb;
	}

	/**
	 * Vehicle proxy ids come from the same KB generator as occupant ids.
	 */
	public int generateOccId() {
		return d_kb.generateOccId();
	}

	static public VehicleBody getVehicleBody(OccAgent agent) {
		PolygonShape vshape = getVehicleShape(agent);
		return vshape!=null ? vshape.vehicleBody : null;
	}

	static public PolygonShape getVehicleShape(OccAgent agent) {
		return agent.hasVehicle() ? agent.getVehicle().getShape() : null;
	}

	/**returns null if no vehicle id is tracked for the occ*/
	public Integer getVehicleId(OccAgent agent) {
		return d_vehicleIds.get(agent);
	}

	/**
	 * Returns -1 for an object that has not yet been seen by getTrackedObjs.
	 */
	public int getObjId(ITrackerObj obj) {
		return d_objs.getOrDefault(obj, -1);
	}

	/**loops through everything that is tracked, in both a one-time way (if newOnly is true)
	 * or normally for all of the current frame
	 *
	 * @param agents the agents to query for
	 * @param newOnly if true, only new objs for this frame will be updated and pushed to newObjs
	 * @param newObjs the interface to feed the tracked objs to
	 */
	public void getTrackedObjs(Collection<? extends OccAgent> agents, boolean newOnly, Consumer<ITrackerObj> newObjs) {
		// Null objects are skipped. In newOnly mode the consumer sees an object only at the moment
		// it gets its id. Otherwise every non-null object is passed on each call, including
		// repeats across agents.
		Consumer<ITrackerObj> addObj = obj -> {
			if (obj==null) return;
			d_objs.computeIfAbsent(obj, s -> {
				Integer id = d_objs.size();
				if (newOnly) newObjs.accept(s);
				return id;
			});
			if (!newOnly) newObjs.accept(obj);
		};
		for (OccAgent agent : agents) {
			// add the shapes, if needed..
			BiConsumer<Boolean, Boolean> addShape = (vehicle, realistic) -> {
				Pair<ITrackerShape, Boolean> tshape = getTrackerShape(agent, vehicle, realistic);
				addObj.accept(tshape.v1);
			};
			// All four vehicle and realistic combinations are tried; only the shape half of each
			// pair is used, and null shapes are dropped by addObj.
			addShape.accept(false, false);
			addShape.accept(false, true);
			addShape.accept(true, false);
			addShape.accept(true, true);
			Occupant occ = agent.getOcc();
			addObj.accept(occ.occupantGroup!=null ? new TrackedGroup(occ.occupantGroup) : null);
			addObj.accept(occ.parentProfile!=null ? new TrackedProfile(occ.parentProfile) : null);
			BehaviorSim behavior = getCurrentBehavior(occ);
			addObj.accept(behavior!=null ? new TrackedBehavior(behavior) : null);
			addObj.accept(getTrackedAnimInfo(agent, false));
			// Vehicle animation is tracked only while the agent has a vehicle, which matches the
			// assertion in getTrackedAnimInfo.
			addObj.accept(agent.getVehicle()!=null ? getTrackedAnimInfo(agent, true) : null);
		}
	}

	static public BehaviorSim getCurrentBehavior(Occupant occ) {
		// A non-empty behavior stack overrides the base behavior, and the topmost entry wins.
		return !occ.behaviorStack.isEmpty() ? occ.behaviorStack.peek().behavior : occ.behavior;
	}

	/**gets the shape being tracked from the given agent*/
	static public Pair<ITrackerShape, Boolean> getTrackerShape(OccAgent agent, boolean vehicle, boolean realistic) {
		// The Boolean is true for occupant avatars and cylinders and false for polygon bodies.
		// Example: a CylinderShape with realistic=false gives (CylShape, true). With
		// realistic=true and no avatar, the shape is null and the Boolean is !vehicle.
		IAgentBodyShape shape = agent.getOcc().bodyShape;
		if (realistic) {
			if (!vehicle && agent.getOcc().avatar!=null) {
				Point3d o = GeomConstants.PNT3D_ORIGIN;
				if (shape instanceof PolygonShape) {
					// An occupant riding a polygon body uses that body's avatar offset instead of
					// the origin.
					o = ((PolygonShape)shape).vehicleBody.occAvatarOffset;
				}
				return new Pair<>(new RealisticShape(agent.getOcc().avatar, o, true), true);
			} else if (shape instanceof PolygonShape) {
				PolygonShape pshape = (PolygonShape)shape;
				// An empty avatar string is treated the same as having no avatar.
				if (pshape.vehicleBody.avatar!=null && !pshape.vehicleBody.avatar.isEmpty()) {
					return new Pair<>(new RealisticShape(pshape.vehicleBody.avatar, pshape.vehicleBody.origin, false), false);
				} else {
					return new Pair<>(null, false);
				}
			} else {
				return new Pair<>(null, !vehicle);
			}
		} else if (shape instanceof CylinderShape) {
			return new Pair<>(new CylShape((CylinderShape)shape), true);
		} else if (shape instanceof PolygonShape) {
			return new Pair<>(new VehicleBodyShape((PolygonShape)shape), false);
		} else {
			assert false;
			return new Pair<>(null, !vehicle);
		}
	}

	public ValueChanges updateValueChanges(double t, OccAgent agent, boolean animForVehicle) {
		// The entry is created on first use and reused afterwards, so the ValueChange history
		// carries over between calls.
		ValueChanges changes = d_valueChanges.computeIfAbsent(new Pair<>(agent, animForVehicle), key -> new ValueChanges());
		changes.animInfo = changes.animInfo.update(t, getTrackedAnimInfo(agent, animForVehicle));
		return changes;
	}

	/**gets the anim-info being tracked for the given agent*/
	static public TrackedAnimInfo getTrackedAnimInfo(OccAgent agent, boolean forVehicle) {
		Occupant occ = agent.getOcc();
		Vector3d vel = occ.vel;
		// Speed is measured relative to the terrain speed and clamped at zero. Example: vel length
		// 1.2 with terrain speed 1.2 gives 0, so IDLING; vel 0.5 with terrain speed 0 gives
		// MOVING.
		double speed = vel.length();
		double terrainSpeed = occ.tri.getSpeedModifier().getTerrainSpeed();
		speed = Math.max(0, speed - terrainSpeed);
		AnimState state = speed < 0.004 ? AnimState.IDLING : AnimState.MOVING;
		AgentVehicle vehicle = agent.getVehicle();
		if (forVehicle) {
			// If assertions are disabled and there is no vehicle, execution falls through to the
			// occupant's own tags.
			assert vehicle!=null;
			if (vehicle!=null) {
				return new TrackedAnimInfo(state, vehicle.getAnim());
			}
		}
		// Non-empty occupant tags on the vehicle body replace the occupant's tags. The state is
		// forced to IDLING while an assisted-evac module has attached agents.
		if (vehicle!=null && !vehicle.getBody().occAnimTags.isEmpty()) {
			boolean forceIdle = agent.getAssistedEvacClientModule().isPresent() && agent.getAssistedEvacClientModule().get().getAttachedAgentsCount() > 0;
			if (forceIdle) {
				state = AnimState.IDLING;
			}
			return new TrackedAnimInfo(state, vehicle.getBody().occAnimTags);
		} else {
			return new TrackedAnimInfo(state, state.idle ? occ.animTagsIdling : occ.animTagsMoving);
		}
	}

	/**
	 * Applies the same vehicle-tag rule as getTrackedAnimInfo, but returns the force-idle flag
	 * with the tags. baseAnim is called only when the vehicle supplies no tags.
	 */
	public static Pair<Boolean,Set<String>> calcVehicleOccAnim(OccAgent agent,Supplier<Set<String>> baseAnim){
		AgentVehicle vehicle = agent.getVehicle();
		if(vehicle!=null && !vehicle.getBody().occAnimTags.isEmpty()) {
			boolean forceIdle = agent.getAssistedEvacClientModule().isPresent() && agent.getAssistedEvacClientModule().get().getAttachedAgentsCount() > 0;
			return new Pair<Boolean,Set<String>>(forceIdle,vehicle.getBody().occAnimTags);
		}else {
			return new Pair<Boolean,Set<String>>(false,baseAnim.get());
		}
	}

	/**
	 * Removed agents are the ones the superclass reports; the predicate passed marks agents that
	 * are done and flagged removeWhenFinished.
	 */
	@Override
	public Changes beginUpdate(Collection<? extends OccAgent> currentActiveAgents, Collection<OccAgent> added, Collection<OccAgent> removed) {
		// calc the removed and added agents
		super.getAddsAndRemoves(currentActiveAgents, added, removed, agent -> agent.isDone() && agent.getOcc().removeWhenFinished);
		// track vehicle changes of the active agents
		Changes changes = new Changes();
		for (OccAgent agent : currentActiveAgents) {
			PolygonShape currShape = getVehicleShape(agent);
			PolygonShape prevShape = d_agentVehicleShapes.get(agent);
			// Shapes are compared by reference, so swapping to a different PolygonShape object,
			// even an equal one, retires the old proxy id and issues a new one.
			if (currShape==prevShape) continue;
			// vehicle shape has changed!
			if (prevShape!=null) {
				// Every stored shape was stored together with an id, so an id is expected here.
				Integer id = d_vehicleIds.remove(agent);
				assert id != null;
				changes.removedVehicleProxies.add(new Pair<>(agent, id));
			}
			if (currShape!=null) {
				// A fresh id is issued for every vehicle change; ids are never reused for a new
				// shape.
				int id = generateOccId();
				d_vehicleIds.put(agent, id);
				changes.addedVehicleProxies.add(new Pair<>(agent, id));
				d_agentVehicleShapes.put(agent, currShape);
			} else {
				// no vehicle anymore
				d_agentVehicleShapes.remove(agent);
			}
		}
		// calculate the removed vehicles
		for (OccAgent agent : removed) {
			// Vehicle ids of removed agents are still present here because d_vehicleIds is purged
			// only in endUpdate.
			Integer vehicleId = getVehicleId(agent);
			if (vehicleId!=null) {
				changes.removedVehicleProxies.add(new Pair<>(agent, vehicleId));
			}
		}
		// calc the newly tracked items...
		getTrackedObjs(currentActiveAgents, true, changes.addedTrackedObjs::add);
		return changes;
	}

	@Override
	public void endUpdate(Collection<? extends OccAgent> removedObjs) {
		super.endUpdate(removedObjs);
		// Drops the vehicle bookkeeping of removed agents so a later update does not report them
		// again.
		d_vehicleIds.keySet().removeAll(removedObjs);
		d_agentVehicleShapes.keySet().removeAll(removedObjs);
		for (OccAgent removed : removedObjs) {
			// Both anim-info histories of a removed agent are dropped, covering the occupant entry
			// and the vehicle entry.
			d_valueChanges.remove(new Pair<>(removed, true));
			d_valueChanges.remove(new Pair<>(removed, false));
		}
	}

	/**
	 * The agents currently held by the superclass tracker.
	 */
	public Set<OccAgent> getOccs() {
		return getObjs();
	}

}
