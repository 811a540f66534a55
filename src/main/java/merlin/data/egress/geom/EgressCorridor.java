/*
 * Models an egress corridor as a four-cornered strip joining two occupiable objects. Corners 0–1
 * lie on door 1's attached edge and corners 2–3 on door 2's, so 0‑1‑2‑3 traces the outline. Each
 * end is a DoorInfo holding that end's width, open state, flow rate and connected room;
 * getConnectors turns both ends into EgressDoor objects. Geometry travels as the immutable
 * CorridorGeom value: setGeom unpacks it into fields, getCorrGeom rebuilds it, and its handles
 * produce new instances while editing. updateTopo re-searches the model for rooms matching the
 * corners, reassigns connections and recomputes conflicts, with pauseUpdates/resumeUpdates around
 * these multi-step changes.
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
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.CorridorUtil;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.geom.StrutUtil;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.APrimitive;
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
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.ResultsIdGen;
import thunderheadeng.util.Sets;
import thunderheadeng.util.SoftCachedValue;
import thunderheadeng.util.theUtil;

/**
   A corridor connecting two occupiable egress objects.
 */
public class EgressCorridor
   extends AEgressComp
   implements Serializable, IEgressOccupiable, ISurrogate, IDirectDependent<MerlinData>
{    
   /**
    * One end of the corridor: the room edge it sits on, an optional explicit width, an open/closed
    * state over time, an optional flow rate and the connected room. Change notifications go
    * through the owning corridor's changedEvt.
    */
   public static class DoorInfo
      extends NamedMerlinObj
      implements Serializable, ICompElement, Cloneable, ISurrogate
   {
      static final long serialVersionUID = 1L;
      
      /**
       * Key for the stored width, which reads back as the DOOR_STAIR_WIDTH sentinel when unset.
       * EgressDoor.WIDTH, also in PROP_TYPES, reads the width actually in effect and has no
       * setProperty branch.
       */
      public static final Object WIDTH = "DoorInfo.WIDTH";
      public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] {
            EgressDoor.WIDTH, WIDTH, IEgressConnector.STATE, IEgressConnector.FLOWRATE});
      
      /**
       * Back-reference to the owning corridor. changedEvt forwards through it, and clone(parent)
       * replaces it.
       */
      @SkipDep
      private EgressCorridor corridor;
      /**
       * Full edge of the room this end sits on. The boundary corners lie along it, and setWidth
       * measures width fractions against its length.
       */
      private LineSeg attachedEdge;
      //If null, defaults to the entire width of the attached edge.
      //This maintains the property that changing the corridor's geometry will cause the door width
      //to be equal to the edge width by default. If, however, the user explicitly sets the width,
      //the width will be a fixed value that will not be changed when the geometry is
      //updated.
      private UnitDouble width;
      /**
       * Both corridor constructors start this as ConstVariant(true). setState dereferences its
       * argument, so it must not be null.
       */
      private IVariant<Boolean> state;
      /**
       * Null means no flow rate is set. convertToDoor passes it unchanged to the generated
       * EgressDoor.
       */
      private IEgressFlowrate flowrate;
      /**
       * Room on this end, or null when disconnected. clone() clears it, and it is serialized
       * separately through the corridor's writeTopology/readTopology.
       */
      @SkipDep
      private IEgressOccupiable conn;
      
      /**
       * Stores the arguments as given, with no checks. The corridor constructors pass null width
       * and flow rate.
       */
      public DoorInfo(EgressCorridor corridor, LineSeg attachedEdge, UnitDouble width, IVariant<Boolean> state, IEgressFlowrate flowrate, IEgressOccupiable conn) {
         this.corridor = corridor;
         this.attachedEdge = attachedEdge;
         this.width = width;
         this.state = state;
         this.flowrate = flowrate;
         this.conn = conn;
      }

      /**
       * Compares only width, state and flow rate; edge, owner and room are ignored. The class must
       * match exactly, and di.state is dereferenced, so both states must be non-null.
       */
      @Override
      public boolean surrogateEquals(Object obj)
      {
         if(obj == this)
            return true;
         else if(obj == null || !obj.getClass().equals(DoorInfo.this.getClass()))
            return false;
         DoorInfo di = (DoorInfo) obj;

         return Objects.equals(di.width, width) &&
                di.state.equals(state) &&
                Objects.equals(di.flowrate, flowrate);
      }
      
      /**
       * Returns false without notifying anything when the door has no owner, as with a copy from
       * clone().
       */
      @Override
      public boolean changedEvt(Object... changes)
      {
         return corridor != null ? corridor.changedEvt(changes) : false;
      }      
      
      /**
       * Copies edge, width, state and flow rate, but not the owner or room. A detached clone from
       * getProperty can therefore be edited and restored into the live door without rebinding
       * rooms. Fires one change event even if nothing differed.
       */
      public void restoreFrom(DoorInfo di) {
         attachedEdge = di.attachedEdge;
         width = di.width;
         state = di.state;
         flowrate = di.flowrate;
         changedEvt();
      }
      
      /**
       * Detached copy whose changes notify nothing and which has no room.
       */
      @Override
      public DoorInfo clone() {
         return clone(null);
      }
      
      /**
       * Starts from super.clone, then points the copy at the given owner and clears the room, so
       * the copy never claims a connection.
       */
      public DoorInfo clone(EgressCorridor parent) {
         DoorInfo clone = (DoorInfo) super.clone();
         clone.corridor = parent;
         clone.conn = null;
         return clone;
      }
      
      @Override
      public Set<Object> getPropTypes(int options) {
         return PROP_TYPES;
      }
      
      /**
       * Returns the sentinel when no explicit width is stored. This keeps "follow the edge"
       * distinct from any real value.
       */
      public UnitDouble getWidth() {
         return width == null ? DOOR_STAIR_WIDTH : width;
      }
      
      /**
       * The sentinel is recognised by identity. Only the DOOR_STAIR_WIDTH instance itself resets
       * to null; any other UnitDouble, even NaN, is kept as an explicit width. Fires a change
       * event unconditionally.
       */
      public void setWidth(UnitDouble width) {
         this.width = width == DOOR_STAIR_WIDTH ? null : width;
         changedEvt();
      }
      
      /**
       * Skips the event when the new state equals the current one.
       */
      public void setState(IVariant<Boolean> state) {
         if(state.equals(this.state))
            return;
         
         this.state = state;
         changedEvt();
      }
      
      public IVariant<Boolean> getState() {
         return state;
      }
      
      public LineSeg getEdge() {
         return attachedEdge;
      }
      
      public IEgressFlowrate getFlowrate() {
         return flowrate;
      }
      
      /**
       * Null is accepted and clears the flow rate. Equal values fire nothing.
       */
      public void setFlowrate(IEgressFlowrate flowrate) {
         if(Objects.equals(flowrate, this.flowrate))
            return;
         
         this.flowrate = flowrate;
         changedEvt();
      }
      
      public IEgressOccupiable getRoom() {
         return conn;
      }
      
      /**
       * Builds an EgressDoor for this end from the corridor's boundary segment (corners 0–1 or
       * 2–3), not from the full attached edge. The door's footprint comes from StrutUtil using the
       * actual width. Its open entries carry the corridor's travel direction, adjusted to this
       * edge.
       */
      public EgressDoor convertToDoor(EgressCorridor corridor, String name, boolean usePregenResultsIds) {
         LineSeg edge;
         long resultsId;
         // Identity test against the owner's first door. Anything else is treated as door 2, so
         // the corridor argument must be this door's owner.
         if(this == corridor.d_door1) {
            edge = new LineSeg(corridor.d_boundary[0], corridor.d_boundary[1]);
            resultsId = corridor.d_door1ResultsId;
         }
         else {
            edge = new LineSeg(corridor.d_boundary[2], corridor.d_boundary[3]);
            resultsId = corridor.d_door2ResultsId;
         }
         
         UnitDouble width = getActualWidth(corridor);
         Point3d[] boundary = StrutUtil.calcStrutBoundary(edge, new StrutUtil.StrutParam(0.5, width.get(Geometry.LENGTH_UNIT)));

         // The boundary segment is passed twice as LineSeg3D, with the room and the corridor as
         // the two connected sides.
         EgressDoor door = new EgressDoor(name, false, conn, corridor, convert(edge), convert(edge), boundary);
         // Uses the id reserved by generateResultsIds only when asked; Inferno export asks for it.
         if(usePregenResultsIds)
            door.setResultsId(resultsId);
         door.setRawState(EgressDoor.convertState(state, null));
         Vector2d dirVec = corridor.getDirectionVec();
         // A null direction passes through and makes applyDirVec a no-op.
         dirVec = EgressDoorDir.adjustForDoor(dirVec, edge);
         applyDirVec(door, dirVec);
         door.setFlowrate(flowrate);
         return door;
      }
      
      /**
       * Rewrites the door's discrete state series so each entry identical to CONNECTOR_OPEN
       * becomes a state carrying dirVec; other entries are kept as they are. For example, [(0,
       * OPEN), (60, closed)] becomes [(0, open with dirVec), (60, closed)].
       */
      private void applyDirVec(EgressDoor door, Vector2d dirVec) {
         if(dirVec == null)
            return;
         
         List<DiscreteVariant.Entry<EgressConnectorState>> values =
            VariantUtil.getDiscreteValues(door.getRawState(), true);
         List<DiscreteVariant.Entry<EgressConnectorState>> newValues = new ArrayList<>(values.size());
         for(DiscreteVariant.Entry<EgressConnectorState> entry : values) {
            DiscreteVariant.Entry<EgressConnectorState> newEntry;
            // Identity comparison against the shared CONNECTOR_OPEN constant. A distinct but equal
            // state object would be left unchanged.
            if(entry.val == EgressConnectorState.CONNECTOR_OPEN)
               newEntry = new DiscreteVariant.Entry<>(entry.t, 
                  new EgressConnectorState(false, false, dirVec));
            else
               newEntry = entry;
            newValues.add(newEntry);
         }
         
         door.setRawState(VariantUtil.newVariant(newValues));
      }

      
      /**
       * Uses the owning corridor, so it needs a door with an owner. A clone made without a parent
       * has none.
       */
      public UnitDouble getActualWidth() {
         return getActualWidth(corridor);
      }
      
      /**
       * The effective width is the smaller of the boundary segment length and any explicit width.
       * With a 2.0 m segment: an explicit 1.5 m gives 1.5, an explicit 3.0 m gives 2.0, and null
       * gives 2.0.
       */
      public UnitDouble getActualWidth(EgressCorridor corridor) {
         double maxWidth;
         if(this == corridor.d_door1)
            maxWidth = corridor.d_boundary[0].distance(corridor.d_boundary[1]);
         else
            maxWidth = corridor.d_boundary[2].distance(corridor.d_boundary[3]);
         
         UnitDouble maxWidthU = new UnitDouble(maxWidth, Geometry.LENGTH_UNIT);
         if(width == null)
            return maxWidthU;
         else
            return UnitDouble.min(maxWidthU, width);
      }

      /**
       * Keys are compared by identity, and unknown keys are silently ignored.
       */
      @Override
      public <T> void setProperty(Object property, T value) {
         if(property == WIDTH)
            setWidth((UnitDouble) value);
         else if(property == IEgressConnector.STATE)
            setState((IVariant<Boolean>) value);
         else if(property == IEgressConnector.FLOWRATE)
            setFlowrate((IEgressFlowrate) value);
      }

      /**
       * WIDTH returns the stored value or the sentinel; EgressDoor.WIDTH returns the clipped
       * actual width. Unhandled keys return NOT_SUPPORTED.
       */
      @Override
      public Object getProperty(Object property) {
         if(property == WIDTH)
            return getWidth();
         else if(property == EgressDoor.WIDTH)
            return getActualWidth();
         else if(property == IEgressConnector.STATE)
            return state;
         else if(property == IEgressConnector.FLOWRATE)
            return getFlowrate();
         else
            return NOT_SUPPORTED;
      }
   }
   
   /**
    * Property keys are matched with == in setProperty/getProperty. Callers must pass these
    * constant objects; equal strings will not match.
    */
   public static final Object WIDTH = "Corridor.WIDTH";
   public static final Object DOOR1 = "Corridor.DOOR1";
   public static final Object DOOR2 = "Corridor.DOOR2";
   public static final Object TOP_DOOR = "Corridor.TOP_DOOR";
   public static final Object BOTTOM_DOOR = "Corridor.BOTTOM_DOOR";
   public static final Object LENGTH = "Corridor.LENGTH";
   public static final Object SLOPE = "Corridor.SLOPE";
   
   /**
    * LENGTH, SLOPE and AREA are derived from the boundary and have no setter branch here. They
    * fall through to the superclass.
    */
   public static final Set<Object> PROP_TYPES = Sets.appendLHS(
      AEgressComp.PROP_TYPES, new Object[] {WIDTH, LENGTH, SLOPE, DOOR1, DOOR2, 
         TOP_DOOR, BOTTOM_DOOR, IEgressConnector.TRAVEL_DIR, SPEED_MODIFIER, SpeedModifier.PROP_TYPE_FILTER, OCC_TAGS, CUSTOM_OCC_TAGS,
         MerlinData.MATERIAL});
   
   static final long serialVersionUID = 1L;
   
   /**
    * Sentinel meaning "use the full edge width". Its NaN value is never used as a length;
    * DoorInfo.setWidth detects this exact instance and stores null.
    */
   public static final UnitDouble DOOR_STAIR_WIDTH = new UnitDouble(Double.NaN, SI.METER);
   
   /**
    * Corner points in outline order. The door segments are 0–1 and 2–3, and the side rails are 1–2
    * and 0–3. Most methods index up to 3, so four corners are expected.
    */
   private Point3d[] d_boundary;
   private DoorInfo d_door1;
   //results id for the EgressDoor generated from door 1
   private long d_door1ResultsId;
   private DoorInfo d_door2;
   //results id for the EgressDoor generated from door 2
   private long d_door2ResultsId;
   /**
    * Null means travel is allowed both ways; setDirection(ALL) stores null. getDirection maps the
    * vector back to an EgressDoorDir.
    */
   private Vector2d d_dirVec;
   private SpeedModifier d_speedModifier;
   private Set<String> d_tags;
   /**
    * Capacity starts as a constant 50 and is disabled until setCapacityEnabled(true).
    */
   private IOccCount d_capacity = new ConstOccCount(50);
   private boolean d_capacityEnabled = false;
   
   /**
    * Display material. takeDepSnapshot records it as a weak dependency, and replaceDependency
    * swaps it.
    */
   @SkipDep
   private IMaterial d_material;
   /**
    * Agents, waypoints and other non-component objects attached through connectTo. It is
    * identity-based, so equal but distinct objects both stay. Being transient, readObject and
    * clone rebuild it empty, and writeTopology saves it.
    */
   @SkipDep
   private transient Set<IEgressObj> d_containedObjs;
   /**
    * Overlaps with other components paired with their conflict type. It starts as an immutable
    * empty list and is replaced by updateTopo.
    */
   @SkipDep
   private transient Collection<Pair<IEgressComp, ConflictType>> d_conflicts;

   /**
    * Both doors start open with no explicit width or flow rate. The boundary array is stored as
    * given.
    */
   public EgressCorridor(
      String name,
      IEgressOccupiable conn1,
      IEgressOccupiable conn2,
      LineSeg attachedEdge1,
      LineSeg attachedEdge2,
      Point3d[] boundary)
   {
      super(name);
      d_door1 = new DoorInfo(this, attachedEdge1, null, new ConstVariant<>(true), null, conn1);
      d_door2 = new DoorInfo(this, attachedEdge2, null, new ConstVariant<>(true), null, conn2);
      d_containedObjs = new LinkedIdentityHashSet();
      d_conflicts = Collections.EMPTY_LIST;
      d_speedModifier = SpeedModifier.DEFAULT;
      d_tags = Collections.emptySet();
      
      d_boundary = boundary;
   }
   
   /**
    * Doors start with no edge; setGeom then fills both edges, widths, direction and boundary from
    * geom without marking topology dirty.
    */
   public EgressCorridor(
         String name,
         IEgressOccupiable conn1,
         IEgressOccupiable conn2,
         CorridorGeom geom)
   {
      super(name);
      d_door1 = new DoorInfo(this, null, null, new ConstVariant<>(true), null, conn1);
      d_door2 = new DoorInfo(this, null, null, new ConstVariant<>(true), null, conn2);
      setGeom(geom, false);
      d_containedObjs = new LinkedIdentityHashSet();
      d_conflicts = Collections.EMPTY_LIST;
      d_speedModifier = SpeedModifier.DEFAULT;
      d_tags = Collections.emptySet();
      d_boundary = geom.boundary;
   }
   
   @Override
   public boolean surrogateEquals(Object obj)
   {
      return surrogateEqualsHelper(obj);
   }
   
   /**
    * Reserves two extra ids after the base ones, door 1 first, then door 2. The same generator
    * sequence therefore yields the same door ids.
    */
   @Override
   public void generateResultsIds(ResultsIdGen ids) {
      super.generateResultsIds(ids);
      d_door1ResultsId = ids.nextId();
      d_door2ResultsId = ids.nextId();
   }
   
   private int surrogateHashCode() {
      return hashCode();
   }
   
   /**
    * Doors are compared via theUtil.equal, and corners by value, since Point3d equality compares
    * coordinates. Rooms, contained objects, speed modifier, capacity and material are not compared
    * in this method.
    */
   protected boolean surrogateEqualsHelper(Object obj) {
      if(obj == this)
         return true;
      else if(!(obj instanceof EgressCorridor))
         return false;
      EgressCorridor corr = (EgressCorridor) obj;
      
      return super.surrogateEqualsHelper(corr) &&
             theUtil.equal(d_door1, corr.d_door1) &&
             theUtil.equal(d_door2, corr.d_door2) &&
             Arrays.equals(d_boundary, corr.d_boundary) &&
             Objects.equals(d_dirVec, corr.d_dirVec) &&
             d_tags.equals(corr.d_tags);
   }
   
   /**
    * Capacity defaults are assigned before defaultReadObject reads the stored fields. The
    * transient containers, which deserialization leaves null, are rebuilt empty afterwards.
    */
   private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
      d_capacity = new ConstOccCount(50);
      d_capacityEnabled = false;
      
      in.defaultReadObject();
      d_containedObjs = new LinkedIdentityHashSet();
      d_conflicts = Collections.emptyList();
   }
   
   /**
    * The argument must be an EgressCorridor. Geometry, including direction and door widths, goes
    * through setGeom(IGeomNode), which also marks topology dirty. Tags, capacity and material are
    * copied explicitly. Updates are paused so listeners see one combined change.
    */
   public void restoreFrom(Object obj) {
      pauseUpdates();
      
      super.restoreFrom(obj);
      EgressCorridor coor = (EgressCorridor) obj;
      setGeom(coor.getGeom());
      
      // now the unclone()ed stuff
      d_tags = coor.d_tags;
      setCapacity(coor.getCapacity());
      setCapacityEnabled(coor.getCapacityEnabled());
      setMaterial(coor.getMaterial());
      resumeUpdates();
   }
   
   /**
    * Writes the contained objects, then room 1, then room 2. readTopology must read them back in
    * this same order.
    */
   public void writeTopology(ObjectOutputStream oos) throws IOException {
      oos.writeObject(d_containedObjs);
      oos.writeObject(d_door1.conn);
      oos.writeObject(d_door2.conn);
   }
   
   public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
      d_containedObjs = (Set<IEgressObj>) ois.readObject();
      d_door1.conn = (IEgressOccupiable) ois.readObject();
      d_door2.conn = (IEgressOccupiable) ois.readObject();
   }
   
   @Override
   public Set<String> getOccTags() {
      return d_tags;
   }
   
   /**
    * Uses equals to skip no-op updates. The given set is stored by reference, and a null argument
    * throws.
    */
   @Override
   public void setOccTags(Set<String> tags)
   {
      if(tags.equals(d_tags))
         return;
      
      d_tags = tags;
      changedEvt(OCC_TAGS);
   }
   
   /**
    * True only when travel is one-way, the modifier's type is a moving walkway, and the modifier
    * differs from the same type at a constant 0 speed. A walkway set to 0 m/s gives false; one at
    * 0.5 m/s gives true.
    */
   public boolean isMovingWalkway() {
      if(this.getDirection() == EgressDoorDir.ALL)
         return false;

      if(!getSpeedModifier().isMovingWalkway())
         return false;

      SpeedModifier speedModifier = this.getSpeedModifier();
      SpeedModifier compare = new SpeedModifier(this.getSpeedModifier().type, new ConstVariant<>(SIUS.newud(0.0, UnitSystem.SPEED)));
      if(!speedModifier.equals(compare))
         return true;

      return false;
   }

   /**
    * Decides whether travel climbs, using the midpoints of the full attached edges. The switch
    * decides which door travel leaves from: for EAST, door 1 is the start if its midpoint has the
    * smaller x. Any unlisted direction keeps door 1 as the start. EAST with mid1 (0,0,0) and mid2
    * (5,0,2) gives true.
    */
   public boolean isOrientedUp() {
      //TODO: the logic here could use improving.  view the desired direction as a vector
      //      and see if it makes an angle of < 90 or > 90 degrees with the vector from one
      //      door to the other.
      if(getDirection().equals(EgressDoorDir.ALL)||getDirection().equals(EgressDoorDir.NONE))
         return false;

      Point3d mid1 = Util3D.getMidPoint(d_door1.getEdge().p1,
            d_door1.getEdge().p2);
      Point3d mid2 = Util3D.getMidPoint(d_door2.getEdge().p1,
            d_door2.getEdge().p2);

      boolean mid1First = true;

      switch(this.getDirection())
      {
      case WEST:
         mid1First = mid1.x > mid2.x;
         break;
      case NORTH:
         mid1First = mid1.y < mid2.y;
         break;
      case EAST:
         mid1First = mid1.x < mid2.x;
         break;
      case SOUTH:
         mid1First = mid1.y > mid2.y;
         break;
      }

      if(mid1First)
         return(mid2.z - mid1.z) > 0.0;
      else
         return(mid1.z - mid2.z) > 0.0;
   }
   
   public IMaterial getMaterial()
   {
      return d_material;
   }
   
   /**
    * Equal materials fire no event.
    */
   public void setMaterial(IMaterial mat)
   {
      if(Objects.equals(d_material, mat))
         return;

      d_material = mat;
      changedEvt();
   }
   
   /**
    * Mirror of isOrientedUp with the height test reversed. When both midpoints are at equal
    * height, both methods return false.
    */
   public boolean isOrientedDown() {
      //TODO: the logic here could use improving.  view the desired direction as a vector
      //      and see if it makes an angle of < 90 or > 90 degrees with the vector from one
      //      door to the other.
      if(getDirection().equals(EgressDoorDir.ALL)||getDirection().equals(EgressDoorDir.NONE))
         return false;
      
      Point3d mid1 = Util3D.getMidPoint(d_door1.getEdge().p1,
                                       d_door1.getEdge().p2);
      Point3d mid2 = Util3D.getMidPoint(d_door2.getEdge().p1,
                                       d_door2.getEdge().p2);
      
      boolean mid1First = true;

      switch(this.getDirection())
      {
      case WEST:
         mid1First = mid1.x > mid2.x;
         break;
      case NORTH:
         mid1First = mid1.y < mid2.y;
         break;
      case EAST:
         mid1First = mid1.x < mid2.x;
         break;
      case SOUTH:
         mid1First = mid1.y > mid2.y;
         break;
      }
      
      if(mid1First)
         return (mid2.z - mid1.z) < 0.0;
      else
         return (mid1.z - mid2.z) < 0.0;
   }

   /**
    * Non-ALL directions are adjusted against a segment running across the corridor, from the
    * midpoint of rail 0–3 to the midpoint of rail 1–2. That segment plays the role of a door edge
    * for adjustForDoor. ALL stores null. An unchanged vector fires nothing.
    */
   public void setDirection(EgressDoorDir dir)
   {
      Vector2d vec = null;
      if (dir != EgressDoorDir.ALL) {
         Point3d[] boundary = getBoundary();
         LineSeg doorDir = new LineSeg(Util3D.getMidPoint(boundary[0], boundary[3]),
                                       Util3D.getMidPoint(boundary[1], boundary[2]));
         vec = dir.adjustForDoor(doorDir);
      }
      
      if(Objects.equals(vec, d_dirVec))
         return;
      
      d_dirVec = vec;
      changedEvt();
   }

   public EgressDoorDir getDirection()
   {
      return EgressDoorDir.toDir(d_dirVec);
   }

   public Vector2d getDirectionVec() {
      return d_dirVec;
   }
   
   /**
    * Stores the vector as given, with none of the adjustment setDirection applies.
    */
   public void setDirectionVec(Vector2d vec)
   {
      if(Objects.equals(vec, d_dirVec))
         return;
      
      d_dirVec = vec;
      changedEvt();
   }

   /**
    * Averages the corner points. A 2×2 square at z=0 with one corner at the origin gives (1,1,0).
    */
   @Override 
   public Point3d astarGetTestPoint() {
      Point3d[] boundary = getBoundary();
      Point3d p = new Point3d();
      for(Point3d bp : boundary)
         p.add(bp);
      p.scale(1.0/boundary.length);
      return p;
   }
   
   /**
    * Contained objects project to their shared point. Anything else projects to the nearest point
    * on either door segment. The test-point fallback applies only if no distance compares below
    * infinity.
    */
   @Override
   public Point3d astarProject(IEgressObj obj, Point3d p) {
      if (d_containedObjs.contains(obj))
         return astarGetSharedPt(obj);
      
      Point3d[] boundary = getBoundary();
      LineSeg [] doors = {new LineSeg(boundary[0], boundary[1]), new LineSeg(boundary[2], boundary[3])};

      Point3d nearestPt = null;
      double minDistSq = Double.POSITIVE_INFINITY;
      //return the closest point on one of the doors
      for (LineSeg di : doors) {
         Point3d np = Inter3D.nearestPointOnLineSeg(di.p1, di.p2, p);
         double distsq = np.distanceSquared(p);
         if (distsq < minDistSq) {
            minDistSq = distsq;
            nearestPt = np;
         }
      }
      return nearestPt == null ? astarGetTestPoint() : nearestPt;
   }
   
   /**
    * Non-occupiable objects are asked for the shared point from their side, so their own method
    * must not call back here. Room 1 gets the midpoint of segment 0–1, and any other occupiable
    * gets the midpoint of 2–3.
    */
   @Override 
   public Point3d astarGetSharedPt(IEgressObj obj) {  
      if (!(obj instanceof IEgressOccupiable))
         return obj.astarGetSharedPt(this);
      
      Point3d[] boundary = getBoundary();
      if (obj == d_door1.conn) {
         return Util3D.getMidPoint(boundary[0], boundary[1]);
      }
      else {
         return Util3D.getMidPoint(boundary[2], boundary[3]);
      }
   }
   
   @Override
   public boolean getOccupantsAllowed() {
      return true;
   }
   
   public SpeedModifier getSpeedModifier()
   {
      return d_speedModifier;
   }   
   
   /**
    * Equal modifiers fire nothing.
    */
   public void setSpeedModifier(SpeedModifier mod)
   {
      if(Objects.equals(d_speedModifier, mod))
         return;

      d_speedModifier = mod;
      
      changedEvt(false);
   }

   /**
    * Returns both segments when the same room sits on both ends, and nothing for an unrelated
    * room.
    */
   public Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable room)
   {
      if(room != d_door1.conn && room != d_door2.conn)
         return Collections.emptyList();
      
      Point3d[] boundary = getBoundary();
      List<LineSeg3D> edges = new ArrayList<>(2);
      if(room == d_door1.conn)
         edges.add(new LineSeg3D(boundary[0], boundary[1]));
      if(room == d_door2.conn)
         edges.add(new LineSeg3D(boundary[2], boundary[3]));
      return edges;
   }
   
   /**
    * Components are ignored here, because rooms attach through the doors in updateTopo. Other
    * objects join the identity set, so repeated calls add once.
    */
   public void connectTo(IEgressObj obj)
   {
      if(!(obj instanceof IEgressComp)) {
         d_containedObjs.add(obj);
         changedEvt(MerlinData.CONNECTION);
      }
   }
   
   /**
    * If the object was a recorded conflict, the conflicts are recomputed with edge=false,
    * manifold=true and appended. A room on both ends clears only door 1, because the branches are
    * else-if.
    */
   public void disconnectFrom(IEgressObj obj)
   {
      if(EgressGeomUtil.removeConflict(d_conflicts, obj))
         d_conflicts.addAll(computeConflicts(false, true));
      
      if(obj instanceof IEgressOccupiable) {
         IEgressOccupiable conn = (IEgressOccupiable) obj;
         if(conn == d_door1.conn)
            d_door1.conn = null;
         else if(conn == d_door2.conn)
            d_door2.conn = null;
         
         markTopoDirty();
         changedEvt();
      }
      else {
         d_containedObjs.remove(obj);
         changedEvt(MerlinData.CONNECTION);
      }  
   }
   
   public boolean hasOpenSpots(Class<? extends IEgressObj> type)
   {
      return true;
   }

   public Collection<Pair<IEgressComp, ConflictType>> getConflicts()
   {
      return d_conflicts;
   }
   
   public DoorInfo getDoor1() {
      return d_door1;
   }
   
   /**
    * Copies values into the existing DoorInfo instead of replacing it. Identity tests against
    * d_door1 keep working, and the room link is preserved.
    */
   public void setDoor1(DoorInfo di) {
      d_door1.restoreFrom(di);
   }
   
   public DoorInfo getDoor2() {
      return d_door2;
   }
   
   public void setDoor2(DoorInfo di) {
      d_door2.restoreFrom(di);
   }
   
   /**
    * Top and bottom follow isDoor1Bottom, so they can swap ends when the geometry changes height.
    */
   public DoorInfo getTopDoor() {
      return isDoor1Bottom() ? d_door2 : d_door1;
   }
   
   public void setTopDoor(DoorInfo di) {
      if(isDoor1Bottom())
         setDoor2(di);
      else
         setDoor1(di);
   }
   
   public DoorInfo getBottomDoor() {
      return isDoor1Bottom() ? d_door1 : d_door2;
   }
   
   public void setBottomDoor(DoorInfo di) {
      if(isDoor1Bottom())
         setDoor1(di);
      else
         setDoor2(di);
   }
   
   /**
    * Compares the z of each attached edge's first point, and ties count door 1 as bottom. First
    * points at z 3.0 and 0.0 make door 2 the bottom.
    */
   protected boolean isDoor1Bottom() {
      return isDoor1Bottom(d_door1.attachedEdge.p1, d_door2.attachedEdge.p1);
   }
   
   private static boolean isDoor1Bottom(Point3d p1Door1, Point3d p1Door2) {
      return p1Door1.z <= p1Door2.z;
   }
  
   /**
    * Filters the contained objects by class on each call.
    */
   public Set<EgressAgent> getOccupants()
   {
      return MerlinUtil.<EgressAgent>filter(d_containedObjs, EgressAgent.class);
   }
   
   @Override
   public Occupancy getOccupancy() {
      return new Occupancy(this);
   }

   public Set<GotoWaypoint> getWaypoints()
   {
      return MerlinUtil.<GotoWaypoint>filter(d_containedObjs, GotoWaypoint.class);
   }

   public void getConnectors(Collection<? super IEgressConnector> connectors)
   {
      getConnectors(connectors, false);
   }
   
   /**
    * Creates fresh EgressDoor objects on every call, door 1 then door 2, named with the localized
    * "door 1/2" pattern.
    */
   public void getConnectors(Collection<? super IEgressConnector> connectors, boolean usePregenResultsIds)
   {
      String name1 = String.format(Intl.intl("%s door 1"), getName());
      String name2 = String.format(Intl.intl("%s door 2"), getName());
      connectors.add(d_door1.convertToDoor(this, name1, usePregenResultsIds));
      connectors.add(d_door2.convertToDoor(this, name2, usePregenResultsIds));
   }
   
   /**
    * Returns the live field array.
    */
   public Point3d[] getBoundary()
   {
      return d_boundary;
   }
   
   private static LineSeg3D convert(LineSeg ls) {
      return new LineSeg3D(ls.p1, ls.p2);
   }
   
   /**
    * Contained objects and conflicts are not carried over. The doors are recloned against the new
    * corridor without rooms, so connections come back through updateTopo or readTopology.
    */
   public Object clone()
   {
      EgressCorridor clone = (EgressCorridor) super.clone();
      clone.d_containedObjs = new LinkedIdentityHashSet();
      clone.d_door1 = d_door1.clone(clone);
      clone.d_door2 = d_door2.clone(clone);
      clone.d_conflicts = Collections.emptyList();
      return clone;
   }   

   protected void markTopoDirty() {
      changedEvt(MerlinData.TOPOLOGY);
   }
   
   /**
    * tloc is where the midpoint of segment 0–1 falls along door 1's edge. For an edge from (0,0,0)
    * to (4,0,0) with that midpoint at (1,0,0), tloc is 0.25. The slope runs from that point to
    * door 2's edge.
    */
   protected CorridorUtil.IBoundaryGen getBoundaryGen() {
      double tloc = Util3D.tOnLineSeg(d_door1.attachedEdge.p1, d_door1.attachedEdge.p2, Util3D.getMidPoint(d_boundary[0], d_boundary[1]));
      return new CorridorUtil.SlopedBoundaryGen(getSlope(d_door1.attachedEdge, tloc, d_door2.attachedEdge));
   }
   
   /**
    * Tries three searches in turn and returns the first hit, or null. The first matches all four
    * corners, the second corners 0–1 plus corner 2 or 3, and the third corners 2–3 plus corner 0
    * or 1. Only results with four boundary points are accepted.
    */
   private CorridorUtil.SearchResult refindCorr() {
      Point3d[] points = d_boundary;
      double maxAngle = CorridorUtil.DEF_MAX_EDGE_ANGLE.get(SI.RADIAN);
      
      Predicate<CorridorUtil.SearchResult> corrTest = r -> r.geom.boundary.length == 4;
      
      //Option #1: with persistency bias
      CorridorUtil.SearchResult corr =
         CorridorUtil.findCorr((MerlinData) getDomain(),
                               points[0], points[1], points[2], points[3],
                               maxAngle, 1e-06, 3, corrTest);
      if(corr != null)
         return corr;
      
      //Option #2: with persistency bias, only two of the points were found
      for(int m=0; m<2; m++) {
         corr =
            CorridorUtil.findCorr((MerlinData) getDomain(),
                                  points[0], points[1], points[m+2], maxAngle,
                                  1e-06, false, 3, corrTest);
         if(corr != null)
            return corr;         
      }
      
      //Option #3 without persistency bias
      for(int m=0; m<2; m++) {
         corr =
            CorridorUtil.findCorr((MerlinData) getDomain(),
                                  points[2], points[3], points[m], maxAngle,
                                  1e-06, false, 1, corrTest);
         if(corr != null)
            return corr;         
      }
      
      return null;
   }

   /**
    * On a match, the explicit door widths are saved before setGeom and restored after, because
    * setGeom would otherwise take the search result's widths. The travel direction is reapplied to
    * the new geometry. If only one end finds a room, that end is connected, the other is cleared
    * and the boundary is kept. With no match, connections stay as they were. Every normal return
    * is true.
    */
   @Override
   public boolean updateTopo()
   {
      pauseUpdates();
      try {
         Point3d[] points = d_boundary;
         CorridorUtil.SearchResult corr = refindCorr();
         if(corr != null) {
            //general case
            UnitDouble d1 = d_door1.width;
            UnitDouble d2 = d_door2.width;
            d_door1.conn = corr.room1;
            d_door2.conn = corr.room2;
            CorridorGeom geom = corr.geom;
            // when we're updating geom like this, we need to "keep" our direction
            geom = geom.setDirection(d_dirVec);
            setGeom(geom, false);
            d_door1.width = d1;
            d_door2.width = d2;
            return true;
         }
         else {
            //edge cases
            
            Collection<CorridorUtil.EdgeSeg> startSegs = 
               CorridorUtil.getValidStartingSegs((MerlinData) getDomain(), points[0], points[1], 1e-06, 3);
            if(!startSegs.isEmpty()) {
               d_door1.conn = startSegs.iterator().next().room;
               d_door2.conn = null;
               changedEvt();
               return true;
            }
            
            startSegs =
               CorridorUtil.getValidStartingSegs((MerlinData) getDomain(), points[2], points[3], 1e-06, 3);
            if(!startSegs.isEmpty()) {
               d_door1.conn = null;
               d_door2.conn = startSegs.iterator().next().room;
               changedEvt();
               return true;
            }
            
            return true;
         }         
      }
      finally {
         // Runs even when the search throws, so conflicts are refreshed and updates resumed on
         // every exit.
         d_conflicts = computeConflicts(true, true);
         resumeUpdates();
      }
   }

   /**
    * Returns an empty list when the corridor is outside a MerlinData domain or has no boundary.
    * Otherwise it checks both door segments against every other component.
    */
   private Collection<Pair<IEgressComp, ConflictType>> computeConflicts(boolean edge, boolean manifold) {
      MerlinData md = (MerlinData) getDomain();
      if(md == null)
         return Collections.emptyList();
      
      Point3d[] boundary = getBoundary();
      if(boundary == null)
         return Collections.emptyList();
      
      return EgressGeomUtil.computeConflicts(
         md, Filters.<IEgressComp>reject(this),
         edge, manifold, 1,
         new LineSeg(boundary[0], boundary[1]),
         new LineSeg(boundary[2], boundary[3]));
   }

   @Override
   public Class<? extends IEgressObj>[] getTopoTypes()
   {
      return new Class[] {EgressAgent.class, GotoWaypoint.class, IEgressOccupiable.class, EgressDoor.class};
   }

   /**
    * Lists the non-null rooms, then contained objects, then conflicting components. It is a list,
    * so an object reachable two ways appears twice.
    */
   @Override
   public Collection<? extends IEgressObj> getConnections()
   {
      List<IEgressObj> objs = new ArrayList<>(d_containedObjs.size() + 2);
      if(d_door1.conn != null)
         objs.add(d_door1.conn);
      if(d_door2.conn != null)
         objs.add(d_door2.conn);
      objs.addAll(d_containedObjs);
      
      for(Pair<IEgressComp, ConflictType> overlap : d_conflicts) {
         objs.add(overlap.v1);
      }
      
      return objs;
   }
   
   /**
    * Gathers the occupants plus every OccSourceObj found among the corridor's ancestors in the
    * dependency snapshot.
    */
   @Override
   public Collection<AMerlinObj> getConnObjectsForEnable(MerlinData md, Supplier<MerlinDepSnapshot> deps) {
      Collection<AMerlinObj> connObjects = new ArrayList<>();
      connObjects.addAll(getOccupants());
      
      Collection<AMerlinObj> allReferences = new ArrayList<>();
      deps.get().getAncestors(AMerlinObj.class, this, allReferences::add);
      IFilteredCollection<OccSourceObj> occSources = theUtil.filter(allReferences, OccSourceObj.class);
      connObjects.addAll(occSources);

      return connObjects;
   }
   
   @Override
   public Set<Object> getPropTypes(int options) {
      return PROP_TYPES;
   }
   
   /**
    * Keys are compared by identity. MATERIAL expects an IMaterial array and uses its first
    * element, matching the array getProperty returns. Unhandled keys go to the superclass.
    */
   @Override
   public <T> void setProperty(Object property, T value) {
      if(property == WIDTH)
         setWidth((UnitDouble) value);
      else if(property == DOOR1)
         setDoor1((DoorInfo) value);
      else if(property == DOOR2)
         setDoor2((DoorInfo) value);
      else if(property == TOP_DOOR)
         setTopDoor((DoorInfo) value);
      else if(property == BOTTOM_DOOR)
         setBottomDoor((DoorInfo) value);
      else if(property == IEgressConnector.TRAVEL_DIR)
         setDirection((EgressDoorDir) value);
      else if(property == SPEED_MODIFIER)
         setSpeedModifier((SpeedModifier) value);
      else if(property == OCC_TAGS)
         setOccTags((Set<String>) value);
      else if(property == CUSTOM_OCC_TAGS)
         setCustomOccTags((Set<String>) value);      
      else if(property == PROP_CAPACITY)
         setCapacity((IOccCount) value);
      else if(property == PROP_CAPACITY_ENABLED)
         setCapacityEnabled((Boolean) value);
      else if(property == MerlinData.MATERIAL)
         setMaterial(((IMaterial[]) value)[0]);
      else
         super.setProperty(property, value);
   }

   /**
    * Door values are returned as detached clones. Editing them affects the corridor only once they
    * are passed back, which goes through restoreFrom. OCC_COUNT is the current number of contained
    * agents.
    */
   @Override
   public Object getProperty(Object property) {
      if(property == WIDTH)
         return getWidth();
      else if(property == DOOR1)
         return getDoor1().clone();
      else if(property == DOOR2)
         return getDoor2().clone();
      else if(property == TOP_DOOR)
         return getTopDoor().clone();
      else if(property == BOTTOM_DOOR)
         return getBottomDoor().clone();
      else if(property == LENGTH)
         return getLength();
      else if(property == SLOPE)
         return getSlope();
      else if(property == AREA)
         return getArea();
      else if(property == OCC_COUNT)
         return getOccupants().size();
      else if(property == IEgressConnector.TRAVEL_DIR)
         return getDirection();
      else if(property == SPEED_MODIFIER)
         return getSpeedModifier();
      else if(property == SpeedModifier.PROP_TYPE_FILTER)
         return getSpeedModifierTypeFilter();
      else if(property == OCC_TAGS)
         return getOccTags();
      else if(property == CUSTOM_OCC_TAGS)
         return getCustomOccTags();
      else if(property == PROP_CAPACITY)
         return getCapacity();
      else if(property == PROP_CAPACITY_ENABLED)
         return getCapacityEnabled();
      else if(property == MerlinData.MATERIAL)
         return new IMaterial[] {getMaterial()};
      else
         return super.getProperty(property);
   }
   
   /**
    * Bidirectional corridors exclude the CONSTANT speed-modifier type; one-way corridors allow
    * every type.
    */
   public Predicate<SpeedModifier.Type> getSpeedModifierTypeFilter() {
      if(getDirection() == EgressDoorDir.ALL)
         return Filters.reject(SpeedModifier.Type.CONSTANT);
      else
         return Filters.acceptAll();
   }
   
   @Override
   public IOccCount getCapacity()
   {
      return d_capacity;
   }
   
   /**
    * Compares by identity, so an equal but distinct count still fires a change.
    */
   @Override
   public void setCapacity(IOccCount capacity)
   {
      if(d_capacity != capacity) {
         d_capacity = capacity;
         changedEvt();
      }
   }
   
   @Override
   public boolean getCapacityEnabled()
   {
      return d_capacityEnabled;
   }
   
   @Override
   public void setCapacityEnabled(boolean capacityEnabled)
   {
      if(d_capacityEnabled != capacityEnabled) {
         d_capacityEnabled = capacityEnabled;
         changedEvt();
      }
   }
   
   /**
    * Length is area divided by width, with area converted to the width's unit squared. For
    * example, 10 m² at 2 m width gives 5 m. Width is the wider end, so a tapered corridor reports
    * less than its midline length.
    */
   public UnitDouble getLength() {
      UnitDouble area = getArea();
      UnitDouble wid = getWidth();
      Unit widsq = wid.getUnit().pow(2);
      double len = area.getValue(widsq)/wid.getValue(wid.getUnit());
      return new UnitDouble(len, wid.getUnit());
   }
   
   /**
    * Rise over horizontal run between the midpoints of the two door segments. Midpoints (0,0,0)
    * and (4,3,2) give a run of 5 and a slope of 0.4. A vertical run of 0 gives an infinite or NaN
    * result.
    */
   public double getSlope() {
      Point3d[] points = getBoundary();
      if(points == null)
         return Double.NaN;
      
      Point3d mid1 = Util3D.getMidPoint(points[0], points[1]);
      Point3d mid2 = Util3D.getMidPoint(points[2], points[3]);
      Vector3d dir = Util3D.vector(mid1, mid2);
      
      double rise = dir.z;
      double run = Math.sqrt(dir.x*dir.x + dir.y*dir.y);
      return rise/run;
   }
   
   /**
    * Ignores widths within 1e-6 of the current one and non-positive widths. Each end keeps its
    * current centre on its attached edge and spans the new width as a fraction of that edge. An
    * edge of length 10 with width 2 and centre t=0.5 yields 0.4..0.6. A null result from StrutUtil
    * leaves everything unchanged. DoorInfo widths are not touched.
    */
   public void setWidth(UnitDouble width) {
      if(getWidth().epsilonEquals(width, 1e-06) ||
         width.getValueNoUnit() <= 0.0)
         return;
      
      Function<DoorInfo, double[]> adjustPoints = di -> {
         double twidth = width.getValue(Geometry.LENGTH_UNIT)/di.attachedEdge.length();
         // Chooses the corner pair by door identity: 0–1 for door 1, 2–3 otherwise.
         int i = (di == d_door1 ? 0 : 2);
         double midt = Util3D.tOnLineSeg(di.attachedEdge.p1, di.attachedEdge.p2,
                                         Util3D.getMidPoint(d_boundary[i], d_boundary[i+1]));
         double loc1 = midt - twidth*0.5;
         double loc2 = midt + twidth*0.5;
         return new double[] {loc1, loc2};
      };
      
      double[] adjusted1 = adjustPoints.apply(d_door1);
      double[] adjusted2 = adjustPoints.apply(d_door2);
      Point3d[] newBoundary = StrutUtil.calcStrutBoundaryFull(
         d_door1.attachedEdge, d_door2.attachedEdge,
         adjusted1[0], adjusted1[1],
         adjusted2[0], adjusted2[1]);
         
      if(newBoundary != null) {
         d_boundary = newBoundary;
         markTopoDirty();
         changedEvt(WIDTH);
      }
   }
   
   /**
    * Larger of the two door segment lengths, returned in metres.
    */
   public UnitDouble getWidth() {
      double width = Math.max(d_boundary[0].distance(d_boundary[1]),
                              d_boundary[2].distance(d_boundary[3]));
      return new UnitDouble(width, SI.METER);
   }
   
   /**
    * Corridors do not take part in walkability tests, splitting, merging or separation. These
    * methods return false, an empty result, or the corridor itself.
    */
   public boolean isWalkable(Point3d p) {
      return false;
   }

   public Collection<IEgressComp> split(Point3d l1, Point3d l2) {
      return new ArrayList<>(0);
   }

   public boolean add(IEgressComp comp2) {
      return false;
   }

   public boolean sub(IEgressComp comp2) {
      return false;
   }

   /**
    * Builds a new Model on each call, so isModelCached reports false. Faces are added before the
    * border curves.
    */
   public Model getModel() {
      Model model = new Model();

      IGeom geom = getCorrGeom();

      //add faces first
      for(IFace face : GeomUtil.explode(geom, IFace.class))
         merlin.geom.GeomUtil.addFaceToModel(face, model, 0, 0, 0);

      //then the border curves
      for(ICurve curve : GeomUtil.explode(geom, ICurve.class))
         merlin.geom.GeomUtil.addCurveToModel(curve, model, 1, 0);

      return model;
   }

   public boolean isModelCached() {
      return false;
   }
   
   private IPrimProps getFaceProps(IMerlinDispProps props) {
      return props.getFaceProps(this, IMerlinDispProps.EgressType.CORRIDOR, d_material, getColor(), getOpacity());
   }
   
   private IPrimProps getBoundaryProps(IMerlinDispProps props) {
      return props.getEdgeProps(this, IMerlinDispProps.EgressType.BOUNDARY, null, getOpacity());
   }
   
   /**
    * Non-Merlin props yield nothing. Bit value 2 of the corridor draw options turns on the
    * direction arrow. Props are added in the order of the group's children (faces, border, then
    * the arrow if present), each with the matching child's primitive count. appendOnewayGeom then
    * appends one-way geometry and its props.
    */
   @Override
   public DisplayGeom getDisplayGeom(IDisplayProps dprops) {
      if(!(dprops instanceof IMerlinDispProps))
         return DisplayGeom.EMPTY;
      else {
         IMerlinDispProps props = (IMerlinDispProps) dprops;
         int drawOptions = props.getCorridorDrawOptions();
         
         DispCorridorGeom cgeom = new DispCorridorGeom(getCorrGeom(), (drawOptions & 2) != 0);
         IGeom geom = cgeom;

         IGeom baseGeom = cgeom.getGeom(false);
         if(GeomUtil.isEmpty(baseGeom))
            return DisplayGeom.EMPTY;
         else {
            //the base geometry group has at least two children (faces and border)
            GeomGroup ggroup = (GeomGroup) cgeom.getGeom(false);
            // Relies on constructGeom placing faces and border first. The assert runs only when
            // assertions are enabled.
            assert(ggroup.children.size() >= 2);
            
            final PropsBuilder psrc = new PropsBuilder();
            IGeom faces = ggroup.children.get(0);
            IGeom border = ggroup.children.get(1);
            
            final IPrimProps fprops = getFaceProps(props);
            final IPrimProps bprops = getBoundaryProps(props);
            
            //add base props
            psrc.add(fprops, faces.getNumPrims(1));
            psrc.add(bprops, border.getNumPrims(2));
            
            //handle the directional arrows
            int dispIx = 2;
            final IPrimProps eprops = props.getEdgeProps(this, IMerlinDispProps.EgressType.CORRIDOR, null, getOpacity());
            if(cgeom.dirArrow) {
               IGeom arrow = ggroup.children.get(dispIx++);
               IPrimProps aprops = new IPrimProps.GenericProps(
                     eprops.getColor(), null, 2.0, IPrimProps.DEF_STIPPLE, 1.0, 0);
               psrc.add(aprops, arrow.getNumPrims(7));
            }
            geom = appendOnewayGeom(props, geom, psrc, cgeom);
            
            IPropsSrc propsSrc = psrc.finalizeProps();
            IGeomNode node = GeomNodeUtil.newNode(geom);
            node = merlin.geom.GeomUtil.finalizeTexCoords(node, propsSrc);
            return new DisplayGeom(node, propsSrc);
         }
      }
   }
   
   /**
    * Only runs when a direction vector is set. The direction geometry receives the props builder
    * and is grouped with the existing geometry; a null result leaves the geometry unchanged.
    */
   protected IGeom appendOnewayGeom(
         IMerlinDispProps props,
         IGeom geom,
         PropsBuilder      propsBuilder,
         CorridorGeom      cgeom
   )
   {
      if (getDirectionVec() != null) {
         Point3d[] boundary = cgeom.getBoundary();
         IGeom dirGeom = EgressDoorDir.generateDisplayGeom(this, props, getDirectionVec(), boundary, getDoor1().getRoom(), getDoor2().getRoom(), propsBuilder);
         if (dirGeom != null)
            geom = GeomUtil.group(geom, dirGeom);
      }
      return geom;
   }

   // ================================================================
   // Inferno export
   // ================================================================
   @Override
   public void getInfernoGeom(List<InfernoGeom> igeoms, IMerlinDispProps dprops)
   {
      Point3d[] boundary = d_boundary;
      assert(boundary != null);

      List<IGeom> faces = new ArrayList<>(3);
      if(Util3D.areCoplanar(1e-06, boundary))
         faces.add(new Quad(boundary[0], boundary[1], boundary[2], boundary[3]));
      else {
         faces.add(new Triangle(boundary[0], boundary[1], boundary[2]));
         faces.add(new Triangle(boundary[0], boundary[2], boundary[3]));
      }
      IGeom fgeom = GeomUtil.group(faces);
      igeoms.add(new InfernoGeom(this, InfernoType.STAIR, fgeom, getFaceProps(dprops)));

      PolyLine line = new PolyLine(new Point3d[] {boundary[0], boundary[1], boundary[2], boundary[3], boundary[0]});
      igeoms.add(new InfernoGeom(this, InfernoType.BOUNDARY, line, getBoundaryProps(dprops)));

      List<IEgressConnector> connectors = new ArrayList<>();
      getConnectors(connectors, true);
      for(IEgressConnector connector : connectors)
         connector.getInfernoGeom(igeoms, dprops);
   }
   
   /**
    * Wraps a new CorridorGeom each call, so its geometry caches last only as long as that
    * instance.
    */
   @Override
   public IGeomNode getGeom() {
      return GeomNodeUtil.newNode(getCorrGeom()); 
   }
   
   /**
    * Widths are converted to Geometry.LENGTH_UNIT; null stays null, meaning the full edge.
    */
   public CorridorGeom getCorrGeom() {
      return new CorridorGeom(d_door1.attachedEdge, d_door2.attachedEdge,
                              d_door1.width != null ? d_door1.width.getValue(Geometry.LENGTH_UNIT) : null,
                              d_door2.width != null ? d_door2.width.getValue(Geometry.LENGTH_UNIT) : null,
                              d_dirVec, d_boundary);
   }

   /**
    * Anything other than a CorridorGeom after flattening is ignored. Geometry edits mark topology
    * dirty so connections are re-resolved.
    */
   @Override
   public void setGeom(IGeomNode node) {
      IGeom geom = node.flatten().getLocalGeom();
      if(!(geom instanceof CorridorGeom))
         return;
      
      setGeom((CorridorGeom) geom, true);
   }
   
   /**
    * The edge and boundary objects are stored by reference. A null width in geom clears the
    * explicit width.
    */
   public void setGeom(CorridorGeom geom, boolean markTopoDirty) {
      d_door1.attachedEdge = geom.edge1;
      d_door2.attachedEdge = geom.edge2;
      d_door1.width = newLenVal(d_door1.width, geom.door1Width);
      d_door2.width = newLenVal(d_door2.width, geom.door2Width);
      d_dirVec = geom.dirVec;
      d_boundary = geom.boundary;
      
      if(markTopoDirty)
         markTopoDirty();
      changedEvt();
   }
   
   /**
    * A new value keeps the unit of the old width. A value in Geometry.LENGTH_UNIT is converted
    * into the old width's unit, so the displayed unit does not change. Null clears the width.
    */
   private static UnitDouble newLenVal(UnitDouble oldVal, Double newVal) {
      if(newVal == null)
         return null;
      else if(oldVal == null)
         return new UnitDouble(newVal, Geometry.LENGTH_UNIT);
      else
         return UnitDouble.from(newVal, Geometry.LENGTH_UNIT, oldVal.getUnit());
   }

   public Collection<IEgressComp> separate() {
      return Collections.<IEgressComp>emptyList();
   }
   
   public Collection<? extends IEgressComp> addBoundary(
      Point3d p1, Point3d p2, double tol)
   {
      return Arrays.asList(this);
   }
   
   /**
    * Polygon area of the corners, or 0 without a boundary.
    */
   @Override 
   public UnitDouble getArea() {
      Point3d[] boundary = getBoundary();
      double area = boundary == null ?
            0.0 :
            Util3D.simplePolygonArea(Arrays.asList(boundary));
      return new UnitDouble(area, Geometry.AREA_UNIT);
   }
   
   //================================================================
   // Static methods
   //================================================================
   
   public static class DispCorridorGeom
      extends CorridorGeom
   {
      private static final long serialVersionUID = -6892581924242060592L;
      
      /**
       * Copy of a CorridorGeom whose only difference is that includeDirArrow returns this flag;
       * getDisplayGeom builds it from the draw options.
       */
      public final boolean dirArrow;
      
      public DispCorridorGeom(CorridorGeom sg, boolean dirArrow) {
         super(sg.edge1, sg.edge2, 
               sg.door1Width, sg.door2Width, 
               sg.dirVec, sg.boundary);
         this.dirArrow = dirArrow;
      }
      
      @Override
      protected boolean includeDirArrow() {
         return dirArrow;
      }     
   }
   
   /**
    * Cuts the line of edge2 with the plane through edge1's point at edgeT, normal to edge1. It
    * then returns rise over horizontal run to that cut. If the line misses the plane within 1e-6,
    * the slope is 0.
    */
   public static double getSlope(LineSeg edge1, double edgeT, LineSeg edge2)
   {
      Vector3d planeNormal = Util3D.vectorN(edge1.p1, edge1.p2);
      Point3d pe1 = edge1.evaluate(edgeT);
      Plane3d plane = new Plane3d(planeNormal, pe1);

      Vector3d dir2 = edge2.getTangent(0.0, ICurve.Orient.POSITIVE, false);
      Point3d pe2 = Inter3D.linePlaneIntersection(edge2.p1, dir2, plane, 1e-06);
      
      if(pe2 == null)
         return 0.0;
      Vector3d dir = Util3D.vector(pe1, pe2);
      double rise = dir.z;
      double run = Math.sqrt(dir.x*dir.x + dir.y*dir.y);
      return rise/run;
   }
   
   /**
    * Accepts two-point boundaries too, measuring the second segment only when more points exist.
    */
   private static double getMaxWidth(Point3d[] boundary) {
      double maxWidth = boundary[0].distance(boundary[1]);
      if(boundary.length > 2)
         maxWidth = Math.max(maxWidth, boundary[2].distance(boundary[3]));
      return maxWidth;
   }
   
   /**
    * Immutable corridor geometry, whose transform, optimize and setDirection return new instances.
    * Geometry queries delegate to a face/border group built lazily from the boundary. The boundary
    * array is shared, not copied.
    */
   public static class CorridorGeom
      implements IGeom, Serializable, IManipulatable
   {      
      static final long serialVersionUID = 1L;
      
      public final LineSeg edge1;
      public final LineSeg edge2;
      /**
       * Null width means that end spans its full edge.
       */
      public final Double door1Width;
      public final Double door2Width;
      public final Vector2d dirVec;
      //two or four points
      public final Point3d[] boundary;
      
      /**
       * Selectable and display geometry are cached separately because their borders differ. The
       * caches are transient and are recreated in readObject.
       */
      private transient SoftCachedValue<IGeom> d_geom = new SoftCachedValue<>();
      private transient SoftCachedValue<IGeom> d_selectableGeom = new SoftCachedValue<>();
      
      public static final double ARROW_LENGTH = 0.5;
      public static final double ARROW_WIDTH = 0.2;
            
      public CorridorGeom(LineSeg edge1, LineSeg edge2,
                          Double door1Width, Double door2Width,
                          Vector2d dirVec,
                          Point3d[] boundary) {
         this.edge1 = edge1;
         this.edge2 = edge2;
         this.door1Width = door1Width;
         this.door2Width = door2Width;
         this.dirVec = dirVec;
         this.boundary = boundary;
      }
      
      private void readObject(java.io.ObjectInputStream in) throws ClassNotFoundException, IOException {
         in.defaultReadObject();
         d_geom = new SoftCachedValue<>();
         d_selectableGeom = new SoftCachedValue<>();
      }
      
      public boolean isValid() {
         return getBoundary() != null;
      }

      /**
       * Snaps each corner to an existing equivalent point from the optimizer. It returns this when
       * nothing changed, so callers can detect a no-op by identity.
       */
      @Override
      public CorridorGeom optimize(IPointOptimizer pointOptimizer) {
         LineSeg e1 = edge1.optimize(pointOptimizer);
         LineSeg e2 = edge2.optimize(pointOptimizer);

         Point3d[] newBoundary = new Point3d[boundary.length];
         for(int m=0; m<boundary.length; m++)
            newBoundary[m] = pointOptimizer.getExisting(boundary[m]);
         
         if(e1 == edge1 && e2 == edge2 && Arrays.equals(boundary, newBoundary))
            return this;

         return new CorridorGeom(e1, e2, door1Width, door2Width, dirVec, newBoundary);
      }
      
      /**
       * A two-point boundary uses its own segment as the reference line; a four-point one uses the
       * line across the corridor between the rail midpoints. Returns this when the adjusted vector
       * is unchanged.
       */
      public CorridorGeom setDirection(Vector2d dirVec)
      {
         Vector2d vec = null;
         if (dirVec != null) {
            Point3d[] boundary = getBoundary();
            LineSeg doorDir;
            if (boundary.length == 2)
               doorDir = new LineSeg(boundary[0], boundary[1]);
            else
               doorDir = new LineSeg(Util3D.getMidPoint(boundary[0], boundary[3]), Util3D.getMidPoint(boundary[1], boundary[2]));
            vec = EgressDoorDir.adjustForDoor(dirVec, doorDir);
         }
         
         if(Objects.equals(vec, this.dirVec))
            return this;
         
         return new CorridorGeom(edge1, edge2, door1Width, door2Width, vec, this.boundary);
      }

      @Override
      public AABox getBoundingBox(AABox aabb) {
         return getGeom(false).getBoundingBox(aabb);
      }
      
      public boolean isAxisAlignedBlock(TransformInfo parentXform) {
         return false;
      }

      @Override
      public boolean isShell() {
         return true;
      }

      @Override
      public int getNumPrims(int types) {
         return getGeom(false).getNumPrims(types);
      }
      
      @Override
      public Iterator<Byte> iteratePrimTypes(int offset) {
         return getGeom(false).iteratePrimTypes(offset);
      }

      public boolean canExplode() {
         return true;
      }

      public Collection<IGeom> explode(Collection<IGeom> prims) {
         prims.add(getGeom(false));
         return prims;
      }

      public IDOF getDOF() {
         return IDOF.INVERTIBLE;
      }

      public IDOF getRetainingDOF() {
         return IDOF.INVERTIBLE;
      }

      /**
       * The identity transform returns this. Door widths scale with their edges: 1.0 on an edge of
       * length 4 is a fraction of 0.25, which becomes 2.0 on a transformed edge of length 8. Needs
       * at least three boundary points for the normal test.
       */
      @Override
      public IGeom transform(TransformInfo ti, int options)
      {
         if(ti.isIdentity())
            return this;

         Matrix4d xform = ti.getMatrix();
         
         Double newDoor1Width = door1Width;
         Double newDoor2Width = door2Width;
         double edge1Length = edge1.p1.distance(edge1.p2);
         LineSeg e1 = new LineSeg(Util3D.xform(xform, edge1.p1), Util3D.xform(xform, edge1.p2));
         LineSeg e2 = new LineSeg(Util3D.xform(xform, edge2.p1), Util3D.xform(xform, edge2.p2));
         double e1Length = e1.p1.distance(e1.p2);
         
         Point3d[] newBoundary = new Point3d[boundary.length];
         for(int m=0; m<boundary.length; m++)
            newBoundary[m] = Util3D.xform(xform, boundary[m]);
         
         //isMirrored (for normal vector)
         Vector3d v1 = Util3D.vector(newBoundary[0], newBoundary[1]);
         Vector3d v2 = Util3D.vector(newBoundary[0], newBoundary[2]);
         Vector3d normal = Util3D.cross(v1, v2);
         normal.normalize();
         double zdot = normal.dot(GeomConstants.VEC3D_ZPOS);
         // If the transformed corners' normal points down within 1e-6, as after a mirror, both
         // edges are reversed so the normal points up again.
         if(theUtil.lt0(zdot, 1e-06)) {
            //swap the edges so that the normal will still point 'up'
            e1 = new LineSeg(e1.p2, e1.p1);
            e2 = new LineSeg(e2.p2, e2.p1);
         }
         
         if(door1Width != null) {
            double tdw1 = door1Width/edge1Length;
            newDoor1Width = tdw1*e1Length;
         }
         
         if(door2Width != null) {
            double tdw2 = door2Width/edge2.p1.distance(edge2.p2);
            newDoor2Width = tdw2*e2.p1.distance(e2.p2);
         }         
         
         Vector2d newOWVec = dirVec != null ?
            merlin.geom.GeomUtil.to2d(Util3D.xform(xform, merlin.geom.GeomUtil.to3d(dirVec, false)),true) :
            null;
         
         return new CorridorGeom(e1, e2, newDoor1Width, newDoor2Width, newOWVec, newBoundary);
      }

      /**
       * Picking and searches use the selectable geometry, whose border is the full closed outline.
       */
      @Override 
      public void pickBox(
         Object src,
         IElemSource<Boolean> visibleEdges,
         IIsectFilter pickFilter,
         ConvexHull ch,
         IBoxCollector result) throws CancelObjectPicking
      {
         getGeom(true).pickBox(src, visibleEdges, pickFilter, ch, result);
      }

      @Override
      public void pickPoints(
         IIsectCollector result,
         IIsectFilter pickFilter,
         Object src,
         IElemSource<Boolean> visibleEdges,
         Point3d rayOrigin,
         Vector3d rayDirN,
         double maxDist,
         ITest<AABox> aabbTest)
      {
         getGeom(true).pickPoints(result, pickFilter, src, visibleEdges, rayOrigin, rayDirN, maxDist, aabbTest);
      }

      @Override
      public void find(ITest<AABox> aabbTest, IResult<? super FoundPrimitive> result)
      {
         getGeom(true).find(aabbTest, result);
      }
      
      @Override
      public void getAll(IResult<? super IPrimitive> result) {
         getGeom(true).getAll(result);
      }
      
      public Point3d[] getBoundary() {
         return boundary;
      }
      
      public IGeom getGeom(boolean selectable) {
         if(!selectable)
            return d_geom.get(() -> constructGeom(false));
         else
            return d_selectableGeom.get(() -> constructGeom(true));
      }
      
      protected boolean includeDirArrow() {
         return false;
      }
      
      protected boolean includeFaces() {
         return true;
      }
      
      protected boolean includeBorder() {
         return true;
      }
      
      /**
       * Children are faces, then border, then the optional arrow, and getDisplayGeom reads them by
       * index in that order. Non-coplanar corners split along diagonal 0–2. The display border
       * keeps only the rails 1–2 and 0–3; the selectable border is the full closed loop.
       */
      protected IGeom constructGeom(boolean selectable) {
         boolean faces = includeFaces();
         boolean border = includeBorder();
         boolean dirArrow = includeDirArrow();
         
         Point3d[] corrPoints = getBoundary();
         if(corrPoints == null)
            return EmptyGeom.INSTANCE;
         
         ArrayList<IGeom> geoms = new ArrayList<>(3);
         if(faces) {
            if(Util3D.areCoplanar(1e-06, corrPoints)) {
               geoms.add(new Quad(corrPoints[0], corrPoints[1], corrPoints[2], corrPoints[3]));
            }
            else
               geoms.add(new GeomGroup(Arrays.asList(
                     new Triangle(corrPoints[0], corrPoints[1], corrPoints[2]),
                     new Triangle(corrPoints[0], corrPoints[2], corrPoints[3]))));
         }

         if(border) {
            if(selectable) {
               geoms.add(new PolyLine(new Point3d[] {
                     corrPoints[0], corrPoints[1],
                     corrPoints[2], corrPoints[3],
                     corrPoints[0]}));
            }
            else
               geoms.add(new GeomGroup(Arrays.asList(new LineSeg(corrPoints[1], corrPoints[2]),
                                                     new LineSeg(corrPoints[0], corrPoints[3]))));
         }

         if (dirArrow) {
            geoms.add(generateArrow(edge1, edge2, corrPoints));
         }
         
         geoms.trimToSize();
         return new GeomGroup(geoms);
      }
      
      /**
       * Returns no arrow when either rail has zero length. The shaft runs from the bottom door's
       * midpoint to the top's. The head's base sits half the scaled tangent back from midTop,
       * widened along direction 3→2 scaled by 0.1. Everything is lifted 0.01 in z to sit above the
       * faces.
       */
      protected static IGeom generateArrow(LineSeg edge1, LineSeg edge2, Point3d[] border) {
         //test for coincident endpoints
         if(border[0].epsilonEquals(border[3], 1e-06) ||
            border[1].epsilonEquals(border[2], 1e-06))
            return EmptyGeom.INSTANCE;
         
         Point3d midBottom = Util3D.getMidPoint(border[0], border[1]);
         Point3d midTop = Util3D.getMidPoint(border[2], border[3]);
         if(!isDoor1Bottom(edge1.p1, edge2.p1)) {
            Point3d temp = midBottom;
            midBottom = midTop;
            midTop = temp;
         }
         
         //start constructing the arrow geometry
         LineSeg line = new LineSeg(midBottom, midTop);
         Vector3d ldir = line.getTangent(0.0, ICurve.Orient.POSITIVE, true);
         ldir.scale(0.5);
         Point3d lp = Util3D.sub(midTop, ldir);
         
         Vector3d crossDir = Util3D.vectorN(border[3], border[2]);
         crossDir.scale(0.1);
         Point3d c1 = Util3D.sub(lp, crossDir);
         Point3d c2 = Util3D.add(lp, crossDir);
         Triangle arrow = new Triangle(c1, c2, midTop);
         
         //move it up a tiny bit
         TransformInfo xform = TransformUtil.translate(0, 0, 0.01).getInfo();
         arrow = arrow.transform(xform, 0);
         line = line.transform(xform, 0);
         
         return new GeomGroup(Arrays.asList(new APrimitive[] {arrow, line}));
      }
      
      /**
       * Rebuilds the corridor with edge2 as the first edge, using the t-values of corners 2–3 on
       * edge2 and 0–1 on edge1, under the application data read lock. Returns null when no
       * four-point result exists, and keeps the direction.
       */
      protected CorridorGeom reverse() {
         //XXX: MerlinApp dependency :(
         MerlinData md = MerlinApp.getApp().getData();
         try(MerlinData.ReadLock lock = md.lockRead()) {
            CorridorGeom corr = this;
            Point3d[] points = corr.getBoundary();
            
            LineSeg edge = corr.edge2;
            double t1e1 = Util3D.tOnLineSeg(edge.p1, edge.p2, points[2]);
            double t2e1 = Util3D.tOnLineSeg(edge.p1, edge.p2, points[3]);
            
            edge = corr.edge1;
            double t1e2 = Util3D.tOnLineSeg(edge.p1, edge.p2, points[0]);
            double t2e2 = Util3D.tOnLineSeg(edge.p1, edge.p2, points[1]);
            
            CorridorGeom geom = CorridorUtil.findBoundaryCorr(
               null, corr.edge2, t1e1, t2e1,
               null, corr.edge1, t1e2, t2e2,
               corr.door1Width,
               corr.door2Width,
               Double.MAX_VALUE, false);
            
            if(geom == null || geom.boundary.length == 2)
               return null;
            
            //keep the direction
            geom = geom.setDirection(dirVec);
            return geom;
         }
      }
      
      /**
       * Gives two room handles (one per fixed end) and one edge-location handle per boundary
       * corner.
       */
      public void generateManipHandles(Consumer<? super IHandle> handles)
      {
         handles.accept(new RoomHandle(this, true));
         handles.accept(new RoomHandle(this, false));
         handles.accept(new EdgeLocHandle(this, true, true));
         handles.accept(new EdgeLocHandle(this, true, false));
         handles.accept(new EdgeLocHandle(this, false, true));
         handles.accept(new EdgeLocHandle(this, false, false));
         // TODO: direction handle
      }
         
      /**
       * Handle that results in updating the corridor location.
       */  
      protected class EdgeLocHandle implements IHandle
      {
         /**
          * Current geometry, replaced after each successful modify; end returns whatever is
          * current.
          */
         private CorridorGeom d_geom;
         private final boolean d_edge1, d_point1;
         
         public EdgeLocHandle(CorridorGeom geom,
                              boolean edge1,
                              boolean point1)
         {
            d_geom = geom;
            d_edge1 = edge1;
            d_point1 = point1;
         }
         
         public boolean equals(Object obj)
         {
            return obj == this ||
                   obj instanceof EdgeLocHandle &&
                   ((EdgeLocHandle) obj).d_edge1 == d_edge1 &&
                   ((EdgeLocHandle) obj).d_point1 == d_point1;
         }
         
         public IGeomNode getGeom() {
            return GeomNodeUtil.newNode(new Point(getLocation()));
         }
         
         /**
          * Flags map to corners: edge 1 with point 1 gives 0, edge 1 alone gives 1, edge 2 with
          * point 1 gives 2, otherwise 3.
          */
         protected Point3d getLocation() {
            Point3d[] points = d_geom.getBoundary();
            if(d_edge1)
               return d_point1 ? points[0] : points[1];
            else
               return d_point1 ? points[2] : points[3];
         }
         
         /**
          * Constrains dragging to the infinite line through the edge being moved along.
          */
         public ISnapConstraint getConstraint(Point3d handleLoc) {
            if(d_edge1)
               return new LineConstraint(d_geom.edge1.p1, d_geom.edge1.getTangent(0, ICurve.Orient.POSITIVE, true));
            else
               return new LineConstraint(d_geom.edge2.p1, d_geom.edge2.getTangent(0, ICurve.Orient.POSITIVE, true));
         }
         
         public Pair<SnapMode, IIsectFilter> getPickFilter() {
            return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE_EDGE));
         }

         public void begin(Point3d handleLoc, ISnapConstraint constraint) {}
         
         /**
          * For an edge-2 handle the edges and widths are swapped, so the dragged end is always
          * solved as edge 1. The result is reversed back afterwards. t2 is t1 offset by the
          * current width, as a fraction of the edge: with length 10, width 2 and t1=0.3, point 1
          * gives t2=0.1 and point 2 gives 0.5. A failure to fit a four-point corridor throws
          * ManipException.
          */
         public Object modify(Point3d newLoc) throws ManipException
         {
            MerlinData md = MerlinApp.getApp().getData();
            try(MerlinData.ReadLock lock = md.lockRead()) {               
               LineSeg edge1 = d_geom.edge1, edge2 = d_geom.edge2;
               double width1 = d_geom.boundary[0].distance(d_geom.boundary[1]),
                      width2 = d_geom.boundary[2].distance(d_geom.boundary[3]);
               if(!d_edge1) {
                  LineSeg temp = edge1;
                  edge1 = edge2;
                  edge2 = temp;
                  
                  double twidth = width1;
                  width1 = width2;
                  width2 = twidth;
               }
               
               // Projects onto the edge's infinite line; getEdgeSegment then limits the pair to
               // the 0..1 range or returns null.
               newLoc = Inter3D.nearestPointOnLine(edge1.p1, edge1.getTangent(0, ICurve.Orient.POSITIVE, false), newLoc);
               
               Vector3d e1dir = edge1.getTangent(0, ICurve.Orient.POSITIVE, false);
               double t1 = Util3D.tOnLine(edge1.p1, e1dir, newLoc);
               double widthMult = d_point1 ? -1 : 1;
               double t2 = t1 + width1/edge1.length()*widthMult;
               double[] e1Ts = Geometry.getEdgeSegment(edge1, t1, t2,
                                                       0.0, 1.0,
                                                       0.0, true);
               if(e1Ts == null)
                  throw new ManipException();
               double t1e1 = e1Ts[0];
               double t2e1 = e1Ts[1];
               
               CorridorGeom corr = 
                  CorridorUtil.findBoundaryCorr(
                     null, edge1, t1e1, t2e1,
                     null, edge2,
                     d_geom.door1Width,
                     d_geom.door2Width,
                     width1, width2,
                     Double.MAX_VALUE, true);
               
               if(corr == null || corr.boundary.length != 4)
                  throw new ManipException();
   
               if(!d_edge1) {
                  corr = corr.reverse();
                  if(corr == null)
                     throw new ManipException();
               }
               
               //keep the direction
               corr = corr.setDirection(CorridorGeom.this.dirVec);
               
               d_geom = corr;
               return d_geom;
            }
         }
         
         /**
          * Returns the initial geometry if no modify call succeeded.
          */
         public Object end() {
            return d_geom;
         }   
      }
      
      /**
       * Handle that results in identifying a new room (either switching a room
       * or adding a 'first room') and recalculating the boundary.
       */
      protected class RoomHandle implements IHandle
      {
         /**
          * With edge 1 fixed, the handle sits at the midpoint of segment 2–3 and picks a new room
          * for the door-2 end; otherwise it is the reverse.
          */
         private CorridorGeom d_geom;
         private final boolean d_edge1Fixed;
         
         public RoomHandle(CorridorGeom geom,
                           boolean edge1Fixed)
         {
            d_geom = geom;
            d_edge1Fixed = edge1Fixed;
         }
         
         public boolean equals(Object obj)
         {
            return obj == this ||
                   obj instanceof RoomHandle &&
                   ((RoomHandle) obj).d_edge1Fixed == d_edge1Fixed;
         }
         
         public IGeomNode getGeom()
         {
            return GeomNodeUtil.newNode(new Point(getLocation()));
         }
         
         protected Point3d getLocation()
         {
            Point3d[] boundary = d_geom.getBoundary();
            if(d_edge1Fixed)
               return Util3D.getMidPoint(boundary[2], boundary[3]);
            else
               return Util3D.getMidPoint(boundary[0], boundary[1]);
         }
         
         /**
          * No constraint, so the position comes from snapping to occupiable faces and edges via
          * the pick filter.
          */
         public ISnapConstraint getConstraint(Point3d handleLoc)
         {
            return null;
         }
         
         public Pair<SnapMode,IIsectFilter> getPickFilter()
         {
            //TODO: 1) add lock icon
            //      2) handle 'no room' case
            return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE_EDGE));
         }

         public void begin(Point3d handleLoc, ISnapConstraint constraint) {}
         
         /**
          * The fixed end's extent comes from its current corner parameters on its edge. Candidate
          * room edges near the snapped point are tried in turn until one yields a four-point
          * corridor, capped at the current maximum width. When edge 2 is fixed it was passed
          * first, so the result is reversed back.
          */
         public Object modify(Point3d snappedPos) throws ManipException
         {
            MerlinData md = MerlinApp.getApp().getData();
            try(MerlinData.ReadLock lock = md.lockRead()) {               
               Point3d[] boundary = d_geom.getBoundary();
               LineSeg fixedEdge = d_edge1Fixed ? d_geom.edge1 : d_geom.edge2;
               int p1ix = d_edge1Fixed ? 0 : 2;
               Point3d fixedEdgeP1 = boundary[p1ix];
               // Gives index 1 when edge 1 is fixed and 3 otherwise.
               Point3d fixedEdgeP2 = boundary[(p1ix+1)%4];
               double fixedEdgeT1 = Inter3D.nearestTOnLineSeg(fixedEdge.p1, fixedEdge.p2, fixedEdgeP1);
               double fixedEdgeT2 = Inter3D.nearestTOnLineSeg(fixedEdge.p1, fixedEdge.p2, fixedEdgeP2);
               
               CorridorGeom corridor = null;
               double maxAngle = CorridorUtil.DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
               
               Collection<CorridorUtil.EdgeLoc> edgeLocs = CorridorUtil.getPotentialEdgeLocs(
                     MerlinApp.getApp().getData(),
                     snappedPos, 1e-06,
                     CorridorUtil.DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN),
                     0);
               
               if(!edgeLocs.isEmpty()) {
                  for(CorridorUtil.EdgeLoc edgeLoc : edgeLocs) { 
                     CorridorGeom cgeom =
                           CorridorUtil.findBoundaryCorr(
                                 null, fixedEdge, fixedEdgeT1, fixedEdgeT2,
                                 edgeLoc.room, edgeLoc.edge,
                                 d_geom.door1Width, d_geom.door2Width, EgressCorridor.getMaxWidth(d_geom.boundary),
                                 maxAngle, false);
                     
                     if(cgeom != null && cgeom.boundary.length == 4) {
                        corridor = cgeom;
                        break;
                     }
                  }                  
               }
               
               if(corridor == null)
                  throw new ManipException();
               
               if(!d_edge1Fixed) {
                  corridor = corridor.reverse();
                  if(corridor == null)
                     throw new ManipException();
               }
               
               //keep the direction
               corridor = corridor.setDirection(CorridorGeom.this.dirVec);
               
               d_geom = corridor;
               return d_geom;
            }
         }
         
         public Object end() {
            return d_geom;
         }   
      }
   }
   
   @Override
   public void takeDepSnapshot(DepList deps) {
      super.takeDepSnapshot(deps);
      // The material is linked weakly; replaceDependency swaps it when the material is replaced.
      deps.add(DLink.WEAK, getMaterial());
   }
   
   @Override
   public void replaceDependency(MerlinData md, Object old, Object replacement) {
      super.replaceDependency(md, old, replacement);
      // Goes through setMaterial, so the swap fires a change event.
      if(old == d_material)
         setMaterial((IMaterial) replacement);
   }
}
