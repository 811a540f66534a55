/*
 * Models one point of a queue path, tied to the room surface it sits on. Location and face normal
 * live in a property set, while visibility and the linked room are fields. The room is transient
 * and travels through writeTopology and readTopology. Placement goes through setLocation(room,
 * normal, loc), which stores location and normal and, when the node belongs to a domain, relinks
 * the old and new rooms. Geometry edits arrive either as a PathNodeGeom, a point that also carries
 * its room and normal, or as a plain Point, which starts a room search at that position.
 */
package merlin.data.egress.scripting.queues;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IGeom;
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
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;

public class QueuePathNode extends NamedMerlinObj implements IQueueElement, IEgressObj {
    static final long serialVersionUID = 1L;

    public static final IPropertySet.Prop<Point3d> PROP_LOCATION = new IPropertySet.Prop<>("QueuePathNode.LOCATION", new Point3d());
    public static final IPropertySet.Prop<Vector3d> PROP_NORMAL = new IPropertySet.Prop<>("QueuePathNode.NORMAL",
            GeomConstants.VEC3D_ZPOS);

    /**
     * Properties exposed through getPropTypes. LinkedHashSet keeps the order in which the static
     * block adds them.
     */
    public static final Set<Object> PROP_TYPES = new LinkedHashSet<>();
    static {
        PROP_TYPES.add(NAME);
        PROP_TYPES.add(MerlinData.VISIBILITY);
        PROP_TYPES.add(PROP_LOCATION);
        PROP_TYPES.add(PROP_NORMAL);
    }

    private PropertySet d_props = new PropertySet();

    private boolean d_visible;

    /**
     * Transient, so default serialization skips it and writeTopology/readTopology carry it
     * instead. Null means the node is linked to no room.
     */
    @SkipDep
    private transient IEgressOccupiable d_room;

    public QueuePathNode(String name, Point3d location, IEgressOccupiable room, Vector3d faceNormal) {
        super(name);
        d_props.set(PROP_LOCATION, location);
        d_props.set(PROP_NORMAL, faceNormal);
        d_visible = true;
        d_room = room;
    }

    @Override
    public boolean surrogateEquals(final Object obj) {
        // Equality looks only at name and location. Normal, visibility and the room link are not
        // compared, so two same-named nodes at the same point match even on different rooms.
        if (obj == this) { return true; }
        if (obj == null || !obj.getClass().equals(getClass())) { return false; }
        QueuePathNode qp = (QueuePathNode) obj;
        return Objects.equals(getName(), qp.getName())
                && Objects.equals(getProperty(PROP_LOCATION), qp.getProperty(PROP_LOCATION));
    }

    @Override
    public Set<Object> getPropTypes(int options) { return PROP_TYPES; }
    
    public Point3d getLocation() {
        return getProperty(PROP_LOCATION);
    }

    private void setLocation(Point3d loc) {
        setProperty(PROP_LOCATION, loc);
        changedEvt();
    }
    
    /**
     * Does nothing when the node has no domain, because the search needs the owning MerlinData. If
     * the search finds no room, the node still moves, but it is left unlinked with a +Z normal.
     */
    public void setLocationAndUpdateRoom(Point3d loc) {
        if (getDomain() != null) {
            // Probe just above and below the point to find the room it sits on
            GeomUtil.FindResult room = GeomUtil.findRoom((MerlinData) getDomain(), 
                    new Point3d(loc.x, loc.y, loc.z + 0.000001), 
                    new Point3d(loc.x, loc.y, loc.z - 0.000001), 1);
            // The search segment runs from z+0.000001 down to z-0.000001. For example, z=3.0
            // probes from 3.000001 to 2.999999.
            if (room != null) {
                setLocation(room.room, room.faceNormal, loc);
            } else {
                setLocation(null, GeomConstants.VEC3D_ZPOS, loc);
            }
        }
    }
    
    /**
     * Location is set before normal, and the room link changes only when the room differs by
     * reference. Inside a domain, the old room and this node disconnect from each other before the
     * new room connects to this node; outside a domain only the field changes. d_room is assigned
     * after disconnectFrom has cleared it, so the new room is what ends up stored.
     */
    public void setLocation(IEgressOccupiable room, Vector3d normal, Point3d loc) {
        setLocation(loc);
        setFaceNormal(normal);
        if (room != d_room) {
            if (getDomain() != null) {
                if (d_room != null) {
                    d_room.disconnectFrom(this);
                    disconnectFrom(d_room);
                }
                if (room != null) {
                    room.connectTo(this);
                }
            }
            d_room = room;
        }
    }
    
    public Vector3d getFaceNormal() {
        return getProperty(PROP_NORMAL);
    }
    
    public void setFaceNormal(Vector3d normal) {
        setProperty(PROP_NORMAL, normal);
    }

    public IEgressOccupiable getRoom() {
        return d_room;
    }

    @Override
    public Object getProperty(Object property) {
        // Name and visibility are not kept in d_props, so they are answered before the generic
        // lookup. Any key that is not a Prop yields NOT_SUPPORTED.
        if (property == NAME) { return getName(); }
        if (property == MerlinData.VISIBILITY) { return isVisible(); }
        if (property instanceof IPropertySet.Prop<?>) { return getProperty((IPropertySet.Prop<?>) property); }
        return NOT_SUPPORTED;
    }
    
    public  <T> T getProperty(IPropertySet.Prop<T> prop) {
        return (T) d_props.get(prop);
    }
    
    @Override
    public <T> void setProperty(Object property, T value) {
        // A Prop key is stored in d_props. The NAME and VISIBILITY checks below run independently,
        // not as else branches.
        if (property instanceof IPropertySet.Prop<?>) {
            setProperty((IPropertySet.Prop<T>) property, value);
        }
        if (property == NAME) { setName((String) value); }
        if (property == MerlinData.VISIBILITY) { setVisible((Boolean) value); }
    }
    
    public  <T> void setProperty(IPropertySet.Prop<T> prop, T value) {
        d_props.set(prop,value);
        changedEvt(prop);
    }

    @Override
    public Object getRestoreObj() { return clone(); }

    @Override
    public void setGeom(IGeomNode geom) { setGeom(geom.flatten().getLocalGeom()); }
    
    public void setGeom(IGeom geom) {
        // A PathNodeGeom already carries its room and normal, so it is applied directly. A plain
        // Point carries only a position, so the room is searched for again. Any other geometry
        // type is ignored. All changes happen between pauseUpdates and resumeUpdates.
        pauseUpdates();
        if (geom instanceof PathNodeGeom) {
            PathNodeGeom nGeom = (PathNodeGeom) geom;
            setLocation(nGeom.room, nGeom.normal, nGeom.loc);
        } else if (geom instanceof Point) {
            setLocationAndUpdateRoom(((Point) geom).loc);
        }
        resumeUpdates();
    }
    
    @Override
    public IGeomNode getGeom() {
        // Room and normal are bundled with the point so that setGeom can apply a manipulated copy
        // without searching again.
        return GeomNodeUtil.newNode(new PathNodeGeom(getRoom(), getFaceNormal(), getLocation()));
    }

    @Override
    public QueuePathNode clone() {
        QueuePathNode clone = (QueuePathNode) super.clone();
        // Gives the clone its own PropertySet taken from d_props.clone(), rather than one shared
        // with this node.
        clone.d_props = d_props.clone();
        return clone;
    }

    @Override
    public void restoreFrom(final Object obj) {
        if (!(obj instanceof QueuePathNode)) { return; }
        pauseUpdates();
        QueuePathNode n = (QueuePathNode) obj;
        // The other node's properties are copied first, so the later setLocation mostly serves to
        // relink the room. Visibility is restored separately because it is a field, not a
        // property.
        d_props = n.d_props.clone();
        changedEvt();
        setVisible(n.isVisible());
        setLocation(n.getRoom(), n.getFaceNormal(), n.getLocation());
        resumeUpdates();
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        IGeomNode geom = getGeom();
        PropsBuilder qpnProps = new PropsBuilder();
        // Drawn as a black vertex of size 12. The IDisplayProps argument is not consulted.
        qpnProps.add(new IPrimProps.Vertex(Color.BLACK, 12.0));
        return new DisplayGeom(geom, qpnProps);
    }

    @Override
    public boolean isVisible() {
        return d_visible;
    }

    @Override
    public void setVisible(boolean visible) {
        // A visibility change event fires only when the value actually flips.
        if (isVisible() != visible) {
            d_visible = visible;
            changedEvt(MerlinData.VISIBILITY);
        }
    }

    @Override
    public Class<? extends IEgressObj>[] getTopoTypes() {
        // The only allowed neighbour type is IEgressOccupiable, and d_room holds at most one.
        return new Class[] { IEgressOccupiable.class };
    }

    @Override
    public Collection<? extends IEgressObj> getConnections() {
        return d_room == null ? Collections.EMPTY_LIST : Arrays.asList(d_room);
    }

    @Override
    public boolean hasOpenSpots(
            Class<? extends IEgressObj> type) {
        // A spot is open only while no room is linked, whatever type is asked about.
        return d_room == null;
    }

    @Override
    public void disconnectFrom(IEgressObj conn) {
        // Any object other than the current room is ignored. When the current room is passed, the
        // link is dropped but the normal is kept.
        if (conn == d_room) {
            d_room = null;
            changedEvt();
        }
    }

    @Override
    public void connectTo(IEgressObj conn) {
        if (conn instanceof IEgressOccupiable) {
        }
    }

    @Override
    public void writeTopology(ObjectOutputStream oos)
            throws IOException {
        oos.writeObject(d_room);
    }

    @Override
    public void readTopology(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
        // Must be read at the same stream position where writeTopology wrote it, so the transient
        // room link is restored.
        d_room = (IEgressOccupiable) ois.readObject();
    }

    @Override
    public boolean updateTopo() {
        // Runs the same probe as setLocationAndUpdateRoom around the current location, but moves
        // to the hit point room.p. With no hit, the node and its link stay unchanged. Returns true
        // in every case.
        GeomUtil.FindResult room = GeomUtil.findRoom((MerlinData) getDomain(), 
                new Point3d(getLocation().x, getLocation().y, getLocation().z + 0.000001), 
                new Point3d(getLocation().x, getLocation().y, getLocation().z - 0.000001), 1);
        if (room != null) {
            setLocation(room.room, room.faceNormal, room.p);
            changedEvt();
        }
        return true;
    }

    @Override
    public Point3d astarProject(IEgressObj obj, Point3d p) {
        // The node is a single point, so projections onto it and shared points with any neighbour
        // are all its location.
        return getLocation();
    }

    @Override
    public Point3d astarGetSharedPt(IEgressObj adj) {
        return getLocation();
    }
    
    /**
     * A Point that also carries room and normal, so setGeom can apply it without a new search. It
     * offers one PathNodeManipHandle.
     */
    private static class PathNodeGeom extends Point {
        private static final long serialVersionUID = 7808890574273286294L;
        
        public final IEgressOccupiable room;
        public final Vector3d normal;
        
        public PathNodeGeom(IEgressOccupiable room, Vector3d normal, Point3d loc) {
            super(loc);
            this.room = room;
            this.normal = normal;
        }
        
        @Override
        public void generateManipHandles(Consumer<? super IHandle> handles) {
            handles.accept(new PathNodeManipHandle(this));
        }
    }
    
    /**
     * Drag handle that accepts only positions lying inside a room. Each accepted move replaces
     * geom.
     */
    private static class PathNodeManipHandle implements IHandle {
        private PathNodeGeom geom;
        
        public PathNodeManipHandle(PathNodeGeom geom) {
            this.geom = geom;
        }
        
        @Override
        public boolean equals(Object obj) {
            return obj == this || obj instanceof PathNodeManipHandle;
        } 

        @Override
        public IGeomNode getGeom() {
            return GeomNodeUtil.newNode(geom);
        }

        @Override
        public Pair<SnapMode, IIsectFilter> getPickFilter() {
            return null;
        }

        @Override
        public ISnapConstraint getConstraint(Point3d handleLoc) {
            return null;
        }

        @Override
        public void begin(Point3d handleLoc, ISnapConstraint constraint) {
            // Do nothing
        }

        @Override
        public Object modify(Point3d newLoc) throws ManipException {
            // Searches the application's current data rather than the node's domain. A miss throws
            // ManipException, so dragging to a spot outside any room is rejected.
            GeomUtil.FindResult room = GeomUtil.findRoom(MerlinApp.getApp().getData(), newLoc, 0);
            if (room == null) {
                throw new ManipException();
            }
            
            // Keeps newLoc exactly as given, unlike updateTopo, which moves to the search's hit
            // point.
            geom = new PathNodeGeom(room.room, room.faceNormal, newLoc);
            return geom;
        }

        @Override
        public Object end() {
            // Returns the last accepted geometry. If modify never succeeded, this is the geometry
            // the handle was built with.
            return geom;
        }
    }
}
