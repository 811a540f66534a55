/*
 * Represents the goal of reaching any room in a fixed set, and serves path planning only through
 * door-to-goal distance estimates, since it offers no local targets. getDistFromLocalTarget builds
 * a triangle filter once and caches it. The filter rejects closed triangles and, when a target
 * room is a transport node, the pickup nodes of the serving elevators' other levels. The agent
 * turns this filter into a path filter, and getGoal reuses the cached edge goal while that filter
 * stays equal. invalidate clears the cached goal, and readObject re-creates the transient filter
 * cache after deserialization.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.SplitEdge;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.elevator.Elevator;
import inferno.elevator.ElevatorLevel;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccAgent.PathFilterType;
import inferno.sim.path.AStar;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate.DoorToGoalValue;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.PathGen.GoalDest;
import inferno.sim.path.PathGen.IPathGoal;
import inferno.sim.path.TriFilters;
import inferno.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.util.CachedValue;
import thunderheadeng.util.CompletedFuture;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;

public class RoomTarget implements IGlobalTarget, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * A Set argument is kept as the same reference, and any other collection is wrapped in an
     * insertion-ordered identity set; equals and hashCode depend only on this field.
     */
    public final Set<ANode> targetRooms;

    /**
     * Both fields are transient, so they are null after deserialization, and getGoal treats that
     * as a cache miss.
     */
    private transient PathGen.IPathGoal d_prevGoal;
    private transient Predicate<PathChange> d_prevPathFilter;

    private transient CachedValue<Predicate<Tri>> d_triFilter = new CachedValue<>();

    public RoomTarget(Collection<? extends ANode> rooms) {
        // Precondition that rooms come in a defined order; it is checked only when assertions are
        // enabled.
        assert Util.isOrdered(rooms);
        this.targetRooms = rooms instanceof Set ? (Set<ANode>) rooms : new LinkedIdentityHashSet<>(rooms);
    }

    private void readObject(ObjectInputStream in)
            throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        // Field initializers do not run during deserialization, so without this the transient
        // cache would be null and getDistFromLocalTarget would throw.
        d_triFilter = new CachedValue<>();
    }

    @Override
    public boolean equals(Object obj){
        return obj == this || (obj instanceof RoomTarget && ((RoomTarget)obj).targetRooms.equals(this.targetRooms));
    }

    @Override
    public int hashCode(){
        // This stays consistent with equals because equal targets have equal targetRooms sets, so
        // they give the same XOR result.
        return 0xdf32fee3 ^ this.targetRooms.hashCode();
    }

    @Override
    public boolean isStatic(KB kb) {
        return true;
    }

    @Override
    public int update(KB kb, OccAgent agent) {
        return 0;
    }

    @Override
    public void invalidate(){
        // Only the goal cache is cleared; the triangle filter cached in d_triFilter stays in
        // place.
        d_prevGoal = null;
        d_prevPathFilter = null;
    }

    @Override
    public Collection<? extends ILocalTarget> getLocalTargets(
            KB kb,
            OccAgent agent,
            ANode currentRoom)
    {
        return Collections.emptyList();
    }

    @Override
    public boolean isLocalTarget(ILocalTarget target) {
        return false;
    }

    @Override
    public Future<DoorToGoalValue> getDistFromLocalTarget(KB kb, OccAgent agent, LocalDoorTarget localDoor, ANode currentRoom)
    {
        // The supplier runs on the first call only, and every later call reuses the same filter.
        Predicate<Tri> triFilter = d_triFilter.get(
                () -> {
                    Predicate<Tri> filter = TriFilters.rejectClosed();
                    if(targetRooms.stream().anyMatch(x -> x.isTransportNode())){
                        Set<Elevator> elevators = new IdentityHashSet<>();
                        Set<ANode> rejectedTransportNodes = new LinkedIdentityHashSet<>();

                        //for each elevator serving a target room, reject the pickup nodes
                        // of its other levels that are not themselves target rooms
                        for(ANode room : targetRooms){
                            ElevatorLevel level = room.getElevatorLevel();
                            // add returns false for an elevator already seen, so each elevator's
                            // levels are scanned once. For example, if target rooms sit on levels
                            // A and B of a three-level elevator, only level C's pickup node is
                            // rejected.
                            if(level != null && elevators.add(level.getElevator())){
                                for(ElevatorLevel elevLevel : level.getElevator().getLevels()){
                                    if(!targetRooms.contains(elevLevel.pickupNode)){
                                        rejectedTransportNodes.add(elevLevel.pickupNode);
                                    }
                                }
                            }
                        }
                        // When no pickup node is rejected, the plain closed-triangle filter is
                        // used without wrapping.
                        if(!rejectedTransportNodes.isEmpty()){
                            filter = Predicates.and(filter, TriFilters.filterNodes(Filters.reject(rejectedTransportNodes)));
                        }
                    }
                    return filter;
                });

        // A new path filter object is requested on every call, so getGoal relies on its equals to
        // detect an unchanged filter.
        Predicate<PathChange> pathFilter = agent.generatePathFilter(
                kb,
                triFilter, EdgeFilters.acceptAll(),
                PathFilterType.DOOR_TO_GOAL);

        IPathGoal goal = getGoal(pathFilter);

        // No door into any target room passed the filter, so a finished no-path result is returned
        // without running an estimate.
        if(goal instanceof InvalidGoal){
            return new CompletedFuture<>(DoorToGoalValue.noPath(localDoor.door, goal));
        } else{
            return kb.getPathEstimates().doorToGoalDistance(localDoor.door, goal, currentRoom, pathFilter);
        }
    }

    protected IPathGoal getGoal(Predicate<PathChange> pathFilter){
        // The goal is rebuilt when nothing is cached or when the filter differs by equals from the
        // one it was built with.
        if(d_prevGoal == null || !Objects.equals(pathFilter, d_prevPathFilter)){
            d_prevGoal = makeGoal(pathFilter);
            d_prevPathFilter = pathFilter;
        }

        return d_prevGoal;
    }

    protected IPathGoal makeGoal(Predicate<PathChange> pathFilter){
        Set<WingedEdge> doors = new LinkedIdentityHashSet<>();
        for(ANode room : targetRooms){
            for(WingedEdge door : room.getDoorEdges()){
                // Exits and doors with the same node on both sides are skipped.
                if(door.isExit() || door.getNode1() == door.getNode2()) continue;
                // The crossing is tested from the triangle on the target room's side, so a door is
                // kept only if the filter accepts passing through it at that room.
                Tri targetTri = door.t1.node == room ? door.t1 : door.t2;
                PathChange pc = new PathChange(targetTri, door);
                if(!pathFilter.test(pc)) continue;
                doors.add(door);
            }
        }

        if(doors.isEmpty()){
            // An empty goal set is replaced by the shared InvalidGoal, which
            // getDistFromLocalTarget checks for by type.
            return InvalidGoal.INSTANCE;
        }
        return PathGen.newEdgeGoal(doors);
    }

    /**
     * Goal that can never be satisfied: isValid is false, distances are 0, and every reach,
     * projection and path method returns null.
     */
    private static class InvalidGoal implements IPathGoal {
        public static InvalidGoal INSTANCE = new InvalidGoal();

        @Override
        public boolean isStatic(KB kb) {
            return true;
        }

        @Override
        public boolean isValid(SplitEdge[] sedges, double radius) {
            return false;
        }

        @Override
        public void getRooms(Consumer<ANode> rooms) {
            //empty
        }

        @Override
        public double getMinDistance(SplitEdge[] sedges, Point3d p) {
            return 0;
        }

        @Override
        public double getDistance(SplitEdge[] sedges, GoalDest goalReached, Point3d p){
            return 0;
        }

        @Override
        public Pair<GoalDest, Double> testReached(PathChange pc, Point3d prevPt){
            // Null here means the change never reaches this goal.
            return null;
        }

        @Override
        public GoalDest quickTestReached(PathChange pc) {
            return null;
        }

        @Override
        public TriPoint project(GoalDest goalReached, SplitEdge[] shortenedEdges, Point3d p) {
            return null;
        }

        @Override
        public Pair<GoalDest, TriPoint> project(SplitEdge[] shortenedEdges, Point3d p){
            return null;
        }

        @Override
        public Path generatePath(KB kb, OccAgent agent, List<TriPoint> pathPts,
                                 Predicate<WingedEdge> edgeFilter, boolean isVirtual, DoorDir doorDir,
                                 AStar.DebugInfo dbgInfo){
            return null;
        }

        @Override
        public String toString(){
            return "Invalid Goal";
        }
    }
}
