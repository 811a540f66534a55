/*
 * Models a queue's service point: a disk on a room surface with a distributed service time and
 * tags. Location, normal, service time and tags live in a property set, while visibility and the
 * linked room are fields. The room is transient and travels through the topology stream methods.
 * Placement goes through setLocation(room, normal, loc), which relinks rooms inside a domain, and
 * edits come back as QueueServiceGeom values that carry room and normal. Drawing takes face color
 * and opacity from the parent QueueObject in the domain hierarchy. Tags are recorded as a weak
 * dependency, and replacements of them go through TagsUtil.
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

import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.tag.TagsUtil;
import merlin.geom.GeomUtil;
import merlin.geom.IMerlinDispProps;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.theUtil;

public class QueueService extends NamedMerlinObj implements IQueueElement, IEgressObj, IDirectDependent<MerlinData> {
    static final long serialVersionUID = 1L;

    public static final IPropertySet.Prop<Point3d> PROP_LOC = new IPropertySet.Prop<>("QueueService.LOC", new Point3d());
    public static final IPropertySet.Prop<Vector3d> PROP_NORMAL = new IPropertySet.Prop<>("QueueService.NORMAL", GeomConstants.VEC3D_ZPOS);
    /**
     * The default service time is an Urn built from the single value 10 seconds.
     */
    public static final IPropertySet.Prop<IDistributedVal<UnitDouble>> PROP_TIME = 
            new IPropertySet.Prop<>("QueueService.TIME", new Urn<>(Collections.singleton(new UnitDouble(10, SI.SECOND))));

    public static final Set<Object> PROP_TYPES = new LinkedHashSet<>();
    static {
        PROP_TYPES.add(NAME);
        PROP_TYPES.add(MerlinData.VISIBILITY);
        PROP_TYPES.add(PROP_LOC);
        PROP_TYPES.add(PROP_NORMAL);
        PROP_TYPES.add(PROP_TIME);
        PROP_TYPES.add(MerlinData.TAGS);
    }

    private PropertySet d_props = new PropertySet();

    private boolean d_visible;

    @SkipDep
    private transient IEgressOccupiable d_room;

    public QueueService(String name, Point3d loc, IDistributedVal<UnitDouble> wait, IEgressOccupiable room, Vector3d normal) {
        super(name);
        d_props.set(PROP_LOC, loc);
        d_props.set(PROP_TIME, wait);
        d_props.set(PROP_NORMAL, normal);
        d_visible = true;
        d_room = room;
    }

    @Override
    public boolean surrogateEquals(final Object obj) {
        // Equality looks at name, location, service time and tags; normal, visibility and the room
        // link are ignored. Service times are compared with theUtil.equal and tags with a
        // surrogate set comparison.
        if (obj == this) { return true; }
        if (obj == null || !obj.getClass().equals(getClass())) { return false; }
        QueueService qs = (QueueService) obj;
        return Objects.equals(getName(), qs.getName())
                && Objects.equals(getProperty(PROP_LOC), qs.getProperty(PROP_LOC))
                && theUtil.equal(getProperty(PROP_TIME), qs.getProperty(PROP_TIME))
                && theUtil.surrogateSetsEqual(getProperty(MerlinData.TAGS), qs.getProperty(MerlinData.TAGS));
    }
    
    @Override
    public Set<Object> getPropTypes(int options) {
        return PROP_TYPES;
    }
    
    /**
     * Fires a general change event after the name is stored.
     */
    @Override
    public void setName(String name) {
        super.setName(name);
        changedEvt();
    }
    
    public Point3d getLocation() {
        return getProperty(PROP_LOC);
    }
    
    public void setLocation(Point3d loc) {
        setProperty(PROP_LOC, loc);
    }
    
    public Vector3d getNormal() {
        return getProperty(PROP_NORMAL);
    }
    
    public void setNormal(Vector3d normal) {
        setProperty(PROP_NORMAL, normal);
    }

    /**
     * The normal is set last on purpose. When inside a domain, disconnectFrom resets the normal to
     * +Z, so a normal set before relinking would be overwritten; the final setNormal restores the
     * one given. Outside a domain, only the d_room field changes.
     */
    public void setLocation(IEgressOccupiable room, Vector3d normal, Point3d loc) {
        setLocation(loc);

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
        setNormal(normal);
    }

    public IDistributedVal getServiceTime() {
        return getProperty(PROP_TIME);
    }

    public void setServiceTime(IDistributedVal time) {
        setProperty(PROP_TIME, time);
    }

    public IEgressOccupiable getRoom() {
        return d_room;
    }

    @Override
    public Object getRestoreObj() { return clone(); }
    
    @Override
    public void setGeom(IGeomNode geom) { setGeom(geom.flatten().getLocalGeom()); }
    
    /**
     * A QueueServiceGeom is applied with its room and normal while updates are paused. A plain
     * Point changes only the location, with no room search, so the room link and normal stay as
     * they were. Any other geometry type is ignored.
     */
    public void setGeom(IGeom geom) {
        if (geom instanceof QueueServiceGeom) {
            pauseUpdates();
            QueueServiceGeom sgeom = (QueueServiceGeom) geom;
            setLocation(sgeom.room, sgeom.normal, sgeom.location);
            resumeUpdates();
        } else if (geom instanceof Point) {
            setLocation(((Point) geom).loc);
        }
    }
    
    @Override
    public IGeomNode getGeom() {
        IGeom geom;
        // Solid inside a domain and hollow outside one. The two differ only in the flag passed to
        // QueueServiceGeom.
        if (getDomain() != null) {
            geom = getSolidServiceGeom();
        } else {
            geom = getHollowServiceGeom();
        }
        return GeomNodeUtil.newNode(geom);
    }
    
    public IGeom getSolidServiceGeom() {
        return new QueueServiceGeom(getRoom(), getNormal(), getLocation(), true);
    }
    
    public IGeom getHollowServiceGeom() {
        return new QueueServiceGeom(getRoom(), getNormal(), getLocation(), false);
    }

    @Override
    public QueueService clone() {
        QueueService clone = (QueueService) super.clone();
        // Gives the clone its own PropertySet taken from d_props.clone().
        clone.d_props = d_props.clone();
        return clone;
    }

    @Override
    public void restoreFrom(final Object obj) {
        if (!(obj instanceof QueueService)) { return; }
        pauseUpdates();
        QueueService qs = (QueueService) obj;
        // Copies the properties, relinks the room, then restores visibility, which is a field.
        // Here location is restored before visibility, the reverse of the path node's order.
        d_props = qs.d_props.clone();
        changedEvt();
        setLocation(qs.getRoom(), qs.getNormal(), qs.getLocation());
        setVisible(qs.isVisible());
        resumeUpdates();
    }

    @Override
    public <T> void setProperty(Object property, T value) {
        // A Prop key is stored in d_props. The NAME and VISIBILITY checks run independently after
        // it.
        if (property instanceof IPropertySet.Prop<?>) {
            setProperty((IPropertySet.Prop<T>) property, value);
        }
        if (property == NAME) { setName((String) value); }
        if (property == MerlinData.VISIBILITY) { setVisible((Boolean) value); }
    }
    
    public <T> void setProperty(IPropertySet.Prop<T> prop, T value) {
        d_props.set(prop,value);
        changedEvt(prop);
    }
    
    @Override
    public Object getProperty(Object property) {
        if (property == NAME) { return getName(); }
        if (property == MerlinData.VISIBILITY) { return isVisible(); }
        if (property instanceof IPropertySet.Prop<?>) { return getProperty((IPropertySet.Prop<?>) property); }
        return NOT_SUPPORTED;
    }
    
    public  <T> T getProperty(IPropertySet.Prop<T> prop) {
        return (T) d_props.get(prop);
    }
    
    /**
     * Circle geometry with radius 0.250 around the location, carrying room and normal. Every
     * transformed copy keeps the solid flag.
     */
    private static class QueueServiceGeom extends GeomUtil.ACircleGeometry {
        private static final long serialVersionUID = 6888058928107634877L;

        private final boolean d_solid;

        public QueueServiceGeom(IEgressOccupiable room, Vector3d normal, Point3d location, boolean solid) {
            super(room, normal, location, 0.250, solid);
            d_solid = solid;
        }

        @Override
        protected IGeom constructTransformedGeom(GeomUtil.FindResult find, Point3d newLoc, double radius) {
            // A transform that lands in no room still succeeds, giving an unlinked geometry with a
            // +Z normal. The path node's handle throws in the same case.
            if (find == null) {
                return new QueueServiceGeom(null, GeomConstants.VEC3D_ZPOS, newLoc, d_solid);
            } else {
                return new QueueServiceGeom(find.room, find.faceNormal, newLoc, d_solid);
            }
        }

        @Override
        public void generateManipHandles(Consumer<? super IHandle> handles) {
            // Moved through the shared LocationHandle with the AREA geometry type.
            handles.accept(new GeomUtil.LocationHandle(this, GeomUtil.LocationHandle.GEOM_TYPE.AREA));
        }

        @Override
        public GeomUtil.ACircleGeometry getConstructedTransform(IEgressOccupiable room, Vector3d normal, Point3d location, double radius) {
            return new QueueServiceGeom(room, normal, location, d_solid);
        }
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        // Only IMerlinDispProps can supply the edge and face styling, so any other props draw
        // nothing.
        if (!(props instanceof IMerlinDispProps)) { return DisplayGeom.EMPTY; }
        IMerlinDispProps globalProps = (IMerlinDispProps)props;
        IGeomNode geom = getGeom();
        PropsBuilder qsProps = new PropsBuilder();
        IPrimProps eprops = globalProps.getEdgeProps(this, IMerlinDispProps.EgressType.QUEUE_SERV, Color.BLACK, 1.0F);
        qsProps.add(eprops);

        // Faces are added only inside a domain, which is also where the geometry is solid. The
        // cast requires the hierarchy parent to be a QueueObject.
        if (getDomain() != null) {
            // Faces take the color and opacity of the owning queue
            QueueObject parent = (QueueObject) ((MerlinData) getDomain()).hierarchy.getParent(this);
            Color baseColor = parent.getColor();
            float opacity = parent.getOpacity();
            IPrimProps fprops = globalProps.getFaceProps(this, IMerlinDispProps.EgressType.QUEUE_SERV, null, baseColor, opacity);
            qsProps.add(fprops);
        }


        // A black vertex style of size 8 is added last, after edges and any faces.
        qsProps.add(new IPrimProps.Vertex(Color.BLACK, 8.0));
        return new DisplayGeom(geom, qsProps);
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
        return new Class[] { IEgressOccupiable.class };
    }

    @Override
    public Collection<? extends IEgressObj> getConnections() {
        // Holds at most one neighbour, the linked room.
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
        // Besides dropping the link, resets the normal to +Z through setProperty, which fires a
        // normal change before the general change.
        if (conn == d_room) {
            d_room = null;
            setProperty(PROP_NORMAL, GeomConstants.VEC3D_ZPOS);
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
        // Probe just above and below the location to find the room it sits on
        GeomUtil.FindResult room = GeomUtil.findRoom((MerlinData) getDomain(), 
                new Point3d(getLocation().x, getLocation().y, getLocation().z + 0.000001), 
                new Point3d(getLocation().x, getLocation().y, getLocation().z - 0.000001), 1);
        if (room != null) {
            // Moves to the hit point room.p and relinks. For example, a location at z=1.5 probes
            // from 1.500001 down to 1.499999. With no hit, nothing changes, and the method returns
            // true either way.
            setLocation(room.room, room.faceNormal, room.p);
            changedEvt();
        }
        return true;
    }

    @Override
    public Point3d astarProject(IEgressObj obj, Point3d p) {
        // The service is a single point, so projections and shared points with any neighbour are
        // its location.
        return getLocation();
    }

    @Override
    public Point3d astarGetSharedPt(IEgressObj adj) {
        return getLocation();
    }
    
    @Override
    public void takeDepSnapshot(final DepList deps) { 
        // Registers the tag set as a weak dependency, so tag replacements are routed back through
        // replaceDependency.
        deps.add(DLink.WEAK, getProperty(MerlinData.TAGS)); 
    }
    
    @Override
    public void replaceDependency(final MerlinData md, final Object old, final Object replacement) { 
        TagsUtil.replaceDependency(this, old, replacement); 
    }
}
