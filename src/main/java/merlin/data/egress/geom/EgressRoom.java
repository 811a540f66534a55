/*
 * Models one walkable egress room as a face/edge Model plus a transient map from connection
 * category to the egress objects (agents, doors, corridors, waypoints, blockages and so on) linked
 * to it. Geometry-changing operations (add, subtract, boundary insertion, subdivision,
 * setModel/setGeom) install a new or edited Model, raise a topology event, and call
 * changedEvt(true), which drops the cached display model and the self-overlap flag before
 * notifying listeners. Multi-step changes are bracketed by pauseUpdates/resumeUpdates. Connections
 * are not kept by default serialization: readObject and clone start with an empty map, which
 * connectTo or readTopology then fills. Display and Inferno geometry are built on demand from a
 * copy of the model, with door and corridor edges folded in.
 */
package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Serializable, with the display cache and connection map marked transient so they start empty
 * after deserialization and are rebuilt or reloaded separately.
 */
public class EgressRoom extends AEgressComp implements Serializable
  , IEgressOccupiable, ISurrogate, IDirectDependent<MerlinData>
{
  static final long serialVersionUID = 1L;
  
  public static final Logger LOGGER = Logger.getLogger(EgressRoom.class.getSimpleName());  
  
  /**
   * Cleanup option bits passed to RoomUtil.cleanup by the two-argument constructor and by
   * getInfernoGeom. The one-argument constructor passes 0 and cleanup(Model) passes 31.
   */
  public static final int DEFAULT_CLEANUP_OPTIONS = 23;

  public static final Object AREA_ADDED = "CopPolyNavGeom.AREA_ADDED";  
  public static final Object AREA_SUBTRACTED = "CopPolyNavGeom.AREA_SUBTRACTED";
  public static final Object CLEARED = "CopPolyNavGeom.CLEARED";

  /**
   * Connection categories, searched in this order by getTopType: an object is filed under the
   * first entry its class is assignable to. Reordering the array can move an object that fits
   * several entries into a different bucket. A subclass of EgressRoom is filed under EgressRoom.
   */
  @SuppressWarnings({ "unchecked" })
  private static final Class<? extends IEgressObj>[] s_topTypes = new Class[] {
    EgressAgent.class, IEgressConnector.class, EgressCorridor.class,
    EgressRoom.class, GotoWaypoint.class, QueueService.class,
    QueuePathNode.class, Attractor.class, OccTarget.class,
    EgressBlockage.class, CreateAttractor.class
  };
  /**
   * Same categories as a set, for membership checks in getTop's assertion and in
   * getConnections(Class).
   */
  private static final Set<Class<? extends IEgressObj>> s_topTypesSet = Sets.fromArrayLHS(s_topTypes);
  
  /**
   * Parent property keys plus this room's own; getPropTypes returns this set whatever options it
   * is given.
   */
  public static final Set<Object> PROP_TYPES = Sets.appendLHS(AEgressComp.PROP_TYPES, new Object[] {
    AREA
    , OCC_COUNT, SPEED_MODIFIER, SpeedModifier.PROP_TYPE_FILTER, OCC_TAGS
    , CUSTOM_OCC_TAGS, MerlinData.MATERIAL});
  
  /**
   * Accepts every speed-modifier type except CONSTANT; handed out through getProperty for
   * SpeedModifier.PROP_TYPE_FILTER.
   */
  public static final Predicate<SpeedModifier.Type> ALLOWED_SPEED_MOD_TYPES = Filters.reject(SpeedModifier.Type.CONSTANT);
  
  private static final Matrix4d s_identity = new Matrix4d();
  static {
    s_identity.setIdentity();
  }
  
  /**
   * Decides in subdivide whether a face region enclosed by the new boundary edges should receive
   * the new group id.
   */
  public interface IFaceClassifier {
    public boolean test(Model model, Collection<Face> component);
  }

  /**
   * Pairs a model with the integer face-group id assigned to each intersected blockage.
   */
  public static class RoomBlockageInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public final Model model;
    public final Map<EgressBlockage, Integer> blkgIdMap;
    public RoomBlockageInfo(Map<EgressBlockage, Integer> idBlkgMap, Model model) {
      this.blkgIdMap = idBlkgMap; this.model = model;
    }
    
    /**
     * Returns -1 when the blockage has no entry in the map.
     */
    public int getFaceId(EgressBlockage blkg) {
      return blkgIdMap.getOrDefault(blkg, -1);
    }
    
    /**
     * Unknown blockages give an empty list instead of a lookup for a missing id.
     */
    public Collection<Face> getFaces(EgressBlockage blkg) {
      Integer id = blkgIdMap.get(blkg);
      if (id == null) return Collections.emptyList();
      return model.getFaces(id);
    }
  }

  /**
   * The room's walkable faces and edges. Most geometry operations replace this reference with a
   * new Model; addBoundary edits it in place.
   */
  @SkipDep
  private Model d_geometry;
  private SpeedModifier d_speedModifier;
  /**
   * Tri-state cache: null means not yet computed. overlapsSelf fills it and markOverlapDirty
   * clears it.
   */
  private Boolean d_overlapsSelf = null;
  @SkipDep
  private transient SoftReference<Model> d_displayGeom;
  private Set<String> d_tags;
  /**
   * Starts as a constant capacity of 50 that is off until setCapacityEnabled(true).
   */
  private IOccCount d_capacity = new ConstOccCount(50);
  private boolean d_capacityEnabled = false;
  @SkipDep
  private IMaterial d_material;
  
  /**
   * Category class to connected objects. Sets compare by identity, and removeTop deletes a key
   * when its set empties, so every present key has at least one member.
   */
  @SkipDep
  private transient Map<Class<? extends IEgressObj>, Set<IEgressObj>> d_topology;

  /**
   * Starts from an empty Model with cleanup option 0.
   */
  public EgressRoom(String name) {
    this(name, new Model(), 0);
  }
  
  public EgressRoom(String name, Model geometry) {
    this(name, geometry, DEFAULT_CLEANUP_OPTIONS);
  }
  
  /**
   * The model is cleaned once with every edge treated as in use (alwaysTrue), since no doors or
   * corridors are connected yet. Tags start as the immutable empty set.
   */
  public EgressRoom(String name, Model geometry, int cleanupOptions) {
    super(name);
    d_geometry = geometry;
    d_geometry = RoomUtil.cleanup(d_geometry, cleanupOptions, Predicates.alwaysTrue());
    d_speedModifier = null;
    d_topology = new ListMap<>();
    d_speedModifier = SpeedModifier.DEFAULT;
    d_tags = Collections.emptySet();
  }

  /**
   * The connection map is transient, so it must be recreated after default deserialization; its
   * contents arrive later through readTopology.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    d_topology = new ListMap<>();
  }

  /**
   * Uses the first face for which the model can find an interior point; an empty model or one with
   * no such face yields the origin.
   */
  @Override
  public Point3d astarGetTestPoint() {
    for (Face face: d_geometry.getFaces()) {
      Point3d p = d_geometry.findPointInFace(face);
      if (p != null) return p;
    }
    return new Point3d();
  }
  
  /**
   * A connected object projects to its shared point. Otherwise it picks the shared point of any
   * connection nearest to p by squared distance, stopping early once that is within 1E-12 (a
   * distance of 1E-6). With no connections it falls back to astarGetTestPoint.
   */
  @Override
  public Point3d astarProject(IEgressObj obj, Point3d p) {
    if (isConnected(obj)) return astarGetSharedPt(obj);
    Point3d projPt = null;
    double minDistSq = Double.POSITIVE_INFINITY;
    for (Set<IEgressObj> top: d_topology.values()) {
      for (IEgressObj adj: top) {
        Point3d sharedPt = astarGetSharedPt(adj);
        double distsq = p.distanceSquared(sharedPt);
        if (distsq < minDistSq) {
          minDistSq = distsq;
          projPt = sharedPt;
          if (distsq <= 1E-12) return projPt;
        }
      }
    }
    return (projPt == null) ? astarGetTestPoint() : projPt;
  }
  
  @Override
  public Point3d astarGetSharedPt(IEgressObj adj) {
    return adj.astarGetSharedPt(this);
  }

  @Override
  public Set<String> getOccTags() {
    return d_tags;
  }
  
  /**
   * Equal sets produce no event; otherwise the caller's set reference is stored as is.
   */
  @Override
  public void setOccTags(Set<String> tags) {
    if (Objects.equals(tags, d_tags)) return;
    d_tags = tags;
    changedEvt(IEgressComp.OCC_TAGS);
  }
  
  /**
   * Writes the whole category map as a single object, which readTopology reads back directly for
   * files from VER_0108 on.
   */
  public void writeTopology(ObjectOutputStream oos) throws IOException {
    oos.writeObject(d_topology);
  }

  /**
   * Stream-version dependent. Before VER_0018 three separate sets (agents, connectors, corridors)
   * are read, plus, for exactly VER_0006, a set of behaviour actions reduced to egress objects,
   * all re-bucketed with addTop. From VER_0018 up to VER_0108 one flat set is read and
   * re-bucketed. Later streams replace the map wholesale. Streams older than VER_0152 also need
   * the MerlinOIS blockage reader, so the stream must be a MerlinOIS in that case.
   */
  public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0018)) {
      d_topology.clear();
      (((Set<EgressAgent>) ois.readObject())).forEach(this::addTop);
      (((Set<IEgressConnector>) ois.readObject())).forEach(this::addTop);
      (((Set<EgressCorridor>) ois.readObject())).forEach(this::addTop);
      if (MerlinOIS.isVersion(ois, MerlinIO.Version.VER_0006)) {
        Set<IBehaviorAction> actions = (Set<IBehaviorAction>) ois.readObject();
        theUtil.filter(actions, IEgressObj.class).forEach(this::addTop);
      }
    } else {
      if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0108)) {
        d_topology.clear();
        ((Set<IEgressObj>) ois.readObject()).forEach(this::addTop);  
      } else {
        d_topology = (Map<Class<? extends IEgressObj>, Set<IEgressObj>>) ois.readObject();
      }
      if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0152)) {
        ((MerlinOIS) ois).readPre152BlockageTopology(this);
      }
    }
  }  
  
  /**
   * Creates an identity set the first time a category is used; adding an already connected object
   * leaves the set unchanged.
   */
  private void addTop(IEgressObj obj) {
    d_topology.computeIfAbsent(getTopType(obj), newSet).add(obj);
  }
  
  /**
   * Removing the last member also removes the key, keeping the no-empty-bucket rule getConnections
   * relies on.
   */
  private void removeTop(IEgressObj obj) {
    Class<? extends IEgressObj> type = getTopType(obj);
    Set<? extends IMerlinObj> set = d_topology.get(type);
    if ((set != null) && set.remove(obj) && set.isEmpty()) d_topology.remove(type);
  }
  
  /**
   * Returns null when no category matches, after an assertion failure if assertions are enabled.
   */
  @SuppressWarnings("unchecked")
  private static Class<? extends IEgressObj> getTopType(IEgressObj obj) {
    Class<? extends IEgressObj> otype = (Class<? extends IEgressObj>) obj.getClass();
    for (Class<? extends IEgressObj> type: s_topTypes) if (type.isAssignableFrom(otype)) return type;
    assert(false);
    return null;    
  }
  
  @Override
  public boolean getOccupantsAllowed() {
    return true;
  }
  
  /**
   * Caches are cleared before the generic change event so listeners that query display geometry or
   * overlap see fresh values.
   */
  private void changedEvt(boolean updateDisplay, boolean updateOverlap) {
    if (updateDisplay) {
      markDisplayDirty();
    }
    if (updateOverlap) {
      markOverlapDirty();
    }
    changedEvt();
  }
  
  private void changedEvt(boolean geomChanged) {
    changedEvt(geomChanged, geomChanged);
  }
  
  @Override
  public Object getRestoreObj() {
    return clone(false, true, null);
  }
  
  /**
   * Updates are paused so the field copies and the capacity setters' own events arrive as one
   * batch. The model is cloned again so the same snapshot can be restored more than once without
   * sharing a Model. The overlap flag is copied, so only the display cache is cleared.
   */
  @Override
  public void restoreFrom(Object obj) {
    pauseUpdates();
    super.restoreFrom(obj);
    markTopoDirty();
    EgressRoom rm = (EgressRoom) obj;
    d_geometry = rm.d_geometry.clone();
    d_overlapsSelf = rm.d_overlapsSelf;
    d_speedModifier = rm.d_speedModifier;
    d_tags = rm.d_tags;
    d_material = rm.d_material;
    setCapacity(rm.getCapacity());
    setCapacityEnabled(rm.getCapacityEnabled());
    changedEvt(true, false);
    resumeUpdates();
  }
  
  private void markDisplayDirty() {
    d_displayGeom = null;
  }
    
  private void markOverlapDirty() { d_overlapsSelf = null; }
  
  @Override
  public boolean surrogateEquals(Object obj) {
    return surrogateEqualsHelper(obj);
  }
  
  /**
   * Combines the same values surrogateEqualsHelper compares: capacity, area, bounding box and
   * speed modifier, on top of the parent hash.
   */
  private int surrogateHashCode() {
    int hash = super.hashCode();
    hash = 31*hash + theUtil.hashCode(getCapacity());
    hash = 31*hash + theUtil.hashCode(getArea());
    hash = 31*hash + theUtil.hashCode(d_geometry.getBoundingBox());
    hash = 31*hash + theUtil.hashCode(d_speedModifier);
    return hash;
  }

  @Override
  protected boolean surrogateEqualsHelper(Object obj) {
    if (obj == this) return true;
    if (!(obj instanceof EgressRoom)) return false;
    EgressRoom room = (EgressRoom) obj;
    return super.surrogateEqualsHelper(room) && getCapacity().equals(room.getCapacity())
      && getArea().equals(room.getArea()) && d_geometry.getBoundingBox().equals(room.d_geometry.getBoundingBox())
      && Objects.equals(d_speedModifier, room.d_speedModifier);
  }
  
  /**
   * super.clone copies every field; without cloneGeom the clone shares this room's Model. The
   * clone always starts with no connections and no cached display model, and deep and cloneMap do
   * not change the result.
   */
  public EgressRoom clone(boolean deep, boolean cloneGeom, Map<IMerlinObj, IMerlinObj> cloneMap) {
    EgressRoom clone = (EgressRoom) super.clone();
    if (cloneGeom) clone.d_geometry = d_geometry.clone();
    clone.d_topology = new ListMap<>();
    clone.markDisplayDirty();
    return clone;
  }
  
  public EgressRoom clone() {
    return clone(true, true, null);
  }
  
  @Override
  public boolean updateTopo() {
    return false;
  }
  
  @Override
  public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
    return true;
  }
  
  /**
   * Only raises the TOPOLOGY event; the connection map itself is left as it is.
   */
  private void markTopoDirty() {
    changedEvt(MerlinData.TOPOLOGY);
  }
  
  public Class<? extends IEgressObj>[] getTopoTypes() {
    return s_topTypes;
  }
  
  public boolean isConnected(IEgressObj obj) {
    // Objects outside every category report false, with no lookup in the map.
    Class<? extends IEgressObj> type = getTopType(obj);
    if (type == null) return false;
    return d_topology.getOrDefault(type, Collections.emptySet()).contains(obj);
  }
  
  /**
   * With a single category the stored set itself is returned; with several a combined view over
   * all buckets.
   */
  public Collection<? extends IEgressObj> getConnections() {
    if (d_topology.isEmpty()) return Collections.EMPTY_LIST;
    if (d_topology.size() == 1) return d_topology.values().iterator().next();
    return theUtil.flatMap(d_topology.values(), top -> top);
  }
  
  /**
   * Connectors and corridors count as geometry changes because getDisplayGeom folds their shared
   * edges into the display model, so the caches must be dropped; other objects only raise
   * CONNECTION.
   */
  public void connectTo(IEgressObj obj) {
    boolean geomChanged = (obj instanceof IEgressConnector) || (obj instanceof EgressCorridor);
    addTop(obj);
    if (geomChanged) {
      changedEvt(geomChanged);
    } else {
      changedEvt(MerlinData.CONNECTION);
    }
  }
  
  /**
   * Same event choice as connectTo; disconnecting an object that is not connected still raises the
   * event.
   */
  public void disconnectFrom(IEgressObj obj) {
    boolean geomChanged = (obj instanceof IEgressConnector) || (obj instanceof EgressCorridor);
    removeTop(obj);
    if (geomChanged) {
      changedEvt(geomChanged);
    } else {
      changedEvt(MerlinData.CONNECTION);
    }
  }
  
  public void getConnectors(Collection<? super IEgressConnector> connectors) {}
  
  public SpeedModifier getSpeedModifier() {
    return d_speedModifier;
  }
  
  /**
   * changedEvt(false) notifies without clearing the display or overlap caches, since the model is
   * unchanged.
   */
  public void setSpeedModifier(SpeedModifier mod) {
    if (Objects.equals(d_speedModifier, mod)) return;
    d_speedModifier = mod;
    changedEvt(false);
  }
  
  public Model getModel() {
    return d_geometry;
  }
  
  public boolean isModelCached() {
    return true;
  }
  
  /**
   * Stores the given Model without cleanup or copying.
   */
  public void setModel(Model geometry) {
    d_geometry = geometry;
    markTopoDirty();
    changedEvt(true);
  }
  
  public boolean getModificationsAllowed() {
    return true;
  }
  
  /**
   * Merges another room into this one when they share an edge. Faces of both clones are tagged
   * with distinct temporary groups (MAX_VALUE for this, MAX_VALUE-1 for the other) before merging,
   * so an edge whose faces include both tags lies on the common border. For example, two
   * rectangles meeting along a wall give that wall edge one face from each tag. With no such edge
   * it returns false and this room is untouched.
   */
  public boolean add(EgressRoom comp2) {
    Model model1 = d_geometry.clone();
    Model model2 = comp2.d_geometry.clone();
    
    // Eliminate the edges we don't want to keep
    int t1 = Integer.MAX_VALUE;
    int t2 = Integer.MAX_VALUE-1;
    for (Face face: model2.getFaces()) face.addGroup(t2);
    for (Face face: model1.getFaces()) face.addGroup(t1);
    model1.merge(model2);
    List<Edge> sharedEdges = new ArrayList<>();
    for (Edge edge: model1.getEdges()) {
      if (edge.faces.size() > 1) {
        boolean m1Found = false;
        boolean m2Found = false;
        for (Face face: edge.faces) {
          if (face.partOfGroup(t1)) {
            m1Found = true;
          }
          if (face.partOfGroup(t2)) {
            m2Found = true;
          }
        }
        if (m1Found && m2Found) {
          sharedEdges.add(edge);
        }
      }
    }
    if (sharedEdges.isEmpty()) {
      return false; // There are no shared edges, therefore there is nothing to add
    } else {
      int[] nonBoundGroup = { 0 };
      for (Edge edge: sharedEdges) {
        // A shared edge in group 1 or in the other room's temporary group is given group 0.
        if (edge.partOfGroup(1) || edge.partOfGroup(t2)) {
          edge.groups = nonBoundGroup;
        }
      }
    }
    
    // Remove the temporary face groups
    int[] remGroups = new int[] { t1, t2 };
    for (Face face: model1.getFaces()) {
      face.removeGroups(remGroups);
    }
    // The temporary face groups were removed above, so only the reassigned edge groups remain in
    // the installed model.
    d_geometry = model1;
    pauseUpdates();
    markTopoDirty();
    changedEvt(true);
    resumeUpdates();
    return true;
  }
  
  public boolean sub(EgressRoom comp2) {
    // Subtracts the other room's faces without the volume containment test.
    return subtract(comp2.getModel(), false);
  }
  
  public boolean subVolume(Model volume) {
    return subtract(volume, true);
  }

  /**
   * Return true if this face should be deleted.
   */
  private static boolean delFace(Model model1, Model subModel, Face face, boolean isVolume) {
    if (face.partOfGroup(Integer.MAX_VALUE)) return true;
    if (!isVolume) return false;
    Point3d testP = model1.findPointInFace(face);
    return (testP == null) || subModel.contains(testP);
  }
  
  /**
   * Works on clones, so it can preview a subtraction without changing this room.
   */
  public List<Face> haveCommonFaces(Model subModel, boolean isVolume) {
    Model model2 = subModel.clone();
    int[] tempGroup = new int[] { Integer.MAX_VALUE };
    for (Face face: model2.getFaces()) face.groups = tempGroup;    
    Model model1 = d_geometry.clone();
    model1.merge(model2);
    return haveCommonFaces(model1, model2, isVolume, new ArrayList<Face>());
  }
  
  /**
   * Collects every face to delete into delFaces and returns only those also in group 0; subtract
   * goes ahead only when that subset is non-empty.
   */
  private List<Face> haveCommonFaces(Model mergeModel, Model subModel, boolean isVolume, List<Face> delFaces) {
    List<Face> commonFaces = new ArrayList<>();
    for (Face face: mergeModel.getFaces()) {
      if (delFace(mergeModel, subModel, face, isVolume)) {
        delFaces.add(face);
        if (face.partOfGroup(0)) {
          commonFaces.add(face);
        }
      }
    }
    return commonFaces;
  }
  
  /**
   * The subtracted model's faces are tagged MAX_VALUE, merged into a copy of this model, and the
   * faces chosen by delFace deleted. Containment is tested against the untagged subModel.
   * Afterwards each edge left with exactly one face that is not an internal edge of that face
   * becomes boundary group 1. Returns false, leaving the room unchanged, when no group-0 face
   * would be deleted.
   */
  public boolean subtract(Model subModel, boolean isVolume) {
    // Mark group 2 faces
    Model model2 = subModel.clone();
    int[] tempGroup = new int[] { Integer.MAX_VALUE };
    for (Face face: model2.getFaces()) {
      face.groups = tempGroup;
    }
    Model model1 = d_geometry.clone();
    model1.merge(model2);
    List<Face> delFaces = new ArrayList<>();
    
    if (haveCommonFaces(model1, subModel, isVolume, delFaces).isEmpty()) return false;

    for (Face delFace: delFaces) {
      model1.deleteFace(delFace, true, true);
    }
    
    int[] boundGroup = new int[] { 1 };
    for (Edge edge: model1.getEdges()) {
      if (edge.faces.size() == 1) {
        Face face = edge.faces.get(0);
        if (!face.isInternalEdge(edge)) edge.groups = boundGroup;
      }
    }
    // The model swap and its events are batched between pause and resume.
    pauseUpdates();
    d_geometry = model1;
    markTopoDirty();
    changedEvt(true);
    resumeUpdates();
    return true;
  }
  
  private static LineSeg3D toLineSeg3D(LineSeg ls) {
    return new LineSeg3D(ls.p1, ls.p2);
  }
  
  /**
   * Gathers the edges of this room used by doors (only EgressDoor instances, for each side
   * attached to this room; a door with both sides here adds both) and by corridor ends here.
   * Non-linear edges never match. An edge matches on either its vertex locations or its curve
   * endpoints, since the two may differ slightly. With nothing in use the filter rejects every
   * edge.
   */
  public Predicate<Edge> getInUseEdgeFilter() {
    final Set<LineSeg3D> inUseEdges = new LinkedHashSet<>();
    
    // round: rounds endpoints to avoid floating point equality problems; set may silently collapse
    //  edges that round to the same doubles
    final BiFunction<Point3d, Point3d, LineSeg3D> round = (ep1, ep2)
      -> new LineSeg3D(Util3D.round(ep1, 9), Util3D.round(ep2, 9));
    
    // Rounding to 9 decimals makes, for example, 2.0000000000003 and 2.0 produce equal keys.
    Consumer<LineSeg3D> addEdge = e -> inUseEdges.add(round.apply(e.p1, e.p2)); 
    
    for (EgressDoor door: theUtil.filter(getDoors(), EgressDoor.class)) {
      if (door.getRoom1() == this) addEdge.accept(door.getEdge1());
      if (door.getRoom2() == this) addEdge.accept(door.getEdge2());
    }
    
    for (EgressCorridor corr: getCorridors()) {
      EgressCorridor.DoorInfo d1 = corr.getDoor1(), d2 = corr.getDoor2();
      if (d1.getRoom() == this) addEdge.accept(toLineSeg3D(d1.getEdge()));
      if (d2.getRoom() == this) addEdge.accept(toLineSeg3D(d2.getEdge()));
    }
    
    if (inUseEdges.isEmpty()) return Predicates.alwaysFalse();
    
    return new Predicate<Edge>() {
      public boolean test(Edge o) {
        if (!o.curve.isLinear()) return false;
        return inUseEdges.contains(round.apply(o.v1.loc, o.v2.loc))
          || inUseEdges.contains(round.apply(o.curve.get(0), o.curve.get(1)));
      }
    };    
  }
  
  /**
   * Unlike the constructor, which uses DEFAULT_CLEANUP_OPTIONS and accepts every edge, this uses
   * option bits 31 and the current door and corridor edges.
   */
  public Model cleanup(Model model) {
    return RoomUtil.cleanup(model, 31, getInUseEdgeFilter());
  }
  
  public void cleanupModel() {
    setModel(cleanup(getModel()));
  }
  
  /**
   * Topology is refreshed first because each room's in-use edge filter reads its current doors and
   * corridors.
   */
  public static void cleanup(MerlinData md, Collection<? extends EgressRoom> rooms) {
    if (rooms.isEmpty()) return;
    md.updateTopology();
    rooms.forEach(EgressRoom::cleanupModel);
  }
  
  public boolean isWalkable(Point3d p) {
    return (d_geometry.findFace(p) != null);
  }
  
  /**
   * New boundary edges are added straight into the live model under MAX_VALUE. Those that ended up
   * with no faces are deleted and the rest become boundary group 1. The result comes from
   * separate: a single-element list holding this room, or new rooms (biggest first) that the
   * caller must use in its place.
   */
  public List<EgressRoom> addBoundary(Collection<? extends ICurve> boundary, double edgeError) {
    d_geometry.addEdges(Integer.MAX_VALUE, toParms(boundary, edgeError));

    // set modified edges to boundary (remove new boundary edges)
    List<Edge> toDelete = new ArrayList<>();
    int[] boundaryid = new int[] { 1 };
    for (Edge edge: d_geometry.getEdges()) {
      boolean newEdge = edge.partOfGroup(Integer.MAX_VALUE);
      if (newEdge && edge.faces.isEmpty()) toDelete.add(edge);
      else if (newEdge) edge.groups = boundaryid;
    }
    for (Edge delEdge: toDelete) {
      d_geometry.deleteEdge(delEdge, true);
    }
    markTopoDirty();
    changedEvt(true);
    List<EgressRoom> separated = separate();
    return separated;
  }
  
  public IGeomNode getGeom() {
    return GeomNodeUtil.newNode(getRoomGeom());
  }
  
  public EgressModelGeom getRoomGeom() { return getGeom(true); }
  
  /**
   * Including blockages accepts every face; otherwise the overridable face filter applies.
   */
  public EgressModelGeom getGeom(boolean includeBlockages) {
    Predicate<Face> fFilter = includeBlockages ? Filters.acceptAll(Face.class) : getFaceFilter();
    
    int options = 1;
    if (getModificationsAllowed()) options |= 2;
    return new EgressModelGeom(d_geometry, getInUseEdgeFilter(), fFilter, getBoundaryEdgeFilter(), options);
  }
  
  public void setGeom(IGeomNode node) {
    // Flattens the node so only its local geometry is examined.
    IGeom geom = node.flatten().getLocalGeom();
    setGeom(geom);
  }
  
  /**
   * Anything other than an EgressModelGeom is ignored without an event; otherwise its model
   * reference is adopted directly.
   */
  public void setGeom(IGeom geom) {
    if (!(geom instanceof EgressModelGeom)) return;
    EgressModelGeom mg = (EgressModelGeom) geom;
    d_geometry = mg.model;
    markTopoDirty();
    changedEvt(true);
  }
  
  private IPrimProps getFaceProps(IMerlinDispProps props) {
    return props.getFaceProps(this, IMerlinDispProps.EgressType
      .ROOM, d_material, getColor(), getOpacity());    
  }
  
  private IPrimProps getBoundaryProps(IMerlinDispProps props) {
    return props.getEdgeProps(this, IMerlinDispProps.EgressType.BOUNDARY, null, getOpacity());
  }
  
  /**
   * The display model is a copy of the room model with the shared edges of enabled doors and
   * corridors added, then moved from the temporary MAX_VALUE group to group 0, so faces are split
   * where those objects meet the room. It is kept through a soft reference and rebuilt when
   * cleared. Face properties are registered before boundary-edge properties, each with the count
   * of its primitive kind (1 and 2) from the built geometry.
   */
  public DisplayGeom getDisplayGeom(IDisplayProps dprops) {
    if (!(dprops instanceof IMerlinDispProps)) return DisplayGeom.EMPTY;
    IMerlinDispProps props = (IMerlinDispProps) dprops;
    Model dispModel = null;
    if (d_displayGeom != null) dispModel = d_displayGeom.get();
    if (dispModel == null) {
      dispModel = d_geometry.clone();
      // add connectors/corridors for no breaks at junctions
      List<IParametric3D> sharedEdges = new ArrayList<>();
      for (IEgressConnector conn: getDoors(true)) {
        sharedEdges.addAll(conn.getSharedEdges(this));
      }
      for (EgressCorridor corr: getCorridors(true)) {
        sharedEdges.addAll(corr.getSharedEdges(this));
      }
      if (!sharedEdges.isEmpty()) {
        dispModel.addEdges(Integer.MAX_VALUE, sharedEdges);
        int[] group = new int[] { 0 };
        for (Edge edge: dispModel.getEdges()) {
          if (edge.partOfGroup(Integer.MAX_VALUE)) {
            edge.groups = group;
          }
        }
      }
      d_displayGeom = new SoftReference<>(dispModel);
    }
    
    int options = 5;
    if (getModificationsAllowed()) options |= 2;
    // Unlike getGeom, every edge is rejected as in use here.
    EgressModelGeom geom = new EgressModelGeom(dispModel, Filters.rejectAll(Edge.class), getFaceFilter(), getBoundaryEdgeFilter(), options);
    
    int numFaces = geom.getNumPrims(1);
    int numBEdges = geom.getNumPrims(2);
    
    IPrimProps fprops = getFaceProps(props);
    IPrimProps bprops = getBoundaryProps(props);
    
    PropsBuilder propsSrc = new PropsBuilder();
    propsSrc.add(fprops, numFaces);
    propsSrc.add(bprops, numBEdges);
    IPropsSrc finalProps = propsSrc.finalizeProps();
    
    IGeomNode node = GeomNodeUtil.newNode(geom);
    node = GeomUtil.finalizeTexCoords(node, finalProps);
    return new DisplayGeom(node, finalProps);
  }
  
  /**
   * Subclasses can override this to hide faces from display and from getGeom(false).
   */
  protected Predicate<Face> getFaceFilter() {
    return Filters.acceptAll();
  }
  
  /**
   * Builds Inferno output on a copy: blockages are intersected first to get their face-group ids.
   * Each door's extra area is then removed from the copy, this room is removed from that area, and
   * the area is merged back into the copy. After cleanup the id map is paired with the cleaned
   * model. The open area and boundary share one geometry, followed by one contribution per
   * blockage.
   */
  public void getInfernoGeom(List<InfernoGeom> geoms, IMerlinDispProps dprops) {
    ArrayList<EgressRoom> areas = new ArrayList<>(1);
    
    EgressRoom shape1 = clone();
    RoomBlockageInfo blockages = intersectBlockages(shape1.d_geometry, getTop(EgressBlockage.class));
    
    for (IEgressConnector conn: getDoors()) {
      EgressRoom extraGeom = conn.getExtraGeom(this);
      if (extraGeom != null) areas.add(extraGeom);
    }
    
    for (EgressRoom shape2: areas) {
      shape1.sub(shape2);
      shape2.sub(this);
      shape1.add(shape2);
    }
    
    Model cleanedModel = RoomUtil.cleanup(shape1.getModel(), EgressRoom.DEFAULT_CLEANUP_OPTIONS, Predicates.alwaysTrue(), true);
    shape1.setModel(cleanedModel);
    blockages = new RoomBlockageInfo(blockages.blkgIdMap, cleanedModel);
    
    IGeom roomGeom = shape1.getGeom(true);
    geoms.add(new InfernoGeom(this, InfernoType.OPEN, roomGeom, getFaceProps(dprops)));
    geoms.add(new InfernoGeom(this, InfernoType.BOUNDARY, roomGeom, getBoundaryProps(dprops)));
    for (Map.Entry<EgressBlockage, Integer> blockage: blockages.blkgIdMap.entrySet()) {
      blockage.getKey().getInfernoGeom(geoms::add, dprops, this, blockages);
    }
    
  }
  
  /**
   * Zero or one piece returns this room alone. Otherwise each piece becomes a clone sharing no
   * connections, with visibility, colour, opacity and tags copied, and the original room is not in
   * the list. The largest piece is moved to the front: areas 4, 10, 10 give the first 10 first,
   * then 4, then the second 10.
   */
  public List<EgressRoom> separate() {
    List<Model> separatedModels = RoomUtil.separate(d_geometry);
    if (separatedModels.size() <= 1) return Arrays.asList(this);
    List<EgressRoom> separatedRooms = new ArrayList<>(separatedModels.size());
    for (Model model: separatedModels) {
      EgressRoom newRoom = clone(false, false, null);
      newRoom.d_geometry = model;
      newRoom.setVisible(isVisible());
      newRoom.setColor(getColor());
      newRoom.setOpacity(getOpacity());
      newRoom.setOccTags(getOccTags());
      separatedRooms.add(newRoom);
    }
    int biggestRoomIx = getBiggestRoom(separatedRooms);
    EgressRoom biggestRoom = separatedRooms.get(biggestRoomIx);
    separatedRooms.remove(biggestRoomIx);
    separatedRooms.add(0, biggestRoom);
    return separatedRooms;
  }
  
  /**
   * Starting at -1 means the first room wins when every area is zero. The strict comparison keeps
   * the earliest of equal areas.
   */
  private static int getBiggestRoom(List<EgressRoom> rooms) {
    UnitDouble biggestRoomArea = new UnitDouble(-1.0, SIUS.unit(UnitSystem.AREA));
    int biggestRoom = 0;
    for (int m = 0; m < rooms.size(); m++){ 
      UnitDouble area = rooms.get(m).getArea();
      if (area.compareTo(biggestRoomArea) > 0) { 
        biggestRoomArea = area;
        biggestRoom = m;
      }
    }
    return biggestRoom;
  }
  
  /**
   * Computed lazily and cached until the geometry changes; each recomputation prints its time to
   * standard output.
   */
  public boolean overlapsSelf() {
    if (d_overlapsSelf == null) { 
      theTimer timer = new theTimer();
      d_overlapsSelf = RoomUtil.overlapsSelf(d_geometry);
      double time = timer.curr();
      System.out.printf("Recalculated overlap for %s: %g sec%n", getName(), time);
    }
    return d_overlapsSelf;
  }
  
  /**
   * Connectors that are not AEgressComp have no enabled flag and are always kept.
   */
  public Set<IEgressConnector> getDoors(boolean excludeDisabled) {
    if (excludeDisabled) {
      return theUtil.filter(getDoors(), d -> !(d instanceof AEgressComp) || ((AEgressComp) d).isEnabled());
    }
    return getDoors();
  }
  
  public Set<IEgressConnector> getDoors() {
    return getTop(IEgressConnector.class);
  }
  
  public Set<EgressCorridor> getCorridors(boolean excludeDisabled) {
    if (excludeDisabled) {
      return theUtil.filter(getCorridors(), d -> d.isEnabled());
    }
    return getCorridors();
  }

  public Set<EgressCorridor> getCorridors() {
    return getTop(EgressCorridor.class);
  }  
  
  public Set<EgressAgent> getOccupants() {
    return getTop(EgressAgent.class);
  }
  
  public Set<GotoWaypoint> getWaypoints() {
    return getTop(GotoWaypoint.class);
  }
  
  private static final Function<Class<? extends IEgressObj>, Set<IEgressObj>> newSet =
    type -> new LinkedIdentityHashSet<>();
  
  /**
   * Returns a read-only view, empty when the category has no members. The type must be one of the
   * category classes.
   */
  @SuppressWarnings("unchecked")
  private <T extends IEgressObj> Set<T> getTop(Class<T> type) {
    assert(s_topTypesSet.contains(type));
    return (Set<T>) Collections.unmodifiableSet(d_topology.getOrDefault(type, (Set) Collections.EMPTY_SET));
  }
  
  /**
   * An exact category uses its bucket. Any other type gathers every bucket whose category class is
   * a subtype of it, so IEgressObj.class returns all connections, while a type narrower than a
   * category matches no bucket.
   */
  public <T extends IEgressObj> Collection<? extends T> getConnections(Class<T> type) {
    if (s_topTypesSet.contains(type)) return getTop(type);
    return (Collection<T>) theUtil.flatMap(
      theUtil.filter(d_topology.entrySet(), entry -> type.isAssignableFrom(entry.getKey()))
      , entry -> entry.getValue());
  }
  
  @Override
  public Occupancy getOccupancy() {
    return new Occupancy(this);
  }
  
  /**
   * Sums all face areas, including faces hidden by getFaceFilter, in Geometry.AREA_UNIT.
   */
  public UnitDouble getArea() {
    double area = 0;
    for (Face face : d_geometry.getFaces()) {
      area += face.getArea();
    }
    UnitDouble areau = new UnitDouble(area, Geometry.AREA_UNIT);
    return areau;
  }
  
  public double getRoomArea() {
    return getArea().getRawValue();
  }

  public int subdivide(IFaceClassifier classifier, Collection<? extends ICurve> boundary, double edgeError, int newId) throws Exception {
    return subdivide(classifier, toParms(boundary, edgeError), newId);
  }
  
  /**
   * Each curve is tessellated at edgeError and its index array read in pairs as line segments:
   * indices {0,1,1,2} give two segments.
   */
  protected static List<IParametric3D> toParms(Collection<? extends ICurve> curves, double edgeError) {
    List<IParametric3D> parms = new ArrayList<>(curves.size());
    for (ICurve curve: curves) {
      Mesh segments = curve.getSegments(edgeError);
      for (int m = 0; m < segments.indices.length; m+=2) parms.add(new LineSeg3D(segments.vertices[segments.indices[m]], segments.vertices[segments.indices[m+1]]));
    }
    return parms;
  }
  
  /**
   * Works on a copy of the model, so a failure leaves the room unchanged. Boundary edges are added
   * under a temporary id. From each face beside a new edge, the region reachable without crossing
   * those edges is gathered once. A region the classifier accepts is checked: if both faces of the
   * edge fall in it, the boundary did not enclose it and an exception is thrown. Otherwise its
   * faces get newId. Returns -1 when no face carries newId, else removes the temporary id and
   * installs the copy.
   */
  public int subdivide(IFaceClassifier classifier, Collection<? extends IParametric3D> boundary, int newId) throws Exception {
    int tempEdgeId = Integer.MAX_VALUE;
    
    // Add the boundary as temporary edges on a copy of the geometry
    Predicate<Edge> boundaryEdgeTest =  e -> e.partOfGroup(tempEdgeId);

    Model newGeom = d_geometry.clone();
    newGeom.addEdges(tempEdgeId, boundary);
    List<Edge> newEdges = new ArrayList<>(newGeom.getGroup(tempEdgeId, false, true, false).edges);
    Set<Face> closedFaces = new LinkedIdentityHashSet<>();
    
    for (Edge edge: newEdges) { 
      for (Face f: edge.faces) {
        if (closedFaces.contains(f)) continue;
        Set<Face> touching = GeomUtil.findTouchingFaces(f, boundaryEdgeTest, Predicates.alwaysFalse());
        closedFaces.addAll(touching);
        if (classifier.test(newGeom, touching)) {
          
          // confirm closed:
          // each newEdge on the new section boundary, it should have exactly one touching face (adjacent)
          int adjCount = 0;
          for (Face eface: edge.faces) {
            if (touching.contains(eface)) adjCount++;
          }
          if (adjCount > 1) throw new Exception(String.format(Intl.intl("Boundary does not completely enclose a region in room %s."), getName()));
          for (Face touchingFace: touching) {
            touchingFace.addGroup(newId);
          }
        }
      }
    }

    if (newGeom.getGroup(newId, true, false, false).faces.isEmpty()) return -1;
    // undo temporary id assignments
    int[] remIds = new int[] { tempEdgeId };
    for (Edge edge: newEdges) {
      edge.removeGroups(remIds);
    }
    
    // replace geometry
    setGeom(new EgressModelGeom(newGeom));
  
    return newId;
  }

  public IMaterial getMaterial() { return d_material; }
  
  /**
   * Raises a plain change event; the material is read when display properties are built, so the
   * cached display model stays valid.
   */
  public void setMaterial(IMaterial material) {
    if (Objects.equals(d_material, material)) return;
    d_material = material;
    changedEvt();
  }

  public Set<Object> getPropTypes(int options) {
    return PROP_TYPES;
  }

  /**
   * Properties are matched by identity; the material is wrapped in a one-element array, which
   * setProperty unwraps.
   */
  public Object getProperty(Object property) {
    if (property == AREA) return getArea();
    if (property == OCC_COUNT) return getOccupants().size();
    if (property == SPEED_MODIFIER) return getSpeedModifier();
    if (property == SpeedModifier.PROP_TYPE_FILTER) return ALLOWED_SPEED_MOD_TYPES;
    if (property == OCC_TAGS) return getOccTags();
    if (property == CUSTOM_OCC_TAGS) return getCustomOccTags();
    if (property == PROP_CAPACITY) return getCapacity();
    if (property == PROP_CAPACITY_ENABLED) return getCapacityEnabled();
    if (property == MerlinData.MATERIAL) return new IMaterial[] {getMaterial()};
    return super.getProperty(property);
  }
  
  /**
   * Values are cast to the property's expected type, so a mismatched value throws
   * ClassCastException. Keys not handled here, including the read-only AREA and OCC_COUNT, go to
   * the parent.
   */
  public void setProperty(Object property, Object value) {
    if (property == SPEED_MODIFIER) setSpeedModifier((SpeedModifier) value);
    else if (property == OCC_TAGS) setOccTags((Set<String>) value);
    else if (property == CUSTOM_OCC_TAGS) setCustomOccTags((Set<String>) value);
    else if (property == PROP_CAPACITY) setCapacity((IOccCount) value);
    else if (property == PROP_CAPACITY_ENABLED) setCapacityEnabled((Boolean) value);
    else if (property == MerlinData.MATERIAL) setMaterial(((IMaterial[]) value)[0]);
    else super.setProperty(property, value);
  }

  public IOccCount getCapacity() {
    return d_capacity;
  }

  /**
   * Compares by reference, so an equal but distinct capacity object still replaces the old one and
   * fires an event.
   */
  public void setCapacity(IOccCount capacity) {
    if (d_capacity != capacity) {
      d_capacity = capacity;
      changedEvt();
    }
  }

  public boolean getCapacityEnabled() {
    return d_capacityEnabled;
  }

  public void setCapacityEnabled(boolean capacityEnabled) {
    if (d_capacityEnabled != capacityEnabled) {
      d_capacityEnabled = capacityEnabled;
      changedEvt();
    }
  }
  
  /**
   * Collects occupants, every connected component, the objects doors and corridors report
   * themselves, and occupant-source objects among this room's ancestors in the dependency
   * snapshot. Results go into a list, so an object reachable by several routes can appear more
   * than once.
   */
  public Collection<AMerlinObj> getConnObjectsForEnable(MerlinData md, Supplier<MerlinDepSnapshot> deps) {
    Collection<AMerlinObj> connObjects = new ArrayList<>();
    connObjects.addAll(getOccupants());
    for (IEgressObj obj: getConnections()) {
      if (obj instanceof IEgressComp) {
        connObjects.add((AEgressComp) obj);
      }
      if ((obj instanceof EgressCorridor) || (obj instanceof EgressDoor)) {
        connObjects.addAll(((AEgressComp)obj).getConnObjectsForEnable(md, deps));
      }
    }
    Collection<AMerlinObj> allReferences = new ArrayList<>();
    deps.get().getAncestors(AMerlinObj.class,
      this, allReferences::add);
    IFilteredCollection<OccSourceObj> occSources = theUtil.filter(allReferences, OccSourceObj.class);
    connObjects.addAll(occSources);
    return connObjects;
  }
  
  @Override
  public void takeDepSnapshot(DepList deps) {
    super.takeDepSnapshot(deps);
    deps.add(DLink.WEAK, d_material);
  }
  
  @Override
  public void replaceDependency(MerlinData md, Object old, Object replacement) {
    super.replaceDependency(md, old, replacement);
    if (old == d_material) setMaterial((IMaterial) replacement);
  }
  
  /**
   * With no blockages the returned info holds the live model rather than a copy; otherwise a copy
   * is intersected so this room's model is not modified.
   */
  public RoomBlockageInfo intersectBlockages(Collection<? extends EgressBlockage> blockages) {
    if (blockages.isEmpty()) return new RoomBlockageInfo(Collections.emptyMap(), d_geometry);
    return intersectBlockages(d_geometry.clone(), blockages);
  }
  
  /**
   * The returned info holds the model produced by the intersection, together with each blockage's
   * face-group id.
   */
  private static RoomBlockageInfo intersectBlockages(Model model, Collection<? extends EgressBlockage> blockages) {
    GeomUtil.RoomObjectIsectInfo<EgressBlockage> isects = GeomUtil.isectRoomWithObjects(model, blockages,
      EgressBlockage::getSearchModel);
    return new RoomBlockageInfo(isects.objIdMap, isects.model);
  }
}
