/*
 * Represents a target point for occupants inside an occupiable room, with its location, room
 * surface normal, arrival radius, orientation and priority kept in a property set. Every property
 * write goes through set, which fires change events; LOCATION writes also fire a topology event.
 * updateTopo finds the room and face normal under the location. Geometry is rebuilt on each
 * request as an OccTargetGeometry circle plus an orientation segment. Manipulator edits come back
 * through setGeom, which applies radius, room/normal/location and orientation in one paused update
 * batch.
 */
package merlin.data.egress.agents;

import inferno.geom.Inter;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import merlin.data.IOrientable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.tag.TagsUtil;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.geom.Inter2D;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/**
 * Links to at most one IEgressOccupiable room: hasOpenSpots is true only while no room is set, and
 * getConnections returns that room or nothing.
 */
public class OccTarget extends NamedMerlinObj implements Serializable, IEgressObj, IOrientable, ISurrogate, IDirectDependent<MerlinData>
{
	/** A property whose change also fires a topology change event */
	public static class TopologyProp<T> extends Prop<T>
	{
		public TopologyProp(Object key, T defVal)
			{ super(key, defVal); }
	}
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * LOCATION is the only TopologyProp declared here, so it is the only one of these properties
	 * whose set call also fires MerlinData.TOPOLOGY.
	 */
	public static final TopologyProp<Point3d> LOCATION = new TopologyProp<>(128448899, new Point3d(0,0,0));
	/**
	 * Defaults to +Z, and disconnectFrom resets it to +Z when the room link is dropped.
	 */
	public static final Prop<Vector3d> ROOM_NORMAL = new Prop<>(92873722, new Vector3d(0,0,1));
	/**
	 * Stored with units and converted to Geometry.LENGTH_UNIT only when the geometry is built in
	 * getTargetGeom.
	 */
	public static final Prop<UnitDouble> RADIUS = new Prop<>(199365103, new UnitDouble(.5,SI.METER));
	public static final Prop<UnitDouble> ORIENT = new Prop<>(37401378, new UnitDouble(0,NonSI.DEGREE_ANGLE));
	/** The resolution priority. */
	public static final Prop<Double> PRIORITY = new Prop<>(121055651, 0.0);
	/**
	 * The Prop constants collected from this class, followed by the name, visibility, enabled and
	 * tags keys. getPropTypes returns this same set whatever options it gets.
	 */
	public static final Set<Object> PROPS = Sets.<Object>appendLHS(new LinkedHashSet<>(IPropertySet.getAllDeclaredPublicStaticProps(OccTarget.class)), 
		NamedMerlinObj.NAME,
		MerlinData.VISIBILITY,
		MerlinData.ENABLED,
		MerlinData.TAGS
		);

	@SkipDep
	private transient IEgressOccupiable d_room;
	private PropertySet d_props;
	private boolean d_visible = true;
	private boolean d_enabled = true;
	
	public OccTarget(String name)
	{
		super(name);
		d_props = new PropertySet();
	}
	@Override
	public OccTarget clone()
	{
		// The property set is cloned so edits to the copy leave this target alone, and the room is
		// cleared so the copy starts unconnected until setLocation or updateTopo links it.
		OccTarget clone = (OccTarget) super.clone();
		clone.d_props = d_props.clone();
		clone.d_room = null;
		return clone;
	}
	
	public IEgressOccupiable getRoom()
		{ return d_room; }
	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException
		{ oos.writeObject(d_room); }

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException
		{ d_room = (IEgressOccupiable) ois.readObject(); }

	@Override
	public Object getRestoreObj()
	{
		// The snapshot is a clone, so it holds no room link, and restoreFrom does not restore one
		// either.
		return clone();
	}
	@Override
	public void restoreFrom(Object obj)
	{
		// Takes the other object's property set by reference rather than copying it. The topology
		// event is fired before the general one, and both sit inside one pause/resume batch.
		if (!(obj instanceof OccTarget)) return;
		OccTarget other = (OccTarget)obj;
		pauseUpdates();
		setName(other.getName());
		d_props = other.d_props;
		d_enabled = other.d_enabled;
		d_visible = other.d_visible;
		changedEvt(MerlinData.TOPOLOGY);
		changedEvt();
		resumeUpdates();
		
	}
	@Override
	public boolean surrogateEquals(Object comparable)
	{

		// ROOM_NORMAL, visibility and the enabled flag are not compared, so two targets that
		// differ only in those count as equal here.
		if (comparable == this) return true;
		else if (comparable == null || !getClass().equals(comparable.getClass()))
			return false;
		else
		{
			final OccTarget ol = (OccTarget) comparable;
			return getName().equals(ol.getName()) &&
			get(LOCATION).equals(ol.get(LOCATION))
			&& get(ORIENT).equals(ol.get(ORIENT))
			&& get(RADIUS).equals(ol.get(RADIUS))
			&& get(PRIORITY).equals(ol.get(PRIORITY))
			&& theUtil.surrogateSetsEqual(get(MerlinData.TAGS), ol.get(MerlinData.TAGS));
		}
	
	}
	@Override
	public Set<Object> getPropTypes(int options)
	{
		return PROPS;
	}
	@SuppressWarnings("unchecked")
	public <T> T get(Prop<T> prop)
		{ return (T) d_props.get(prop); }
	public <T> void set(Prop<T> prop, T value)
	{
		// A write of an equal value returns early and fires no events. When a value does change,
		// the topology event goes out before the per-property one, inside one batch.
		if (!Objects.equals(d_props.get(prop), value))
		{
			d_props.setIfNotDefault(prop, value);
			pauseUpdates();
			if (prop instanceof TopologyProp)
				changedEvt(MerlinData.TOPOLOGY);
			changedEvt(prop);
			resumeUpdates();

		}
	}

	public boolean isEnabled()
		{ return d_enabled; }
	public void setEnabled(boolean enabled)
	{
		// Enabling affects what isVisible reports and what topology exists, so visibility,
		// enabled, general and topology events are all fired together.
		if (enabled == d_enabled) return;
		d_enabled = enabled;
		changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL, MerlinData.TOPOLOGY);
	}
	@Override
	public <T> void setProperty(Object property, T value)
	{
		// Unknown keys are ignored. Values for visibility and enabled are cast to Boolean, so a
		// value of another type throws ClassCastException.
		if (property instanceof Prop)
			set((Prop)property, value);
		else if (property == MerlinData.VISIBILITY)
			setVisible((Boolean)value);
		else if (property == NamedMerlinObj.NAME)
			setName((String)value);
		else if (property == MerlinData.ENABLED)
			setEnabled((Boolean) value);
	}
	@Override
	public Object getProperty(Object property)
	{
		if (property instanceof Prop)
			return get((Prop)property);
		else if (property == MerlinData.VISIBILITY)
			return isVisible();
		else if (property == NamedMerlinObj.NAME)
			return getName();
		else if (property == MerlinData.ENABLED)
			return isEnabled();
		else
			return NOT_SUPPORTED;
	}
	
	@Override
	public boolean isVisible()
		{ return d_visible && d_enabled; }
	@Override
	public void setVisible(boolean visible)
	{
		if (d_visible != visible)
		{
			d_visible = visible;
			changedEvt(MerlinData.VISIBILITY);
		}
	}
	@Override
	public Class<? extends IEgressObj>[] getTopoTypes()
	{
		return new Class[] { IEgressOccupiable.class };
	}
	@Override
	public Collection<? extends IEgressObj> getConnections()
	{
		return d_room != null ? Collections.singleton(d_room) : Collections.emptyList();
	}
	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type)
		{ return d_room == null; }
	@Override
	public void disconnectFrom(IEgressObj conn)
	{
		// Only the current room is dropped; any other object is ignored. The normal reset and the
		// general change event share one update batch.
		if (conn == d_room)
		{
			d_room = null;
			pauseUpdates();
			set(ROOM_NORMAL, GeomConstants.VEC3D_ZPOS);
			changedEvt();
			resumeUpdates();
		}
	}
	@Override
	public void connectTo(IEgressObj conn)
	{
		// The room link itself is assigned in setLocation and updateTopo.
		if (!(conn instanceof IEgressOccupiable)) return;
	}
	@Override
	public boolean updateTopo()
	{
		// Probes a tiny vertical segment through the location, e.g. z = 3 gives a probe from
		// 3.000001 down to 2.999999. When no room is found, the current room and normal are kept.
		// The method returns true in both cases.
		Point3d loc = get(LOCATION);
		final GeomUtil.FindResult room = GeomUtil.findRoom((MerlinData)getDomain(),
				new Point3d(loc.x, loc.y, loc.z+1e-6), 
				new Point3d(loc.x, loc.y, loc.z-1e-6),
				1);
		if (room != null)
		{
			pauseUpdates();
			d_room = room.room;
			set(ROOM_NORMAL, room.faceNormal);
			loc = room.p;
			changedEvt();
			resumeUpdates();
		}
		return true;
	}
	@Override
	public void setOrientTarget(Point3d target)
	{
		// The angle toward the target is computed from the current LOCATION, so the location
		// should be set before this is called.
		setOrient(GeomUtil.getOccOrient(get(OccTarget.LOCATION), target));
	}
	@Override
	public void setOrient(UnitDouble angle)
		{ set(ORIENT, angle); }
	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p)
	{
		// Path search always treats the target as its single LOCATION point, whatever object or
		// point is passed in.
		return get(LOCATION);
	}
	@Override
	public Point3d astarGetSharedPt(IEgressObj adj)
		{ return get(LOCATION); }
	public void takeDepSnapshot(final DepList deps)
	{
		// Only the tags are registered, as a weak dependency.
		deps.add(DLink.WEAK, get(MerlinData.TAGS));
	}
	@Override
	public void replaceDependency(MerlinData md, Object old, Object replacement)
	{
		TagsUtil.replaceDependency(this, old, replacement);
	}
	public void setLocation(final IEgressOccupiable room, final Vector3d roomNormal, final Point3d loc)
	{
		// Returns early when location, normal and room are all unchanged. Location and normal are
		// written straight into d_props, bypassing set, so only the single general changedEvt at
		// the end is fired, with no topology event.
		if (loc.equals((Tuple3d) d_props.get(OccTarget.LOCATION)) && roomNormal.equals((Tuple3d) d_props.get(ROOM_NORMAL)) && d_room == room) return;
		d_props.set(LOCATION, loc);
		d_props.set(ROOM_NORMAL, roomNormal);
		if (room != d_room)
		{
			// The old room is disconnected and the new one connected only when the target belongs
			// to a domain. d_room is reassigned below in either case.
			if (getDomain() != null)
			{
			if (d_room != null)
			{
				d_room.disconnectFrom(this);
				// Calls disconnectFrom here as well, which also resets ROOM_NORMAL to +Z after the
				// normal written above, so the normal is written again.
				disconnectFrom(d_room);
				d_props.set(ROOM_NORMAL, roomNormal);
			}
			if (room != null)
			{
				room.connectTo(this);
			}
			}

			d_room = room;
		}
		changedEvt();
	}

	@Override
	public IGeomNode getGeom()
	{
		return GeomNodeUtil.newNode(getTargetGeom());
	}
	
	private OccTargetGeometry getTargetGeom()
	{
		// Radius and orientation are converted to the geometry units so OccTargetGeometry works
		// with plain doubles.
		return new OccTargetGeometry(d_room, get(ROOM_NORMAL), get(LOCATION),
				get(RADIUS).getValue(Geometry.LENGTH_UNIT),
				get(ORIENT).getValue(Geometry.ANGLE_UNIT));
	}
	
	@Override
	public void setGeom(IGeomNode geom)
		{ setGeom(geom.flatten().getLocalGeom()); }
	public void setGeom(IGeom geom)
	{
		// For a full target geometry the radius is applied first, then room, normal and location,
		// then orientation, all inside one batch. A bare Point only moves LOCATION through set,
		// which fires a topology event and leaves the room and normal unchanged.
		if (geom instanceof OccTargetGeometry)
		{
			final OccTargetGeometry wgeom = (OccTargetGeometry) geom;
			pauseUpdates();
			set(RADIUS, new UnitDouble(wgeom.radius, Geometry.LENGTH_UNIT));
			setLocation(wgeom.room, wgeom.normal, wgeom.location);
			set(ORIENT, new UnitDouble(wgeom.orient, Geometry.ANGLE_UNIT));
			resumeUpdates();

		}
		else if (geom instanceof Point)
		{
			set(LOCATION, ((Point)geom).loc);
		}
	}
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		// Display properties of any other kind produce empty display geometry.
		if (!(props instanceof IMerlinDispProps)) return DisplayGeom.EMPTY;
		final IGeomNode geom = getGeom();
		final IMerlinDispProps dprops = (IMerlinDispProps) props;

		final PropsBuilder gprops = new PropsBuilder();
		final IPrimProps edgeProps = dprops.getEdgeProps(this, IMerlinDispProps.EgressType.OCC_TARGET, null, 1.f);
		gprops.add(edgeProps);
		gprops.add(dprops.getFaceProps(this, IMerlinDispProps.EgressType.OCC_TARGET, null, null, 1.f));
		// Black vertex style of size 8, placed between the face style and a second copy of the
		// edge style.
		gprops.add(new IPrimProps.Vertex(Color.BLACK, 8));
		gprops.add(edgeProps);

		return new DisplayGeom(geom, gprops);
		
	}
	/**
	 * A circle geometry whose radius is the arrival radius, with one extra child: a unit-length
	 * segment pointing along the orientation angle.
	 */
	public static class OccTargetGeometry extends GeomUtil.ACircleGeometry
	{
		private static final long serialVersionUID = -5574029433922814496L;

		public final double orient;
		
		public OccTargetGeometry(IEgressOccupiable room, Vector3d normal, Point3d location, double arriveRadius, double orient)
		{
			super(room, normal, location, arriveRadius, true, new IGeom[] { getOrientGeom(location, orient, 1) } );
			this.orient = orient;
		}
		
		@Override
		protected IGeom constructTransformedGeom(GeomUtil.FindResult find, Point3d newLoc, double newRadius)
		{
			// When no room is found under the new location, the geometry falls back to no room and
			// a +Z normal. The orientation is kept in both branches.
			if (find == null)
				return new OccTargetGeometry(null, GeomConstants.VEC3D_ZPOS, newLoc, newRadius, orient);
			else
				return new OccTargetGeometry(find.room, find.faceNormal, newLoc, newRadius, orient);
		}

		@Override
		public void generateManipHandles(final Consumer<? super IHandle> handles)
		{
			// The orientation handle is supplied before the location handle.
			handles.accept(new OrientHandle(this));
			handles.accept(new GeomUtil.LocationHandle(this));

		}

		@Override
		public GeomUtil.ACircleGeometry getConstructedTransform(IEgressOccupiable room, Vector3d normal, Point3d location, double radius)
		{
			return new OccTargetGeometry(room, normal, location, radius, orient);
		}

	}
	/**
	 * Rotates the +X unit vector by angle in 2D, scales it to length and offsets it to location.
	 * With location (2,3,0), angle 0 and length 1, the segment runs from (2,3,0) to (3,3,0).
	 */
	private static LineSeg getOrientGeom(Point3d location, double angle, double length)
	{
		final Vector3d orient = new Vector3d(1,0,0);
		Inter.rotateTuple2D(orient, angle, new Point3d(0,0,0));
		orient.scale(length);
		orient.add(location);
		final Point3d orientPoint = new Point3d(orient);
		return new LineSeg(location, orientPoint);	
	}
	public static class OrientHandle implements IHandle
	{
		private OccTargetGeometry d_geom;
		private final double handleLength = 1;
		public OrientHandle(final OccTargetGeometry geom)
		{
			d_geom = geom;
		}

		@Override
		public boolean equals(Object obj)
		{
			// Any two OrientHandles compare equal, whatever geometry they hold.
			return obj == this || obj instanceof OrientHandle;
		}
		
		public IGeomNode getGeom()
		{
			return GeomNodeUtil.newNode(getOrientGeom(d_geom.location, d_geom.orient, 1));
		}
		
		public Pair<SnapMode, IIsectFilter> getPickFilter()
		{
			return null;
		}

		public ISnapConstraint getConstraint(Point3d handleLoc)
		{
			// Dragging is kept on the plane through the target location whose normal is the room
			// normal.
			return new PlanarConstraint(new Plane3d(d_geom.normal, d_geom.location));
		}

		public void begin(Point3d handleLoc, ISnapConstraint constraint)
		{
		}

		@Override
		public OccTargetGeometry modify(Point3d newLoc) throws ManipException
		{
			// The new angle is measured at the agent location from the +X direction to the dragged
			// point. Room, normal, location and radius are kept, and d_geom is replaced so end
			// returns the last modified geometry.
			final Point3d agentLoc = d_geom.location;
			final Point3d agentOrient = new Point3d(agentLoc);
			agentOrient.add(new Point3d(1,0,0));
			final double newAngle = Inter2D.getAngle(agentLoc, agentOrient, newLoc);
			d_geom = new OccTargetGeometry(d_geom.room, d_geom.normal, d_geom.location, d_geom.radius, newAngle);
			return d_geom;
		}

		@Override
		public OccTargetGeometry end()
		{
			return d_geom;
		}
		
		
	}

}
