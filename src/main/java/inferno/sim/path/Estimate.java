/*
 * Estimates how far occupants must travel from a door to a goal, and keeps per-door queue
 * estimates built from active agents. doorToGoalDistance samples points along a door, runs one
 * path search per point on a private worker pool, and gathers the results into a DoorToGoalValue.
 * For static goals the future is memoized per door, goal, origin room and filter. init must run
 * before queues or distance fields are read, because it fills d_radiusMin, d_doorQueues and
 * d_distanceFieldMap. resetDoors clears only the memo.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.DoorGeom;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.SplitDoor;
import inferno.data2.SplitEdge;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.elevator.ElevatorLevel;
import inferno.geom.IValueField;
import inferno.geom.NaiveDistanceField;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.occsource.OccSource;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.PathFollow;
import inferno.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.Cleaner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.CompletedFuture;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.mtproc.MTListProcessor;
import thunderheadeng.util.mtproc.MTProcessor;
import thunderheadeng.util.theUtil;

/**
 * Deals with time estimates for things like path following estimated arrival times.
 */
public class Estimate implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Spacing target, in door-length units, between sampled start points along a door; it is read
	 * from a system property and defaults to 1.0.
	 */
	public static final double DOOR_SEG_TOL = theUtil.getSystemDouble("Estimate.DOOR_SEG_TOL", 1.0);

	/**
	 * When the system property is set, a cheap reachability test runs before the full search, but
	 * only for the forced retry search (performQuickTest is true only there).
	 */
	public static final boolean QUICK_FAIL = theUtil.testSystemProp("Estimate.quickFail");

	private final KB d_kb;

	/**
	 * Smallest geometric body radius over all occupants and occupant sources, set by init; it
	 * stays Double.MAX_VALUE if there are none. It selects the shortened edges and doors and is
	 * passed to every path search.
	 */
	private double d_radiusMin;

	/**
	 * Keyed by door node identity; one estimate per door from init, reset and refilled on each
	 * updateDoorQueues.
	 */
	private final Map<ANode, DoorQueueEstimate> d_doorQueues;
	/**
	 * Snapshot of d_doorQueues values, built once on the first update, so it holds the doors
	 * present at that time.
	 */
	private transient List<DoorQueueEstimate> d_doorQueueList;
	/**
	 * Created lazily on the KB's thread pool and bound to d_doorQueueList once.
	 */
	private transient MTListProcessor<DoorQueueEstimate> d_doorQueueProcessor;

	/**
	 * Memo of get-or-create holders, guarded by synchronizing on the map itself; resetDoors clears
	 * it.
	 */
	protected Map<DoorToGoalKey, DoorToGoalPair> memo_doorToDoorDistance;
	/**
	 * Distance fields keyed by (room, door), filled only by init; a room's two sides of a door
	 * share one field object.
	 */
	private Map<Pair<ANode, ANode>, IValueField<Vector3d>> d_distanceFieldMap;

	/**
	 * Transient because a thread pool cannot be serialized; readObject builds a new one.
	 */
	private transient ExecutorService d_workerExecutor = null;

	/**
	 * Creates the worker pool at once; init must still be called before queries.
	 */
	public Estimate(KB kb) {
		d_kb = kb;
		d_doorQueues = new LinkedIdentityHashMap();
		memo_doorToDoorDistance = new HashMap<>();
		d_distanceFieldMap = new HashMap<>();

		d_workerExecutor = createWorkerExecutor(this);
	}

	/**
	 * The pool has at least two threads. The cleanup lambda captures only the executor, not the
	 * estimate, so the estimate can still become unreachable and trigger the shutdown.
	 */
	private static ExecutorService createWorkerExecutor(Estimate estimate) {
		int minThreads = 2;
		int numThreads = Math.max(minThreads, Engine.getNumProcThreads());
		ExecutorService executor = Executors.newFixedThreadPool(numThreads);
		Cleaner.create().register(estimate, () -> executor.shutdown());
		return executor;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// Default deserialization leaves the transient executor null, so it is recreated here.
		d_workerExecutor = createWorkerExecutor(this);
	}

	public KB getKB() {
		return d_kb;
	}

	/**
	 * Requires a non-null exclusivity token; only memoized door-to-goal futures are dropped, while
	 * queues and distance fields stay.
	 */
	public void resetDoors(KB.KbExclusive kbOnly) {
		Objects.requireNonNull(kbOnly);
		memo_doorToDoorDistance.clear();
	}

	public void init() {
		// Cache radius min for heuristic.
		d_radiusMin = Double.MAX_VALUE;
		for (Occupant occ : d_kb.getOccs()) {
			d_radiusMin = Math.min(d_radiusMin, occ.bodyShape.getGeomRadius());
		}
		for (OccSource occSource : d_kb.getOccSources()) {
			d_radiusMin = Math.min(d_radiusMin, occSource.getMinGeomRadius());
		}

		// For an elevator room, registers a field for every door out of each level's pickup node,
		// keyed by the elevator room itself, so getDistanceField works for any landing door.
		Consumer<ANode> addTransportDistField = room -> {
			if (room != null && room.isTransportNode()) {
				for (ElevatorLevel level : room.getElevatorLevel().getElevator().getLevels()) {
					for (ANode door : level.pickupNode.getDoorsOutOfRoom()) {
						d_distanceFieldMap.put(new Pair<ANode, ANode>(room, door),
								new NaiveDistanceField(door.getDoorEdges()));
					}
				}
			}
		};

		for (ANode door : d_kb.getDoorNodes()) {
			d_doorQueues.put(door, new DoorQueueEstimate(d_kb, door));
			ANode room1 = door.doorQueue.getR1();
			ANode room2 = door.doorQueue.getR2();
			// Doors without edges get no field, so getDistanceField's assertion fails for them.
			if (!door.getDoorEdges().isEmpty()) {
				NaiveDistanceField distField = new NaiveDistanceField(door.getDoorEdges());
				if (room1 != null)
					d_distanceFieldMap.put(new Pair<ANode, ANode>(room1, door), distField);
				if (room2 != null)
					d_distanceFieldMap.put(new Pair<ANode, ANode>(room2, door), distField);
			}
			addTransportDistField.accept(room1);
			addTransportDistField.accept(room2);
		}
	}

	public void pauseWorkers() {
	}

	public void resumeWorkers() {
	}

	/**
	 * Empties every queue, files each active agent under the queue for the door and direction its
	 * path targets, with its remaining known distance, then finishes all queues in parallel.
	 * Agents with no path, no target door or a non-finite distance are left out.
	 */
	public void updateDoorQueues() throws ExecutionException {
		for (DoorQueueEstimate dq : d_doorQueues.values()) {
			dq.reset(d_kb);
		}

		for (OccAgent oa : d_kb.getActiveAgents()) {
			PathFollow pf = oa.getPathFollow();
			if (pf == null || pf.getPath() == null)
				continue;
			Pair<ANode, DoorDir> door = pf.getPath().getTargetDoor();
			if (door == null)
				continue;
			DoorQueueEstimate dq = getQueue(door.v1);
			DoorQueueEstimate.OccQueue queue = dq.getQueue(door.v2);
			double dist = pf.getRemainingKnownDistance(oa);
			if (!Double.isFinite(dist))
				continue;

			queue.add(oa, dist);
		}

		if (d_doorQueueList == null) {
			d_doorQueueList = new ArrayList<>(d_doorQueues.values());
		}
		if (d_doorQueueProcessor == null) {
			d_doorQueueProcessor = new MTListProcessor<>(
					Engine.getNumProcThreads(), MTProcessor.Schedule.DYNAMIC, d_kb.getThreadPool());
			d_doorQueueProcessor.setList(d_doorQueueList);
		}
		// Dynamic scheduling runs finish for different doors at the same time on pool threads.
		d_doorQueueProcessor.process(new MTProcessor.IProc<DoorQueueEstimate>() {
			@Override
			public void process(DoorQueueEstimate val, int threadNum, int ix) {
				val.finish(d_kb);
			}
		});
	}

	public DoorQueueEstimate getQueue(ANode queueDoor) {
		assert queueDoor != null && queueDoor.isDoor();
		// Returns null for any door that was not in the KB when init ran.
		return d_doorQueues.get(queueDoor);
	}

	public IValueField<Vector3d> getDistanceField(KB kb, ANode n, ANode localDoor) {
		Pair<ANode, ANode> key = new Pair<ANode, ANode>(n, localDoor);
		// A missing key means init registered no field for this room and door; with assertions
		// off, null is returned.
		IValueField<Vector3d> fld = d_distanceFieldMap.get(key);
		assert fld != null;
		return fld;
	}

	/**
	 * Picks the triangle on the far side of the door from roomOrigin and asks the filter whether
	 * entering it across that edge is allowed.
	 */
	private static boolean canCrossDoor(
			ANode roomOrigin, WingedEdge roomDoor,
			Predicate<PathChange> pathFilter) {
		Tri enterTri = (roomDoor.getNode1() == roomOrigin ? roomDoor.t2 : roomDoor.t1);
		return pathFilter.test(new PathChange(enterTri, roomDoor));
	}

	/**
	 * Wraps the target in a point goal. If no door edge can be entered from roomOrigin, it returns
	 * an already completed no-path result without searching.
	 */
	public Future<DoorToGoalValue> doorToPointDistance(Mesh m, ANode doorStart, ITpSource target,
			ANode roomOrigin, Predicate<PathChange> pathFilter) {
		assert roomOrigin == null || doorStart.isAdjacent(roomOrigin);

		PathGen.IPathGoal goal = new PathGen.PointGoal(target);

		if (doorStart.getDoorEdges().stream()
				.anyMatch(doorEdge -> canCrossDoor(roomOrigin, doorEdge, pathFilter))) {
			return this.doorToGoalDistance(doorStart, goal, roomOrigin, pathFilter);
		} else {
			// No edges behind the door can be entered, so no path.
			return new CompletedFuture<DoorToGoalValue>(DoorToGoalValue.noPath(doorStart, goal));
		}
	}

	/**
	 * Searches from the point at t0 on door0 and returns null on failure. Otherwise it prunes the
	 * path and measures its length, which fills both dist and naturalDist. It records each door
	 * crossed with its direction and takes the forward direction from the first edge and the
	 * reverse direction from the last.
	 */
	private PointToGoalDist pointToGoalDistanceImpl(WingedEdge door0, double t0,
			boolean performQuickTest,
			PathGen.IPathGoal goal,
			Predicate<PathChange> pathFilter) {
		Point3d pt0 = door0.base.get(t0);
		// The search starts in t1 when it exists, otherwise in t2.
		Tri startTri = door0.t1 != null ? door0.t1 : door0.t2;

		if (QUICK_FAIL && performQuickTest) {
			// See if we can quickly fail.
			PathGen.QuickTestResult result = PathGen.quickTestPath(
					d_kb.getMesh(), startTri, door0,
					null, pt0, goal, d_radiusMin,
					pathFilter);
			if (result == PathGen.QuickTestResult.NO_PATH)
				return null;
		}

		PathGen.IPathResult result = PathGen.getPath(
				d_kb.getMesh(), startTri, door0,
				null, pt0, goal, d_radiusMin, Double.MAX_VALUE,
				pathFilter, null);

		if (!result.isSuccessful())
			return null;

		Collection<TriEdge> forwardEdges = result.getEdges();
		List<TriPoint> pts = result.getPoints();
		assert pts != null && forwardEdges != null;
		// The search result must begin by crossing the starting door edge itself.
		assert forwardEdges.iterator().next().edge == door0;

		// Wraps the raw points so the pruner can accept them; when pruning returns null, the
		// length comes from an empty point array.
		IPath tempPath = new FakePath(pts);
		tempPath = PathGen.getPrunedPath(d_kb, tempPath, false);
		TriPoint[] ptsArr;
		if (tempPath != null) {
			ptsArr = new TriPoint[tempPath.getNumPoints(false)];
			for (int m = 0; m < ptsArr.length; m++)
				ptsArr[m] = tempPath.pointAt(m).getSeekPt();
		} else {
			ptsArr = new TriPoint[0];
		}
		double pathLen = PathGen.getPathLength(Arrays.asList(ptsArr));

		Set<Pair<ANode, DoorDir>> usedDoors = new LinkedHashSet<>();
		TriEdge lastEdge = null;
		for (TriEdge te : forwardEdges) {
			lastEdge = te;
			if (te.edge.isDoor()) {
				// Exit edges have a fixed exit direction; other doors take their direction from
				// the triangle on that side of the crossing.
				DoorDir dir = te.edge.isExit() ? te.edge.getExitDir() : te.edge.getDir(te.tri);
				usedDoors.add(new Pair<>(te.edge.getDoorNode(), dir));
			}
		}

		TriEdge firstEdge = forwardEdges.iterator().next();
		DoorDir fwdDir = firstEdge.edge.getDir(firstEdge.tri);
		DoorDir revDir;
		// A path crossing only the start edge ends on the same door, so both directions agree.
		// Otherwise the reverse direction is the opposite of the last crossing.
		if (forwardEdges.size() == 1)
			revDir = fwdDir;
		else
			revDir = lastEdge.edge.isExit() ? lastEdge.edge.getExitDir().opposite()
					: lastEdge.edge.getDir(lastEdge.tri).opposite();
		PointToGoalDist forVal = new PointToGoalDist(door0, t0, pathLen, pathLen, fwdDir, revDir, ptsArr,
				usedDoors);
		return forVal;
	}

	/**
	 * Minimal IPath over a point list: it has no target door and reports length 0, and each
	 * waypoint accepts every edge.
	 */
	private static class FakePath implements IPath {
		private final List<TriPoint> points;

		public FakePath(List<TriPoint> points) {
			this.points = points;
		}

		@Override
		public int getNumPoints(boolean fuzzy) {
			return points.size();
		}

		@Override
		public Pair<ANode, DoorDir> getTargetDoor() {
			return null;
		}

		@Override
		public double length(boolean fuzzy) {
			return 0;
		}

		@Override
		public IPathSeek pointAt(int ix) {
			return new WaypointSeek(points.get(ix), Filters.acceptAll(WingedEdge.class));
		}

	}

	/**
	 * Get-or-create under the memo lock, so concurrent callers with equal keys always share one
	 * holder.
	 */
	protected DoorToGoalPair getDoorToGoalPair(
			ANode doorStart, PathGen.IPathGoal goal, ANode roomOrigin,
			Predicate<PathChange> pathFilter) {
		DoorToGoalKey key = new DoorToGoalKey(doorStart, goal, roomOrigin, pathFilter);
		synchronized (memo_doorToDoorDistance) {
			DoorToGoalPair result = memo_doorToDoorDistance.get(key);
			if (result == null) {
				result = new DoorToGoalPair(doorStart, goal);
				memo_doorToDoorDistance.put(key, result);
			}
			return result;
		}
	}

	/**
	 * Returns a future distance from doorStart to goal. Goals that are not static are recomputed
	 * on every call. For static goals, the first caller stores the in-flight future in the shared
	 * holder and later callers receive that same future. The completion callback then swaps in a
	 * completed future.
	 */
	public Future<DoorToGoalValue> doorToGoalDistance(
			ANode doorStart, PathGen.IPathGoal goal, ANode roomOrigin,
			Predicate<PathChange> pathFilter) {
		assert roomOrigin == null || doorStart.isAdjacent(roomOrigin);

		Function<Consumer<DoorToGoalValue>, Future<DoorToGoalValue>> calc = cacheResult -> {
			// Quick check for vastly short-cutting the rest of the process.
			Supplier<DoorToGoalValue> getEarlyResult = () -> {
				// Indexed by edge id; a null entry means the edge is not shortened at this radius.
				SplitEdge[] sedges = d_kb.getMesh().getShortenedEdges(d_radiusMin);
				List<WingedEdge> doorEdges = new ArrayList<>(doorStart.getDoorEdges());
				// Drops door edges that are too narrow for the smallest body or that cannot be
				// entered from roomOrigin.
				doorEdges.removeIf(doorEdge -> {
					SplitEdge sedge = sedges[doorEdge.id];
					if (sedge != null && !sedge.isTravellable())
						return true;
					return !canCrossDoor(roomOrigin, doorEdge, pathFilter);
				});
				if (doorEdges.isEmpty()) {
					// No edges behind the door can be entered, so no
					// path.
					return DoorToGoalValue.noPath(doorStart, goal);
				} else if (doorEdges.stream().anyMatch(doorEdge -> goal
						.testReached(new PathChange(null, doorEdge), null) != null)) {
					// The door is contained in the goal, we don't need
					// to find routes or do A*.
					PathGen.IPathGoal vgoal = doorStart.isExitDoor() ? PathGen.newDoorGoal(doorStart) : goal;
					return DoorToGoalValue.zeroPath(doorStart, vgoal, roomOrigin);
				}
				return null;
			};
			DoorToGoalValue earlyResultPair = getEarlyResult.get();
			if (earlyResultPair != null) {
				// Early results are cached through the callback before a future exists. The caller
				// then stores another completed future holding the same value.
				cacheResult.accept(earlyResultPair);
				return new CompletedFuture<>(earlyResultPair);
			}
			List<Future<PointToGoalDist>> pointFutures = new ArrayList<>();
			DoorGeom dg = doorStart.getDoorGeom();

			// A null shortened door means the whole door [0,1] is sampled. Otherwise splits holds
			// (start, end) pairs of travellable t ranges, and the loop consumes two values per
			// pass.
			SplitDoor sdoor = d_kb.getMesh().getShortenedDoor(d_radiusMin, doorStart);

			assert sdoor == null || sdoor.isTravellable();

			double doorLen = dg.length;

			double[] ssplits;
			if (sdoor == null) {
				ssplits = new double[] { 0, 1 };
			} else {
				ssplits = sdoor.splits;
			}
			for (int n = 0; n < ssplits.length;) {
				double t1 = ssplits[n++];
				double t2 = ssplits[n++];
				double segLen = (t2 - t1) * doorLen;
				// Example: door length 2.4 and range [0,1] give segLen 2.4, nPoints 2 and nSegs 3,
				// so t=1/3 and t=2/3 are sampled. A 0.3 range rounds to 0 and is raised to 1,
				// giving a single midpoint. Range endpoints are never sampled.
				int nPoints = (int) Math.max(1, Math.round(segLen / DOOR_SEG_TOL));
				// split into nSegs segments.
				int nSegs = nPoints + 1;
				double iNSegs = 1. / nSegs;
				for (int m = 1; m < nSegs; m++) {
					double t = theUtil.lerp(t1, t2, m * iNSegs);
					Callable<PointToGoalDist> ptask = () -> {
						Engine.TIME_ACCUM.begin("DTD");
						// Maps the door-wide t to (edge index, t along that edge).
						Pair<Integer, Double> et = dg.getEdgeT(t);
						WingedEdge doorEdge = dg.edges.get(et.v1);
						double edget = et.v2;

						// Uses the overload that retries when the path turns back into roomOrigin.
						PointToGoalDist pointDist = pointToGoalDistanceImpl(doorEdge, edget, goal, roomOrigin,
								pathFilter);
						Engine.TIME_ACCUM.end("DTD");

						return pointDist;
					};
					pointFutures.add(d_workerExecutor.submit(ptask));
				}
			}
			// Submitted after all point tasks, it blocks on each in order and keeps only finite
			// results. An exception in a point task surfaces from this future as an
			// ExecutionException.
			Callable<DoorToGoalValue> task = () -> {
				List<PointToGoalDist> dists = new ArrayList<>(pointFutures.size());

				for (Future<PointToGoalDist> fdist : pointFutures) {
					PointToGoalDist pdist = null;
					pdist = fdist.get();
					if (pdist != null && pdist.areDoorsConnected())
						dists.add(pdist);
				}

				DoorToGoalValue result = dists.isEmpty() ? DoorToGoalValue.noPath(doorStart, goal)
						: new DoorToGoalValue(doorStart, goal, true, dists);

				cacheResult.accept(result);

				return result;
			};
			Future<DoorToGoalValue> future = d_workerExecutor.submit(task);

			return future;
		};

		if (!goal.isStatic(d_kb)) {
			// Nothing is cached for goals that can change.
			return calc.apply(r -> {
			});
		} else {
			DoorToGoalPair pair = getDoorToGoalPair(doorStart, goal, roomOrigin, pathFilter);
			synchronized (pair) {
				Future<DoorToGoalValue> value = pair.getValue();
				if (value == null) {
					value = calc.apply(r -> {
						synchronized (pair) {
							pair.setValue(new CompletedFuture<>(r));
						}
					});
					pair.setValue(value);
				}
				return value;
			}
		}
	}

	/**
	 * First search: PATH_BEGIN is rewritten as a crossing of doorStart, so the caller's filter
	 * sees the start as a door crossing. If that natural path leads back into roomOrigin, a forced
	 * search is run that never re-enters any room. Its result keeps the smaller naturalDist, so
	 * naturalDist < dist marks a forced path.
	 */
	protected PointToGoalDist pointToGoalDistanceImpl(
			WingedEdge doorStart, double t0,
			PathGen.IPathGoal goal,
			ANode roomOrigin,
			Predicate<PathChange> pathFilter) {
		{
			Predicate<PathChange> baseFilter = pathFilter;
			// Reused for every PATH_BEGIN check in this search instead of allocating a new change
			// each time.
			PathChange tempPathChange = new PathChange();
			Predicate<PathChange> searchFilter = o -> {
				if (o.getType() == PathChange.Type.PATH_BEGIN) {
					assert o.tri == doorStart.t1 || o.tri == doorStart.t2;
					tempPathChange.set(o.tri, doorStart, o.history);
					o = tempPathChange;
				}
				return baseFilter.test(o);
			};
			PointToGoalDist result = pointToGoalDistanceImpl(doorStart, t0, false, goal, searchFilter);
			if (result == null)
				return null;
			assert result.isValid();
			// doorStart is this result's own door, so dir1 selects the room behind the starting
			// crossing.
			ANode destNode = result.getDestNode(doorStart.getDoorNode());
			if (destNode == null) {
				// No destination?
				return result;
			} else if (destNode != roomOrigin
					&& !getAStarFailed(doorStart, goal, roomOrigin, pathFilter, result)) {
				// Destination room is different than origin room, so no need to
				// disturb it.
				return result;
			}

			// Attempt again, ensuring that the path traverses the door outside
			// the starting room, but doesn't come back into the starting room.
			PointToGoalDist resultForced = pointToDoorDistanceNeverRevistAnyRoom(doorStart, t0, goal, roomOrigin,
					pathFilter);
			// If the forced search fails, the sample point is dropped, even though a natural path
			// was found.
			if (resultForced == null)
				return null;
			double naturalDist = Math.min(result.naturalDist, resultForced.naturalDist);
			resultForced = resultForced.setNaturalDist(naturalDist);
			assert resultForced.isValid();
			result = resultForced;
			return result;
		}
	}

	/**
	 * Always false, so the retry is decided only by the destination room matching roomOrigin.
	 */
	private boolean getAStarFailed(WingedEdge doorStart, PathGen.IPathGoal goal, ANode roomOrigin,
			Predicate<PathChange> pathFilter, PointToGoalDist naturalResult) {
		return false;
	}

	/**
	 * Carries no data; it is used only to abort a room enumeration.
	 */
	private static class NonOriginRoomFound extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	private static final NonOriginRoomFound NON_ORIGIN_ROOM_FOUND = new NonOriginRoomFound();

	/**
	 * Returns null when the goal has rooms and all of them are roomOrigin, since a path that may
	 * not return there cannot reach the goal. A goal that reports no rooms goes on to the search.
	 */
	private PointToGoalDist pointToDoorDistanceNeverRevistAnyRoom(
			WingedEdge doorStart, double t0,
			PathGen.IPathGoal goal,
			ANode roomOrigin,
			Predicate<PathChange> pathFilter) {
		{
			try {
				boolean[] roomOriginFound = { false };
				goal.getRooms(room -> {
					if (room != roomOrigin) {
						// Preallocated exception used to stop the room walk early.
						throw NON_ORIGIN_ROOM_FOUND;
					}
					roomOriginFound[0] = true;
				});
				if (roomOriginFound[0]) {
					return null;
				}
			} catch (NonOriginRoomFound e) {
			}
		}
		{
			Predicate<PathChange> baseFilter = pathFilter;
			PathChange tempPathChange = new PathChange();
			Predicate<PathChange> searchFilter = new Predicate<>() {
				@Override
				public boolean test(PathChange o) {
					PathChange.Type type = o.getType();
					if (type == PathChange.Type.PATH_BEGIN) {
						// The forced path must start on the side of the door away from roomOrigin.
						if (o.tri.node == roomOrigin)
							return false;
						assert o.tri == doorStart.t1 || o.tri == doorStart.t2;
						tempPathChange.set(o.tri, doorStart, o.history);
						o = tempPathChange;
					} else if (type == PathChange.Type.TRI_ENTER
							&& o.edge.isDoor() && !o.edge.isInternal()) {
						ANode newNode = o.tri.node;
						if (newNode == roomOrigin) {
							return false;
						} else if (o.history.isVisited(newNode)) {
							return false;
						}
					}

					return baseFilter.test(o);
				}
			};
			// Here the quick failure test is allowed, if enabled.
			return pointToGoalDistanceImpl(doorStart, t0, true, goal, searchFilter);
		}
	}

	/**
	 * Mutable holder for one memoized future; doorToGoalDistance reads and writes it under the
	 * holder's own monitor.
	 */
	public static class DoorToGoalPair implements Serializable {
		private static final long serialVersionUID = 1L;
		public final ANode door1;
		public final PathGen.IPathGoal goal;

		public Future<DoorToGoalValue> val12;

		public DoorToGoalPair(ANode door1, PathGen.IPathGoal goal) {
			this.door1 = door1;
			this.goal = goal;
			this.val12 = null;
		}

		public Future<DoorToGoalValue> getValue() {
			return val12;
		}

		public void setValue(Future<DoorToGoalValue> value) {
			this.val12 = value;
		}
	}

	/**
	 * Result for one sampled start point on a door edge. compareTo compares t with a Double, so a
	 * list ordered by t can be binary searched by edge position.
	 */
	public static class PointToGoalDist implements Serializable, Comparable<Double> {
		private static final long serialVersionUID = 1L;
		public final WingedEdge edge;
		public final double t;

		/**
		 * Pruned path length; POSITIVE_INFINITY means no path and NaN means not initialized.
		 */
		public final double dist;
		/**
		 * Shortest distance found without forcing the path away from the starting
		 * room.
		 */
		public final double naturalDist;
		/**
		 * dir1 is the crossing direction at the start door; dir2 is the reverse of the last
		 * crossing.
		 */
		public final DoorDir dir1;
		public final DoorDir dir2;

		public final TriPoint[] path;
		public final Set<Pair<ANode, DoorDir>> usedDoors;

		public PointToGoalDist(WingedEdge doorEdge, double t,
				double dist, double naturalDist,
				DoorDir dir1, DoorDir dir2,
				TriPoint[] path, Collection<Pair<ANode, DoorDir>> usedDoors) {
			assert usedDoors != null && Util.isOrdered(usedDoors);

			this.edge = doorEdge;
			this.t = t;
			this.dist = dist;
			this.naturalDist = naturalDist;
			this.dir1 = dir1;
			this.dir2 = dir2;
			this.path = path == null ? new TriPoint[0] : path;
			// A Set is stored as given, and other collections are copied into an order-keeping
			// set.
			this.usedDoors = usedDoors == null || usedDoors instanceof Set ? (Set) usedDoors
					: new LinkedHashSet<>(usedDoors);

		}

		public Point3d getStartPoint() {
			return edge.get(this.t);
		}

		public static PointToGoalDist invalidPath(WingedEdge edge, double t) {
			return new PointToGoalDist(edge, t, Double.NaN, Double.NaN,
					null, null, new TriPoint[0], Collections.emptyList());
		}

		public static PointToGoalDist invalidPath(ANode door) {
			// Uses the middle door edge at its midpoint as the representative point.
			return invalidPath(door.getDoorEdges().get(door.getDoorEdges().size() / 2), 0.5);
		}

		private static PointToGoalDist noPath(WingedEdge edge, double t) {
			assert edge != null;
			// Exit edges keep their exit direction; all others use POSITIVE.
			DoorDir dir = edge.isExit() ? edge.getExitDir()
					: DoorDir.POSITIVE;
			return new PointToGoalDist(edge, t, Double.POSITIVE_INFINITY,
					Double.POSITIVE_INFINITY, dir, dir, new TriPoint[0], Collections.emptyList());
		}

		public static PointToGoalDist noPath(ANode door) {
			return noPath(door.getDoorEdges().get(door.getDoorEdges().size() / 2), 0.5);
		}

		public static PointToGoalDist zeroPath(WingedEdge door, double t, DoorDir exitDir) {
			return new PointToGoalDist(door, t, 0., 0., exitDir, exitDir, new TriPoint[0],
					Collections.singleton(new Pair<>(door.getDoorNode(), exitDir)));
		}

		public static PointToGoalDist zeroPath(ANode door, DoorDir exitDir) {
			return zeroPath(door.getDoorEdges().get(door.getDoorEdges().size() / 2), 0.5, exitDir);
		}

		/**
		 * Instances are immutable, so a copy with the new natural distance is returned.
		 */
		public PointToGoalDist setNaturalDist(double ndist) {
			return new PointToGoalDist(this.edge, this.t, this.dist, ndist, this.dir1, this.dir2,
					this.path, this.usedDoors);
		}

		@Override
		public int compareTo(Double o) {
			return Double.compare(t, o);
		}

		/**
		 * When door is this result's starting door, dir1 is used; any other door uses dir2.
		 */
		public ANode getDestNode(ANode door) {
			DoorDir dir = door == edge.getDoorNode() ? dir1 : dir2;
			assert dir != null;
			return door.getDestNode(dir);
		}

		/**
		 * Valid means initialized, and either unreachable, zero length, or having a known start
		 * direction.
		 */
		public boolean isValid() {
			return isInitialized()
					&& (!areDoorsConnected()
							|| this.dist == 0
							// after door traversal for non-exit doors we will
							// know the forced direction, but we don't know it at the start.
							|| this.dir1 != null);
		}

		private boolean isInitialized() {
			return !Double.isNaN(this.dist);
		}

		public boolean areDoorsConnected() {
			return !Double.isInfinite(this.dist);
		}
	}

	/**
	 * Combined result over all sampled points of one door, with the shortest and longest sample
	 * and the door's crossing directions.
	 */
	public static class DoorToGoalValue implements Serializable {
		private static final long serialVersionUID = 1L;

		public final ANode door1;
		public final PathGen.IPathGoal goal;

		public final boolean initialized;
		public final List<PointToGoalDist> dists;
		public final PointToGoalDist minDist;
		public final PointToGoalDist maxDist;

		/**
		 * May be null if no direction could be determined.
		 */
		public final DoorDir dir1;
		public final DoorDir dir2;

		public DoorToGoalValue(ANode door1, PathGen.IPathGoal goal, boolean initialized,
				List<PointToGoalDist> dists) {
			this.door1 = door1;
			this.goal = goal;
			this.initialized = initialized;
			this.dists = dists;

			Comparator<PointToGoalDist> distCompare = (d1, d2) -> Double.compare(d1.dist, d2.dist);

			// Uninitialized values get NaN placeholders, and empty lists get infinite ones.
			// Otherwise min and max are chosen by dist.
			if (!initialized) {
				this.minDist = this.maxDist = PointToGoalDist.invalidPath(door1);
			} else if (dists.isEmpty()) {
				this.minDist = this.maxDist = PointToGoalDist.noPath(door1);
			} else {
				this.minDist = dists.stream().min(distCompare).get();
				this.maxDist = dists.stream().max(distCompare).get();
			}

			// Exit doors take their fixed direction. An empty result gets POSITIVE, and otherwise
			// the directions come from the first sample, which every sample is expected to share.
			if (door1 != null && door1.isExitDoor()) {
				this.dir1 = this.dir2 = door1.getExitDir();
			} else if (dists.isEmpty()) {
				this.dir1 = this.dir2 = door1 != null ? DoorDir.POSITIVE : null;
			} else {
				PointToGoalDist dist0 = dists.get(0);
				assert dists.stream()
						.allMatch(d -> d.dir1 == dist0.dir1) : String.format(
								"All tail paths from %s should be going in the same direction.", door1.name);
				this.dir1 = dist0.dir1;
				this.dir2 = dist0.dir2;
			}
		}

		public static DoorToGoalValue noPath(ANode doorStart, PathGen.IPathGoal goal) {
			return new DoorToGoalValue(doorStart, goal, true, Collections.emptyList());
		}

		public static DoorToGoalValue zeroPath(ANode door, PathGen.IPathGoal goal, ANode srcNode) {
			// The stored direction is the opposite of what the door queue gives for srcNode.
			DoorDir dir = door.doorQueue.getDir(srcNode).opposite();
			List<PointToGoalDist> points = Collections.singletonList(PointToGoalDist.zeroPath(door, dir));
			return new DoorToGoalValue(door, goal, true, points);
		}

		/**
		 * Picks the sample that best matches point p. A single sample is returned directly. On a
		 * one-edge door, p is projected to a t on that edge. On a door with several edges, the
		 * sample whose start point is nearest p in straight-line distance is chosen.
		 */
		public PointToGoalDist getDistFrom(Point3d p) {
			List<WingedEdge> doorEdges = door1.getDoorEdges();
			if (!initialized) {
				return PointToGoalDist.invalidPath(door1);
			} else if (dists.isEmpty()) {
				return PointToGoalDist.noPath(door1);
			} else if (dists.size() == 1) {
				return dists.get(0);
			} else if (doorEdges.size() == 1) {
				WingedEdge edge = door1.getDoorEdges().get(0);
				return getDistFrom(dists, edge, edge.base.get(p));
			} else {
				double minDistSq = Double.MAX_VALUE;
				PointToGoalDist result = null;

				for (PointToGoalDist dist : dists) {
					double distSq = dist.getStartPoint().distanceSquared(p);
					if (distSq < minDistSq) {
						minDistSq = distSq;
						result = dist;
					}
				}

				return result;
			}
		}

		private static PointToGoalDist getDistFrom(List<PointToGoalDist> edgeDists, WingedEdge edge, double t) {
			// Example: samples at t 0.25, 0.5 and 0.75 with t=0.6 give -3, so the insertion index
			// is 2. Then 0.6-0.5=0.1 ≤ 0.75-0.6=0.15 selects 0.5. Ties go to the lower sample, and
			// out-of-range t clamps to an end.
			int ix = Collections.binarySearch(edgeDists, t);
			if (ix < 0) {
				ix = -ix - 1;
				if (ix == 0) {
					return edgeDists.get(0);
				} else if (ix == edgeDists.size()) {
					return edgeDists.get(edgeDists.size() - 1);
				}
				PointToGoalDist dist1 = edgeDists.get(ix - 1);
				PointToGoalDist dist2 = edgeDists.get(ix);
				return t - dist1.t <= dist2.t - t ? dist1 : dist2;
			} else {
				return edgeDists.get(ix);
			}
		}

		public DoorDir getDir(ANode door) {
			return door == this.door1 ? dir1 : dir2;
		}

		/**
		 * Equal natural and actual distances mean the path was not forced, so dir1 is returned; a
		 * forced path reports the opposite direction.
		 */
		public DoorDir getNaturalDir(PointToGoalDist pgdist) {
			DoorDir outDir = dir1;
			return pgdist.naturalDist == pgdist.dist ? outDir : outDir.opposite();
		}

		public ANode getDestNode(ANode door) {
			DoorDir dir = getDir(door);
			assert dir != null;
			return door.getDestNode(dir);
		}
	}

	/**
	 * Memo key that matches door and origin room by identity and goal and filter by equals. The
	 * hash is computed once, so the goal's hash must not change while the key is in use.
	 */
	public static class DoorToGoalKey implements Serializable {
		private static final long serialVersionUID = 1L;
		public final ANode doorStart;
		public final PathGen.IPathGoal goal;
		public final ANode roomOrigin;
		public final Predicate<PathChange> pathFilter;
		private final int d_hashCode;

		public DoorToGoalKey(ANode doorStart, PathGen.IPathGoal doorGoal, ANode roomOrigin,
				Predicate<PathChange> pathFilter) {
			this.doorStart = doorStart;
			this.goal = doorGoal;
			this.roomOrigin = roomOrigin;
			this.pathFilter = pathFilter;
			this.d_hashCode = this.calcHashCode();
		}

		private int calcHashCode() {
			// identityHashCode of null is 0, so a null roomOrigin is accepted; goal and pathFilter
			// must be non-null.
			return 1118783
					+ System.identityHashCode(doorStart)
					+ goal.hashCode()
					+ System.identityHashCode(roomOrigin)
					+ pathFilter.hashCode();
		}

		@Override
		public int hashCode() {
			return d_hashCode;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (!(obj instanceof DoorToGoalKey))
				return false;
			DoorToGoalKey dtd = (DoorToGoalKey) obj;
			return this.doorStart == dtd.doorStart
					&& this.goal.equals(dtd.goal)
					&& this.roomOrigin == dtd.roomOrigin
					&& this.pathFilter.equals(dtd.pathFilter);
		}

	}
}
