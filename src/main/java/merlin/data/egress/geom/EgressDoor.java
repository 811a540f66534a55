/*
 * Models a connector between up to two occupiable components. It stores the attached edges, a
 * two-point (thin) or four-point (thick) boundary, a time-varying connector state, a flow rate, a
 * wait time and occupant tags. Static search routines find candidate room edges near points, build
 * door shapes with StrutUtil and CorridorUtil, and rank the candidates with comparators.
 * updateTopo re-runs that search on the current boundary and copies the best match onto this same
 * instance, then recomputes conflicts. The nested DoorGeom is the value-style geometry given to
 * display and manipulation handles, and setGeom copies edited geometry back; most setters fire
 * changedEvt, and shape changes also mark MerlinData.TOPOLOGY dirty.
 */
package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.builders.CorridorUtil;
import merlin.data.AMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.IEgressObj;
import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.geom.PointGeomFinder;
import merlin.geom.StrutUtil;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.util.MerlinDepSnapshot;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Box3d;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.Rectifier;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.QuadConsumer;
import thunderheadeng.util.Sets;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

/**
 * Class to handle egress data for a EgressDoor
 */
public class EgressDoor extends AEgressComp implements IEgressConnector, Serializable, ISurrogate
{
    static final long serialVersionUID = 1L;
    
    /**
     * Largest accepted tilt of a candidate edge from the z=0 door plane, and largest angle between
     * the two edges paired into a door. It is converted to radians before being passed to the
     * searches in findDoor and RoomHandle.modify.
     */
    public static final UnitDouble DEF_MAX_EDGE_ANGLE = new UnitDouble(45, NonSI.DEGREE_ANGLE);
    
    /**
     * Property key for the door width. setProperty and getProperty match it by identity (==), and
     * setWidth fires changedEvt with this key rather than the plain event.
     */
    public static final Object WIDTH = "EgressDoor.WIDTH";
    /**
     * The parent's keys plus the width, connector and tag keys handled by setProperty and
     * getProperty below. getPropTypes returns this set for any options value.
     */
    public static final Set<Object> PROP_TYPES = Sets.appendLHS(AEgressComp.PROP_TYPES, WIDTH, IEgressConnector.WAIT_TIME, IEgressConnector.TRAVEL_DIR,
            IEgressConnector.FLOWRATE, IEgressConnector.STATE, IEgressComp.OCC_TAGS, IEgressComp.CUSTOM_OCC_TAGS);
    
    /**
     * Copied into every door built by the searches and by restoreFrom and imprintGeometry. When
     * true, the static findDoor(room, edge, ...) skips findBoundaryDoor and can only produce the
     * thin fallback door, and only when minDepth is zero.
     */
    private boolean                                                      d_forceAsExit;
    
    /**
     * Edge of a connected component that the door's first side (boundary points 0-1) lies on.
     * makeGeomValid and setForceAsExit can make d_attachedEdge2 this same object.
     */
    private LineSeg3D                                                    d_attachedEdge1;
    private LineSeg3D                                                    d_attachedEdge2;
    /**
     * Holds either two points (a thin door lying on one edge) or four. In the four-point case,
     * points 0-1 are the side on d_attachedEdge1 and points 2-3 the side on d_attachedEdge2.
     * getSharedEdges, astarGetSharedPt, getWidth and setWidth all index it that way.
     */
    private Point3d[]                                                    d_boundary;
    /**
     * Only read while deserialising streams older than VER_0125, where it seeds convertState and
     * is then set to null. The direction now lives in the connector state held by d_state.
     */
    @Deprecated
    private Vector2d                                                     d_dirVec;
    /**
     * Components joined by the door. A null on either side makes isExit true, and both being the
     * same component marks an internal door.
     */
    private @SkipDep
    IEgressOccupiable                                                    d_comp1;
    private @SkipDep
    IEgressOccupiable                                                    d_comp2;
    /**
     * Starts as the shared empty set. setOccTags replaces the reference only when the new set
     * differs by equals.
     */
    private Set<String>                                                  d_occTags = Collections.emptySet();
    /**
     * Pairs of overlapping components and conflict kinds. Because it is transient, readObject and
     * clone reset it to an empty list; updateTopo refills it through computeConflicts.
     */
    @SkipDep
    private transient Collection<Pair<IEgressComp, ConflictType>>        d_conflicts;
    /**
     * Time-varying connector state. The initial value's openDir is the one-way direction read by
     * getDirectionVec, and null means passage in every direction.
     */
    private IVariant<EgressConnectorState>                                d_state;
    private IEgressFlowrate                                              d_flowrate;
    /**
     * Defaults to a constant zero seconds in both constructors and in readObject when absent.
     */
    private IDistributedVal<UnitDouble>                                  d_waitTime;
    
    /**
     * The z=0 plane whose normal (0,0,1) is used for the edge-tilt test, the side test in
     * findInternalDoor and the search direction in findTouchingRooms.
     */
    private static final Plane3d                                         s_doorPlane = new Plane3d(0, 0, 1, 0);
    /**
     * Axis vectors used by DoorDist to pick a direction sign and by DoorGeom.transform to check
     * the winding of the boundary.
     */
    private static final Vector3d                                        s_xDir = new Vector3d(1, 0, 0);
    private static final Vector3d                                        s_yDir = new Vector3d(0, 1, 0);
    private static final Vector3d                                        s_zDir = new Vector3d(0, 0, 1);
    
    /**
     * Constructor
     * 
     * @param name
     * @param forceAsExit
     * @param comp1
     * @param comp2
     * @param attachedEdge1
     * @param attachedEdge2
     * @param boundary
     */
    public EgressDoor(String name, boolean forceAsExit, IEgressOccupiable comp1, IEgressOccupiable comp2, LineSeg3D attachedEdge1, LineSeg3D attachedEdge2,
            Point3d[] boundary)
    {
        // Starts with no conflicts, an open constant state and a zero-second wait time. The
        // boundary array is stored by reference, so later edits to the caller's array show through
        // getBoundary.
        super(name);
        d_forceAsExit = forceAsExit;
        d_comp1 = comp1;
        d_comp2 = comp2;
        d_attachedEdge1 = attachedEdge1;
        d_attachedEdge2 = attachedEdge2;
        d_boundary = boundary;
        d_conflicts = Collections.emptyList();
        d_state = new ConstVariant<>(EgressConnectorState.CONNECTOR_OPEN);
        d_waitTime = (IDistributedVal) new ConstantCurve(new UnitDouble(0, SI.SECOND));
    }
    
    /**
     * Uses the same defaults as the edge-based constructor, but takes the edges, boundary and
     * one-way vector from a DoorGeom through setGeom with markTopoDirty false. setGeom calls
     * setDirectionVec and changedEvt during construction.
     */
    public EgressDoor(String name, boolean forceAsExit, IEgressOccupiable comp1, IEgressOccupiable comp2, DoorGeom dg)
    {
        super(name);
        d_forceAsExit = forceAsExit;
        d_comp1 = comp1;
        d_comp2 = comp2;
        d_conflicts = Collections.emptyList();
        d_state = new ConstVariant<>(EgressConnectorState.CONNECTOR_OPEN);
        d_waitTime = (IDistributedVal) new ConstantCurve(new UnitDouble(0, SI.SECOND));
        setGeom(dg, false);
    }
    
    @Override
    public void restoreFrom(Object obj)
    {
        // Updates are paused around the copy so that the field writes and the change events fired
        // inside setGeom happen between pauseUpdates and resumeUpdates. Passing true to setGeom
        // marks the topology dirty, so the copied geometry is resolved again against the rooms.
        pauseUpdates();
        super.restoreFrom(obj);
        EgressDoor door = (EgressDoor) obj;
        d_forceAsExit = door.d_forceAsExit;
        d_state = door.d_state;
        d_flowrate = door.d_flowrate;
        d_occTags = door.d_occTags;
        setGeom(door.getDoorGeom(), true);
        resumeUpdates();
    }
    
    /**
     * Returns null for EgressDoorDir.ALL, which setDirectionVec stores as a fully open state.
     * Otherwise it builds the door axis and lets dir turn itself into a vector relative to it. A
     * thin door's axis runs from point 0 to point 1; a thick door's runs from the midpoint of
     * points 0 and 3 to the midpoint of 1 and 2. Example: boundary (0,0),(2,0),(2,1),(0,1) gives
     * axis (0,0.5)->(2,0.5).
     */
    public Vector2d adjustForDoor(EgressDoorDir dir)
    {
        Vector2d vec = null;
        if (dir != EgressDoorDir.ALL)
        {
            Point3d[] boundary = getDoorGeom().getBoundary();
            
            LineSeg doorDir = boundary.length == 2 ? new LineSeg(boundary[0], boundary[1])
                    : new LineSeg(Util3D.getMidPoint(boundary[0], boundary[3]), Util3D.getMidPoint(boundary[1], boundary[2]));
            vec = dir.adjustForDoor(doorDir);
        }
        return vec;
    }
    
    /**
     * Sets the connector direction
     * 
     * dir change the connector directions
     */
    public void setDirection(EgressDoorDir dir)
    {
        // setState also relies on adjustForDoor, so a direction always depends on the geometry
        // present at the time it is set.
        Vector2d vec = adjustForDoor(dir);
        setDirectionVec(vec);
    }
    
    /**
     * Sets the connector direction
     * 
     * dir change the connector directions
     */
    public void setDirectionVec(Vector2d vec)
    {
        // Returns early when the vector equals the current initial direction, so repeated calls
        // fire no event. A null vector produces an open state; any other vector produces a state
        // with open=false carrying that vector. Only the variant's initial value is set, through
        // VariantUtil.setInitialValue.
        if (Objects.equals(vec, getDirectionVec()))
            return;
        
        boolean open = (vec == null);
        d_state = VariantUtil.setInitialValue(d_state, new EgressConnectorState(open, false, vec));
        
        changedEvt();
    }
    
    /**
     * @return The connector direction
     */
    public EgressDoorDir getDirection()
    {
        return VariantUtil.getInitialValue(d_state).toDoorDir();
    }
    
    /**
     * @return The connector direction
     */
    public Vector2d getDirectionVec()
    {
        return VariantUtil.getInitialValue(d_state).openDir;
    }
    
    /**
     * @see merlin.data.egress.IAStarNode#astarGetTestPoint()
     */
    @Override
    public Point3d astarGetTestPoint()
    {
        // make sure we are in the door and at the correct height, midpoint on edge???
        Point3d[] boundary = getDoorGeom().getBoundary();
        // Averages all boundary points, so a thin door gives its segment midpoint and a thick door
        // the centre of its corners. Example: (0,0,0),(2,0,0),(2,1,0),(0,1,0) gives (1,0.5,0).
        Point3d p = new Point3d();
        for (Point3d bp : boundary)
        {
            p.add(bp);
        }
        
        p.scale(1.0 / boundary.length);
        
        return p;
    }
    
    /**
     * @see merlin.data.egress.IAStarNode#astarProject(merlin.data.egress.IEgressObj)
     */
    @Override
    public Point3d astarProject(IEgressObj obj, Point3d p)
    {
        // make sure we are in the door and at the correct height, midpoint on edge???
        if (d_comp1 == obj || d_comp2 == obj)
        {
            // For either joined component, the point is placed on that component's shared side.
            // Any other object gets the door's centroid, and p is not used in either case.
            return astarGetSharedPt(obj);
        }
        
        return astarGetTestPoint();
    }
    
    /**
     * @see merlin.data.egress.IEgressObj#astarGetSharedPt(merlin.data.egress.IEgressObj)
     */
    @Override
    public Point3d astarGetSharedPt(IEgressObj adj)
    {
        // A thin door always answers with its segment midpoint. A thick door gives the midpoint of
        // side 0-1 for d_comp1 and of side 2-3 for any other object, including d_comp2. When
        // d_comp1 == d_comp2, side 0-1 is returned.
        Point3d[] boundary = getDoorGeom().getBoundary();
        if (boundary.length == 2 || adj == d_comp1)
            return Util3D.getMidPoint(boundary[0], boundary[1]);
        else
            return Util3D.getMidPoint(boundary[2], boundary[3]);
    }
    
    /**
     * @return the first IEgressOccupiable object that this door joins
     */
    public IEgressOccupiable getRoom1()
    {
        return d_comp1;
    }
    
    /**
     * @return the second IEgressOccupiable object that this door joins
     */
    public IEgressOccupiable getRoom2()
    {
        return d_comp2;
    }
    
    /**
     * @return the LineSeg3D that the first edge of this door is attached to
     */
    public LineSeg3D getEdge1()
    {
        return d_attachedEdge1;
    }
    
    /**
     * @return the LineSeg3D that the second edge of this door is attached to
     */
    public LineSeg3D getEdge2()
    {
        return d_attachedEdge2;
    }
    
    /**
     * @return the Point3d[] that make up the boundary of this door
     */
    public Point3d[] getBoundary()
    {
        // Returns the stored array itself, shared with every DoorGeom built by getDoorGeom.
        return d_boundary;
    }
    
    @Override
    public IEgressFlowrate getFlowrate()
    {
        return d_flowrate;
    }
    
    @Override
    public void setFlowrate(IEgressFlowrate flowrate)
    {
        // Fires changedEvt even when the same flow rate is set again.
        d_flowrate = flowrate;
        changedEvt();
    }
    
    @Override
    public void writeTopology(ObjectOutputStream oos) throws IOException
    {
    }
    
    @Override
    public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
    }
    
    public void makeGeomValid()
    {
        // Collapses the door onto its first attached edge by making both fields refer to the same
        // segment object.
        d_attachedEdge2 = d_attachedEdge1;
    }
    
    @Override
    public Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable room)
    {
        // An object not joined by this door gets an empty list. A thin door gives its one segment
        // for either side. A thick door gives side 0-1 for d_comp1 and side 2-3 for d_comp2, and
        // both sides when the two fields hold the same component.
        if ((room != d_comp1) && (room != d_comp2))
        {
            return Collections.emptyList();
        }
        
        Point3d[] boundary = getDoorGeom().getBoundary();
        if (boundary.length == 2)
        {
            return Arrays.asList(new LineSeg3D(boundary[0], boundary[1]));
        }
        
        List<LineSeg3D> edges = new ArrayList<>(2);
        if (room == d_comp1)
            edges.add(new LineSeg3D(boundary[0], boundary[1]));
        if (room == d_comp2)
            edges.add(new LineSeg3D(boundary[2], boundary[3]));
        
        return edges;
    }
    
    @Override
    public void connectTo(IEgressObj obj)
    {
        // this is a noop since doors always manage connections
    }
    
    @Override
    public void disconnectFrom(IEgressObj obj)
    {
        // When obj was among the conflicts, the result of computeConflicts(false, true) is
        // appended to the remaining list. Any side attached to obj is then cleared to null, which
        // makes isExit true. A change event fires only when obj is an IEgressOccupiable.
        if (EgressGeomUtil.removeConflict(d_conflicts, obj))
        {
            d_conflicts.addAll(computeConflicts(false, true));
        }
        
        if (obj instanceof IEgressOccupiable conn)
        {
            if (conn == d_comp1)
            {
                d_comp1 = null;
            }
            
            if (conn == d_comp2)
            {
                d_comp2 = null;
            }
            
            changedEvt();
        }
    }
    
    private int surrogateHashCode()
    {
        // Hashes only the flow rate and the state, both of which surrogateEqualsHelper also
        // compares, so equal surrogates give equal hashes.
        int hash = 7;
        hash = 31 * hash + theUtil.hashCode(d_flowrate);
        hash = 31 * hash + theUtil.hashCode(d_state);
        return hash;
    }
    
    @Override
    public boolean surrogateEquals(Object obj)
    {
        return surrogateEqualsHelper(obj);
    }
    
    @Override
    protected boolean surrogateEqualsHelper(Object obj)
    {
        // Compares the parent's fields, the boundary points element by element, the flow rate
        // (null-safe), the state variant and the occupant tags. Attached edges, connected
        // components, wait time and the exit flag are not compared.
        if (obj == this)
            return true;
        
        if (!(obj instanceof EgressDoor door))
            return false;
        
        return super.surrogateEqualsHelper(obj) && Arrays.equals(d_boundary, door.d_boundary) && Objects.equals(d_flowrate, door.d_flowrate)
                && d_state.equals(door.d_state) && d_occTags.equals(door.d_occTags);
    }
    
    @Override
    public Object clone()
    {
        // The edges are cloned so the copy's segments are independent. The copy starts
        // disconnected (both components null, so isExit is true) with no conflicts. The other
        // fields, including the boundary array reference, come from super.clone.
        EgressDoor clone = (EgressDoor) super.clone();
        clone.d_attachedEdge1 = (LineSeg3D) d_attachedEdge1.clone();
        clone.d_attachedEdge2 = (LineSeg3D) d_attachedEdge2.clone();
        clone.d_comp1 = clone.d_comp2 = null;
        clone.d_conflicts = Collections.emptyList();
        return clone;
    }
    
    /**
     * Moves the data of a freshly found door onto this existing instance, which is how updateTopo
     * applies a search result without replacing the object. Edges are cloned, while the boundary
     * array and the state variant are taken by reference. Each component is kept only if
     * hasOpenSpots accepts its class, and the override here returns true for any class.
     */
    private void imprintGeometry(EgressDoor door2)
    {
        d_forceAsExit = door2.d_forceAsExit;
        d_attachedEdge1 = (LineSeg3D) door2.d_attachedEdge1.clone();
        d_attachedEdge2 = (LineSeg3D) door2.d_attachedEdge2.clone();
        d_boundary = door2.d_boundary;
        
        pauseUpdates();
        d_comp1 = d_comp2 = null;
        if (door2.d_comp1 != null && hasOpenSpots(door2.d_comp1.getClass()))
            d_comp1 = door2.d_comp1;
        if (door2.d_comp2 != null && hasOpenSpots(door2.d_comp2.getClass()))
            d_comp2 = door2.d_comp2;
        
        // A non-empty conflict list is copied into a new ArrayList so this door owns its list. An
        // empty one becomes the immutable Collections.emptyList.
        d_conflicts = door2.d_conflicts.isEmpty() ? Collections.emptyList() : new ArrayList<>(door2.d_conflicts);
        d_state = door2.d_state;
        changedEvt();
        resumeUpdates();
    }
    
    public void setState(IVariant<EgressDoorDir> state)
    {
        // Each EgressDoorDir entry of the variant is turned into a connector state, with
        // this::adjustForDoor converting directions into vectors for the current boundary. Setting
        // a state before the geometry is in place would use whatever boundary getDoorGeom returns
        // at that moment.
        d_state = EgressConnectorState.getConnectorStateVariant(state, this::adjustForDoor);
        changedEvt();
    }
    
    public IVariant<EgressDoorDir> getState()
    {
        // Converts the stored connector-state variant back into door directions. updateTopo passes
        // the result of this method to setState on the found door.
        return EgressConnectorState.getDoorDirStateVariant(d_state);
    }
    
    public void setRawState(IVariant<EgressConnectorState> state)
    {
        // Stores the variant as given, with no conversion through adjustForDoor.
        d_state = state;
        changedEvt();
    }
    
    public IVariant<EgressConnectorState> getRawState()
    {
        return d_state;
    }
    
    @Override
    public Collection<Pair<IEgressComp, ConflictType>> getConflicts()
    {
        return d_conflicts;
    }
    
    /**
     * Returns an empty list when the door has no domain or no boundary. A thin door tests its one
     * segment against every component except itself. A thick door tests side 0-1 excluding itself
     * and d_comp2, and side 2-3 excluding itself and d_comp1, then joins both results. The edge
     * and manifold flags are passed through unchanged to EgressGeomUtil.computeConflicts.
     */
    protected Collection<Pair<IEgressComp, ConflictType>> computeConflicts(boolean edge, boolean manifold)
    {
        if (getDomain() == null)
            return Collections.emptyList();
        
        Point3d[] boundary = getDoorGeom().getBoundary();
        if (boundary == null)
        {
            // EgressDoor has a invalid geometry
            return Collections.emptyList();
        }
        
        if (boundary.length == 2)
        {
            // Only need to test the shared edge
            return EgressGeomUtil.computeConflicts((MerlinData) getDomain(), Filters.reject(this), edge, manifold, 2, new LineSeg(boundary[0], boundary[1]));
        }
        
        LineSeg[] edges = new LineSeg[] { new LineSeg(boundary[0], boundary[1]), new LineSeg(boundary[2], boundary[3]) };
        
        Predicate<IEgressComp>[] filters = new Predicate[] { Filters.reject(this, d_comp2), Filters.reject(this, d_comp1) };
        List<Pair<IEgressComp, ConflictType>> conflicts = new ArrayList<>(2);
        
        for (int m = 0; m < 2; ++m)
        {
            conflicts.addAll(EgressGeomUtil.computeConflicts((MerlinData) getDomain(), filters[m], edge, manifold, 1, edges[m]));
        }
        
        return conflicts;
    }
    
    private void markTopoDirty()
    {
        // Fires the TOPOLOGY change event, as distinct from the plain changedEvt the callers also
        // fire.
        changedEvt(MerlinData.TOPOLOGY);
    }
    
    private static LineSeg3D toLineSeg3D(LineSeg ls)
    {
        return new LineSeg3D(ls.p1, ls.p2);
    }
    
    /**
     * Ranks pairs of edge hits by how well they reproduce this door's current attachment, read
     * from d_comp1/d_comp2 and d_attachedEdge1/2. The boundary argument gives the reference side
     * segments, and trySideEdge passes it with its sides swapped on the second call.
     */
    private Comparator<Pair<DoorLoc, DoorLoc>> getDoorLocComparator(final Point3d[] boundary)
    {
        return new Comparator<>()
        {
            private double getCost(DoorLoc o, IEgressOccupiable desiredRoom, LineSeg3D desiredEdge, Point3d l1, Point3d l2)
            {
                // A hit on the same attached edge (LineSeg3D equality) costs 0 with the matching
                // room and 1 with another room. Any other edge costs 3 minus the span returned by
                // Inter3D.lineSeglineSegOverlap against the reference segment l1-l2. It costs
                // Double.MAX_VALUE when there is no overlap.
                if (toLineSeg3D(o.edge).equals(desiredEdge))
                {
                    if (o.room == desiredRoom)
                        return 0;
                    else
                        return 1;
                }
                else
                {
                    double offset = 2;
                    double[] overlap = Inter3D.lineSeglineSegOverlap(l1, l2, o.edge.p1, o.edge.p2, 1E-9, 1E-12);
                    if (overlap == null)
                        return Double.MAX_VALUE;
                    
                    return offset + 1 - (overlap[1] - overlap[0]);
                }
            }
            
            private double getCost(Pair<DoorLoc, DoorLoc> o)
            {
                // costa assigns the pair's first hit to side 1 and its second hit to side 2; costb
                // does the reverse. The cheaper assignment is the pair's cost, so the order in
                // which the pair was built does not matter. Example: both hits on the original
                // edges and rooms in swapped order give costb = 0.
                double costa = getCost(o.v1, d_comp1, d_attachedEdge1, boundary[0], boundary[1]) + getCost(o.v2, d_comp2, d_attachedEdge2, boundary[2], boundary[3]);
                
                double costb = getCost(o.v1, d_comp2, d_attachedEdge2, boundary[2], boundary[3]) + getCost(o.v2, d_comp1, d_attachedEdge1, boundary[0], boundary[1]);
                
                return Math.min(costa, costb);
            }
            
            @Override
            public int compare(Pair<DoorLoc, DoorLoc> o1, Pair<DoorLoc, DoorLoc> o2)
            {
                double cost1 = getCost(o1);
                double cost2 = getCost(o2);
                return (int) Math.signum(cost1 - cost2);
            }
        };
    }
    
    /**
     * Re-searches the model for the door described by the current boundary and returns the first
     * success, or null. (1) A corridor search on four corners at tolerance 1e-6; a thin boundary
     * b0,b1 is expanded to b0,b1,b1,b0. (2) For a thick door, the same search at tolerance 0.01
     * and side-edge searches anchored on each side; the candidate nearest the old boundary wins.
     * (3) A point-pair search along each side.
     */
    private EgressDoor findDoor()
    {
        Point3d[] boundary = getBoundary();
        double maxAngle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
        Point3d[] tboundary = boundary;
        if (boundary.length == 2)
            tboundary = new Point3d[] { boundary[0], boundary[1], boundary[1], boundary[0] };
        
        int findDoorOptions = isEnabled() ? 1 : 3;
        DoorSearchResult bresult = findDoor((MerlinData) getDomain(), tboundary[0], tboundary[1], tboundary[2], tboundary[3], maxAngle, 1e-6, findDoorOptions);
        if (bresult != null)
        {
            return bresult.toDoor(getName(), d_forceAsExit);
        }
        
        // The current width caps the width of the doors built by the side-edge searches below.
        double maxWidth = getWidth();
        
        List<Point3d[]> thinSearches = new ArrayList<>();
        
        if (boundary.length > 2)
        {
            List<DoorSearchResult> thickSearches = new ArrayList<>();
            
            bresult = findDoor((MerlinData) getDomain(), tboundary[0], tboundary[1], tboundary[2], tboundary[3], maxAngle, 0.01, findDoorOptions);
            if (bresult != null)
            {
                thickSearches.add(bresult);
            }
            
            // Searches from one side of the old door. It gathers edge hits at this side's second
            // point e1p2 and at the other side's first point e2p1, and ranks every pair with the
            // attachment comparator. The first pair that yields a door uses the first hit's edge
            // from its hit parameter to the projection of e1p1, and the second hit's edge, limited
            // to maxWidth. Only the first success is kept.
            final QuadConsumer<Point3d, Point3d, Point3d, Point3d> trySideEdge = (e1p1, e1p2, e2p1, e2p2) ->
            {
                Collection<DoorLoc> doorLocs1a = findDoorLocs((MerlinData) getDomain(), e1p2, 1e-06, 1, maxAngle);
                Collection<DoorLoc> doorLocs2b = findDoorLocs((MerlinData) getDomain(), e2p1, 1e-06, 1, maxAngle);
                if (doorLocs1a.isEmpty() || doorLocs2b.isEmpty())
                {
                    return;
                }
                
                List<Pair<DoorLoc, DoorLoc>> pairs = new ArrayList<>();
                for (DoorLoc doorLoc1a : doorLocs1a)
                    for (DoorLoc doorLoc2b : doorLocs2b)
                    {
                        pairs.add(new Pair<>(doorLoc1a, doorLoc2b));
                    }
                
                Collections.sort(pairs, getDoorLocComparator(new Point3d[] { e1p1, e1p2, e2p1, e2p2 }));
                for (Pair<DoorLoc, DoorLoc> pair : pairs)
                {
                    DoorLoc doorLoc1a = pair.v1;
                    DoorLoc doorLoc2b = pair.v2;
                    LineSeg edge1 = doorLoc1a.edge;
                    double t1e1 = doorLoc1a.edget;
                    double t2e1 = Inter3D.nearestTOnLineSeg(edge1.p1, edge1.p2, e1p1);
                    DoorSearchResult result = findBoundaryDoor(doorLoc1a.room, edge1, t1e1, t2e1, doorLoc2b.room, doorLoc2b.edge, maxWidth, maxAngle);
                    if (result != null)
                    {
                        thickSearches.add(result);
                        return;
                    }
                }
            };
            
            // Called once from each side, so each attached edge gets to anchor the search and each
            // call adds at most one result.
            trySideEdge.accept(boundary[0], boundary[1], boundary[2], boundary[3]);
            trySideEdge.accept(boundary[2], boundary[3], boundary[0], boundary[1]);
            
            if (!thickSearches.isEmpty())
            {
                // The thick candidates, including the one from the 0.01-tolerance corridor search,
                // are ranked by their match to the old boundary; see ThickDoorBoundaryComparator.
                DoorSearchResult result = thickSearches.stream().min(new ThickDoorBoundaryComparator(boundary)).get();
                return result.toDoor(getName(), d_forceAsExit);
            }
            
            // Each side is searched as a point pair with its two endpoints given in reverse order,
            // side 0-1 before side 2-3.
            thinSearches.add(new Point3d[] { boundary[1], boundary[0] });
            thinSearches.add(new Point3d[] { boundary[3], boundary[2] });
        }
        else
        {
            thinSearches.add(new Point3d[] { boundary[1], boundary[0] });
        }
        
        EgressDoor foundDoor = null;
        for (Point3d[] search : thinSearches)
        {
            SearchResult result = findDoor((MerlinData) getDomain(), search[0], search[1], getName(), d_forceAsExit, maxAngle, 1e-6, 1);
            // The first non-null result that is not flagged internal ends the loop.
            if (result != null && !result.internal)
            {
                foundDoor = result.door;
                break;
            }
        }
        
        return foundDoor;
    }
    
    @Override
    public boolean updateTopo()
    {
        // When findDoor finds nothing, a disconnected door with the current edges and boundary is
        // used, so the imprint clears both components. setState(getState()) carries this door's
        // direction schedule onto the found door, re-expressed through the found door's own
        // geometry before imprintGeometry copies it back. Conflicts are then recomputed with both
        // flags true, and the method returns true on this path.
        pauseUpdates();
        
        // what if room geom does not allow door???
        EgressDoor foundDoor = findDoor();
        if (foundDoor == null)
        {
            // No matching Door found, keep and recompute our conflicts
            foundDoor = new EgressDoor(getName(), d_forceAsExit, null, null, d_attachedEdge1, d_attachedEdge2, d_boundary);
        }
        
        // Preserve selected state of find door
        foundDoor.setState(getState());
        imprintGeometry(foundDoor);
        
        d_conflicts = computeConflicts(true, true);
        resumeUpdates();
        return true;
    }
    
    @Override
    public boolean hasOpenSpots(Class<? extends IEgressObj> type)
    {
        // Accepts any component class, so imprintGeometry keeps whatever components the found door
        // was built with.
        return true;
    }
    
    @Override
    public Class<? extends IEgressObj>[] getTopoTypes()
    {
        return (Class<? extends IEgressObj>[]) new Class<?>[] { IEgressOccupiable.class, EgressDoor.class };
    }
    
    @Override
    public Collection<? extends IEgressObj> getConnections()
    {
        // Lists the non-null components and then every conflicting component. Because a plain list
        // is used, a component that is both joined and conflicting, or joined on both sides,
        // appears more than once.
        List<IEgressObj> conns = new ArrayList<>();
        if (d_comp1 != null)
            conns.add(d_comp1);
        if (d_comp2 != null)
            conns.add(d_comp2);
        
        for (Pair<IEgressComp, ConflictType> overlap : d_conflicts)
        {
            conns.add(overlap.v1);
        }
        
        return conns;
    }
    
    @Override
    public IEgressOccupiable[] getConnectedComps()
    {
        // The array keeps null entries for unattached sides, always in the order d_comp1, d_comp2.
        return new IEgressOccupiable[] { d_comp1, d_comp2 };
    }
    
    @Override
    public boolean isExit()
    {
        // A door attached on both sides to the same component counts as internal, not as an exit,
        // under this test.
        return (d_comp2 == null) || (d_comp1 == null);
    }
    
    public boolean isThin()
    {
        return getBoundary().length == 2;
    }
    
    /**
     * Sets a flag wether this door should be forced as an Exit.
     * 
     * @param force if true the sub component will list this door as a Exit (if
     *        one side of the door isnot attached to a room.
     */
    public void setForceAsExit(boolean force)
    {
        // Returns early when the flag is unchanged. On any change, a door joined on both sides has
        // its second side collapsed onto the first: the same edge object and the same component.
        // It then stays that way until a later search attaches it differently. The topology is
        // marked dirty in every case that gets past the early return.
        if (force == d_forceAsExit)
            return;
        
        d_forceAsExit = force;
        
        // An internal door is attached to its first room on both sides
        if (d_comp1 != null && d_comp2 != null)
        {
            d_attachedEdge2 = d_attachedEdge1;
            d_comp2 = d_comp1;
        }
        
        markTopoDirty();
        changedEvt();
    }
    

    @Override
    public void getConnectors(Collection<? super IEgressConnector> connectors)
    {
        connectors.add(this);
    }
    
    @Override
    public UnitDouble getUDWidth()
    {
        // getWidth works in the model's metre values, so the result is tagged with SI.METER.
        return new UnitDouble(getWidth(), SI.METER);
    }
    
    public double getWidth()
    {
        // A thin door's width is its segment length; a thick door's is the longer of its two
        // sides. Example: sides of 0.9 and 1.1 give 1.1.
        if (d_boundary.length == 2)
        {
            return d_boundary[0].distance(d_boundary[1]);
        }
        assert d_boundary.length == 4;
        
        return Math.max(d_boundary[0].distance(d_boundary[1]), d_boundary[2].distance(d_boundary[3]));
    }

    
    public void setWidth(double width)
    {
        // Ignored when the width equals the current one exactly, or is zero or negative. Each side
        // is resized about its own midpoint. The midpoint's parameter on that side's attached edge
        // is kept, and the new span is width divided by the edge length, half on each side.
        // Example: edge length 10, midpoint at t=0.5, width 2 gives t 0.4 to 0.6.
        if ((getWidth() == width) || (width <= 0))
            return;
        
        BiFunction<LineSeg3D, Point3d[], double[]> adjustPoints = (edge, points) ->
        {
            // width is preserved
            double twidth = width / edge.length();
            double midt = Util3D.tOnLineSeg(edge.p1, edge.p2, Util3D.getMidPoint(points[0], points[1]));
            double loc1 = midt - twidth * 0.5;
            double loc2 = midt + twidth * 0.5;
            return new double[] { loc1, loc2 };
        };
        
        Point3d[] newBoundary = null;
        double[] adjusted1 = adjustPoints.apply(d_attachedEdge1, new Point3d[] { d_boundary[0], d_boundary[1] });
        
        double[] adjusted2;
        // A thin door has no second side, so its one segment is measured against d_attachedEdge2
        // as well.
        if (d_boundary.length == 2)
        {
            adjusted2 = adjustPoints.apply(d_attachedEdge2, new Point3d[] { d_boundary[0], d_boundary[1] });
        }
        else
        {
            adjusted2 = adjustPoints.apply(d_attachedEdge2, new Point3d[] { d_boundary[2], d_boundary[3] });
        }
        
        // StrutUtil rebuilds the boundary from the two spans on the attached edges. When it
        // returns null, the old boundary is kept and no event fires.
        newBoundary = StrutUtil.calcStrutBoundaryFull(convert(d_attachedEdge1), convert(d_attachedEdge2), adjusted1[0], adjusted1[1], adjusted2[0], adjusted2[1]);
        if (newBoundary != null)
        {
            d_boundary = newBoundary;
            markTopoDirty();
            changedEvt(WIDTH);
        }
    }
    

    public void setWaitTime(IDistributedVal<UnitDouble> waitTime)
    {
        // Stores the distribution without calling changedEvt, unlike the other setters here.
        d_waitTime = waitTime;
    }
    
    @Override
    public IDistributedVal<UnitDouble> getWaitTime()
    {
        return d_waitTime;
    }
    
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        d_occTags = Collections.emptySet();
        
        ois.defaultReadObject();
        
        // Streams written before VER_0125 hold a boolean open/closed variant in d_state and the
        // one-way vector in d_dirVec. Both are folded into a single connector-state variant, and
        // d_dirVec is cleared.
        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0125) && (d_state != null))
        {
            d_state = convertState((IVariant<Boolean>) (IVariant<?>) d_state, d_dirVec);
            d_dirVec = null;
        }
        
        // d_conflicts is transient and comes back null, so it is reset. A missing state or wait
        // time gets the same defaults as the constructors.
        d_conflicts = Collections.emptyList();
        
        if (d_state == null)
            d_state = new ConstVariant<>(EgressConnectorState.CONNECTOR_OPEN);
        if (d_waitTime == null)
            d_waitTime = (IDistributedVal) new ConstantCurve(new UnitDouble(0, SI.SECOND));
    }
    
    public static IVariant<EgressConnectorState> convertState(IVariant<Boolean> state, Vector2d dirVec)
    {
        // A null variant gives a constant open state. Otherwise every boolean, the initial value
        // and each timed discrete entry at its same time, is mapped. True becomes the one-way
        // state carrying dirVec, or fully open when dirVec is null; false becomes closed. Example:
        // initial true with dirVec (1,0) and false at time t give initial one-way (1,0) and closed
        // at t.
        if (state == null)
            return new ConstVariant<>(EgressConnectorState.CONNECTOR_OPEN);
        
        BiFunction<Boolean, EgressConnectorState, EgressConnectorState> processVal = (value, onewayDir) ->
        {
            if (value)
            {
                return (onewayDir != null) ? onewayDir : EgressConnectorState.CONNECTOR_OPEN;
            }
            else
            {
                return EgressConnectorState.CONNECTOR_CLOSED;
            }
        };
        
        EgressConnectorState initDir = dirVec != null ? new EgressConnectorState(false, false, dirVec) : null;
        List<DiscreteVariant.Entry<Boolean>> values = VariantUtil.getDiscreteValues(state, false);
        List<DiscreteVariant.Entry<EgressConnectorState>> newValues = new ArrayList<>();
        EgressConnectorState initVal = processVal.apply(VariantUtil.getInitialValue(state), initDir);
        for (DiscreteVariant.Entry<Boolean> entry : values)
        {
            newValues.add(new DiscreteVariant.Entry<>(entry.t, processVal.apply(entry.val, initDir)));
        }
        
        return VariantUtil.newVariant(initVal, newValues);
    }
    
    public boolean isWalkable(Point3d p)
    {
        // There is always a 'hole' in a door, so consider ourself not walkable
        // and let the parent handle this
        return false;
    }
    
    /**
     * @param searchDist in meters
     */
    private static Collection<DoorLoc> findDoorLocs(MerlinData md, Point3d loc1, double searchDist, int options, double maxEdgeAngle)
    {
        // Finds EgressRoom objects within searchDist of loc1 through the model's locator. It then
        // maps each edge hit from getPotentialDoorLocs, in that method's distance order, to its
        // DoorLoc.
        PointGeomFinder<EgressRoom> finder1 = new PointGeomFinder<>(loc1, searchDist, EgressRoom.class);
        md.geomLocation.getLocator().find(finder1.test, finder1.result, options);
        return theUtil.map(getPotentialDoorLocs(finder1.getResults().keySet(), loc1, searchDist, maxEdgeAngle), o -> o.v2);
    }
    
    private static SearchResult doorSearch(DoorLoc doorLoc1, DoorLoc doorLoc2, String name, boolean forceAsExit, double maxEdgeAngle)
    {
        // Builds a door from two point hits. When the result is flagged as an exit, meaning both
        // hits are on the same room and the same edge, the second room is dropped so the door is
        // an exit. The result is never flagged internal.
        DoorSearchResult dg = findBoundaryDoor(doorLoc1.room, doorLoc1.edge, doorLoc1.edget, doorLoc2.room, doorLoc2.edge, doorLoc2.edget, maxEdgeAngle);
        if (dg == null)
            return null;
        
        IEgressOccupiable room2 = dg.isExit ? null : doorLoc2.room;
        EgressDoor door = new EgressDoor(name, forceAsExit, doorLoc1.room, room2, dg.dg);
        return new SearchResult(false, door);
    }
    
    public static DoorSearchResult findDoor(MerlinData md, Point3d e1p1, Point3d e1p2, Point3d e2p1, Point3d e2p2, double maxEdgeAngle, double searchTolerance,
            int options)
    {
        // Runs a corridor search on the four corners. The DoorGeom is created with allowManip
        // true, and the exit flag follows the same room and same edge rule as isExit.
        CorridorUtil.SearchResult result = CorridorUtil.findCorr(md, e1p1, e1p2, e2p1, e2p2, maxEdgeAngle, searchTolerance, options, Predicates.alwaysTrue());
        if (result == null)
        {
            return null;
        }
        
        boolean isExit = isExit(result.room1, result.geom.edge1, result.room2, result.geom.edge2);
        DoorGeom dg = new DoorGeom(result.room1, result.room2, result.geom.edge1, result.geom.edge2, result.geom.boundary, null, true);
        return new DoorSearchResult(dg, isExit);
    }
    
    private static boolean isExit(IEgressOccupiable room1, LineSeg edge1, IEgressOccupiable room2, LineSeg edge2)
    {
        // Edges are compared with LineSeg.equals(edge2, true), and the rooms must be the same
        // object.
        return room1 == room2 && edge1.equals(edge2, true);
    }
    
    public static SearchResult findDoor(MerlinData md, Point3d loc1, Point3d loc2, String name, boolean forceAsExit, double maxEdgeAngle, double searchTolerance,
            int options)
    {
        // Pairs every edge hit near loc1 with every edge hit near loc2, builds a door for each
        // pair and sorts the results into thin and thick lists. Each list is sorted with the point
        // comparator. The best thick door wins only when it strictly ranks ahead of the best thin
        // one, so ties go to the thin door. The result is null when either point has no hit or no
        // pair yields a door.
        double searchDist = searchTolerance;
        
        Collection<DoorLoc> doorLocs1 = findDoorLocs(md, loc1, searchDist, options, maxEdgeAngle);
        if (doorLocs1.isEmpty())
        {
            return null;
        }
        Collection<DoorLoc> doorLocs2 = findDoorLocs(md, loc2, searchDist, options, maxEdgeAngle);
        if (doorLocs2.isEmpty())
        {
            return null;
        }
        
        List<SearchResult> possibleThin = new ArrayList<>(doorLocs1.size() * doorLocs2.size());
        List<SearchResult> possibleThick = new ArrayList<>(doorLocs1.size() * doorLocs2.size());
        for (DoorLoc doorLoc1 : doorLocs1)
        {
            for (DoorLoc doorLoc2 : doorLocs2)
            {
                SearchResult doorSearch = doorSearch(doorLoc1, doorLoc2, name, forceAsExit, maxEdgeAngle);
                if (doorSearch != null && doorSearch.door.isThin())
                {
                    possibleThin.add(doorSearch);
                }
                else if (doorSearch != null && !doorSearch.door.isThin())
                {
                    possibleThick.add(doorSearch);
                }
            }
        }
        
        Collections.sort(possibleThin, getDoorLocComparator(loc1, loc2));
        Collections.sort(possibleThick, getDoorLocComparator(loc1, loc2));
        
        SearchResult bestDoor = null;
        if (!possibleThick.isEmpty() && !possibleThin.isEmpty())
        {
            int comp = getDoorLocComparator(loc1, loc2).compare(possibleThick.get(0), possibleThin.get(0));
            if (comp < 0)
            {
                bestDoor = possibleThick.get(0);
            }
            else
            {
                bestDoor = possibleThin.get(0);
            }
        }
        
        if (possibleThick.isEmpty() && !possibleThin.isEmpty())
        {
            bestDoor = possibleThin.get(0);
        }
        if (!possibleThick.isEmpty() && possibleThin.isEmpty())
        {
            bestDoor = possibleThick.get(0);
        }
        return bestDoor;
    }
    
    private static Comparator<SearchResult> getDoorLocComparator(final Point3d loc1, final Point3d loc2)
    {
        // Ranks door candidates against the two search points. Two thick doors compare first on
        // whether exactly two points lie on their edges, then on cost. A thick and a thin door
        // compare first on how many points touch their edges (more ranks first), then on cost. Two
        // thin doors compare by cost alone.
        return new Comparator<SearchResult>()
        {
            // Labels attached to each cost so that near-equal costs can be separated by door kind.
            private final String EXIT = "EXIT";
            private final String THIN = "THIN";
            private final String THICK = "THICK";
            
            @Override
            public int compare(SearchResult o1, SearchResult o2)
            {
                if (!o1.door.isThin() && !o2.door.isThin())
                {
                    return compareThick(o1, o2);
                }
                else if (!o1.door.isThin() && o2.door.isThin())
                {
                    return compareThickThin(o1, o2);
                }
                else if (o1.door.isThin() && !o2.door.isThin())
                {
                    return -1 * compareThickThin(o2, o1);
                }
                
                Pair<Double, String> cost1 = getCost(o1);
                Pair<Double, String> cost2 = getCost(o2);
                return compare(cost1, cost2);
            }
            
            private int compare(Pair<Double, String> cost1, Pair<Double, String> cost2)
            {
                // Costs within 1e-6 count as tied, and ties then prefer a thin door over an exit
                // and any non-thick door over a thick one. Otherwise Double.compare decides, so
                // the slightly smaller cost still wins. Example: 1.0000001 (EXIT) against
                // 1.0000005 (THIN) is a tie, and the THIN door ranks first.
                int comp = theUtil.compare(cost1.v1, cost2.v1, 1e-6);
                if (comp != 0)
                    return comp;
                
                if (cost1.v2.equals(EXIT) && cost2.v2.equals(THIN))
                {
                    // Prefer thin doors over exits
                    return 1;
                }
                else if (cost2.v2.equals(EXIT) && cost1.v2.equals(THIN))
                {
                    return -1;
                }
                else if (cost1.v2.equals(THICK) && !cost2.v2.equals(THICK))
                {
                    // Prefer thin doors over thick
                    return 1;
                }
                else if (cost2.v2.equals(THICK) && !cost1.v2.equals(THICK))
                {
                    return -1;
                }
                else
                {
                    return Double.compare(cost1.v1, cost2.v1);
                }
            }
            
            private Pair<Double, String> getCost(SearchResult search)
            {
                EgressDoor door = search.door;
                if (door.isThin())
                    return getThinCost(door);
                else
                    return getThickCost(door);
            }
            
            private Pair<Double, String> getThinCost(EgressDoor door)
            {
                // Doubles the best endpoint-matching distance. Example: loc1 exactly on boundary
                // point 0 and loc2 0.1 away from point 1 give a cost of 0.2.
                return new Pair<>(2.0 * getCost(door.d_attachedEdge1, door.d_boundary[0], door.d_boundary[1]), (door.isExit() ? EXIT : THIN));
            }
            
            private Pair<Double, String> getThickCost(EgressDoor door)
            {  
                double cost = 0;
                double multFactor = .5;
                
                // Squared distances from each search point to each attached edge; the 1E-6
                // thresholds below compare these squared values.
                double p1e1 = Inter3D.distSqToNearestPtOnLineSeg(door.d_attachedEdge1.p1, door.d_attachedEdge1.p2, loc1);
                double p1e2 = Inter3D.distSqToNearestPtOnLineSeg(door.d_attachedEdge2.p1, door.d_attachedEdge2.p2, loc1);
                double p2e1 = Inter3D.distSqToNearestPtOnLineSeg(door.d_attachedEdge1.p1, door.d_attachedEdge1.p2, loc2);
                double p2e2 = Inter3D.distSqToNearestPtOnLineSeg(door.d_attachedEdge2.p1, door.d_attachedEdge2.p2, loc2);
                
                // When both points lie on edge1, the cost is 1 plus their squared distances to
                // edge2, times 10, and the same holds with the edges swapped. Otherwise the cost
                // is the endpoint-matching distance summed over both sides, times 0.5, or 20 when
                // no point is near any edge. The factor becomes 2 whenever the points are more
                // than 1.5 times the first side's width apart, or closer than a quarter of the
                // second side's width.
                if (p1e1 + p2e1 < 1E-6)
                {
                    multFactor = 10;
                    cost = 1 + p1e2 + p2e2;
                }
                else if (p1e2 + p2e2 < 1E-6)
                {
                    multFactor = 10f;
                    cost = 1 + p1e1 + p2e1;
                }
                else if (p1e1 > 1E-6 && p2e1 > 1E-6 && p1e2 > 1E-6 && p2e2 > 1E-6)
                {
                    multFactor = 20f;
                }
                
                if (cost == 0)
                {
                    double width1 = door.d_boundary[0].distance(door.d_boundary[1]);
                    double width2 = door.d_boundary[2].distance(door.d_boundary[3]);
                    
                    cost = getCost(door.d_attachedEdge1, door.d_boundary[0], door.d_boundary[1]) + getCost(door.d_attachedEdge2, door.d_boundary[2], door.d_boundary[3]);
                    // Example: side widths 0.5 and 0.8 with the points 1.0 apart; 1.0 > 0.75, so
                    // the factor becomes 2 even if it was set to 20 above.
                    if (loc1.distance(loc2) > 1.5 * width1 || loc1.distance(loc2) < .25 * width2)
                    {
                        multFactor = 2;
                    }
                }
                
                cost *= multFactor;
                
                return new Pair<>(cost, THICK);
            }
            
            private double getCost(LineSeg3D edge, Point3d p1, Point3d p2)
            {
                // Tries both pairings of loc1/loc2 with p1/p2 and keeps the shorter total.
                // Example: loc1=(0,0), loc2=(1,0), p1=(1,0), p2=(0,0) gives 0 through the crossed
                // pairing. The edge argument does not enter the result.
                return Math.min(getDist(loc1, p1) + getDist(loc2, p2), getDist(loc2, p1) + getDist(loc1, p2));
            }
            
            private double getDist(Point3d p1, Point3d p2)
            {
                return p1.distance(p2);
            }
            
            public int compareThickThin(SearchResult thick, SearchResult thin)
            {
                // Negating Integer.compare puts the door whose edges touch more of the search
                // points first.
                int comp = -1 * Integer.compare(countPointsThick(thick.door), countPointsThin(thin.door));
                if (comp != 0)
                    return comp;
                
                return compare(getCost(thick), getCost(thin));
            }
            
            public int compareThick(SearchResult d1, SearchResult d2)
            {
                int pointsD1 = countPointsThick(d1.door);
                int pointsD2 = countPointsThick(d2.door);
                
                // A thick door with one search point on each attached edge outranks one without,
                // whatever their costs.
                if (pointsD1 == 2 && pointsD2 != 2)
                    return -1;
                if (pointsD1 != 2 && pointsD2 == 2)
                    return 1;
                
                return compare(getCost(d1), getCost(d2));
            }
            
            private int countPointsThin(EgressDoor door)
            {
                // For now only count how many points touch because maybe one side of
                // a thick door could be walkable
                return sharedPoint(door.d_attachedEdge1, loc1) + sharedPoint(door.d_attachedEdge1, loc2);
            }
            
            private int countPointsThick(EgressDoor door)
            {
                // Counts at most 2. If loc1 is on edge1, it adds whether loc2 is on edge2;
                // otherwise it checks loc2 on edge1 and then loc1 on edge2. So 2 means one point
                // on each edge. Both points on edge1 count 1, and points lying only on edge2 count
                // 0.
                int pointsOnD1 = 0;
                pointsOnD1 += sharedPoint(door.d_attachedEdge1, loc1);
                if (pointsOnD1 == 1)
                {
                    pointsOnD1 += sharedPoint(door.d_attachedEdge2, loc2);
                }
                else
                {
                    pointsOnD1 += sharedPoint(door.d_attachedEdge1, loc2);
                    if (pointsOnD1 == 1)
                    {
                        pointsOnD1 += sharedPoint(door.d_attachedEdge2, loc1);
                    }
                }
                return pointsOnD1;
            }
            
            private int sharedPoint(LineSeg3D seg, Point3d pt)
            {
                // A squared distance below 1E-12 means the point is within 1e-6 of the segment.
                if (Inter3D.distSqToNearestPtOnLineSeg(seg.p1, seg.p2, pt) < 1E-12)
                {
                    return 1;
                }
                return 0;
            }
        };
    }
    
    /**
     * Tries to find a door at a specific location
     * 
     * @param md
     * @param location
     * @param name
     * @param minWidth in meters
     * @param maxWidth in meters
     * @param minDepth in meters
     * @param maxDepth in meters
     * @param maxEdgeAngle in radians
     * 
     * @return the found door, or null if there is none
     */
    public static SearchResult findDoor(MerlinData md, Point3d location, String name, boolean forceAsExit, double minWidth, double maxWidth, double minDepth,
            double maxDepth, double maxEdgeAngle, int options)
    {
        // The reach is half the maximum depth plus 1e-6, so a point exactly on an edge is within
        // range even with maxDepth 0. Example: maxDepth 2 searches 1.000001.
        double searchDist = (maxDepth * 0.5) + 1e-6;
        PointGeomFinder<EgressRoom> finder = new PointGeomFinder<>(location, searchDist, EgressRoom.class);
        md.geomLocation.getLocator().find(finder.test, finder.result, options);
        
        if (finder.getResults().isEmpty())
        {
            return null;
        }
        
        // Unfortunatelly, this prefers potential thick doors over a potential thin door -- this
        // should be change to reflect it in findDoor-method
        List<Pair<DoorDist, DoorLoc>> doorLocs = getPotentialDoorLocs(finder.getResults().keySet(), location, searchDist, maxEdgeAngle);
        
        // FIRST: Try basic square doors
        for (Pair<DoorDist, DoorLoc> entry : doorLocs)
        {
            // Hits are sorted by distance, so the first hit farther than 1e-6 ends the on-edge
            // pass; the third pass then takes the remaining hits.
            if (entry.v1.d_dist > 1e-6)
                break;
            
            DoorLoc doorLoc = entry.v2;
            SearchResult result = findDoor(md, doorLoc.room, doorLoc.edge, doorLoc.edget, name, forceAsExit, minWidth, maxWidth, minDepth, maxDepth, maxEdgeAngle,
                    options);
            if (result != null)
                return result;
        }
        
        // SECOND: Try internal doors
        for (EgressRoom room : finder.getResults().keySet())
        {
            EgressDoor door = findInternalDoor(name, room, location, minWidth, maxWidth, minDepth, maxDepth);
            if (door != null)
            {
                return new SearchResult(true, door);
            }
        }
        
        // THIRD: Try irregular doors -- i.e. t-shaped doors
        for (Pair<DoorDist, DoorLoc> entry : doorLocs)
        {
            if (entry.v1.d_dist <= 1e-6)
                continue;
            
            DoorLoc doorLoc = entry.v2;
            SearchResult result = findDoor(md, doorLoc.room, doorLoc.edge, doorLoc.edget, name, forceAsExit, minWidth, maxWidth, minDepth, maxDepth, maxEdgeAngle,
                    options);
            if (result != null)
                return result;
        }
        
        return null;
    }
    
    /**
     * Without forceAsExit, it first tries a door spanning to another room's edge. If that fails
     * and minDepth is zero, it falls back to a thin door on this edge alone, which is an exit. The
     * fallback's span starts at edgeT and runs maxWidth along the edge, passed through
     * Geometry.getEdgeSegment with bounds 0..1 and minWidth. Example: edge length 10, edgeT 0.2,
     * maxWidth 1 give t 0.2 to 0.3 before that call.
     */
    public static SearchResult findDoor(MerlinData md, IEgressOccupiable room, LineSeg edge, double edgeT, String name, boolean forceAsExit, double minWidth,
            double maxWidth, double minDepth, double maxDepth, double maxEdgeAngle, int options)
    {
        EgressDoor door = null;
        if (!forceAsExit)
        {
            door = findBoundaryDoor(md, name, room, edge, edgeT, minWidth, maxWidth, minDepth, maxDepth, maxEdgeAngle, options);
        }
        
        if (door == null && minDepth == 0)
        {
            // Fall back to a thin door on the edge itself
            double widtht = maxWidth / edge.length();
            StrutUtil.StrutParam doorParams = StrutUtil.toStrutParam(edge, Geometry.getEdgeSegment(edge, edgeT, edgeT + widtht, 0, 1, minWidth, true));
            if (doorParams != null)
            {
                LineSeg3D ls = convert(edge);
                Point3d[] boundary = StrutUtil.calcStrutBoundary(convert(ls), doorParams);
                door = new EgressDoor(name, forceAsExit, room, null, ls, ls, boundary);
            }
        }
        
        return door != null ? new SearchResult(false, door) : null;
    }
    
    public static Object[] getPotentialDoorLoc(IEgressOccupiable room, Point3d loc, double distTol, double maxEdgeAngle)
    {
        // Returns {edge, t} of the nearest hit on a single room, or null when the room has none.
        Collection<DoorLoc> doorLocs = theUtil.map(getPotentialDoorLocs(Arrays.asList(new IEgressOccupiable[] { room }), loc, distTol, maxEdgeAngle), o -> o.v2);
        if (doorLocs.isEmpty())
            return null;
        
        DoorLoc doorLoc = doorLocs.iterator().next();
        return new Object[] { doorLoc.edge, doorLoc.edget };
    }
    
    public static List<Pair<DoorDist, DoorLoc>> getPotentialDoorLocs(Collection<? extends IEgressOccupiable> rooms, Point3d loc, double distTol, double maxAngle)
    {
        // For every room it walks the edges of the flattened local geometry. Degenerate edges
        // (endpoints within 1e-6) and edges tilted more than maxAngle from the z=0 plane are
        // skipped. The location is projected onto each edge's line, and parameters that
        // clampTIfValid turns into NaN are dropped. A hit is kept when its distance is below
        // distTol, and hits are sorted by DoorDist.
        List<Pair<DoorDist, DoorLoc>> locs = new ArrayList<>();
        for (IEgressOccupiable room : rooms)
        {
            IGeom geom = room.getGeom().flatten().getLocalGeom();
            for (LineSeg edge1 : GeomUtil.convertToLineSegs(0.0, geom))
            {
                if (edge1.p1.epsilonEquals(edge1.p2, 1e-6))
                    continue;
                
                Vector3d edgeDir = edge1.getTangent(0, ICurve.Orient.POSITIVE, false);
                double zplaneAngle = Util3D.angleWithPlane(s_doorPlane, edgeDir, 1e-6);
                if (theUtil.gt(zplaneAngle, maxAngle, 1e-6))
                    continue;
                
                double t = Inter3D.nearestTOnLine(edge1.p1, edgeDir, loc);
                t = Util.clampTIfValid(t, 0, 1, 1e-6);
                if (Double.isNaN(t))
                    continue;
                
                // Example: edge (0,0,0)->(1,0,0) and location (0.5,0.0000005,0) give t = 0.5 and
                // distance 5e-7, a hit for distTol 1e-6.
                double dist = Util3D.linePoint(edge1.p1, edgeDir, t).distance(loc);
                if (dist < distTol)
                {
                    locs.add(new Pair<>(new DoorDist(dist, edge1), new DoorLoc(room, edge1, t)));
                }
            }
        }
        
        Collections.sort(locs, (o1, o2) -> o1.v1.compareTo(o2.v1));
        return locs;
    }
    
    public static EgressDoor findInternalDoor(String name, IEgressOccupiable room, Point3d location, double minWidth, double maxWidth, double minDepth,
            double maxDepth)
    {
        // Squared reach for the candidate edges. Example: maxDepth 0.5 and maxWidth 1.2 give 0.25
        // + 1.44 = 1.69, that is a distance of 1.3.
        double searchRadiusSq = maxDepth * maxDepth + maxWidth * maxWidth;
        // Looks for an opening inside one room: two parallel room edges near the location, a set
        // distance apart, whose overlap contains it. The gap between them is the width, and their
        // overlap along edge1 is the depth. Both sides of the result are the room itself, and its
        // attached edges are the two lines crossing the gap.
        if (!room.isWalkable(location))
            return null;
        
        IGeom rgeom = room.getGeom().flatten().getLocalGeom();
        List<LineSeg> edges = GeomUtil.convertToLineSegs(0.0, rgeom);
        for (int m = 0; m < edges.size(); ++m)
        {
            LineSeg edge1 = edges.get(m);
            double dist = Inter3D.nearestPointOnLineSeg(edge1.p1, edge1.p2, location).distanceSquared(location);
            if (theUtil.gt(dist, searchRadiusSq, 1e-6))
                continue;
            
            Vector3d edge1Dir = edge1.getTangent(0, ICurve.Orient.POSITIVE, false);
            Vector3d edge1DirN = Util3D.normalize(edge1Dir);
            for (int n = m + 1; n < edges.size(); ++n)
            {
                LineSeg edge2 = edges.get(n);
                double dist2 = Inter3D.nearestPointOnLineSeg(edge2.p1, edge2.p2, location).distanceSquared(location);
                if (theUtil.gt(dist2, searchRadiusSq, 1e-6))
                    continue;
                
                // Only parallel edges facing each other can bound a door
                Vector3d edge2Dir = edge2.getTangent(0, ICurve.Orient.POSITIVE, false);
                if (!Util3D.testParallel(edge1Dir, edge2Dir, 1e-6))
                    continue;
                
                // The vector between the edges' start points is crossed with edge1's direction. It
                // must point along +z within 1e-6, which accepts edge2 on only one side of edge1
                // and rejects each pair from one of its two orders.
                Vector3d sideVec = Util3D.vectorN(edge2.p1, edge1.p1);
                sideVec.cross(sideVec, edge1DirN);
                if (!Util3D.testSameDir(sideVec, s_doorPlane.getNormal(), 1e-6))
                    continue;
                
                double width = Inter3D.nearestPointOnLine(edge1.p1, edge1Dir, edge2.p1).distance(edge2.p1);
                if (!Util.checkRange(minWidth, maxWidth, width, 1e-6))
                    continue;
                
                // Projects edge2's endpoints onto edge1 and orders the two parameters with
                // Util.rectify. Pairs whose projection lies wholly at or past t=1, or at or before
                // t=0, within 1e-6 do not overlap and are skipped.
                double t1 = Inter3D.nearestTOnLineSeg(edge1.p1, edge1.p2, edge2.p1);
                double t2 = Inter3D.nearestTOnLineSeg(edge1.p1, edge1.p2, edge2.p2);
                double[] t = Util.rectify(new double[] { t1, t2 });
                if (theUtil.ge(t[0], 1, 1e-6) || theUtil.le0(t[1], 1e-6))
                    continue;
                
                Point3d p1 = edge1.evaluate(t[0]);
                Point3d p2 = edge1.evaluate(t[1]);
                Point3d p1a = Inter3D.nearestPointOnLineSeg(edge2.p1, edge2.p2, p1);
                Point3d p2a = Inter3D.nearestPointOnLineSeg(edge2.p1, edge2.p2, p2);
                double depth = p1.distance(p2);
                // The quad p1,p1a,p2a,p2 must contain the location and have its depth in range. No
                // room edge may cross the two gap-crossing lines inside them.
                if (Util.checkRange(minDepth, maxDepth, depth, 1e-6) && Inter3D.pointInPoly(1e-6, location, new Point3d[] { p1, p1a, p2a, p2 })
                        && !linesIntersectBoundary(room, p1, p1a, p2, p2a, edge1, edge2))
                {
                    LineSeg3D newEdge1 = new LineSeg3D(p1, p1a);
                    LineSeg3D newEdge2 = new LineSeg3D(p2, p2a);
                    Point3d[] boundary = new Point3d[] { p1, p1a, p2a, p2 };
                    return new EgressDoor(name, false, room, room, newEdge1, newEdge2, boundary);
                }
            }
        }
        
        return null;
    }
    
    private static boolean linesIntersectBoundary(IEgressOccupiable comp, Point3d l1a, Point3d l1b, Point3d l2a, Point3d l2b, LineSeg... exclusions)
    {
        // Returns true when a room edge meets either line with isect[0] not within 1e-6 of 0 or 1,
        // and isect[1] strictly between 1e-6 and 0.999999. Meeting only at an endpoint does not
        // count.
        for (LineSeg parm : GeomUtil.convertToLineSegs(0.0, comp.getGeom().flatten().getLocalGeom()))
        {
            for (LineSeg excl : exclusions)
            {
                if (parm.equals(excl, false))
                {
                }
            }
            
            double[] isect = Inter3D.getLineSegLineSegIntersection(parm.p1, parm.p2, l1a, l1b, 1e-6, 1e-6);
            if (isect != null && !theUtil.eq0(isect[0], 1e-6) && !theUtil.eq(isect[0], 1, 1e-6) && isect[1] > 1e-6 && isect[1] < 0.999999)
                return true;
            
            isect = Inter3D.getLineSegLineSegIntersection(parm.p1, parm.p2, l2a, l2b, 1e-6, 1e-6);
            if (isect != null && !theUtil.eq0(isect[0], 1e-6) && !theUtil.eq(isect[0], 1, 1e-6) && isect[1] > 1e-6 && isect[1] < 0.999999)
                return true;
        }
        return false;
    }
    
    public static EgressDoor findBoundaryDoor(MerlinData md, String name, IEgressOccupiable room, LineSeg edge1, double loct, double minWidth, double maxWidth,
            double minDepth, double maxDepth, double maxEdgeAngle, int options)
    {
        // Builds candidate doors from this edge to the edges of nearby rooms, and returns null
        // without a model. The door starts at loct and runs maxWidth along edge1, passed through
        // getEdgeSegment with minWidth; midt1 is the centre of the resulting span. Example: edge
        // length 5, loct 0.2, maxWidth 1 give loct2 = 0.4.
        if (md == null)
        {
            return null;
        }
        
        Vector3d edgeDirN = edge1.getTangent(0, ICurve.Orient.POSITIVE, true);
        Point3d loc = Util3D.linesegPoint(edge1.p1, edge1.p2, loct);
        // Rooms are gathered within maxDepth across the edge, in the plane, around the point at
        // loct; see findTouchingRooms.
        Collection<? extends IEgressOccupiable> potentialRooms = findTouchingRooms(md, loc, edge1, maxDepth, options);
        
        List<Pair<Double, DoorGeom>> doors = new ArrayList<>();
        
        double loct2 = loct + (maxWidth / edge1.length());
        double[] seg1 = Geometry.getEdgeSegment(edge1, loct, loct2, 0, 1, minWidth, true);
        if (seg1 == null)
            return null;
        double midt1 = (seg1[0] + seg1[1]) * 0.5;
        
        Vector3d e1dir = edge1.getTangent(0, ICurve.Orient.POSITIVE, false);
        for (IEgressOccupiable room2 : potentialRooms)
        {
            IGeom geom = room2.getGeom().flatten().getLocalGeom();
            for (LineSeg edge2 : GeomUtil.convertToLineSegs(0.0, geom))
            {
                // Skips the same edge of the same room, and edges whose squared length is within
                // 1e-9 of zero.
                if (room == room2 && edge1.equals(edge2, true) || theUtil.eq0(edge2.lengthSq(), 1e-9))
                    continue;
                
                double angle = Util3D.lineAngle(edgeDirN, edge2.getTangent(0, ICurve.Orient.POSITIVE, true));
                if (angle > maxEdgeAngle)
                {
                    continue;
                }
                
                // StrutUtil must accept the span as a door between the two edges before a boundary
                // centred on midt1, limited to maxWidth, is built.
                StrutUtil.StrutParam doorParams = StrutUtil.calcStrutParam(edge1, edge2, loct, loct2, minWidth, true);
                if (doorParams == null)
                {
                    continue;
                }
                
                Point3d[] doorBound = StrutUtil.calcStrutBoundary(edge1, edge2, midt1, maxWidth);
                if (doorBound == null)
                    continue;
                
                double width1 = doorBound[0].distance(doorBound[1]);
                if (theUtil.lt(width1, minWidth, 1e-6))
                    continue;
                
                double edgeDist = 0;
                if (doorBound.length == 4)
                {
                    double width2 = doorBound[2].distance(doorBound[3]);
                    if (theUtil.lt(width2, minWidth, 1e-6))
                        continue;
                    
                    // For a thick candidate, the depth is the larger distance from edge1's line to
                    // the two far-side points (squared distances, then the square root). It must
                    // lie in [minDepth, maxDepth], and each side must be at least minWidth.
                    edgeDist = Math.max(Inter3D.distSqToNearestPtOnLine(edge1.p1, e1dir, doorBound[2]), Inter3D.distSqToNearestPtOnLine(edge1.p1, e1dir, doorBound[3]));
                    edgeDist = Math.sqrt(edgeDist);
                    if (!Util.checkRange(minDepth, maxDepth, edgeDist, 1e-6))
                        continue;
                }
                
                DoorGeom dg = new DoorGeom(room, room2, edge1, edge2, doorBound, null, false);
                doors.add(new Pair<>(edgeDist, dg));
            }
        }
        
        // Prefer doors where the point is within the door,
        // then doors with the smaller depth
        Collections.sort(doors, (o1, o2) ->
        {
            boolean inDoor1 = pointInDoor(loc, o1.v2);
            boolean inDoor2 = pointInDoor(loc, o2.v2);
            if (inDoor1 && !inDoor2)
            {
                return -1;
            }
            if (!inDoor1 && inDoor2)
            {
                return 1;
            }
            else
            {
                return o1.v1.compareTo(o2.v1);
            }
        });
        
        // The first candidate in sorted order whose shape does not overlap either room's model
        // becomes the door. If every candidate overlaps, the first-ranked one is used below.
        Optional<EgressDoor> result = doors.stream().map(pair -> pair.v2).
                // prefer doors that do not overlap their rooms
                filter(door -> !doorOverlapsRooms(door, door.d_room1, door.d_room2)).
                findFirst().map(dg -> new EgressDoor(name, false, dg.d_room1, dg.d_room2, dg));
        if (result.isPresent())
        {
            return result.get();
        }
        
        if (!doors.isEmpty())
        {
            // Pick a reasonable door -- why do we get these?
            DoorGeom door = doors.iterator().next().v2;
            return new EgressDoor(name, false, door.d_room1, door.d_room2, door);
        }
        
        return null;
    }
    
    private static boolean pointInDoor(Point3d p, DoorGeom dg)
    {
        // A thin door needs the point to project onto its attached edge between the two boundary
        // endpoints. A thick door is tested in x and y only, as triangles 0-1-2 and 0-2-3, so
        // height and non-planarity are ignored.
        if (dg.d_boundary.length == 2)
        {
            // Should we also test on perpedicular line?
            return isBetweenEndpoints(dg.d_attachedEdge1, dg.d_boundary[0], dg.d_boundary[1], p);
        }
        
        final ToDoubleFunction<Point3d> x = p3d -> p3d.x;
        final ToDoubleFunction<Point3d> y = p3d -> p3d.y;
        
        return Inter2D.pointInConvexPoly(1e-6, x, y, p.x, p.y, new Point3d[] { dg.d_boundary[0], dg.d_boundary[1], dg.d_boundary[2] })
                || Inter2D.pointInConvexPoly(1e-6, x, y, p.x, p.y, new Point3d[] { dg.d_boundary[0], dg.d_boundary[2], dg.d_boundary[3] });
    }
    
    private static boolean isBetweenEndpoints(LineSeg edge, Point3d p1e, Point3d p2e, Point3d p)
    {
        // Both endpoints are expressed as parameters on the edge's line and swapped into order
        // when reversed, so the range test works with either boundary direction.
        Vector3d edir = edge.getTangent(0, ICurve.Orient.POSITIVE, false);
        double neart = Inter3D.nearestTOnLine(edge.p1, edir, p);
        if (Double.isNaN(Util.clampTIfValid(neart, 0, 1, 1e-6)))
        {
            return false;
        }
        
        double t1e = Util3D.tOnLine(edge.p1, edir, p1e);
        double t2e = Util3D.tOnLine(edge.p1, edir, p2e);
        if (t2e < t1e)
        {
            double t = t2e;
            t2e = t1e;
            t1e = t;
        }
        
        return !Double.isNaN(Util.clampTIfValid(neart, t1e, t2e, 1e-6));
    }
    
    private static String format(LineSeg ls)
    {
        return String.format("LineSeg: %s -> %s", ls.p1, ls.p2);
    }
    
    private static DoorSearchResult findBoundaryDoor(IEgressOccupiable room1, LineSeg edge1, double t1e1, IEgressOccupiable room2, LineSeg edge2, double t2e2,
            double maxEdgeAngle)
    {
        // Turns one hit parameter on each edge into matched spans. Each hit is carried to the
        // other edge with StrutUtil.getCorrespondingT, giving [t1e1,t2e1] on edge1 and [t1e2,t2e2]
        // on edge2, and all four are clamped to [0,1]. The result is null when either hit has no
        // counterpart.
        Point3d p2e2 = edge2.evaluate(t2e2);
        double t2e1 = StrutUtil.getCorrespondingT(edge2, edge1, p2e2);
        if (Double.isNaN(t2e1))
        {
            // No use
            return null;
        }
        
        Point3d p1e1 = edge1.evaluate(t1e1);
        double t1e2 = StrutUtil.getCorrespondingT(edge1, edge2, p1e1);
        if (Double.isNaN(t1e2))
        {
            // No use
            return null;
        }
        
        // Clamp the t's onto the edges
        t1e1 = Util.clampT(t1e1, 0, 1);
        t2e1 = Util.clampT(t2e1, 0, 1);
        
        t1e2 = Util.clampT(t1e2, 0, 1);
        t2e2 = Util.clampT(t2e2, 0, 1);
        
        double width1 = (t2e1 - t1e1) * edge1.length();
        double width2 = (t2e2 - t1e2) * edge2.length();
        
        // The longer span is shortened at one end to the shorter one's world length: t1e2 moves
        // when edge2's span is longer, and t2e1 when edge1's is. Example: widths 2 and 3 with
        // edge2 of length 10 shift t1e2 by +0.1, leaving width 2 on both sides.
        if (Math.abs(width1) <= Math.abs(width2))
        {
            double diff = (Math.signum(width2) * (Math.abs(width2) - Math.abs(width1)));
            t1e2 = t1e2 + (diff / edge2.length());
        }
        else
        {
            double diff = (Math.signum(width1) * (Math.abs(width1) - Math.abs(width2)));
            t2e1 = t2e1 - (diff / edge1.length());
        }
        
        return findBoundaryDoor(room1, edge1, t1e1, t2e1, room2, edge2, t1e2, t2e2, maxEdgeAngle);
    }
    
    private static DoorSearchResult findBoundaryDoor(IEgressOccupiable room1, LineSeg edge1, double t1e1, double t2e1, IEgressOccupiable room2, LineSeg edge2,
            double maxDoorWidth, double maxEdgeAngle)
    {
        // CorridorUtil shapes the door from a span on edge1 only, limited by maxDoorWidth. The
        // exit flag uses the same room and same edge rule as isExit.
        EgressCorridor.CorridorGeom cg = CorridorUtil.findBoundaryCorr(room1, edge1, t1e1, t2e1, room2, edge2, null, null, maxDoorWidth, maxEdgeAngle, true);
        if (cg == null)
        {
            return null;
        }
        
        Point3d[] doorBound = cg.boundary;
        boolean isExit = isExit(room1, edge1, room2, edge2);
        DoorGeom door = new DoorGeom(room1, room2, edge1, edge2, doorBound, null, false);
        
        return new DoorSearchResult(door, isExit);
    }
    
    private static DoorSearchResult findBoundaryDoor(IEgressOccupiable room1, LineSeg edge1, double t1e1, double t2e1, IEgressOccupiable room2, LineSeg edge2,
            double t1e2, double t2e2, double maxEdgeAngle)
    {
        // Rejects edge pairs more than maxEdgeAngle apart. StrutUtil then builds the boundary from
        // explicit spans on both edges, and the result is null when it cannot.
        Vector3d edgeDirN1 = edge1.getTangent(0, ICurve.Orient.POSITIVE, true);
        Vector3d edgeDirN2 = edge2.getTangent(0, ICurve.Orient.POSITIVE, true);
        double angle = Util3D.lineAngle(edgeDirN1, edgeDirN2);
        if (angle > maxEdgeAngle)
        {
            return null;
        }
        
        Point3d[] doorBound = StrutUtil.calcStrutBoundaryFull(edge1, edge2, t1e1, t2e1, t1e2, t2e2);
        if (doorBound == null)
        {
            return null;
        }
        
        boolean isExit = isExit(room1, edge1, room2, edge2);
        DoorGeom door = new DoorGeom(room1, room2, edge1, edge2, doorBound, null, false);
        return new DoorSearchResult(door, isExit);
    }
    
    private static boolean doorOverlapsRooms(DoorGeom door, IEgressOccupiable room1, IEgressOccupiable room2)
    {
        if (doorOverlapsRoom(door, room1))
            return true;
        // When both sides are the same room, it is tested only once.
        if (room2 != room1 && doorOverlapsRoom(door, room2))
            return true;
        return false;
    }
    
    private static boolean doorOverlapsRoom(DoorGeom door, IEgressOccupiable room)
    {
        if (room == null)
            return false;
        
        // A door whose model has no faces, as a thin door's segment gives, never overlaps.
        Model shape = door.asModel();
        if (shape.getFaces().isEmpty())
            return false;
        
        // Tag the door faces so they can be recognized after merging with the room
        shape = shape.clone();
        // The copied door faces are tagged with group Integer.MAX_VALUE and merged into a copy of
        // the room model, so the room's own model is unchanged. Any merged face carrying that tag
        // and at least one other group counts as an overlap.
        int[] id = new int[] { Integer.MAX_VALUE };
        for (Face face : shape.getFaces())
        {
            face.groups = id;
        }
        
        Model roomGeom = room.getModel().clone();
        roomGeom.merge(shape);
        for (Face face : roomGeom.getFaces())
        {
            if (face.partOfGroup(Integer.MAX_VALUE) && face.groups.length > 1)
                return true;
        }
        return false;
    }
    
    private static Collection<? extends IEgressOccupiable> findTouchingRooms(MerlinData md, Point3d searchLoc, LineSeg edge, double searchDist, int options)
    {
        // An identity set lists each room once, in the order the locator reports it.
        Set<EgressRoom> potentialRooms = new LinkedIdentityHashSet();
        Vector3d edgeDirN = edge.getTangent(0, ICurve.Orient.POSITIVE, true);
        // The box extends searchDist + 1e-6 both ways along the in-plane perpendicular of the edge
        // (edge direction × +z) and is padded by 0.001 on every axis. Example: an edge along x
        // with searchDist 0.5 gives y ±0.501001 around searchLoc, and x and z ±0.001.
        Vector3d searchTan = Util3D.cross(edgeDirN, s_doorPlane.getNormal());
        searchTan.normalize();
        Vector3d searchAdder = Util3D.scale(searchTan, searchDist + 1e-6);
        Point3d searchL1 = Util3D.sub(searchLoc, searchAdder);
        Point3d searchL2 = Util3D.add(searchLoc, searchAdder);
        Rectifier.rectify(searchL1, searchL2);
        searchL1.x -= 0.001;
        searchL2.x += 0.001;
        searchL1.y -= 0.001;
        searchL2.y += 0.001;
        searchL1.z -= 0.001;
        searchL2.z += 0.001;
        AABox searchBox = new AABox(searchL1, searchL2);
        Box3d box = new Box3d(searchBox);
        md.geomLocation.getLocator().find((ITest) box, new CollResult(potentialRooms, EgressRoom.class), options);
        return potentialRooms;
    }
    
    /**
     * Marks as internal the results from findInternalDoor; every other search in this class sets
     * internal to false.
     */
    public static class SearchResult
    {
        public final boolean internal;
        public final EgressDoor door;
        
        public SearchResult(boolean internal, EgressDoor door)
        {
            this.internal = internal;
            this.door = door;
        }
        
    }
    
    public static class DoorSearchResult
    {
        public final DoorGeom dg;
        public final boolean isExit;
        
        public DoorSearchResult(DoorGeom dg, boolean isExit)
        {
            this.dg = dg;
            this.isExit = isExit;
        }
        
        /**
         * An exit result drops room2, so the door built from it has a null second side.
         */
        public EgressDoor toDoor(String name, boolean forceAsExit)
        {
            IEgressOccupiable comp2 = isExit ? null : dg.d_room2;
            return new EgressDoor(name, forceAsExit, dg.d_room1, comp2, dg);
        }
    }
    
    /**
     * Geometry of a door as handed to the scene graph and to manipulation: both rooms, attached
     * edges, boundary, one-way vector and whether handles are offered. Display and picking
     * geometry are built lazily from the boundary and cached, one version for display and one for
     * selection. Operations that change the shape return new instances.
     */
    public static class DoorGeom implements IGeom, IManipulatable
    {
        private static final long serialVersionUID = -9101075844276383823L;
        public final IEgressOccupiable d_room1;
        public final IEgressOccupiable d_room2;
        public final LineSeg d_attachedEdge1;
        public final LineSeg d_attachedEdge2;
        public final boolean d_allowManip;
        public final Vector2d d_dirVec;
        public final Point3d[] d_boundary;
        private CachedValue<IGeom> d_geom = new CachedValue<>();
        private CachedValue<IGeom> d_selectableGeom = new CachedValue<>();
        
        public DoorGeom(IEgressOccupiable room1, IEgressOccupiable room2, LineSeg edge1, LineSeg edge2, Point3d[] boundary, Vector2d dirVec, boolean allowManip)
        {
            d_room1 = room1;
            d_room2 = room2;
            d_attachedEdge1 = edge1;
            d_attachedEdge2 = edge2;
            d_boundary = boundary;
            d_dirVec = dirVec;
            d_allowManip = allowManip;
        }
        
        private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException
        {
            d_geom = new CachedValue<>();
            d_selectableGeom = new CachedValue<>();
            is.defaultReadObject();
        }
        
        public DoorGeom setDirection(Vector2d dirVec)
        {
            // Re-expresses dirVec relative to this geometry's door axis, the same axis used by the
            // outer adjustForDoor. It returns this when the result equals the stored vector, and
            // otherwise a copy carrying the new vector; null clears it.
            Vector2d vec = null;
            if (dirVec != null)
            {
                Point3d[] boundary = getBoundary();
                LineSeg doorDir = boundary.length == 2 ? new LineSeg(boundary[0], boundary[1])
                        : new LineSeg(Util3D.getMidPoint(boundary[0], boundary[3]), Util3D.getMidPoint(boundary[1], boundary[2]));
                vec = EgressDoorDir.adjustForDoor(dirVec, doorDir);
            }
            
            if (Objects.equals(vec, d_dirVec))
                return this;
            
            return new DoorGeom(d_room1, d_room2, d_attachedEdge1, d_attachedEdge2, d_boundary, vec, d_allowManip);
        }
        
        public boolean isValid()
        {
            return getBoundary() != null;
        }
        
        public boolean isThin()
        {
            return getBoundary().length == 2;
        }
        
        public boolean isAxisAlignedBlock(TransformInfo parentXform)
        {
            return false;
        }
        
        @Override
        public boolean isShell()
        {
            return true;
        }
        
        @Override
        public IGeom optimize(IPointOptimizer pointOptimizer)
        {
            // Snaps the edges and boundary points onto existing shared points. When the snapped
            // boundary equals the old one by value, the old array is kept. this is returned only
            // when both edges come back as the same objects and the boundary is unchanged.
            LineSeg e1 = d_attachedEdge1.optimize(pointOptimizer);
            LineSeg e2 = d_attachedEdge2.optimize(pointOptimizer);
            Point3d[] boundary = new Point3d[d_boundary.length];
            for (int m = 0; m < d_boundary.length; ++m)
            {
                boundary[m] = (Point3d) pointOptimizer.getExisting(d_boundary[m]);
            }
            boolean bEquals = Arrays.equals(boundary, d_boundary);
            if (bEquals)
                boundary = d_boundary;
            
            if (e1 == d_attachedEdge1 && e2 == d_attachedEdge2 && bEquals)
            {
                return this;
            }
            return new DoorGeom(d_room1, d_room2, e1, e2, boundary, d_dirVec, d_allowManip);
        }
        
        @Override
        public int getNumPrims(int types)
        {
            return getGeom(false).getNumPrims(types);
        }
        
        @Override
        public Iterator<Byte> iteratePrimTypes(int offset)
        {
            return getGeom(false).iteratePrimTypes(offset);
        }
        
        public boolean canExplode()
        {
            return true;
        }
        
        public Collection<IGeom> explode(Collection<IGeom> prims)
        {
            prims.add(getGeom(false));
            return prims;
        }
        
        @Override
        public AABox getBoundingBox(AABox aabb)
        {
            return getGeom(false).getBoundingBox(aabb);
        }
        
        public IDOF getDOF()
        {
            // Strut will be deleted if it cant satisfy its overlap area
            // requirement
            return IDOF.INVERTIBLE;
        }
        
        public IDOF getRetainingDOF()
        {
            return IDOF.INVERTIBLE;
        }
        
        @Override
        public IGeom transform(TransformInfo ti, int options)
        {
            // Transforms the edges, the boundary and the one-way vector. It then rebuilds the
            // boundary on the moved edges from each moved point's parameter, so the door stays
            // attached. A thin door uses both of its points against both edges; a thick door uses
            // points 0-1 on edge1 and 2-3 on edge2. A failed rebuild gives EmptyGeom, and the
            // rooms are not carried into the result.
            if (ti.isIdentity())
            {
                return this;
            }
            
            Matrix4d xform = ti.getMatrix();
            LineSeg e1 = new LineSeg(Util3D.xform(xform, d_attachedEdge1.p1), Util3D.xform(xform, d_attachedEdge1.p2));
            LineSeg e2 = new LineSeg(Util3D.xform(xform, d_attachedEdge2.p1), Util3D.xform(xform, d_attachedEdge2.p2));
            
            Vector2d newOWVec = (d_dirVec != null) ? merlin.geom.GeomUtil.to2d(Util3D.xform(xform, merlin.geom.GeomUtil.to3d(d_dirVec, false)), true) : null;
            
            Point3d[] boundary = new Point3d[d_boundary.length];
            for (int m = 0; m < d_boundary.length; ++m)
            {
                boundary[m] = Util3D.xform(xform, d_boundary[m]);
            }
            
            LineSeg fe1 = e1, fe2 = e2;
            ToDoubleFunction<Point3d> e1t = p -> Util3D.tOnLineSeg(fe1.p1, fe1.p2, p);
            ToDoubleFunction<Point3d> e2t = p -> Util3D.tOnLineSeg(fe2.p1, fe2.p2, p);
            
            if (boundary.length == 2)
            {
                boundary = StrutUtil.calcStrutBoundaryFull(e1, e2, e1t.applyAsDouble(boundary[0]), e1t.applyAsDouble(boundary[1]), e2t.applyAsDouble(boundary[0]),
                        e2t.applyAsDouble(boundary[1]));
            }
            else
            {
                boundary = StrutUtil.calcStrutBoundaryFull(e1, e2, e1t.applyAsDouble(boundary[0]), e1t.applyAsDouble(boundary[1]), e2t.applyAsDouble(boundary[2]),
                        e2t.applyAsDouble(boundary[3]));
            }
            
            if (boundary == null)
            {
                return EmptyGeom.INSTANCE;
            }
            
            if (boundary.length > 2)
            {
                // attached edges need to be still colinear, so we only check
                // the orientation of the boundary
                Vector3d v1 = Util3D.vector(boundary[0], boundary[1]);
                // When the quad's normal points below the z=0 plane, as after a mirroring
                // transform, both edges and the boundary are reversed so the winding faces +z
                // again.
                Vector3d v2 = Util3D.vector(boundary[0], boundary[2]);
                Vector3d normal = Util3D.cross(v1, v2);
                normal.normalize();
                double zdot = normal.dot(s_zDir);
                if (theUtil.lt0(zdot, 1e-6))
                {
                    e1 = new LineSeg(e1.p2, e1.p1);
                    e2 = new LineSeg(e2.p2, e2.p1);
                    theUtil.reverse(boundary);
                }
            }
            
            return new DoorGeom(null, null, e1, e2, boundary, newOWVec, d_allowManip);
        }
        
        @Override
        public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
                throws CancelObjectPicking
        {
            getGeom(true).pickBox(source, visFaceEdges, filter, region, isects);
        }
        
        @Override
        public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN,
                double maxDist, ITest<AABox> tester)
        {
            getGeom(true).pickPoints(isects, filter, source, creases, rayBegin, rayDirN, maxDist, tester);
        }
        
        @Override
        public void find(ITest<AABox> test, IResult<? super IGeom.FoundPrimitive> result)
        {
            getGeom(true).find(test, result);
        }
        
        @Override
        public void getAll(IResult<? super IPrimitive> result)
        {
            getGeom(true).getAll(result);
        }
        
        private IGeom getGeom(boolean selectable)
        {
            // Selection and display geometry are cached separately because they differ in how the
            // quad's outline is represented.
            if (selectable)
            {
                return d_selectableGeom.get(() -> getGeomUncached(true));
            }
            else
            {
                return d_geom.get(() -> getGeomUncached(false));
            }
        }
        
        private IGeom getGeomUncached(boolean selectable)
        {
            return getGeom(getBoundary(), selectable);
        }
        
        public static IGeom getGeom(Point3d[] boundary, boolean selectable)
        {
            if (boundary == null)
            {
                System.err.println("[EgressDoor.getDisplayGeom()] getBoundary() is null");
                return EmptyGeom.INSTANCE;
            }
            
            if (boundary.length == 2)
            {
                return new LineSeg(boundary[0], boundary[1]);
            }
            
            ArrayList<IGeom> geom = new ArrayList<>(3);
            Quad q = new Quad(boundary[0], boundary[1], boundary[2], boundary[3]);
            if (Util3D.areCoplanar(1e-12, boundary))
            {
                geom.add(q);
            }
            else
            {
                geom.add(q.triangulate(0));
            }
            
            if (!selectable)
            {
                geom.add(new LineSeg(boundary[1], boundary[2]));
                geom.add(new LineSeg(boundary[3], boundary[0]));
            }
            else
            {
                geom.add(new PolyLine(new Point3d[] { boundary[0], boundary[1], boundary[2], boundary[3], boundary[0] }));
            }
            
            return new GeomGroup(geom);
        }
        
        public Point3d[] getBoundary()
        {
            return d_boundary;
        }
        
        public Model asModel()
        {
            // Converts the display geometry into a Model, faces first and then curves;
            // doorOverlapsRoom relies on it.
            IGeom geom = getGeom(false);
            Model model = new Model();
            Iterable<IFace> faces = GeomUtil.explode(geom, IFace.class);
            for (IFace face : faces)
            {
                merlin.geom.GeomUtil.addFaceToModel(face, model, 0, 0, 0);
            }
            
            Iterable<ICurve> edges = GeomUtil.explode(geom, ICurve.class);
            for (ICurve curve : edges)
            {
                merlin.geom.GeomUtil.addCurveToModel(curve, model, 1, 0);
            }
            
            return model;
        }
        
        protected DoorGeom reverseDoor()
        {
            // Swaps the two sides: rooms, edges and boundary halves, reordered as 2,3,0,1, so the
            // old side 2-3 becomes side 0-1. A thin door is returned unchanged, and a missing
            // boundary gives null.
            DoorGeom door = this;
            Point3d[] doorPoints = door.getBoundary();
            if (doorPoints == null)
            {
                // EgressDoor is to thin or otherwise has a invalid geometry
                return null;
            }
            
            if (doorPoints.length == 2)
            {
                // EgressDoor could not be reversed
                return door;
            }
            
            Point3d[] boundary = new Point3d[d_boundary.length];
            boundary[0] = d_boundary[2];
            boundary[1] = d_boundary[3];
            boundary[2] = d_boundary[0];
            boundary[3] = d_boundary[1];
            return new DoorGeom(door.d_room2, door.d_room1, door.d_attachedEdge2, door.d_attachedEdge1, boundary, door.d_dirVec, door.d_allowManip);
        }
        
        public void generateManipHandles(Consumer<? super IHandle> handles)
        {
            // Offers nothing when manipulation is off. Otherwise it offers one room handle and two
            // endpoint handles for side 0-1, and the same three for side 2-3 when the door is
            // thick.
            if (!d_allowManip)
            {
                return;
            }
            
            handles.accept(new RoomHandle(this, true));
            handles.accept(new EdgeLocHandle(this, true, true));
            handles.accept(new EdgeLocHandle(this, true, false));
            if (!isThin())
            {
                handles.accept(new RoomHandle(this, false));
                handles.accept(new EdgeLocHandle(this, false, true));
                handles.accept(new EdgeLocHandle(this, false, false));
            }
        }
        
        /**
         * Drags one side of the door onto another room edge while the opposite side stays fixed.
         * Every modify starts from d_origGeom, the geometry at handle creation, and d_geom holds
         * the latest result returned by end.
         */
        protected static class RoomHandle implements IHandle
        {
            private final boolean d_edge1;
            private final DoorGeom d_origGeom;
            private DoorGeom d_geom;
            
            public RoomHandle(DoorGeom geom, boolean edge1)
            {
                d_geom = d_origGeom = geom;
                d_edge1 = edge1;
            }
            
            @Override
            public boolean equals(Object obj)
            {
                if (obj == this)
                    return true;
                if (!(obj instanceof RoomHandle))
                    return false;
                final RoomHandle rh = (RoomHandle) obj;
                // Handles on doors of the same kind, both thin or both thick, are equal when they
                // drive the same side.
                if (rh.d_origGeom.isThin() == this.d_origGeom.isThin())
                {
                    return this.d_edge1 == rh.d_edge1;
                }
                else
                {
                    return true;
                }
            }
            
            public Pair<SnapMode, IIsectFilter> getPickFilter()
            {
                return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(EgressRoom.class, GeomType.FACE_EDGE));
            }
            
            public IGeomNode getGeom()
            {
                return GeomNodeUtil.newNode(new Point(getLocation()));
            }
            
            protected Point3d getLocation()
            {
                // Placed at the midpoint of the side being dragged; side 0-1 is used for a thin
                // door.
                Point3d[] boundary = d_geom.getBoundary();
                if (!d_edge1 && boundary.length != 2)
                {
                    assert boundary.length >= 4;
                    return Util3D.getMidPoint(boundary[2], boundary[3]);
                }
                else
                {
                    return Util3D.getMidPoint(boundary[0], boundary[1]);
                }
            }
            
            public ISnapConstraint getConstraint(Point3d handleLoc)
            {
                return null;
            }
            
            public void begin(Point3d handleLoc, ISnapConstraint constraint)
            {
                // Nothing to do
            }
            
            @Override
            public Object modify(Point3d newLoc) throws ManipException
            {
                // Reads the model under a read lock and finds edge hits at the cursor within 1e-6.
                // For each hit it tries a door from the fixed side's span on its edge to the hit
                // edge, limited by the larger current side width. Throws ManipException when there
                // is no hit or no door.
                Point3d[] doorPoints = d_origGeom.getBoundary();
                
                IEgressOccupiable conn2;
                LineSeg edge2;
                if (d_edge1)
                {
                    edge2 = d_origGeom.d_attachedEdge2;
                    conn2 = d_origGeom.d_room2;
                }
                else
                {
                    edge2 = d_origGeom.d_attachedEdge1;
                    conn2 = d_origGeom.d_room1;
                }
                
                // Indices wrap modulo the boundary length, so a thin door reads its points as
                // 0,1,0,1.
                int p1ix = d_edge1 ? 0 : 2;
                Point3d e1p1 = doorPoints[(p1ix + 0) % doorPoints.length];
                Point3d e1p2 = doorPoints[(p1ix + 1) % doorPoints.length];
                Point3d e2p1 = doorPoints[(p1ix + 2) % doorPoints.length];
                Point3d e2p2 = doorPoints[(p1ix + 3) % doorPoints.length];
                
                double maxEdgeAngle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
                
                MerlinData md = MerlinApp.getApp().getData();
                try (MerlinData.ReadLock lock = md.lockRead())
                {
                    Collection<DoorLoc> doorLocs = findDoorLocs(MerlinApp.getApp().getData(), newLoc, 1e-6, 0, maxEdgeAngle);
                    if (doorLocs.isEmpty())
                        throw new ManipException();
                    
                    double maxWidth = Math.max(e1p1.distance(e1p2), e2p1.distance(e2p2));
                    Vector3d e2dir = edge2.getTangent(0, ICurve.Orient.POSITIVE, false);
                    double t1e2 = Inter3D.nearestTOnLine(edge2.p1, e2dir, e2p1);
                    double t2e2 = Inter3D.nearestTOnLine(edge2.p1, e2dir, e2p2);
                    
                    for (DoorLoc doorLoc : doorLocs)
                    {
                        DoorSearchResult door = findBoundaryDoor(conn2, edge2, t1e2, t2e2, doorLoc.room, doorLoc.edge, maxWidth, maxEdgeAngle);
                        if (door == null)
                        {
                            continue;
                        }
                        
                        DoorGeom dg = door.dg;
                        // findBoundaryDoor puts the fixed side first. Reversing when side 0-1 was
                        // dragged returns the dragged side to indices 0-1. The original one-way
                        // vector is then re-expressed for the new shape.
                        if (d_edge1)
                        {
                            dg = dg.reverseDoor();
                        }
                        
                        if (dg == null || dg.getBoundary() == null)
                            throw new ManipException();
                        
                        dg = dg.setDirection(d_origGeom.d_dirVec);
                        d_geom = dg;
                        return d_geom;
                    }
                    
                    throw new ManipException();
                }
            }
            
            @Override
            public Object end()
            {
                return d_geom;
            }
        }
        
        /**
         * Slides one endpoint of a side along the line of that side's edge while keeping the
         * side's width. Unlike RoomHandle, each modify starts from the last result in d_geom.
         */
        private class EdgeLocHandle implements IHandle
        {
            private final boolean d_edge1;
            private final boolean d_point1;
            private DoorGeom d_geom;
            
            public EdgeLocHandle(DoorGeom geom, boolean edge1, boolean point1)
            {
                d_geom = geom;
                d_edge1 = edge1;
                d_point1 = point1;
            }
            
            @Override
            public boolean equals(Object obj)
            {
                // Equal when both handles drive the same side and the same endpoint.
                return obj == this || obj instanceof EdgeLocHandle && ((EdgeLocHandle) obj).d_edge1 == d_edge1 && ((EdgeLocHandle) obj).d_point1 == d_point1;
            }
            
            public IGeomNode getGeom()
            {
                return GeomNodeUtil.newNode(new Point(getLocation()));
            }
            
            protected Point3d getLocation()
            {
                Point3d[] points = d_geom.getBoundary();
                if (!d_edge1 && points.length != 2)
                {
                    assert points.length >= 4;
                    return d_point1 ? points[2] : points[3];
                }
                else
                {
                    return d_point1 ? points[0] : points[1];
                }
            }
            
            public ISnapConstraint getConstraint(Point3d handleLoc)
            {
                // Constrains dragging to the line through the side being moved.
                Point3d[] boundary = d_geom.getBoundary();
                if (!d_edge1 && boundary.length != 2)
                {
                    assert boundary.length >= 4;
                    return new LineConstraint(boundary[2], Util3D.vectorN(boundary[2], boundary[3]));
                }
                else
                {
                    return new LineConstraint(boundary[0], Util3D.vectorN(boundary[0], boundary[1]));
                }
            }
            
            public Pair<SnapMode, IIsectFilter> getPickFilter()
            {
                return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(EgressRoom.class, GeomType.FACE_EDGE));
            }
            
            public void begin(Point3d handleLoc, ISnapConstraint constraint)
            {
                // None needed
            }
            
            @Override
            public Object modify(Point3d newLoc) throws ManipException
            {
                // The cursor is first projected onto the line of the dragged side's edge. Widths
                // come from the current boundary, with indices wrapping as in RoomHandle. Failures
                // at any step throw ManipException and leave d_geom as it was.
                Point3d[] doorPoints = d_geom.getBoundary();
                
                LineSeg edge1, edge2;
                int ix1;
                if (d_edge1)
                {
                    edge1 = d_geom.d_attachedEdge1;
                    edge2 = d_geom.d_attachedEdge2;
                    ix1 = 0;
                }
                else
                {
                    edge1 = d_geom.d_attachedEdge2;
                    edge2 = d_geom.d_attachedEdge1;
                    ix1 = 2;
                }
                
                double width1 = doorPoints[ix1 % doorPoints.length].distance(doorPoints[(ix1 + 1) % doorPoints.length]);
                double width2 = doorPoints[(ix1 + 2) % doorPoints.length].distance(doorPoints[(ix1 + 3) % doorPoints.length]);
                
                newLoc = Inter3D.nearestPointOnLine(edge1.p1, edge1.getTangent(0, ICurve.Orient.POSITIVE, false), newLoc);
                
                if (doorPoints.length == 2)
                {
                    // If we have two edges that are no revolved colinear, then
                    // set a "new" edge that preserves this colinearity
                    
                    double minEdgeT = 0, maxEdgeT = 1;
                    // Projects edge2's endpoints onto edge1 and widens the parameter range past
                    // [0,1] where they lie outside, so the new edge covers both. Example: edge2 at
                    // t -0.5 and 0.8 gives an edge over t -0.5 to 1.
                    double[] ts = new double[] { Util3D.tOnLineSeg(edge1.p1, edge1.p2, edge2.p1), Util3D.tOnLineSeg(edge1.p1, edge1.p2, edge2.p2) };
                    for (double t : ts)
                    {
                        if (t > maxEdgeT)
                        {
                            maxEdgeT = t;
                        }
                        else if (t < minEdgeT)
                        {
                            minEdgeT = t;
                        }
                    }
                    
                    LineSeg edge = new LineSeg(edge1.evaluate(minEdgeT), edge1.evaluate(maxEdgeT));
                    
                    
                    double t1 = Inter3D.nearestTOnLine(edge.p1, edge.getTangent(0, ICurve.Orient.POSITIVE, false), newLoc);
                    double widthMult = d_point1 ? 1.0 : -1.0;
                    // The new span runs width1 from the cursor, forward for point 0 and backward
                    // for point 1. The rebuilt thin door uses the widened edge as both attached
                    // edges.
                    double t2 = t1 + ((width1 / edge.length()) * widthMult);
                    
                    double[] e1Ts = Geometry.getEdgeSegment(edge, t1, t2, 0, 1, 0, true);
                    if (e1Ts == null)
                    {
                        throw new ManipException();
                    }
                    
                    StrutUtil.StrutParam doorParams = StrutUtil.toStrutParam(edge, e1Ts);
                    doorPoints = StrutUtil.calcStrutBoundary(edge, doorParams);
                    
                    DoorGeom door = new DoorGeom(d_geom.d_room1, d_geom.d_room2, edge, edge, doorPoints, d_geom.d_dirVec, d_geom.d_allowManip);
                    if (door.getBoundary() == null)
                    {
                        throw new ManipException();
                    }
                    d_geom = door;
                }
                else
                {
                    final Vector3d e1dir = edge1.getTangent(0, ICurve.Orient.POSITIVE, false);
                    double t1 = Util3D.tOnLine(edge1.p1, e1dir, newLoc);
                    // On a thick door the span runs backward from the cursor for point 0 and
                    // forward for point 1. StrutUtil rebuilds the boundary about the span's centre
                    // with both current widths. Reversing when side 2-3 is dragged puts that side
                    // back at indices 2-3.
                    double widthMult = d_point1 ? -1.0 : 1.0;
                    double t2 = t1 + ((width1 / edge1.length()) * widthMult);
                    
                    double[] e1Ts = Geometry.getEdgeSegment(edge1, t1, t2, 0, 1, 0, true);
                    if (e1Ts == null)
                    {
                        throw new ManipException();
                    }
                    
                    doorPoints = StrutUtil.calcStrutBoundary(edge1, edge2, (t1 + t2) * 0.5, width1, width2);
                    if (doorPoints == null)
                    {
                        throw new ManipException();
                    }
                    
                    
                    DoorGeom door = new DoorGeom(d_geom.d_room1, d_geom.d_room2, edge1, edge2, doorPoints, d_geom.d_dirVec, d_geom.d_allowManip);
                    if (!d_edge1)
                    {
                        door = door.reverseDoor();
                    }
                    if (door == null || door.getBoundary() == null)
                    {
                        throw new ManipException();
                    }
                    
                    d_geom = door;
                }
                
                return d_geom;
            }
            
            @Override
            public Object end()
            {
                return d_geom;
            }
        }
    }
    
    /**
     * An edge hit: the room, one of its edges and the parameter of the point on that edge nearest
     * the searched location.
     */
    private static class DoorLoc
    {
        public final IEgressOccupiable room;
        public final LineSeg edge;
        public final double edget;
        
        public DoorLoc(IEgressOccupiable room, LineSeg edge, double edget)
        {
            this.room = room;
            this.edge = edge;
            this.edget = edget;
        }
    }
    
    /**
     * Sort key for edge hits: distances within 1e-6 tie, then longer edges come first, then edges
     * whose direction is positive along the first non-zero axis among x, y, z. Example: direction
     * (0,-1,0) has x component 0 and y component -1, so it ranks after an otherwise equal (0,1,0).
     */
    private static class DoorDist implements Comparable<DoorDist>
    {
        private final double d_dist;
        private final LineSeg d_edge;
        private final boolean d_dirPos;
        
        public DoorDist(double dist, LineSeg edge)
        {
            d_dist = dist;
            d_edge = edge;
            Vector3d dir = d_edge.getTangent(0, ICurve.Orient.POSITIVE, false);
            double dot = dir.dot(s_xDir);
            if (dot == 0)
            {
                dot = dir.dot(s_yDir);
                if (dot == 0)
                    dot = dir.dot(s_zDir);
            }
            d_dirPos = dot > 0;
        }
        
        @Override
        public int compareTo(DoorDist o)
        {
            int comp = theUtil.compare(d_dist, o.d_dist, 1e-6);
            if (comp != 0)
                return comp;
            
            // Prefer longer edges
            comp = Double.compare(o.d_edge.lengthSq(), d_edge.lengthSq());
            if (comp != 0)
                return comp;
            
            if (d_dirPos != o.d_dirPos)
            {
                return d_dirPos ? -1 : 1;
            }
            
            return 0;
        }
    }
    
    private static class ThickDoorBoundaryComparator implements Comparator<DoorSearchResult>
    {
        public final Point3d[] originalBoundary;
        
        public ThickDoorBoundaryComparator(Point3d[] originalBoundary)
        {
            this.originalBoundary = originalBoundary;
        }
        
        @Override
        public int compare(DoorSearchResult o1, DoorSearchResult o2)
        {
            // Results of the same thin or thick kind as the old boundary come first, then the
            // smaller point-to-point error.
            boolean originalThin = originalBoundary.length == 2;
            
            boolean o1MatchThin = originalThin == o1.dg.isThin();
            boolean o2MatchThin = originalThin == o2.dg.isThin();
            
            if (o1MatchThin != o2MatchThin)
                return o1MatchThin ? -1 : 1;
            
            return Double.compare(getError(o1), getError(o2));
        }
        
        private double getError(DoorSearchResult result)
        {
            Point3d[] boundary = result.dg.d_boundary;
            assert originalBoundary.length == boundary.length;
            
            if (result.dg.isThin())
            {
                // A thin result takes the better of the direct and the swapped endpoint pairing. A
                // thick result takes the lesser of the aligned corner sum and the sum with sides
                // swapped (index + 2). Example: the old quad with its sides swapped has error 0.
                return Math.min(boundary[0].distance(originalBoundary[0]) + boundary[1].distance(originalBoundary[1]),
                        boundary[1].distance(originalBoundary[0]) + boundary[0].distance(originalBoundary[1]));
            }
            
            double error1 = 0;
            for (int m = 0; m < 4; ++m)
            {
                error1 += boundary[m].distance(originalBoundary[m]);
            }
            double error2 = 0;
            for (int m = 0; m < 4; ++m)
            {
                error2 += boundary[m].distance(originalBoundary[(m + 2) % 4]);
            }
            return Math.min(error1, error2);
        }
    }
    
    @Override
    public IGeomNode getGeom()
    {
        // Wraps a newly built DoorGeom, so the scene graph never holds this door's fields
        // directly.
        return GeomNodeUtil.newNode(getDoorGeom());
    }
    
    public DoorGeom getDoorGeom()
    {
        // Built fresh on each call from the current fields and sharing the boundary array.
        // d_allowManip comes from getModificationsAllowed rather than from any stored flag.
        return new DoorGeom(d_comp1, d_comp2, convert(d_attachedEdge1), convert(d_attachedEdge2), d_boundary, getDirectionVec(), getModificationsAllowed());
    }
    
    @Override
    public void setGeom(IGeomNode node)
    {
        // Nodes whose flattened geometry is not a DoorGeom are ignored. Otherwise the geometry is
        // copied and the topology is marked dirty.
        IGeom geom = node.flatten().getLocalGeom();
        if (!(geom instanceof DoorGeom))
            return;
        
        setGeom((DoorGeom) geom, true);
    }
    
    public void setGeom(DoorGeom geom, boolean markTopoDirty)
    {
        // Copies the edges, boundary and direction, but not the DoorGeom's rooms, which change
        // only through updateTopo, disconnectFrom or setForceAsExit. setDirectionVec may fire its
        // own event before the final one.
        d_attachedEdge1 = convert(geom.d_attachedEdge1);
        d_attachedEdge2 = convert(geom.d_attachedEdge2);
        d_boundary = geom.d_boundary;
        setDirectionVec(geom.d_dirVec);
        
        if (markTopoDirty)
            markTopoDirty();
        changedEvt();
    }
    
    @Override
    public void setOccTags(Set<String> tags)
    {
        // An equal set causes no event, and a different one is stored by reference.
        if (tags.equals(d_occTags))
            return;
        
        d_occTags = tags;
        changedEvt(IEgressComp.OCC_TAGS);
    }
    
    @Override
    public Set<String> getOccTags()
    {
        return d_occTags;
    }
    
    private IPrimProps getEdgeProps(IMerlinDispProps props)
    {
        // Thin-door and exit edges get different display types; thick doors reuse this for their
        // attached sides.
        IMerlinDispProps.EgressType thinType = isExit() ? IMerlinDispProps.EgressType.EXIT_DOOR : IMerlinDispProps.EgressType.THIN_DOOR;
        return props.getEdgeProps(this, thinType, getColor(), getOpacity());
    }
    
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps dprops)
    {
        // Returns empty for display properties that are not IMerlinDispProps, and for geometry
        // with no primitives. Otherwise it draws the transformed geometry. A thin door is one edge
        // with door-edge properties. A thick door has face properties, boundary properties for its
        // side lines, and its two attached sides as extra segments with door-edge properties.
        if (!(dprops instanceof IMerlinDispProps))
        {
            return DisplayGeom.EMPTY;
        }
        IMerlinDispProps props = (IMerlinDispProps) dprops;
        DoorGeom dgeom = getDoorGeom();
        
        // Rather than generating all of the geometry and then testing it to see if it
        // is empty, simply test for empty edges and faces
        
        IGeom geom = dgeom;
        if (geom.getNumPrims(7) == 0)
        {
            return DisplayGeom.EMPTY;
        }
        
        // Lift the door slightly above its position
        ITransform xform = TransformUtil.translate(0D, 0D, 1E-3);
        TransformInfo ti = xform.getInfo();
        
        
        // The transform also rebuilds the boundary on the moved edges, and a failed rebuild shows
        // up as EmptyGeom, which is checked next.
        geom = geom.transform(ti, 0);
        List<IGeom> geoms = new ArrayList<>();
        geoms.add(geom);
        
        if (geom.equals(EmptyGeom.INSTANCE))
            return DisplayGeom.EMPTY;
        
        int numFaces = geom.getNumPrims(1);
        int numCurves = geom.getNumPrims(2);
        
        PropsBuilder propsSrc = new PropsBuilder();
        if (numFaces == 0)
        {
            assert numCurves == 1;
            propsSrc.add(getEdgeProps(props), 1);
        }
        else
        {
            IMerlinDispProps.EgressType type = isExit() ? IMerlinDispProps.EgressType.EXIT_DOOR : IMerlinDispProps.EgressType.THICK_DOOR;
            IPrimProps fprops = props.getFaceProps(this, type, null, getColor(), getOpacity());
            IPrimProps beprops = props.getEdgeProps(this, IMerlinDispProps.EgressType.BOUNDARY, getColor(), getOpacity());
            
            // Properties are added in the same order as the geometries are collected into geoms.
            propsSrc.add(fprops, numFaces);
            propsSrc.add(beprops, numCurves);
            
            
            // add the door edges and their props
            Point3d[] boundary = dgeom.getBoundary();
            
            IPrimProps deprops = getEdgeProps(props);
            geoms.add(new LineSeg(boundary[0], boundary[1]).transform(ti, 0));
            geoms.add(new LineSeg(boundary[2], boundary[3]).transform(ti, 0));
            propsSrc.add(deprops, 2);
        }
        
        // gets the directional access
        Vector2d owVec = getDirectionVec();
        if (owVec != null)
        {
            // Only drawn for a one-way state; EgressDoorDir adds its own properties to propsSrc
            // along with the geometry it returns.
            IGeom owGeom = EgressDoorDir.generateDisplayGeom(this, props, owVec, dgeom.getBoundary(), d_comp1, d_comp2, propsSrc);
            if (owGeom != null)
            {
                geoms.add(owGeom);
            }
        }
        
        geom = GeomUtil.group(geoms);
        return new DisplayGeom(GeomNodeUtil.newNode(geom), propsSrc.finalizeProps());
    }
    
    private Point3d[] getInfernoDoorVerts()
    {
        // Reduces the door to one segment. A thin door is used as is. A thick exit or internal
        // door uses the midline from the midpoint of 1-2 to the midpoint of 3-0. Between two
        // different rooms it uses side 0-1 when d_comp1 gets no extra geometry, otherwise side 2-3
        // when d_comp2 gets none, otherwise the midline. Example: (0,0),(2,0),(2,1),(0,1) gives
        // (2,0.5)->(0,0.5).
        Point3d[] boundary = getDoorGeom().getBoundary();
        if (boundary.length == 4)
        {
            if (d_comp1 == null || d_comp2 == null || d_comp1 == d_comp2)
            {
                Point3d mid1 = Util3D.getMidPoint(boundary[1], boundary[2]);
                Point3d mid2 = Util3D.getMidPoint(boundary[3], boundary[0]);
                boundary = new Point3d[] { mid1, mid2 };
            }
            else
            {
                EgressRoom extraGeom1 = getExtraGeom(d_comp1);
                EgressRoom extraGeom2 = getExtraGeom(d_comp2);
                if (extraGeom1 == null)
                {
                    boundary = new Point3d[] { boundary[0], boundary[1] };
                }
                else if (extraGeom2 == null)
                {
                    boundary = new Point3d[] { boundary[2], boundary[3] };
                }
                else
                {
                    Point3d mid1 = Util3D.getMidPoint(boundary[1], boundary[2]);
                    Point3d mid2 = Util3D.getMidPoint(boundary[3], boundary[0]);
                    boundary = new Point3d[] { mid1, mid2 };
                }
            }
        }
        return boundary;
    }
    
    @Override
    public void getInfernoGeom(List<InfernoGeom> geoms, IMerlinDispProps dprops)
    {
        Point3d[] boundary = getInfernoDoorVerts();
        LineSeg ls = new LineSeg(boundary[0], boundary[1]);
        InfernoType type = isExit() ? InfernoType.EXIT_DOOR : InfernoType.INTERNAL_DOOR;
        geoms.add(new InfernoGeom(this, type, ls, getEdgeProps(dprops)));
    }
    
    @Override
    public EgressRoom getExtraGeom(IEgressOccupiable connectedObj)
    {
        // Thick doors extend the floor geometry of the connected rooms
        // to close gaps.
        Point3d[] boundary = getDoorGeom().getBoundary();
        // A thin door adds no floor. Between two rooms, d_comp1 first gets the half from side 0-1
        // to the midline, with the whole quad as a second attempt; d_comp2 gets the half from the
        // midline to side 2-3. The same room on both sides gets the whole quad. Example:
        // (0,0),(2,0),(2,1),(0,1) gives d_comp1 (0,0),(2,0),(2,0.5),(0,0.5).
        if (boundary.length == 2)
        {
            return null;
        }
        assert connectedObj == d_comp1 || connectedObj == d_comp2;
        
        List<Point3d[]> boundaryAttempts = new ArrayList<>();
        if (d_comp1 != d_comp2)
        {
            // If different rooms, caclulate move to avoid leaks
            Point3d mid1 = Util3D.getMidPoint(boundary[1], boundary[2]);
            Point3d mid2 = Util3D.getMidPoint(boundary[3], boundary[0]);
            if (connectedObj == d_comp1)
            {
                boundaryAttempts.add(new Point3d[] { boundary[0], boundary[1], mid1, mid2 });
            }
            else
            {
                boundaryAttempts.add(new Point3d[] { mid2, mid1, boundary[2], boundary[3] });
            }
            
            if (connectedObj == d_comp1)
            {
                // try original if we couldnt find a satisfactory geom to avoid leaks
                boundaryAttempts.add(boundary);
            }
        }
        else
        {
            // Add as is (maybe we should optimize to 'fill gaps' some how?
            boundaryAttempts.add(boundary);
        }
        
        for (Point3d[] bnd : boundaryAttempts)
        {
            IGeom extraGeom = DoorGeom.getGeom(bnd, false);
            Model model = new Model();
            Iterable<IFace> faces = GeomUtil.explode(extraGeom, IFace.class);
            for (IFace face : faces)
            {
                merlin.geom.GeomUtil.addFaceToModel(face, model, 0, 0, 0);
            }
            
            Iterable<ICurve> edges = GeomUtil.explode(extraGeom, ICurve.class);
            for (ICurve curve : edges)
            {
                merlin.geom.GeomUtil.addCurveToModel(curve, model, 1, 0);
            }
            
            // Faces with a downward normal are flipped so every extra floor face points +z. The
            // first attempt whose room model has faces is returned, and null otherwise.
            for (Face face : model.getFaces())
            {
                Vector3d normal = face.plane.getNormal();
                if (normal.z < 0)
                {
                    face.flipOrient();
                }
            }
            
            EgressRoom room = new EgressRoom("", model);
            if (!room.getModel().getFaces().isEmpty())
                return room;
        }
        return null;
    }
    
    @Override
    public <T> void setProperty(Object prop, T val)
    {
        // Dispatches on key identity to the setters above, then passes every key, handled or not,
        // to super.setProperty.
        if (prop == WIDTH)
            setWidth((Double) val);
        else if (prop == IEgressConnector.TRAVEL_DIR)
            setDirection((EgressDoorDir) val);
        else if (prop == IEgressConnector.FLOWRATE)
            setFlowrate((IEgressFlowrate) val);
        else if (prop == IEgressConnector.STATE)
            setState((IVariant<EgressDoorDir>) val);
        else if (prop == IEgressConnector.WAIT_TIME)
            setWaitTime((IDistributedVal<UnitDouble>) val);
        else if (prop == IEgressComp.OCC_TAGS)
            setOccTags((Set<String>) val);
        else if (prop == IEgressComp.CUSTOM_OCC_TAGS)
            setCustomOccTags((Set<String>) val);
        super.setProperty(prop, val);
    }
    
    @Override
    public Object getProperty(Object prop)
    {
        // The first matching key returns its value; unknown keys fall through to the parent.
        if (prop == WIDTH)
            return getWidth();
        if (prop == IEgressConnector.TRAVEL_DIR)
            return getDirection();
        if (prop == IEgressConnector.FLOWRATE)
            return getFlowrate();
        if (prop == IEgressConnector.STATE)
            return getState();
        if (prop == IEgressConnector.WAIT_TIME)
            return getWaitTime();
        if (prop == IEgressComp.OCC_TAGS)
            return getOccTags();
        if (prop == IEgressComp.CUSTOM_OCC_TAGS)
            return getCustomOccTags();
        return super.getProperty(prop);
    }
    
    @Override
    public Set<Object> getPropTypes(int options)
    {
        return PROP_TYPES;
    }
    
    public boolean getModificationsAllowed()
    {
        // Read by getDoorGeom to decide whether DoorGeom offers manipulation handles.
        return true;
    }
    
    private static LineSeg3D convert(LineSeg ls)
    {
        return new LineSeg3D(ls.p1, ls.p2);
    }
    
    private static LineSeg convert(LineSeg3D ls)
    {
        return new LineSeg(ls.p1, ls.p2);
    }
    
    /**
     * @see merlin.data.vars.IVariableObj#getConnObjectsForEnable(merlin.data.MerlinData)
     */
    @Override
    public Collection<AMerlinObj> getConnObjectsForEnable(final MerlinData md, Supplier<MerlinDepSnapshot> deps)
    {
        // Collects every dependency ancestor of this door from the snapshot, keeps only the
        // OccSourceObj entries, and removes duplicates while keeping the order in which they were
        // first seen.
        Collection<AMerlinObj> allReferences = new ArrayList<>();
        deps.get().getAncestors(AMerlinObj.class, this, allReferences::add);
        
        IFilteredCollection<OccSourceObj> occSources = theUtil.filter(allReferences, OccSourceObj.class);
        return new LinkedHashSet<>(occSources);
    }
    
}
