/*
 * Defines a behavior action that creates a set of attractor triggers and places them by a
 * LocationMode: following the occupant, at the occupant's current spot, or at a fixed point. Only
 * FIXED_LOCATION gives the action a geometry, a circle marker whose edits reach setGeom, which
 * passes room, normal and point through the private setFixedLocation so room links stay in step.
 * updateTopo snaps the fixed point onto the room found directly at it, while disconnectFrom and
 * replaceDependency clear a deleted room. The room is kept out of default serialization and
 * travels through writeTopology/readTopology, and settings are exposed through identity-keyed
 * getProperty/setProperty.
 */
package merlin.data.egress.scripting;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;

import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

public class CreateAttractor extends NamedMerlinObj implements IBehaviorAction, IEgressObj,
		IDirectDependent<MerlinData>, ICyclicSurrogate {
	private static final long serialVersionUID = 7824814114567292619L;

	/**
	 * Where the created triggers are placed; name and desc hold the localized label and help text.
	 */
	public static enum LocationMode {
		FOLLOW_OCC(Intl.intl("Follow Occupant"),
				Intl.intl("The created triggers will move with the occupant.")),
		CURRENT_LOCATION(Intl.intl("Current Location"),
				Intl.intl("The created triggers will be placed at the occupant's current location.")),
		FIXED_LOCATION(Intl.intl("Fixed Location"),
				Intl.intl("The created triggers will be placed at a predefined location."));

		public final String name;
		public final String desc;

		private LocationMode(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
	}

	/** The trigger objects to create. */
	public static final IPropertySet.Prop<Set<Attractor>> PROP_ATTRACTORS = new IPropertySet.Prop<>(
			"CreateAttractor.ATTRACTORS", Collections.<Attractor>emptySet());
	/** The location preference enum to apply. */
	public static final IPropertySet.Prop<LocationMode> PROP_LOCATION = new IPropertySet.Prop<>(
			"CreateAttractor.LOCATION", LocationMode.FOLLOW_OCC);
	/**
	 * If the <code>PROP_LOCATION</code> is <code>FIXED_LOCATION</code>, then this property contains
	 * the fixed location where the triggers will be created.
	 */
	public static final IPropertySet.Prop<Point3d> PROP_FIXED_LOCATION = new IPropertySet.Prop<>(
			"CreateAttractor.FIXED_LOCATION", (Point3d) null);

	/**
	 * The property keys answered by getProperty and setProperty, returned as they are by
	 * getPropTypes.
	 */
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[]{NamedMerlinObj.NAME,
			MerlinData.VISIBILITY, PROP_LOCATION, PROP_ATTRACTORS, PROP_FIXED_LOCATION});

	/**
	 * Triggers to create; handed out only as an unmodifiable view and replaced as a whole, never
	 * edited in place.
	 */
	private Set<Attractor> d_attractors;
	private LocationMode d_location;
	private boolean d_visible;

	/**
	 * Fixed placement point read by getGeom, getName, updateTopo and the path-finding hooks; it
	 * can be null, for example when the constructor is given null.
	 */
	private Point3d d_fixedLocation;
	// serialized separately through writeTopology/readTopology
	private @SkipDep transient IEgressOccupiable d_fixedRoom;
	/**
	 * Face normal of the fixed room at the fixed point; getGeom falls back to +Z when it is null.
	 */
	private Vector3d d_fixedNormal;

	/**
	 * Starts visible with no stored name, so getName builds a label; the room is stored directly,
	 * without the connectTo call that the private setFixedLocation makes.
	 */
	public CreateAttractor(Set<Attractor> attractors, LocationMode location, Point3d fixedLocation,
			IEgressOccupiable fixedRoom, Vector3d fixedNormal) {
		super(null);
		d_attractors = attractors;
		d_location = location;
		d_visible = true;

		d_fixedLocation = fixedLocation;
		d_fixedRoom = fixedRoom;
		d_fixedNormal = fixedNormal;
	}

	/**
	 * Undo snapshot; restoreFrom copies its fields back onto this object.
	 */
	@Override
	public CreateAttractor getRestoreObj() {
		return (CreateAttractor) clone();
	}

	/**
	 * Objects of any other type are ignored; d_fixedRoom is left as it is, and TOPOLOGY is fired
	 * because the fixed point may have moved.
	 */
	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof CreateAttractor)) {
			return;
		}

		CreateAttractor ca = (CreateAttractor) obj;
		pauseUpdates();
		super.setName(ca.getSetName());

		d_attractors = ca.d_attractors;
		d_location = ca.d_location;
		d_fixedLocation = ca.d_fixedLocation;
		d_fixedNormal = ca.d_fixedNormal;
		d_visible = ca.d_visible;

		changedEvt(MerlinData.TOPOLOGY);
		changedEvt();
		resumeUpdates();
	}

	@Override
	public boolean mustBeLast() {
		return false;
	}

	@Override
	public boolean isTerminal() {
		return false;
	}

	@Override
	public boolean isImmediate() {
		return true;
	}

	/**
	 * Callers can't add or remove through this view, and a later setAttractors swaps the field, so
	 * an older view keeps showing the older set.
	 */
	public Set<Attractor> getAttractors() {
		return Collections.unmodifiableSet(d_attractors);
	}

	/**
	 * There is no equality check, so each call fires a change even when the same set is passed.
	 */
	public void setAttractors(Set<Attractor> attractors) {
		pauseUpdates();
		d_attractors = attractors;
		changedEvt();
		resumeUpdates();
	}

	public LocationMode getLocation() {
		return d_location;
	}

	/**
	 * The enum identity check skips the events when the mode is unchanged.
	 */
	public void setLocation(LocationMode location) {
		if (d_location != location) {
			pauseUpdates();
			d_location = location;
			changedEvt();
			resumeUpdates();
		}
	}

	public Point3d getFixedLocation() {
		return d_fixedLocation;
	}

	public IEgressOccupiable getFixedRoom() {
		return d_fixedRoom;
	}

	/**
	 * Fires TOPOLOGY as well as a general change, because the point decides which room updateTopo
	 * finds. A null current point always counts as a change; otherwise equals compares
	 * coordinates, so setting (1, 2, 0) over (1, 2, 0) fires nothing. Unlike the private overload
	 * it leaves the room and normal untouched.
	 */
	public void setFixedLocation(Point3d loc) {
		if (d_fixedLocation == null || !d_fixedLocation.equals(loc)) {
			pauseUpdates();
			d_fixedLocation = loc;
			changedEvt(MerlinData.TOPOLOGY);
			changedEvt();
			resumeUpdates();
		}
	}

	/**
	 * Reached from setGeom. Links are rewired only when the room differs and this action has a
	 * domain: the old room and this action drop each other, then the new room connects to this
	 * action. Without a domain the room field is still replaced but no links change.
	 */
	private void setFixedLocation(IEgressOccupiable room, Vector3d roomNorm, Point3d loc) {
		pauseUpdates();
		d_fixedLocation = loc;
		if (room != d_fixedRoom) {
			if (getDomain() != null) {
				if (d_fixedRoom != null) {
					d_fixedRoom.disconnectFrom(this);
					disconnectFrom(d_fixedRoom);
				}
				if (room != null) {
					room.connectTo(this);
				}
			}
			d_fixedRoom = room;
		}
		// Stored after the room change, since disconnectFrom resets the normal to +Z.
		d_fixedNormal = roomNorm;
		resumeUpdates();
		changedEvt();
	}

	/**
	 * A stored name wins; otherwise the label comes from the attractor count and mode. Exactly one
	 * attractor is named, e.g. one called Exit with FOLLOW_OCC gives Create Exit Following
	 * Occupant, while an empty set and a set of two or more both use the plural Triggers wording.
	 */
	@Override
	public String getName() {
		String name = super.getName();
		if (name != null) {
			return name;
		}

		if (d_attractors.size() == 1) {
			switch (d_location) {
				case FOLLOW_OCC:
					return String.format(Intl.intl("Create %s Following Occupant"), d_attractors.iterator().next().getName());
				case CURRENT_LOCATION:
					return String.format(Intl.intl("Create %s at Current Location"), d_attractors.iterator().next().getName());
				case FIXED_LOCATION:
					return String.format(Intl.intl("Create %s at %s"), d_attractors.iterator().next().getName(),
							format(d_fixedLocation));
				default:
					return String.format(Intl.intl("Create %s"), d_attractors.iterator().next().getName());
			}
		} else {
			switch (d_location) {
				case FOLLOW_OCC:
					return String.format(Intl.intl("Create Triggers Following Occupant"));
				case CURRENT_LOCATION:
					return String.format(Intl.intl("Create Triggers at Current Location"));
				case FIXED_LOCATION:
					return String.format(Intl.intl("Create Triggers at %s"), format(d_fixedLocation));
				default:
					return String.format(Intl.intl("Create Triggers"));
			}
		}
	}

	/**
	 * Converts each coordinate from the model length unit to the application's display length unit
	 * and prints one decimal; with equal units (1.04, 2.0, 0.0) becomes (1.0, 2.0, 0.0) followed
	 * by the unit text.
	 */
	private static String format(Point3d p) {
		Unit su = Geometry.LENGTH_UNIT; // source unit
		Unit du = MerlinApp.getApp().getUnitSystem().getLength(); // display unit
		return String.format("(%.1f, %.1f, %.1f) %s", UnitDouble.convert(p.x, su, du),
				UnitDouble.convert(p.y, su, du), UnitDouble.convert(p.z, su, du), du.toString());
	}

	/**
	 * Gives only the stored name, without getName's generated fallback, so restore and
	 * cyclicEquals work on the stored value.
	 */
	@Override
	public String getSetName() {
		return super.getName();
	}

	@Override
	public boolean isVisible() {
		return d_visible;
	}

	/**
	 * Fires only the VISIBILITY event, and only when the flag actually flips.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (d_visible != visible) {
			d_visible = visible;
			changedEvt(MerlinData.VISIBILITY);
		}
	}

	/**
	 * Circle marker for the fixed location, always built with radius 1.
	 */
	private static class CreateAttractorGeometry extends GeomUtil.ACircleGeometry {
		private static final long serialVersionUID = -7258540461757674787L;

		public CreateAttractorGeometry(IEgressOccupiable room, Vector3d normal, Point3d location) {
			super(room, normal, location, 1, true);
		}

		@Override
		protected IGeom constructTransformedGeom(GeomUtil.FindResult find, Point3d newLoc, double newRadius) {
			if (find == null) {
				return new CreateAttractorGeometry(null, GeomConstants.VEC3D_ZPOS, newLoc);
			} else {
				return new CreateAttractorGeometry(find.room, find.faceNormal, newLoc);
			}
		}

		@Override
		public void generateManipHandles(Consumer<? super IHandle> handles) {
			handles.accept(new GeomUtil.LocationHandle(this));
		}

		@Override
		public GeomUtil.ACircleGeometry getConstructedTransform(IEgressOccupiable room, Vector3d normal, Point3d location, double radius) {
			return new CreateAttractorGeometry(room, normal, location);
		}
	}

	@Override
	public IGeomNode getGeom() {
		// Only FIXED_LOCATION has something to draw and edit; other modes get a node holding the
		// empty geometry.
		if (d_location == LocationMode.FIXED_LOCATION) {
			return GeomNodeUtil.newNode(new CreateAttractorGeometry(d_fixedRoom,
					d_fixedNormal == null ? GeomConstants.VEC3D_ZPOS : d_fixedNormal,
					d_fixedLocation));
		} else {
			return GeomNodeUtil.newNode(EmptyGeom.INSTANCE);
		}
	}

	@Override
	public void setGeom(IGeomNode geom) {
		// Flattens the node and hands its local geometry to the overload below.
		setGeom(geom.flatten().getLocalGeom());
	}

	public void setGeom(IGeom geom) {
		// Geometry of any other class is ignored, so the fixed location changes here only through
		// CreateAttractorGeometry.
		if (geom instanceof CreateAttractorGeometry) {
			CreateAttractorGeometry wgeom = (CreateAttractorGeometry) geom;
			setFixedLocation(wgeom.room, wgeom.normal, wgeom.location);
		}
	}

	private static final Color BASE_COLOR = Color.ORANGE;

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// Draws the same node getGeom returns, so only FIXED_LOCATION yields visible shapes.
		IGeomNode geom = getGeom();

		PropsBuilder gprops = new PropsBuilder();
		gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
		gprops.add(new IPrimProps.Face(BASE_COLOR, null, 0));
		gprops.add(new IPrimProps.Vertex(Color.BLACK, 8));
		return new DisplayGeom(geom, gprops);
	}

	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		// Path-finding projection always lands on the fixed point whatever object or point is
		// given; null when no fixed point is set.
		return d_fixedLocation;
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) {
		// The same fixed point is returned for every neighbour.
		return d_fixedLocation;
	}

	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException {
		// Writes only the room, which the field declaration keeps out of default serialization;
		// readTopology must read it back at the same position in the stream.
		oos.writeObject(d_fixedRoom);
	}

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		d_fixedRoom = (IEgressOccupiable) ois.readObject();
	}

	@Override
	public boolean updateTopo() {
		// Probes a vertical segment from 1e-6 above to 1e-6 below the fixed point, so a point at z
		// = 3 is tested between 3.000001 and 2.999999, and on a hit adopts the room, its face
		// normal and the hit point. A miss leaves every field as it was, and true is returned
		// either way.
		if (d_location == CreateAttractor.LocationMode.FIXED_LOCATION && getDomain() != null) {
			GeomUtil.FindResult room = GeomUtil.findRoom((MerlinData) getDomain(),
					new Point3d(d_fixedLocation.x, d_fixedLocation.y, d_fixedLocation.z + 1.0e-6),
					new Point3d(d_fixedLocation.x, d_fixedLocation.y, d_fixedLocation.z - 1.0e-6), 1);
			if (room != null) {
				d_fixedRoom = room.room;
				d_fixedNormal = room.faceNormal;
				d_fixedLocation = room.p;
				changedEvt();
			}
		}

		return true;
	}

	@Override
	public @SuppressWarnings("unchecked") Class<? extends IEgressObj>[] getTopoTypes() {
		// Only occupiable rooms can be topology partners.
		return new Class[]{ IEgressOccupiable.class };
	}

	@Override
	public void connectTo(IEgressObj conn) {
	}

	@Override
	public void disconnectFrom(IEgressObj conn) {
		// Reacts only to the current room: clears it and resets the normal to +Z so getGeom still
		// has a direction.
		if (conn == d_fixedRoom) {
			d_fixedRoom = null;
			d_fixedNormal = GeomConstants.VEC3D_ZPOS;
			changedEvt();
		}
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		// Holds zero or one element, the fixed room.
		return d_fixedRoom == null ? Collections.<IEgressObj>emptyList() : Arrays.<IEgressObj>asList(d_fixedRoom);
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		// only a single room connection is allowed
		return d_fixedRoom == null;
	}

	// ==============================================================
	// ICompElement
	// ==============================================================

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object property) {
		// Keys are matched by identity against the static Prop objects; NAME returns the generated
		// label when no name is stored.
		if (property == NamedMerlinObj.NAME) {
			return getName();
		} else if (property == MerlinData.VISIBILITY) {
			return isVisible();
		} else if (property == PROP_ATTRACTORS) {
			return getAttractors();
		} else if (property == PROP_LOCATION) {
			return getLocation();
		} else if (property == PROP_FIXED_LOCATION) {
			return getFixedLocation();
		} else {
			return ICompElement.NOT_SUPPORTED;
		}
	}

	@Override
	public @SuppressWarnings("unchecked") <T> void setProperty(Object property, T value) {
		// NAME is tested in its own if and the other keys in one else-if chain; unknown keys are
		// ignored.
		if (property == NamedMerlinObj.NAME) {
			setName((String) value);
		}
		if (property == MerlinData.VISIBILITY) {
			setVisible((Boolean) value);
		} else if (property == PROP_ATTRACTORS) {
			setAttractors((Set<Attractor>) value);
		} else if (property == PROP_LOCATION) {
			setLocation((LocationMode) value);
		} else if (property == PROP_FIXED_LOCATION) {
			setFixedLocation((Point3d) value);
		}
	}

	// ==============================================================
	// IDirectDependent
	// ==============================================================

	@Override
	public void replaceDependency(MerlinData md, Object old, Object replacement) {
		assert old != null;
		// The copy matches by identity, so old is removed only if that exact object is present; a
		// replacement that is null or not an Attractor just drops old, and setAttractors fires a
		// change either way.
		Set<Attractor> newAttractors = new LinkedIdentityHashSet<>(d_attractors);
		newAttractors.remove(old);
		if (replacement != null && replacement instanceof Attractor) {
			newAttractors.add((Attractor) replacement);
		}
		setAttractors(newAttractors);
		// If the removed object was the fixed room, its link is cleared first so updateTopo can
		// look for another room under the fixed point.
		if (old == d_fixedRoom) {
			disconnectFrom(d_fixedRoom);
		}
		updateTopo();
	}

	public void takeDepSnapshot(DepList deps) {
		// Both links are weak; d_fixedRoom may be null here.
		deps.add(DLink.WEAK, d_attractors);
		deps.add(DLink.WEAK, d_fixedRoom);
	}

	// ==============================================================
	// ICyclicSurrogate
	// ==============================================================

	public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		// Compares the stored name, visibility, attractors, mode and fixed point, passing
		// comparedSet to each check; room and normal are not compared, so two actions that differ
		// only in those are equal.
		if (comparable == this) {
			return true;
		}
		if (comparable == null || getClass() != comparable.getClass()) {
			return false;
		}

		CreateAttractor comparableAction = (CreateAttractor) comparable;
		if (!theUtil.equal(getSetName(), comparableAction.getSetName(), comparedSet)) {
			return false;
		}
		if (!theUtil.equal(getProperty(MerlinData.VISIBILITY), comparableAction.getProperty(MerlinData.VISIBILITY),
				comparedSet)) {
			return false;
		}
		if (!theUtil.surrogateSetsEqual(getAttractors(), comparableAction.getAttractors(), comparedSet)) {
			return false;
		}
		if (!theUtil.equal(getLocation(), comparableAction.getLocation(), comparedSet)) {
			return false;
		}
		if (!theUtil.equal(getFixedLocation(), comparableAction.getFixedLocation(), comparedSet)) {
			return false;
		}
		return true;
	}
}
