/*
 * Models one region of the walkable mesh: a room, or a door when doorQueue is set. It keeps
 * occupancy counts and timing statistics, builds a triangulated submesh, and caches door distance
 * fields that steer agents toward recently active doors. It also handles door closure, one-way
 * overrides applied while a user-limited room is full, elevator restrictions and an animation
 * transform. Setup runs createDoorQueueData, then addDoorEdge, then finalizeDoors. During a run,
 * enter and exit accumulate deltas that updateOccupantCounts folds into totals. Transient
 * cross-references are written and read in the same order by writeSelfRefData and readSelfRefData.
 */
package inferno.data2;

import inferno.elevator.Elevator;
import inferno.elevator.ElevatorLevel;
import inferno.elevator.ElevatorModel;
import inferno.elevator.ITimeEstimate;
import inferno.geom.ConnectedMesh;
import inferno.geom.EmptyDensityField;
import inferno.geom.IDensityField;
import inferno.geom.NodeUtil;
import inferno.geom.Util;
import inferno.geom.ValueFld;
import inferno.geom.VectorFld;
import inferno.geom.VorDensityField;
import inferno.sim.DoorQueue;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.Param;
import inferno.sim.occsource.OccSource;
import inferno.sim.path.DoorQueueEstimate;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.TriInterpolator3d;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

/**
 * A node counts as a door exactly when doorQueue is non-null, and several room-only methods return
 * early for doors.
 */
public class ANode implements Serializable, IAnimSrc {
	// serialize node
	static final long serialVersionUID = 1L;
	/**
	 * Sim-time interval, in seconds, between rebuilds of the active door set in getDoorDistMap.
	 */
	private static final double DT_DIST_MAP = 1.0;
	/**
	 * Lower bound on the extra distance, past the body's enclosing radius, at which the first
	 * agent in a door queue makes that door active.
	 */
	private static final double ACTIVE_DOOR_DIST = 1.0;
	/**
	 * Seconds a door stays in the active set after it was last seen active.
	 */
	private static final double T_DOOR_ACTIVE_MEMORY = 15.0;

	public final String name, annotatedName;

	public StairData stairData = null;

	/**
	 * First and last entry times start at Double.MAX_VALUE to mean nobody has entered yet, and
	 * their getters report 0 in that case.
	 */
	private double d_tForFirstPersonEntering, d_tForLastPersonEntering, d_tForLastPersonExiting;
	private double d_area;
	/**
	 * d_maxOccupants at Integer.MAX_VALUE means no limit; hasOccLimit tests exactly that sentinel.
	 */
	private int d_numOccupants, d_correspondingNumOccupants, d_peakOccupants, d_maxOccupants;
	private transient OccAgent d_lastPersonExiting;
	private boolean d_maxOccupantsDefinedByUser;
	private int	d_numExitedVia;
	/**
	 * d_tsEntered and d_tsCorrespondingEntered hold net entry deltas since the last
	 * updateOccupantCounts. d_enteringCount sums the corresponding counts of d_enteringAgents and
	 * is reset by that same call.
	 */
	private int d_tsEntered, d_tsCorrespondingEntered, d_enteringCount;
	private transient HashSet<OccAgent> d_enteringAgents = new HashSet<>();
	/**
	 * Null means the node has no closure schedule, so it is open.
	 */
	private ITimeEstimate d_closedFor;
	private DoorDir d_doorDir;
	/**
	 * Insertion order matters: getOnewayDir returns the first override, and two entries mean both
	 * directions are blocked.
	 */
	private Set<DoorDir>	d_doorDirOverride;

	public transient DoorQueue doorQueue = null;
	private transient List<Tri> d_mesh;
	private transient List<ANode> d_adjNodes;
	private transient List<WingedEdge> d_doorEdges;
	/**
	 * Stays empty until finalizeDoors assigns the real door set.
	 */
	private transient Set<ANode> d_doors = Collections.emptySet();
	private transient DoorGeom d_doorGeom;
	private transient Map<Occupant, Double> d_totalUsage;
	private transient Set<OccAgent> d_currentUsage;
	private transient IDensityField d_densityField;
	private transient AABox d_geometryBounds;
	/**
	 * Built on the first getDoorsOutOfRoom call and then reused.
	 */
	private transient Set<ANode> d_doorsOutOfRoom;

	private int d_animationId;
	private Vector3d d_animOffset;
	private Quat4d d_animRot;

	private ElevatorLevel d_elevatorLevel;
	private Double d_occRadMod;
	private List<Tag> d_occTags;

	/**
	 * The lock objects are transient, so readObject creates new ones after deserialization.
	 */
	private transient Object d_subMeshLock = new Object();
	private transient SubMesh d_subMesh;
	private transient Object d_distMapLock = new Object();
	/**
	 * Sim time at or after which getDoorDistMap recomputes the active door set.
	 */
	private double d_tDistMapUpdate;
	private Set<ANode> d_activeDistMapDoors;
	/**
	 * Gives each door set a distinct integer field id, taken from the map size at first insertion,
	 * so ids run 0, 1, 2 and so on.
	 */
	private Map<Set<ANode>, Integer> d_distMapIds;
	/**
	 * Last sim time each door was seen active. Entries older than T_DOOR_ACTIVE_MEMORY are removed
	 * in getDoorDistMap.
	 */
	private Map<ANode, Double> d_doorTLastObservedActive;
	/**
	 * Soft references let the garbage collector drop cached fields under memory pressure. Readers
	 * treat a cleared reference as a cache miss and recompute.
	 */
	private transient SoftReference<DistFldInfo> d_distMap;
	private transient Map<Set<ANode>, SoftReference<DistFldInfo>> d_doorsDistFlds;
	/**
	 * Computed once from the submesh by getSubMeshTriInfo and reused for every field.
	 */
	private transient TriInterpolator3d[] d_subMeshTriInfo;
	private List<OccSource> d_occSources;
	private Map<Elevator, Set<ANode>> d_elevatorRestrictions;
	private LinkedIdentityHashSet<AttractorSim> d_attractors = new LinkedIdentityHashSet<>();
	private SpeedModifier d_speedModifier = SpeedModifier.IDENTITY;
	private Capacity d_capacity;
	/**
	 * d_updateMaxCapacity is raised by enter, exit and changeCorrespondingOccCount, and consumed
	 * by the next updateOccupantCounts.
	 */
	private boolean d_maxCapacityReached, d_updateMaxCapacity = false;
	private Material d_material = null;
	private Color d_color = null;
	private long d_resultsID = -1;

	/**
	 * Pairs a scalar distance field over the submesh with the direction field derived from it.
	 */
	public static class DistFldInfo implements Serializable {
		// serialize dist fld info
		static final long serialVersionUID = 1L;

		public final ValueFld dists;
		public final VectorFld maxDistDirs;

		public DistFldInfo(ValueFld dists, VectorFld maxDistDirs) {
			this.dists = dists;
			this.maxDistDirs = maxDistDirs;
		}
	}

	public ANode(String name, String annotatedName) {
		this.name = name;
		this.annotatedName = annotatedName;

		// Both entry times use the MAX_VALUE sentinel so the first real entry time is smaller and
		// gets recorded by enter.
		d_tForFirstPersonEntering = Double.MAX_VALUE;
		d_tForLastPersonEntering = Double.MAX_VALUE;
		d_tForLastPersonExiting = 0;
		d_area = Double.NaN;
		d_numOccupants = 0;
		d_correspondingNumOccupants = 0;
		d_maxOccupants = Integer.MAX_VALUE;
		d_numExitedVia = 0;
		d_tsEntered = 0;
		d_tsCorrespondingEntered = 0;
		d_enteringCount = 0;
		d_lastPersonExiting = null;
		d_closedFor = null;
		d_doorDir = null;
		d_doorDirOverride = new LinkedHashSet<>(2);		// keep insertion ordering
		d_maxCapacityReached = false;

		d_mesh = new Vector<Tri>();
		d_adjNodes = new ArrayList<>();
		d_doorEdges = new ArrayList<>();
		// IdentityHashMap keys occupants by reference, so two occupants that compare equal are
		// still recorded separately.
		d_totalUsage = new IdentityHashMap<>();
		d_currentUsage = new IdentityHashSet<>();
		d_densityField = EmptyDensityField.INSTANCE;

		d_distMapIds = new HashMap<>();
		d_doorsDistFlds = new HashMap<>();
		d_doorTLastObservedActive = new IdentityHashMap<>();

		d_animationId = -1;
		d_animOffset = new Vector3d(0,0,0);
		d_animRot = new Quat4d();

		d_occTags = Collections.emptyList();
		d_occRadMod = null;

		d_tDistMapUpdate = 0;
	}


	/**
	 * Writes the transient fields that point at other simulation objects. readSelfRefData must
	 * read them back in exactly this order.
	 */
	public void writeSelfRefData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(doorQueue);
		oos.writeObject(d_mesh);
		oos.writeObject(d_adjNodes);
		oos.writeObject(d_doorEdges);
		oos.writeObject(d_totalUsage);
		oos.writeObject(d_densityField);
		oos.writeObject(d_currentUsage);
		oos.writeObject(d_enteringAgents);
		oos.writeObject(d_lastPersonExiting);
		oos.writeObject(d_doors);
	}

	public void readSelfRefData(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		doorQueue = (DoorQueue)ois.readObject();
		d_mesh = (List<Tri>)ois.readObject();
		d_adjNodes = (List<ANode>)ois.readObject();
		d_doorEdges = (List<WingedEdge>)ois.readObject();
		d_totalUsage = (Map<Occupant, Double>)ois.readObject();
		d_densityField = (IDensityField)ois.readObject();
		d_currentUsage = (Set<OccAgent>)ois.readObject();
		d_enteringAgents = (HashSet<OccAgent>)ois.readObject();
		d_lastPersonExiting = (OccAgent)ois.readObject();
		d_doors = (Set<ANode>)ois.readObject();

		// Door geometry is not stored, so it is rebuilt from the restored door edges.
		finalizeDoorGeom();
	}

	/**
	 * After default reading, transient fields are null. This recreates the locks and an empty
	 * distance-field cache, and replaces the two serialized maps with empty ones if they came back
	 * null.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		d_distMapLock = new Object();
		d_subMeshLock = new Object();

		d_doorsDistFlds = new HashMap<>();
		if (d_doorTLastObservedActive == null)
			d_doorTLastObservedActive = new IdentityHashMap<>();
		if (d_distMapIds == null)
			d_distMapIds = new HashMap<>();
	}

	/**
	 * Caches a room's doors whose queue is not internal. If this runs before finalizeDoors,
	 * d_doors is still empty, and the empty result stays cached.
	 */
	public synchronized Set<ANode> getDoorsOutOfRoom() {
		if (isDoor())
			return Collections.emptySet();

		if (d_doorsOutOfRoom == null) {
			Set<ANode> doors = getDoors();
			d_doorsOutOfRoom = new LinkedIdentityHashSet<ANode>();
			d_doorsOutOfRoom.addAll(theUtil.filter(doors, door -> !door.doorQueue.isInternal()));
		}
		return d_doorsOutOfRoom;
	}

	/**
	 * When the set is empty, it is replaced by a new set before the attractor is added.
	 */
	public void addAttractor(AttractorSim attractor) {
		if (d_attractors.isEmpty())
			d_attractors = new LinkedIdentityHashSet<>();
		d_attractors.add(attractor);
	}

	public void removeAttractor(AttractorSim attractor) {
		d_attractors.remove(attractor);
	}

	public Collection<AttractorSim> getAttractors() {
		return d_attractors;
	}

	public void setRadiusModifier(Double occRadMod) {
		d_occRadMod = occRadMod;
	}

	public Double getRadiusModifier() {
		return d_occRadMod;
	}

	public void setElevatorLevel(ElevatorLevel level) {
		d_elevatorLevel = level;
	}

	public ElevatorLevel getElevatorLevel() {
		return d_elevatorLevel;
	}

	public void setOccTags(List<Tag> tags) {
		d_occTags = tags;
	}

	public List<Tag> getOccTags() {
		return d_occTags;
	}

	public void setColor(Color color) {
		d_color = color;
	}

	public Color getColor() {
		return d_color;
	}

	public void setMaterial(Material mat) {
		d_material = mat;
	}

	public Material getMaterial() {
		return d_material;
	}

	public void setResultsID(long resultsID) {
		d_resultsID = resultsID;
	}

	public long getResultsID() {
		return d_resultsID;
	}


	/**
	 * Treats a vertex as on the boundary if any triangle edge touching it has a non-zero edge
	 * type. Edge n of a triangle sits at index tri.id*3 + n; for example, triangle 4, edge 2 is
	 * entry 14.
	 */
	private static boolean calcIsBoundaryPosition(NodeUtil.TriangulateResult triangulation, ConnectedMesh.Vertex vert) {

		for (ConnectedMesh.Tri tri : vert.tris) {
			for (int n = 0; n < 3; ++n) {
				ConnectedMesh.Vertex e1 = tri.verts[n];
				ConnectedMesh.Vertex e2 = tri.verts[Util.PLUS1MOD3[n]];

				if (e1 != vert && e2 != vert)
					continue;

				EdgeData ed = triangulation.triEdgeData[tri.id*3 + n];
				if (ed.type != 0)
					return true;
			}
		}

		return false;
	}

	public boolean hasDoorDistMap() {
		return d_distMap != null;
	}

	/**
	 * Only checks the cache and never computes a field, though getSubMesh may still triangulate
	 * the node on first use.
	 */
	public boolean hasAllDoorDistMap(KB kb) {
		synchronized (d_distMapLock) {
			Set<ANode> doors = new IdentityHashSet<>(getValidIngressDoors(getSubMesh(kb), kb));

			return getDoorDistancesUncached(doors) != null;
		}
	}

	/**
	 * Returns null when the set was never computed or its soft reference was cleared.
	 */
	private DistFldInfo getDoorDistancesUncached(Set<ANode> doors) {
		SoftReference<DistFldInfo> pDistMap = d_doorsDistFlds.get(doors);
		return get(pDistMap);
	}

	/**
	 * Builds or reuses one field per door, keyed by a singleton set, then takes their minimum and
	 * caches the result under the whole door set. Callers hold d_distMapLock, which guards the
	 * cache maps.
	 */
	private DistFldInfo getDoorDistances(KB kb, Set<ANode> doors) {
		double maxDistTolerance = 0.25;

		DistFldInfo distInfo = getDoorDistancesUncached(doors);
		if (distInfo != null)
			return distInfo;

		SubMesh smesh = getSubMesh(kb);

		// Lazily assigns a field id to a door set the first time it is seen.
		Function<Set<ANode>,Integer> getId = dset -> d_distMapIds.computeIfAbsent(dset, dmap -> d_distMapIds.size());
		// cache distance field for each individual door
		Function<ANode,DistFldInfo> getDoorDists = d -> {
			Set<ANode> dset = Collections.singleton(d);
			SoftReference<DistFldInfo> pfld = d_doorsDistFlds.get(dset);
			DistFldInfo fld = get(pfld);
			if (fld != null)
				return fld;

			int id = getId.apply(dset);
			TriInterpolator3d[] triInterp = getSubMeshTriInfo(smesh);
			// A door with no submesh vertices gets an empty seed list.
			ValueFld dists = NodeUtil.getNodeDoorDistances(id, smesh.mesh, triInterp, smesh.doorVerts.getOrDefault(d, Collections.emptyList()));
			VectorFld maxDistDirs = NodeUtil.calcMaxDistVectorFld(smesh.mesh, triInterp, dists, maxDistTolerance);

			fld = new DistFldInfo(dists, maxDistDirs);
			pfld = new SoftReference<DistFldInfo>(fld);
			d_doorsDistFlds.put(dset, pfld);
			return fld;
		};

		List<DistFldInfo> doorDistInfos = doors.stream().map(getDoorDists).collect(Collectors.toList());
		int fieldId = getId.apply(doors);
		// compute min for multiple doors
		ValueFld distFld = NodeUtil.getMinValues(fieldId, theUtil.map(doorDistInfos, di -> di.dists));
		VectorFld vecFld;
		if (distFld == null) {
			// if no doors are valid, nothing flows. "dist" is 0 everywhere
			distFld = new ValueFld(fieldId, smesh.mesh, getSubMeshTriInfo(smesh), new ConstantVertVals(0),
								   new double[] { 0, 0 });
			vecFld = NodeUtil.calcSinkVectorFld(smesh.mesh, getSubMeshTriInfo(smesh), Collections.emptyList());
		} else if (doorDistInfos.size() == 1) {
			vecFld = doorDistInfos.get(0).maxDistDirs;
		} else {
			vecFld = NodeUtil.calcMaxDistVectorFld(smesh.mesh, getSubMeshTriInfo(smesh), distFld, maxDistTolerance);
		}

		distInfo = new DistFldInfo(distFld, vecFld);
		SoftReference<DistFldInfo> pDistMap = new SoftReference<>(distInfo);
		d_doorsDistFlds.put(doors, pDistMap);
		return distInfo;
	}

	/**
	 * Keeps non-exit doors that have vertices in the submesh. An exit door is kept only if it also
	 * owns an occupant source that is currently flowing.
	 */
	private Collection<ANode> getValidIngressDoors(SubMesh smesh, KB kb) {
		Function<ANode,Boolean> includeExit = door -> {
			if (!door.isExitDoor())
				return false;
			if (door.getOccSources() == null)
				return false;
			
			for (OccSource source : door.getOccSources()) {
				if (source.getComponent() == door && source.isFlowing())
					return true;
			}
			return false;
		};

		// exclude non-flowing exit doors and doors without submesh vertices
		return theUtil.filter(getDoors(),
				door -> {
					if (door.isExitDoor() && !includeExit.apply(door))
						return false;

					List<ConnectedMesh.Vertex> doorVerts = smesh.doorVerts.getOrDefault(door, Collections.emptyList());
					if (doorVerts.isEmpty())
						return false;

					return true;
				});
	}

	/**
	 * Unlike getDoorDistMap, this uses every valid ingress door, whether or not it is active.
	 */
	public DistFldInfo getAllDoorsDistMap(KB kb) {
		synchronized (d_distMapLock) {
			return getDoorDistances(kb, new IdentityHashSet<>(getValidIngressDoors(getSubMesh(kb), kb)));
		}
	}

	/**
	 * Rebuilds the active door set at most once per DT_DIST_MAP of sim time. An exit door is
	 * always marked active. Another door is marked active when its queue toward this room has a
	 * first agent within tolerance. A door leaves the set T_DOOR_ACTIVE_MEMORY seconds after it
	 * was last marked. When the set changes, the cached combined field is dropped.
	 */
	public DistFldInfo getDoorDistMap(KB kb) {
		synchronized (d_distMapLock) {
			// update active doors for percolation distance field
			if (d_activeDistMapDoors == null
					|| kb.getCurrentSimTime() >= d_tDistMapUpdate) {
				SubMesh smesh = getSubMesh(kb);

				Set<ANode> newActiveDistMapDoors = new LinkedIdentityHashSet<>();

				// TODO: if the queues are empty,
				// we should find all the doors and give
				// each queue the same density
				for (ANode door : getValidIngressDoors(smesh, kb)) {
					if (!door.isExitDoor()) {
						// A door with no queue estimate is skipped entirely, so its last-active
						// time is neither refreshed nor expired.
						DoorQueueEstimate dq = kb.getPathEstimates().getQueue(door);
						if (dq == null)
							continue;

						// also track which doors become more recently active
						DoorQueueEstimate.OccQueue q = dq.getQueue(door.doorQueue.getDir(this));
						if (q.size() != 0) {
							DoorQueueEstimate.OccDist firstInLine = q.get(0);
							// Example: enclosing radius 0.25 and comfort distance 0.3 give
							// max(0.6, 1.0) = 1.0, so the tolerance is 1.25. A first agent at
							// distance 1.1 marks the door active.
							double distTol = firstInLine.occ.getOcc().bodyShape.getEnclosingRadius() + Math.max(firstInLine.occ.getComfortDist(kb)*2, ACTIVE_DOOR_DIST);
							boolean active = firstInLine.dist <= distTol;
							if (active)
								d_doorTLastObservedActive.put(door, kb.getCurrentSimTime());
						}
					}
					else {
						d_doorTLastObservedActive.put(door, kb.getCurrentSimTime());
					}

					Double tLastActive = d_doorTLastObservedActive.get(door);
					if (tLastActive == null)
						continue;

					double tElapsedSinceActive = kb.getCurrentSimTime() - tLastActive;
					// Example: last active at 10 and now 26 gives 16 > 15, so the door is removed.
					// At time 25 the elapsed 15 keeps it.
					if (tElapsedSinceActive > T_DOOR_ACTIVE_MEMORY)
						d_doorTLastObservedActive.remove(door);
					else
						newActiveDistMapDoors.add(door);
				}

				// On the first call the previous set is null, equals returns false, and the new
				// set is installed.
				if (!newActiveDistMapDoors.equals(d_activeDistMapDoors)) {
					d_distMap = null;
					d_activeDistMapDoors = newActiveDistMapDoors;
				}

				// schedule next update of the active doors
				d_tDistMapUpdate = kb.getCurrentSimTime() + DT_DIST_MAP;
			}

			DistFldInfo distMap = get(d_distMap);
			if (distMap != null)
				return distMap;

			// An empty active set yields the all-zero distance field from getDoorDistances.
			distMap = getDoorDistances(kb, d_activeDistMapDoors);
			d_distMap = new SoftReference<>(distMap);
			return distMap;
		}
	}

	private static <T> T get(SoftReference<T> ref) {
		return ref == null ? null : ref.get();
	}

	/**
	 * Triangulates the node once under d_subMeshLock. Vertices are processed in parallel, and each
	 * task writes only its own positionData slot. The shared RTree is locked for each insert.
	 */
	public SubMesh getSubMesh(KB kb) {
		synchronized (d_subMeshLock) {
			if (d_subMesh == null) {
				NodeUtil.TriangulateResult mesh = NodeUtil.triangulate(this, kb.getMinOccArea() * 1.0);

				RTree<ConnectedMesh.Vertex> positionSearch = new RTree<>();
				VertData[] positionData = new VertData[mesh.mesh.verts.length];

				Stream.of(mesh.mesh.verts).parallel().forEach(v -> {
					Tri tri = kb.getMesh().getTri(v.p);
					boolean isBoundary = calcIsBoundaryPosition(mesh, v);

					positionData[v.id] = new VertData(tri, isBoundary);

					AABox bounds = new AABox(v.p);
					synchronized (positionSearch) {
						positionSearch.insert(bounds, v);
					}
				});

				d_subMesh = new SubMesh(mesh, positionSearch, positionData);
			}
		}

		// d_subMesh is only assigned inside the lock and never reset here, so reading it after the
		// block returns the built mesh.
		return d_subMesh;
	}

	public boolean hasSubMesh() {
		return d_subMesh != null;
	}

	/**
	 * Not locked itself; it is reached from getDoorDistances, which runs under d_distMapLock.
	 */
	private TriInterpolator3d[] getSubMeshTriInfo(SubMesh smesh) {
		if (d_subMeshTriInfo == null)
			d_subMeshTriInfo = ValueFld.calcTriInfo(smesh.mesh);
		return d_subMeshTriInfo;
	}

	/**
	 * Gives the same value for every vertex index. It is used to build the constant zero field
	 * when no door is valid.
	 */
	private static class ConstantVertVals implements Serializable, IntToDoubleFunction {
		// serialize constant verticies
		private static final long serialVersionUID = 1L;

		public final double val;

		public ConstantVertVals(double val) {
			this.val = val;
		}

		@Override
		public double applyAsDouble(int value) {
			return val;
		}
	}

	/**
	 * Per submesh vertex, holds the main-mesh triangle containing it and whether it touches a
	 * non-zero edge type.
	 */
	public static class VertData implements Serializable {
		// serialize vertex data
		static final long serialVersionUID = 1L;

		public final Tri tri;
		public final boolean isBoundary;

		public VertData(Tri tri, boolean isBoundary) {
			this.tri = tri;
			this.isBoundary = isBoundary;
		}
	}

	public static class SubMesh implements Serializable {
		// serialize submesh
		static final long serialVersionUID = 1L;

		public final ConnectedMesh mesh;
		public final Map<ANode, List<ConnectedMesh.Vertex>> doorVerts;
		public final EdgeData[] triEdgeData;

		// spatial map of vertex positions
		public final RTree<ConnectedMesh.Vertex> positionSearch;
		public final VertData[] positionData;

		public SubMesh(NodeUtil.TriangulateResult trResult, RTree<ConnectedMesh.Vertex> positionSearch, VertData[] positionData) {
			this.mesh = trResult.mesh;
			this.doorVerts = trResult.doorVerts;
			this.triEdgeData = trResult.triEdgeData;
			this.positionSearch = positionSearch;
			this.positionData = positionData;
		}

		/**
		 * pid is a submesh vertex id, matching the index that getSubMesh used when filling
		 * positionData.
		 */
		public boolean isBoundaryPosition(int pid) {
			return positionData[pid].isBoundary;
		}

		public Tri getPositionTri(int pid) {
			return positionData[pid].tri;
		}
	}

	/**
	 * Built from the mesh triangles on the first call. Triangles added later by addMeshElem do not
	 * refresh the cached box.
	 */
	public synchronized AABox getGeometryBounds() {
		if (d_geometryBounds == null) {
			AABox bounds = new AABox();
			for (Tri tri : d_mesh)
				for (Vertex v : tri.v)
					bounds.add(v.p);
			d_geometryBounds = bounds;
		}
		return d_geometryBounds;
	}

	public void setDoorDir(DoorDir dir) {
		d_doorDir = dir;
	}

	public DoorDir getSetDoorDir() {
		return d_doorDir;
	}

	public synchronized DoorDir getOnewayDir() {
		// single door direction.
		// could be set by user or capacity closure
		return d_doorDirOverride.isEmpty() ? d_doorDir : d_doorDirOverride.iterator().next();
	}

	/**
	 * Returns true only if the direction was not already present.
	 */
	public synchronized boolean addDoorDirOverride(DoorDir dir) {
		return d_doorDirOverride.add(dir);
	}

	public synchronized boolean removeDoorDirOverride(DoorDir dir) {
		return d_doorDirOverride.remove(dir);
	}

	public void setClosed(ITimeEstimate closedFor) {
		d_closedFor = closedFor;
	}

	/**
	 * Capacity closure counts as closed here, because the status is requested with the capacity
	 * check on.
	 */
	public boolean isClosed(KB kb, OccAgent closedForAgent) {
		return ! getDoorStatus(kb, closedForAgent, true).open;
	}

	public boolean isPhysicallyClosed() {
		if (isCapacityClosed())
			return true;

		if (d_closedFor == null) {
			return false;
		} else {
			return d_closedFor.isPhysicallyClosed();
		}
	}

	/**
	 * Closed when overrides block both directions, or when the first override is the opposite of
	 * the user-set direction. For example, d_doorDir X with override X.opposite() leaves no way
	 * through.
	 */
	public boolean isCapacityClosed() {
		return d_doorDirOverride.size() == 2
				|| (! d_doorDirOverride.isEmpty()
						&& d_doorDir != null
						&& d_doorDirOverride.iterator().next().opposite() == d_doorDir);
	}

	/**
	 * With no closure schedule, the door is open now, so the current sim time is returned.
	 */
	public double getNextOpenTime(KB kb, OccAgent agent, DoubleSupplier getTransportDepartTimeRem) {
		if (d_closedFor == null) {
			return kb.getCurrentSimTime();
		} else {
			return d_closedFor.getTime(kb, agent, getTransportDepartTimeRem);
		}
	}

	public enum DoorStatus {
		CLOSED_UNKNOWN(false),
		CLOSED_KNOWN(false),
		OPEN(true);

		public final boolean open;

		DoorStatus(boolean open) {
			this.open = open;
		}
	}

	/**
	 * Capacity closure reports CLOSED_UNKNOWN. Otherwise the schedule's status maps to closed
	 * known, closed unknown, or open once the closure is past.
	 */
	public DoorStatus getDoorStatus(KB kb, OccAgent agent, boolean checkCapacity) {
		assert isDoor();

		if (checkCapacity && isCapacityClosed())
			return DoorStatus.CLOSED_UNKNOWN;

		if (d_closedFor == null) {
			return DoorStatus.OPEN;
		} else {
			switch (d_closedFor.getStatus(kb, agent)) {
			case FUTURE_KNOWN:
				return DoorStatus.CLOSED_KNOWN;
			case FUTURE_UNKNOWN:
				return DoorStatus.CLOSED_UNKNOWN;
			case PAST:
				return DoorStatus.OPEN;
			}

			// Reached only if the schedule returns a status not listed above.
			assert false;
			return DoorStatus.OPEN;
		}
	}

	public ITimeEstimate getNextOpenTimeEst() {
		return d_closedFor;
	}

	/**
	 * Applies the same closure estimate to each door of this node.
	 */
	public void setDoorsClosed(ITimeEstimate nextOpenEst) {
		for (ANode door : getDoors())
			door.setClosed(nextOpenEst);
	}

	/**
	 * Rooms only. Walls are the edges that are not internal or are marked boundary. A box ten
	 * times the node's bounds encloses the diagram at the minimum z. Each active agent whose
	 * current node is this one adds a site of weight 1.0 at its x, y position. If building fails,
	 * the previous field stays and a message is printed.
	 */
	public void updateDensityField(KB kb) {
		if (isDoor())
			return;

		AABox bb = new AABox(getGeometryBounds());
		// A missing or flat bounding box, with zero width or depth, cannot hold a 2D diagram, so
		// the update is skipped.
		if (! bb.isValid() || bb.getWidth() == 0 || bb.getDepth() == 0)
			return;

		Set<LineSeg> nodeGeom = new LinkedHashSet<>();
		for (Tri tri : getMesh())
			for (int m = 0; m < 3; ++m) {
				WingedEdge edge = tri.eu[m].wedge;
				if (!edge.isInternal() || edge.isBoundary())
					nodeGeom.add(new LineSeg(edge.p1(), edge.p2()));
			}
		// extend bounds to allow some unassigned points
		bb = bb.scale(10);
		Set<LineSeg> bounds = new LinkedHashSet<>();
		Point3d a, b, c, d;
		a = new Point3d(bb.getMinX(), bb.getMaxY(), bb.getMinZ());
		b = new Point3d(bb.getMaxX(), bb.getMaxY(), bb.getMinZ());
		c = new Point3d(bb.getMaxX(), bb.getMinY(), bb.getMinZ());
		d = new Point3d(bb.getMinX(), bb.getMinY(), bb.getMinZ());
		bounds.add(new LineSeg(a, b));
		bounds.add(new LineSeg(b, c));
		bounds.add(new LineSeg(c, d));
		bounds.add(new LineSeg(d, a));

		VorDensityField.Builder builder = new VorDensityField.Builder(bounds);


		for (OccAgent agent : kb.getActiveAgents()) {
			ANode node = agent.getOcc().curNode;
			if (node != this)
				continue;
			Point3d loc = agent.getOcc().loc;

			builder.add(new Point2d(loc.x, loc.y), 1.0, agent);
		}
		IDensityField field = builder.build(nodeGeom);
		if (field != null)
			d_densityField = field;
		else
			System.err.printf("Could not build density field for node %s at time %g%n", name, kb.getCurrentSimTime());

	}

	public IDensityField getDensityField() {
		return d_densityField;
	}


	public boolean isStairs() 
	{ return stairData != null; 
	}
	/**
	 * Registers the stair with the KB, so the node becomes a stair both here and there.
	 */
	public void createStairData(KB kb, double rise, double tread) {
		stairData = new StairData(rise, tread);
		kb.registerStair(this);
	}
	/**
	 * Turns this node into a door, links it to each non-null side in both directions, and
	 * registers it with the KB. A null side, as on an exit door, gets no link.
	 */
	public void createDoorQueueData(KB kb, Param p, ANode node1, ANode node2, IDoorFlowrate flowrate, double effWid, IDistributedVal<UnitDouble> waitTime) {
		doorQueue = new DoorQueue(p, this, node1, node2, flowrate, effWid, waitTime);
		if (node1 != null) {
			node1.addAdjacentNode(this);
			addAdjacentNode(node1);
		}
		if (node2 != null) {
			node2.addAdjacentNode(this);
			addAdjacentNode(node2);
		}
		kb.registerDoor(this);
	}

	/**
	 * Ignores null, self and nodes already present, so the list holds each neighbour once.
	 */
	private void addAdjacentNode(ANode node) {
		if (node != null && node != this && !d_adjNodes.contains(node)) {
			d_adjNodes.add(node);
		}
	}

	public Collection<ANode> getAdjacentNodes() {
		return Collections.unmodifiableCollection(d_adjNodes);
	}

	public boolean isAdjacent(ANode node) {
		return d_adjNodes.contains(node);
	}

	public void addDoorEdge(WingedEdge edge) {
		if (edge != null && !d_doorEdges.contains(edge)) {
			d_doorEdges.add(edge);
		}
	}

	/**
	 * Needs the door edges to be added first. A door's door set is itself. A room collects the
	 * door node behind each of its door edges, using immutable empty or singleton sets for zero or
	 * one door.
	 */
	public void finalizeDoors() {
		finalizeDoorGeom();

		Supplier<Set<ANode>> getDoors = () -> {
			if (isDoor()) {
				return Collections.singleton(this);
			} else {
				// join doors to this
				Set<ANode> doors = new LinkedIdentityHashSet<>();
				for (WingedEdge doorEdge : getDoorEdges())
					doors.add(doorEdge.getDoorQueue().getNode());
				if (doors.isEmpty())
					return Collections.emptySet();
				else if (doors.size() == 1)
					return Collections.singleton(doors.iterator().next());
				else
					return doors;
			}
		};
		d_doors = getDoors.get();
	}
	
	/**
	 * Only doors with at least one edge get geometry; every other node leaves it null.
	 */
	private void finalizeDoorGeom() {
		if (isDoor() && !d_doorEdges.isEmpty())
			d_doorGeom = new DoorGeom(d_doorEdges);
	}

	public List<WingedEdge> getDoorEdges() {
		return d_doorEdges;
	}

	public DoorGeom getDoorGeom() {
		return d_doorGeom;
	}

	public Optional<DoorGeom> getOptionalDoorGeom() {
		return Optional.ofNullable(d_doorGeom);
	}

	public Set<ANode> getDoors() {
		return d_doors;
	}

	public void setAnimationId(int id) {
		d_animationId = id;
	}

	public int getAnimationId() {
		return d_animationId;
	}

	public void setAnimationXform(Vector3d offset, Quat4d rot) {
		d_animOffset = offset;
		d_animRot = rot;
	}

	public Vector3d getAnimOffset() {
		return d_animOffset;
	}

	public Quat4d getAnimRot() {
		return d_animRot;
	}

	/**
	 * Multiplies the translation by the rotation, so a point is rotated first and then offset.
	 */
	public Matrix4d getAnimXform() {
		Matrix4d xform = new Matrix4d();
		xform.setIdentity();
		xform.setTranslation(d_animOffset);
		Matrix4d rotMat = new Matrix4d();
		rotMat.setIdentity();
		rotMat.setRotation(d_animRot);
		xform.mul(rotMat);
		return xform;
	}

	public double getArea() {
		return d_area;
	}

	public void setArea(double area) {
		d_area = area;
	}

	/**
	 * Converts a density to a count using the current area. An infinite density gives no limit;
	 * any other density gives at least 1.
	 */
	public void setMaxOccDensity(double dmax, boolean definedByUser) {
		setMaxOccupants(Density.calcMaxOccupants(dmax, d_area), definedByUser);
	}

	/**
	 * definedByUser is OR-ed in, so once a limit is marked user-defined it stays so.
	 */
	public void setMaxOccupants(int numOccs, boolean definedByUser) {
		assert 0 <= numOccs;

		d_maxOccupants = numOccs;
		d_maxOccupantsDefinedByUser |= definedByUser;
	}

	public boolean hasOccLimit() {
		return d_maxOccupants < Integer.MAX_VALUE;
	}

	public int getMaxOccupants(){
		return d_maxOccupants;
	}

	/**
	 * Counts occupants already inside plus those registered as entering, and needs strictly
	 * positive space left. Example: limit 10, 8 inside and 1 entering leaves 1, so true.
	 */
	public boolean hasRoomForOneMore(KB kb) {

		if(!hasOccLimit())
			return true;

		int contains;
		contains = getCorrespondingNumOccupants() + d_enteringCount;
		return (getMaxOccupants() - contains) > 0;

	}

	/**
	 * An agent already registered as entering always fits. Corresponding counts are used under
	 * reactive steering, a user-defined limit or an elevator level; otherwise plain formation
	 * sizes are used. Example: limit 10, 7 counted and a formation of 3 gives 0 >= 0, so true.
	 */
	public boolean hasRoomFor(OccAgent agent, KB kb) {
		if (!hasOccLimit())
			return true;

		if (d_enteringAgents.contains(agent))
			return true;

		boolean reactiveSteering = kb.getParams().reactive_steering;
		boolean isUserDefinedLimitedNode = d_maxOccupantsDefinedByUser
				&& getMaxOccupants() != Integer.MAX_VALUE;
		boolean correspondingCount = reactiveSteering
				|| isUserDefinedLimitedNode
				|| getElevatorLevel() != null;
		int contains = getCorrespondingTotalNumOccupants(correspondingCount);
		int formationSize = correspondingCount
				? agent.getFormationCorrespondingOccCount()
				: agent.getFormationSize();

		return (getMaxOccupants() - contains - formationSize) >= 0;

	}

	// includes occs on the verge of entering, but not occs temporarily exiting
	// Check by formations, so that a formation is not counted more than once:
	private int getCorrespondingTotalNumOccupants(boolean correspondingCount) {
		// Replaces each agent that has a formation leader by the whole formation. The set then
		// counts every member once, even when several members are present.
		Set<OccAgent> agents = new HashSet<>();
		Set<OccAgent> enteringAndInside = new HashSet<>();

		enteringAndInside.addAll(getEnteringAgents());
		enteringAndInside.addAll(getCurrentUsage());		
		for (OccAgent a : enteringAndInside) {
			if (a.getOcc().formationLeader !=null)				{						
				agents.addAll(a.getOcc().formationLeader.getFormation());
			}
			else				 
				agents.add(a);
		}		

		if (!correspondingCount){
			return agents.size();
		}


		int count = 0;
		for (OccAgent a : agents) {
			count += a.getCorrespondingOccCount();
		}
		return count;
	}

	/**
	 * Folds the accumulated deltas into the totals, raises the peak if needed, and clears the
	 * entering count. It then re-evaluates capacity overrides if anything changed since the last
	 * call.
	 */
	public void updateOccupantCounts(KB kb) 	{
		d_numOccupants += d_tsEntered;
		d_correspondingNumOccupants += d_tsCorrespondingEntered;
		d_tsEntered = 0;
		d_tsCorrespondingEntered = 0;
		d_peakOccupants = Math.max(d_peakOccupants, d_numOccupants);

		d_enteringCount = 0;
		if (d_updateMaxCapacity) {
			d_updateMaxCapacity = false;
			updateMaxCapacityReached(kb);
		}
	}

	/**
	 * Only the first registration of an agent adds to d_enteringCount, and willExit subtracts only
	 * for an agent that was registered.
	 */
	public void willEnter(OccAgent o) {
		if (d_enteringAgents.add(o))
			d_enteringCount += o.getCorrespondingOccCount();
	}

	public void willExit(OccAgent o) {
		if (d_enteringAgents.remove(o))
			d_enteringCount -= o.getCorrespondingOccCount();
	}

	public int getNumOccupants() {
		return d_numOccupants;
	}

	public int getCorrespondingNumOccupants() {
		return d_correspondingNumOccupants;
	}

	public int getEnteringCount() {
		return d_enteringCount;
	}

	public HashSet<OccAgent> getEnteringAgents() {
		return d_enteringAgents;
	}

	public int getPeakNumberOfOccupants() {
		return d_peakOccupants;
	}

	public Set<Occupant> getTotalUsageSet() {
		return d_totalUsage.keySet();
	}

	public double getExitedTime(Occupant occ) {
		return d_totalUsage.getOrDefault(occ, Double.NaN).doubleValue();
	}

	public int getTotalUsage() {
		return d_totalUsage.size();
	}

	public double getTimeFirstPersonEntered() {
		return d_tForFirstPersonEntering == Double.MAX_VALUE ?  0 : d_tForFirstPersonEntering;
	}

	public double getTimeLastPersonEntered() {
		return d_tForLastPersonEntering == Double.MAX_VALUE ?  0 : d_tForLastPersonEntering;
	}

	public double getTimeLastPersonExited() {
		return d_tForLastPersonExiting;
	}

	public String getNameLastPersonExited() {
		return d_lastPersonExiting != null ? d_lastPersonExiting.getName() : null;
	}

	/**
	 * Adds entry deltas, moves the agent from entering to inside, and records times. In a room,
	 * the door used is stamped as last active, which keeps it in getDoorDistMap's active set.
	 */
	public synchronized void enter(KB kb, OccAgent agent, DoorQueue door, double t) 	{
		d_tsEntered++;
		d_tsCorrespondingEntered += agent.getCorrespondingOccCount();
		d_enteringAgents.remove(agent); // was added when this occ agent was on the verge of entering
		d_currentUsage.add(agent);
		
		if (door != null && !isDoor())
			d_doorTLastObservedActive.put(door.getNode(), t);

		// The capacity check is deferred to the next updateOccupantCounts.
		d_updateMaxCapacity = true;

		if (t < d_tForFirstPersonEntering) 
			d_tForFirstPersonEntering = t;
		d_tForLastPersonEntering = t;

		// Applies this node's squeeze factor; exit resets it to 1.
		if (d_occRadMod != null)
			agent.getOcc().nodeSqueezeFactor = d_occRadMod.floatValue();
	}

	/**
	 * Acts only for user-limited rooms. When the room fills, each door gets an override toward the
	 * node beyond it, limiting the door to that direction. The overrides are removed when space
	 * returns. The mesh is marked dirty only when some door's effective direction actually
	 * changed.
	 */
	private synchronized void updateMaxCapacityReached(KB kb) {
		if (!d_maxOccupantsDefinedByUser || isDoor() || !hasOccLimit())
			return;

		boolean changed = false;
		int contains = getCorrespondingTotalNumOccupants(true);
		boolean reachedMax = (getMaxOccupants() - contains) <= 0;

		if (!d_maxCapacityReached && reachedMax) {
			for (ANode door : getDoors()) {
				DoorDir outDir = door.doorQueue.getDir(door.doorQueue.getAdjNode(this));

				boolean change = door.getOnewayDir() != outDir;
				boolean added = door.addDoorDirOverride(outDir);
				changed |= change && added;
			}
			d_maxCapacityReached = true;
		} else if (d_maxCapacityReached && !reachedMax) {
			for (ANode door : getDoors()) {
				DoorDir outDir = door.doorQueue.getDir(door.doorQueue.getAdjNode(this));

				boolean change = door.getOnewayDir() != null;
				boolean removed = door.removeDoorDirOverride(outDir);
				changed |= change && removed;
			}
			d_maxCapacityReached = false;
		}

		if (changed)
			kb.markMeshDirty();
	}

	/**
	 * Enter and exit at the same time leave the count deltas unchanged, but still record usage,
	 * entry and exit times, and the exit count.
	 */
	public synchronized void passThrough(KB kb, OccAgent agent, DoorQueue door, double t) {
		enter(kb, agent, door, t);
		exit(kb, agent, door, t);
	}

	public int getExitedVia(){
		return d_numExitedVia;
	}

	public synchronized void incrementExitCount() {
		d_numExitedVia++;
	}

	// Problem: when the agent is exiting a doorqueue that is on the verge of clearing up,
	// we decrement number of occupants by 1; later, when the occ agent enters the destination room,
	// we increment number of occ by another one, potentially violating max occ!
	public synchronized void exit(KB kb, OccAgent agent, DoorQueue door, double t) 	{
		d_tsEntered--;
		d_tsCorrespondingEntered -= agent.getCorrespondingOccCount();
		// Stores the occupant's exit time; a later exit by the same occupant overwrites it.
		d_totalUsage.put(agent.getOcc(), t);
		d_currentUsage.remove(agent);
		// Takes every formation member out of the entering set, not only this agent.
		if(agent.getOcc().formationLeader!=null)
			for(OccAgent a : agent.getOcc().formationLeader.getFormation() )
				willExit(a);
				
		d_updateMaxCapacity = true;

		// A later exit time replaces the last exiter. At an equal time, the new agent replaces it
		// only if theUtil.gt reports its priority above the current one with tolerance 1e-6.
		if (d_lastPersonExiting == null || t > d_tForLastPersonExiting) {
			d_lastPersonExiting = agent;
			d_tForLastPersonExiting = t;
		} else if (t == d_tForLastPersonExiting) {
			if (theUtil.gt(agent.getPriority(kb), d_lastPersonExiting.getPriority(kb), 1e-6)) {
				d_lastPersonExiting = agent;
				d_tForLastPersonExiting = t;
			} 
		}

		if (d_occRadMod != null)
			agent.getOcc().nodeSqueezeFactor = 1;

		// The exit count grows only when this node is itself an exit door.
		if(doorQueue != null && doorQueue.isExitDoor()){
			incrementExitCount();
		}
	}

	public void addMeshElem(Tri mt) {
		assert !d_mesh.contains(mt);
		d_mesh.add(mt);
	}

	public List<Tri> getMesh() {
		return Collections.unmodifiableList(d_mesh);
	}

	public String toString() {
		return annotatedName;
	}

	public boolean isDoor() {
		return doorQueue != null;
	}

	/**
	 * A door whose two sides are the same node.
	 */
	public boolean isInternalDoor() {
		return doorQueue != null && doorQueue.getR1()==doorQueue.getR2();
	}

	/**
	 * An exit door has exactly one side missing, or both.
	 */
	public boolean isExitDoor() {
		return doorQueue != null && (doorQueue.getR1() == null || doorQueue.getR2() == null);
	}
	public boolean isElevatorDoor(){
		if(!isDoor())
			return false;
		return doorQueue.isElevatorDoor();
	}
	/**
	 * Returns the side across from whichever side is an elevator level, checking R1 first.
	 */
	public ANode getElevatorExitRoom(){
		if(!isDoor())
			return null;
		if(doorQueue.getR1().getElevatorLevel()!=null)
			return doorQueue.getR2();
		if(doorQueue.getR2().getElevatorLevel()!=null)
			return doorQueue.getR1();
		return null;
	}
	public boolean isTransportDoor() {
		if( isElevatorDoor() )
			return true;
		return false;
	}

    public DoorDir getExitDir()
    {
	assert isExitDoor();
	return DoorDir.getExitDir(this);
    }
    
	public ANode getDestNode(DoorDir dir) {
		assert isDoor();
		return doorQueue.dest(dir);
	}

	public Set<OccAgent> getCurrentUsage() {
		return d_currentUsage;
	}

	/**
	 * Uses the plain occupant count. The area starts as NaN until setArea runs.
	 */
	public double getDensity() { return d_numOccupants / d_area; }

	/**
	 * Changes the total directly rather than through the per-step deltas, and requests a capacity
	 * re-check.
	 */
	public synchronized void changeCorrespondingOccCount(KB kb, OccAgent agent, int delta) {
		d_correspondingNumOccupants += delta;

		d_updateMaxCapacity = true;
	}

	public Set<ANode> getActiveDistanceMapDoors() {
		return d_activeDistMapDoors;
	}

	
	public void addOccSource(OccSource occSource) {
		if (d_occSources == null)
			d_occSources = new ArrayList<>();
		d_occSources.add(occSource);
	}

	public List<OccSource> getOccSources() {
		return d_occSources;
	}
	
	public static interface Capacity {
		int getMaxOccCount();
	}

	public Optional<ElevatorLevel> getConnectedElevatorLevel() {
		assert isDoor();
		if (doorQueue.getR1() != null && doorQueue.getR1().getElevatorLevel() != null)
			return Optional.of(doorQueue.getR1().getElevatorLevel());
		if (doorQueue.getR2() != null && doorQueue.getR2().getElevatorLevel() != null)
			return Optional.of(doorQueue.getR2().getElevatorLevel());
		return Optional.empty();
	}

	/**
	 * Only for rooms that are not elevator levels: groups this room's doors by the elevator each
	 * connects to. The map is null when there are none, and always null for elevator-level nodes.
	 */
	public void calcElevatorRestrictions(ElevatorModel elevatorModel) {
		Map<Elevator, Set<ANode>> curNodeElevators = null;
		if (getElevatorLevel() == null) {
			for (ANode e : getDoors()) {
				Optional<ElevatorLevel> lvl = e.getConnectedElevatorLevel();
				if (lvl.isPresent()) {
					if (curNodeElevators == null)
						curNodeElevators = new LinkedIdentityHashMap<>();
					curNodeElevators.compute(lvl.get().getElevator(), (key, set) -> {
						if (set == null)
							set = new LinkedHashSet<>();
						set.add(e);
						return set;
					});
				}
			}
		}
		d_elevatorRestrictions = curNodeElevators != null ? Collections.unmodifiableMap(curNodeElevators) : null;
	}

	public Map<Elevator, Set<ANode>> getElevatorRestrictions() {
		return d_elevatorRestrictions;
	}

	public boolean isTransportNode() {
		if (getElevatorLevel() != null)
			return true;
		return false;
	}

	public boolean shouldExitTransport() {
		ElevatorLevel level = getElevatorLevel();
		if (level != null)
			return level.isDischargeLevel;
		return false;
	}

	/**
	 * A fixed capacity that returns the same count regardless of area.
	 */
	public static final class Count implements Capacity, Serializable {
		// serialize count
		static final long serialVersionUID = 1L;

		private final int count;

		public Count(int count) { this.count = count; }

		@Override
		public int getMaxOccCount() { return count; }
	}

	/**
	 * Recomputes the limit from the node's current area on every call.
	 */
	public static final class Density implements Capacity, Serializable {
		// serialize density
		static final long serialVersionUID = 1L;

		private final double density;
		private final ANode node;

		public Density(double density, ANode node) {
			this.density = density;
			this.node = node;
		}

		@Override
		public int getMaxOccCount() { return calcMaxOccupants(density, node.getArea()); }

		public double getDensity() { return density; }

		private static int calcMaxOccupants(double dmax, double area) {
			// total density evaluation. avoid 0 * infinity possibility.
			if (Double.isInfinite(dmax))
				return Integer.MAX_VALUE;
			return Math.max(1, KnownFuncs.maxPersons(area, dmax));
		}
	}

	/**
	 * Skips an equal modifier. Otherwise the triangles are refreshed only when updateTris is set.
	 */
	public void setSpeedModifier(KB kb, SpeedModifier mod, boolean updateTris) {
		if (mod.equals(d_speedModifier))
			return;
		d_speedModifier = mod;
		if (updateTris)
			updateTriSpeedModifier(kb);
	}

	public SpeedModifier getSpeedModifier() {
		return d_speedModifier;
	}

	public void updateTriSpeedModifier(KB kb) {
		for (Tri tri : d_mesh)
			tri.updateSpeedModifier(kb);
	}

	public void setCapacity(Capacity capacity) {
		d_capacity = capacity;
	}

	public Capacity getCapacity() {
		return d_capacity;
	}

	/**
	 * Applies the capacity when forced or when it does not exceed the current limit, so unforced
	 * updates only lower it. Example: with a limit of 20, capacity 15 is applied and 25 is not. An
	 * applied value is marked user-defined.
	 */
	public void updateMaxOccCount(boolean forceUpdate) {
		if (d_capacity == null)
			return;
		int maxOccs = d_capacity.getMaxOccCount();
		if (forceUpdate || theUtil.le(maxOccs, getMaxOccupants(), 0))
			setMaxOccupants(maxOccs, true);
	}

	/**
	 * Taken from the first triangle; returns null for a node with no triangles.
	 */
	public Tri.Terrain getTerrain() {
		if (d_mesh.isEmpty())
			return null;
		return d_mesh.get(0).terrain;
	}

	/**
	 * Returns null for nodes without door geometry, and also when no nearest point is found.
	 */
	public Point3d getNearestLocOnDoor(Point3d p) {
		if (d_doorGeom == null)
			return null;

		Pair<WingedEdge, Point3d> info = d_doorGeom.getNearestInfoOnDoor(p);
		if (info == null)
			return null;
		return info.v2;
	}
}
