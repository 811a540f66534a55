/*
 * Stores a behavior goal as a point with an arrival radius, plus the room it lies in and that
 * room's face normal, and serves it to pathfinding, display and property editing. The location is
 * the lasting state. The room link is transient, goes through writeTopology/readTopology, and
 * updateTopo rebinds it by probing the domain just above and below the point. Setters pause
 * updates, change fields and fire change events so listeners see one batch. The inner Destination
 * reads the enclosing waypoint's fields live, so its equality and hash follow later edits to the
 * waypoint.
 */
package merlin.data.egress.scripting;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/**
 * Behavior action that directs an {@code Occupant} to move toward a waypoint of
 * predefined location and room.
 */
public class GotoWaypoint extends NamedMerlinObj implements IBehaviorAction, IEgressObj,
        IDestinationAction, IDirectDependent<MerlinData> {

    static final long serialVersionUID = 1L;

    /**
     * getProperty and setProperty compare keys by reference (==), so callers must pass these exact
     * objects, not equal strings.
     */
    public static final Object PROP_LOC = "WaypointGoal.LOC";
    public static final Object PROP_ARRIVE_RADIUS = "WaypointGoal.ARRIVE_RADIUS";

    /**
     * getPropTypes returns this set for every options value, and each key in it is handled by both
     * getProperty and setProperty.
     */
    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(MerlinData.VISIBILITY, NamedMerlinObj.NAME,
            GotoWaypoint.PROP_LOC, GotoWaypoint.PROP_ARRIVE_RADIUS);

    private boolean d_visible = true;
    private Point3d d_location;
    private UnitDouble d_arriveRadius;
    /**
     * Kept out of serialization and dependency scanning: the room goes through
     * writeTopology/readTopology, and takeDepSnapshot records it as a weak link instead.
     */
    @SkipDep
    private transient IEgressOccupiable d_room;
    /**
     * Face normal of the room at the location; disconnectFrom resets it to the +Z constant when
     * the room is dropped.
     */
    private Vector3d d_normal;

    private static final Color BASE_COLOR = Color.RED;

    /**
     * Stores the arguments as given; no connectTo is called on the room here.
     */
    public GotoWaypoint(final String name, final Point3d loc, final IEgressOccupiable room, final Vector3d roomNormal,
            final UnitDouble arriveRad) {
        super(name);
        this.d_location = loc;
        this.d_room = room;
        this.d_normal = roomNormal;
        this.d_arriveRadius = arriveRad;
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
        return false;
    }

    /**
     * Returns the name actually set, possibly null. restoreFrom and surrogateEquals use it so that
     * the generated label from getName is never stored or compared as a name.
     */
    @Override
    public String getSetName() {
        return super.getName();
    }

    @Override
    public String getName() {
        String name = super.getName();
        // With no set name, a label is built from the location in display units, e.g. "Goto (1.2,
        // 0.0, 2.0)" followed by the display unit's text.
        if (name == null) {
            name = String.format(Intl.intl("Goto %s"), GotoWaypoint.format(this.d_location));
        }
        return name;
    }

    /**
     * Converts each coordinate from the geometry length unit to the current display length unit,
     * prints one decimal place each, and appends the unit's toString.
     */
    private static String format(final Point3d p) {
        final Unit su = Geometry.LENGTH_UNIT;
        final Unit du = (Unit) MerlinUtil.getDisplayUnitSupplier(0).apply(Geometry.LENGTH_UNIT);
        return String.format("(%.1f, %.1f, %.1f) %s", UnitDouble.convert(p.x, su, du),
                UnitDouble.convert(p.y, su, du), UnitDouble.convert(p.z, su, du), du.toString());
    }

    @Override
    public boolean isVisible() {
        return this.d_visible;
    }

    @Override
    public void setVisible(final boolean visible) {
        // VISIBILITY fires only on an actual change, so a redundant set causes no event.
        if (this.d_visible != visible) {
            this.d_visible = visible;
            this.changedEvt(MerlinData.VISIBILITY);
        }
    }

    @Override
    public Point3d astarProject(final IEgressObj obj, final Point3d p) {
        return this.d_location;
    }

    @Override
    public Point3d astarGetSharedPt(final IEgressObj adj) {
        return this.d_location;
    }

    /**
     * A goal must be the member of a behavior.
     */
    public boolean accept(final MerlinData md, final Composite<?> group) {
        // Only the group's type is checked; md is not consulted.
        return group instanceof Behavior;
    }

    @Override
    public void writeTopology(final ObjectOutputStream oos) throws IOException {
        // Only the room reference goes through the topology streams, so readTopology must read
        // exactly one object in the same position.
        oos.writeObject(this.d_room);
    }

    @Override
    public void readTopology(final ObjectInputStream ois) throws IOException, ClassNotFoundException {
        this.d_room = (IEgressOccupiable) ois.readObject();
    }

    @Override
    public void connectTo(final IEgressObj conn) {
        if (conn instanceof IEgressOccupiable) {
        }
    }

    @Override
    public void disconnectFrom(final IEgressObj conn) {
        // Objects other than the current room are ignored. The location is kept, but the normal
        // falls back to +Z.
        if (conn == this.d_room) {
            this.d_room = null;
            this.d_normal = GeomConstants.VEC3D_ZPOS;
            // don't change d_location; it's still valid
            this.changedEvt();
        }
    }

    @Override
    public Class<? extends IEgressObj>[] getTopoTypes() {
        // Only occupiable rooms link to a waypoint. hasOpenSpots below reports a free slot only
        // while no room is set, whatever type is asked about.
        return new Class[] { IEgressOccupiable.class };
    }

    @Override
    public Collection<? extends IEgressObj> getConnections() {
        // Zero or one connection: the room if set.
        return this.d_room == null ? Collections.EMPTY_LIST : Arrays.asList(this.d_room);
    }

    @Override
    public boolean hasOpenSpots(final Class<? extends IEgressObj> type) {
        return this.d_room == null;
    }

    @Override
    public boolean updateTopo() {
        // Probes a vertical segment from 1e-6 above to 1e-6 below the location, so a point lying
        // exactly on a floor face is still found.
        final GeomUtil.FindResult room = GeomUtil.findRoom((MerlinData) this.getDomain(),
                new Point3d(this.d_location.x, this.d_location.y, this.d_location.z + 1.0E-6),
                new Point3d(this.d_location.x, this.d_location.y, this.d_location.z - 1.0E-6), 1);
        // On a hit, the room, its face normal and the found point replace the stored values. On a
        // miss, all three stay as they were. The method returns true either way.
        if (room != null) {
            this.d_room = room.room;
            this.d_normal = room.faceNormal;
            this.d_location = room.p;
            this.changedEvt();
        }
        return true;
    }

    @Override
    public IDestination getDestination() {
        // Each call makes a new Destination, but Destination equality compares waypoint fields, so
        // destinations from the same waypoint are equal.
        return new Destination();
    }

    @Override
    public Object getRestoreObj() {
        // The clone is the snapshot that restoreFrom later copies back.
        return this.clone();
    }

    @Override
    public void restoreFrom(final Object obj) {
        // Objects that are not waypoints are ignored.
        if (!(obj instanceof GotoWaypoint)) {
            return;
        }
        final GotoWaypoint wg = (GotoWaypoint) obj;
        // Updates are paused so that name, radius, location, normal and visibility, plus both
        // events, reach listeners as one batch. The room is not copied from the snapshot, and
        // TOPOLOGY fires because the location may have moved.
        this.pauseUpdates();
        super.setName(wg.getSetName());
        this.d_arriveRadius = wg.d_arriveRadius;
        this.d_location = wg.d_location;
        this.d_normal = wg.d_normal;
        this.d_visible = wg.d_visible;
        this.changedEvt(MerlinData.TOPOLOGY);
        this.changedEvt();
        this.resumeUpdates();
    }

    @Override
    public Set<Object> getPropTypes(final int options) {
        return PROP_TYPES;
    }

    @Override
    public Object getProperty(final Object property) {
        // Returns ICompElement.NOT_SUPPORTED for any key outside PROP_TYPES.
        if (property == NamedMerlinObj.NAME) {
            return this.getName();
        }
        if (property == MerlinData.VISIBILITY) {
            return this.isVisible();
        }
        if (property == GotoWaypoint.PROP_LOC) {
            return this.getLocation();
        }
        if (property == GotoWaypoint.PROP_ARRIVE_RADIUS) {
            return this.getArriveRadius();
        }
        return ICompElement.NOT_SUPPORTED;
    }

    @Override
    public <T> void setProperty(final Object property, final T value) {
        // Unknown keys are ignored. The value must have the type the matching setter casts to, or
        // a ClassCastException follows.
        if (property == NamedMerlinObj.NAME) {
            this.setName((String) value);
        }
        if (property == MerlinData.VISIBILITY) {
            this.setVisible((Boolean) value);
        }
        if (property == GotoWaypoint.PROP_LOC) {
            this.setLocation((Point3d) value);
        }
        if (property == GotoWaypoint.PROP_ARRIVE_RADIUS) {
            this.setArriveRadius((UnitDouble) value);
        }
    }

    public Point3d getLocation() {
        return this.d_location;
    }

    /**
     * An equal point changes nothing and fires no event. A new point fires TOPOLOGY as well as a
     * general change, since it may lie in another room; the room itself is not looked up here.
     */
    public void setLocation(final Point3d loc) {
        if (!this.d_location.equals(loc)) {
            this.pauseUpdates();
            this.d_location = loc;
            this.changedEvt(MerlinData.TOPOLOGY);
            this.changedEvt();
            this.resumeUpdates();
        }
    }

    /**
     * Sets location, room and normal together. When the room changes while in a domain, the old
     * room and this waypoint detach from each other and the new room is told to connect; outside a
     * domain only the field is swapped.
     */
    protected void setLocation(final IEgressOccupiable room, final Vector3d roomNorm, final Point3d loc) {
        this.d_location = loc;
        if (room != this.d_room) {
            if (this.getDomain() != null) {
                if(this.d_room != null) {
                    this.d_room.disconnectFrom(this);
                    // Detaching from ourselves resets the normal to +Z; the room normal passed
                    // in is stored after this block.
                    this.disconnectFrom(this.d_room);
                }
                if(room != null) {
                    room.connectTo(this);
                }
            }
            this.d_room = room;
        }
        this.d_normal = roomNorm;
        this.changedEvt();
    }

    public IEgressOccupiable getRoom() {
        return this.d_room;
    }

    public Vector3d getRoomNorm() {
        return this.d_normal;
    }

    public UnitDouble getArriveRadius() {
        return this.d_arriveRadius;
    }

    public void setArriveRadius(final UnitDouble arriveRad) {
        // Compares with equals, so an equal radius fires no event.
        if (!this.d_arriveRadius.equals(arriveRad)) {
            this.d_arriveRadius = arriveRad;
            this.changedEvt();
        }
    }

    @Override
    public IGeomNode getGeom() {
        // Wraps a fresh RoomLocationGeometry in a node on each call; setGeom(IGeomNode) flattens
        // such a node back and reads it.
        return GeomNodeUtil.newNode(this.getWaypointGeom());
    }

    public IGeom getWaypointGeom() {
        // The radius is passed as a raw double in the geometry length unit.
        return new RoomLocationGeometry(this.d_room, this.d_normal, this.d_location, this.d_arriveRadius
                .getValue(Geometry.LENGTH_UNIT));
    }

    @Override
    public void setGeom(final IGeomNode geom) {
        this.setGeom(geom.flatten().getLocalGeom());
    }

    public void setGeom(final IGeom geom) {
        // A RoomLocationGeometry updates radius, room, normal and location under one pause. A bare
        // Point moves only the location, keeping room and normal. Any other geometry is ignored.
        if (geom instanceof RoomLocationGeometry) {
            final RoomLocationGeometry wgeom = (RoomLocationGeometry) geom;
            this.pauseUpdates();
            this.setArriveRadius(new UnitDouble(wgeom.radius, Geometry.LENGTH_UNIT));
            this.setLocation(wgeom.room, wgeom.normal, wgeom.location);
            this.resumeUpdates();
        } else if (geom instanceof Point) {
            this.setLocation(((Point) geom).loc);
        }
    }

    @Override
    public DisplayGeom getDisplayGeom(final IDisplayProps props) {
        final IGeomNode geom = this.getGeom();

        final PropsBuilder gprops = new PropsBuilder();
        gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
        gprops.add(new IPrimProps.Face(GotoWaypoint.BASE_COLOR, null, 0));
        gprops.add(new IPrimProps.Vertex(Color.BLACK, 8.0));

        return new DisplayGeom(geom, gprops);
    }

    /**
     * Destination view of the enclosing waypoint; it has no fields of its own and reads the
     * waypoint on each call.
     */
    public class Destination implements IDestination {

        @Override
        public boolean equals(final Object obj) {
            // Equal when location, arrival radius and normal are equal and the rooms are equal or
            // both null. Name and visibility are not compared.
            return obj == this
                    || obj instanceof Destination
                    && ((Destination) obj).getWaypoint().d_location.equals(GotoWaypoint.this.d_location)
                    && ((Destination) obj).getWaypoint().d_arriveRadius.equals(GotoWaypoint.this.d_arriveRadius)
                    && ((Destination) obj).getWaypoint().d_normal.equals(GotoWaypoint.this.d_normal)
                    && Objects.equals(((Destination) obj).getWaypoint().d_room, GotoWaypoint.this.d_room);
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields that equals compares, so equal destinations hash alike.
            // Because + binds tighter than ^, the four field hashes are summed first and then
            // XORed with the constant.
            return 0x0FA9832F ^ GotoWaypoint.this.d_location.hashCode() + GotoWaypoint.this.d_arriveRadius.hashCode()
                    + GotoWaypoint.this.d_normal.hashCode() + Objects.hashCode(GotoWaypoint.this.d_room);
        }

        protected GotoWaypoint getWaypoint() {
            return GotoWaypoint.this;
        }

        @Override
        public IUnreachable getUnreachable(final IEgressComp source) {
            // Returns null when MerlinUtil reports the source connected to this waypoint.
            // Otherwise it returns an object that builds a critical SimError naming the source,
            // advising to move either end or connect their rooms.
            if (MerlinUtil.isConnected(source, GotoWaypoint.this)) {
                return null;
            }
            return new IUnreachable() {
                @Override
                public SimError getError(final IMerlinObj source) {
                    final String name = MerlinUtil.getName(source);
                    return new SimError(SimError.Level.CRITICAL, String.format(Intl
                            .intl("\"%s\" cannot reach the next waypoint."), name), String.format(Intl
                            .intl("Move \"%s,\" move the next waypoint, or connect their rooms."), name), source,
                            GotoWaypoint.this);
                }
            };
        }

        @Override
        public Collection<? extends IEgressComp> getExitComponents() {
            // The room is the only exit component; with no room the list is empty.
            return GotoWaypoint.this.d_room == null ? Collections.EMPTY_LIST : Arrays.asList(GotoWaypoint.this.d_room);
        }
    }

    /**
     * Starts at 7 and folds in location, arrival radius and visibility with multiplier 31.
     */
    private int surrogateHashCode() {
        int hash = 7;
        hash = 31 * hash + theUtil.hashCode(this.getLocation());
        hash = 31 * hash + theUtil.hashCode(this.getArriveRadius());
        hash = 31 * hash + theUtil.hashCode(this.isVisible());
        return hash;
    }

    /*
     * Does not compare based on topological attachment.
     */
    @Override
    public boolean surrogateEquals(final Object comparable) {
        // Requires the exact same class, then compares set names (null-safe), location and arrival
        // radius; normal and visibility are not compared.
        if (comparable == this) {
            return true;
        }
        if (comparable == null || this.getClass() != comparable.getClass()) {
            return false;
        }
        final GotoWaypoint comparableWP = (GotoWaypoint) comparable;
        return Objects.equals(this.getSetName(), comparableWP.getSetName())
                && this.getLocation().equals(comparableWP.getLocation())
                && this.getArriveRadius().equals(comparableWP.getArriveRadius());
    }

    /**
     * A replaced room is dropped first; any replaced dependency then triggers a fresh room lookup
     * from the location.
     */
    @Override
    public void replaceDependency(final MerlinData md, final Object old, final Object replacement) {
        if (old == this.d_room) {
            this.disconnectFrom(this.d_room);
        }
        this.updateTopo();
    }

    /**
     * Records the room as a weak link; this is how the dependency system sees the room, since the
     * field itself carries SkipDep.
     */
    public void takeDepSnapshot(final DepList deps) {
        deps.add(DLink.WEAK, this.d_room);
    }

}
