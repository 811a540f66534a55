package inferno.elevator;

import common.data.IElevatorTimingModel;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.path.PathGen;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.theUtil;

/**
 * Manages elevator system state. <br><br>
 *
 * Clients should call methods defined in this class to create an elevator system,
 * and update it. <br><br>
 *
 * Various things to note in terms of terminology/background: <br> <ul>
 *
 *  <li> An elevator has "levels" <li> A level has one or more "nodes" or "rooms"
 *  that represent spaces where passengers can dwell. A node may adjoin a door that
 *  leads out to the building. <li> Each node includes a node position which is used
 *  to model elevator movement, i.e. where the elevator stops. <li> A temporal constraint
 *  specifies the minimum amount of time required to travel between any two elevator nodes.
 *
 * </ul>
 *
 */
public class ElevatorModel implements Serializable {
	private static final long serialVersionUID = 492666562082182514L;

	private List<Elevator> d_elevators;
	
	private Map<KeyObj, Set<Elevator>> d_elevatorLinkedSets;
	
	private Map<Elevator, KeyObj> d_linkedElevatorKeys;
	private Map<Elevator, IElevatorScheduler> d_elevatorSchedulers;
	
	public ElevatorModel() {
		
		d_elevators = new ArrayList<>();
		d_elevatorLinkedSets = new LinkedHashMap<>();
		// Keyed by identity, so the lookup in call() finds the exact Elevator instance, whatever
		// Elevator.equals does.
		d_linkedElevatorKeys = new IdentityHashMap<>();
		// The null key holds every elevator that is not linked to any group; addElevator puts each
		// new elevator here and linkElevators moves it out. Later code calls get(null) without a
		// check, so this entry must never be removed.
		d_elevatorLinkedSets.put(null, new LinkedHashSet<Elevator>());
		
		d_elevatorSchedulers = new HashMap<>();
	}
	
	/**
	 * performs initial update based on current state, makes elevators ready for use. must be called once before any use in a simulation
	 *
	 */
	public void init() {
		// Schedulers are only created here, so update() must not run before init(); otherwise the
		// scheduler lookup returns null and throws.
		for ( Elevator elevator : d_elevators ) {
			elevator.init();
			
			if ( elevator.getType().equals(common.data.ElevatorType.EVAC) ) {
				d_elevatorSchedulers.put(elevator, new EvacElevatorScheduler());
			} else {
				d_elevatorSchedulers.put(elevator, new GeneralElevatorScheduler());
			}
		}
	}

	public void linkElevators( Collection<Elevator> elevs ) {
		// Elevators are taken out of the unlinked set before being grouped. An elevator that is
		// linked twice keeps only the newest key here, but it stays a member of the older set too.
		d_elevatorLinkedSets.get(null).removeAll(elevs);
		Set<Elevator> linkSet = new LinkedHashSet<>(elevs);
		
		// this allows a generated hash to be garbage collected when removed from a map
		KeyObj key = new KeyObj();
		d_elevatorLinkedSets.put(key, linkSet);
		linkSet.forEach( elev -> d_linkedElevatorKeys.put(elev, key));
	}
	
	public Collection<Set<Elevator>> getLinkedElevators() {
		List<Set<Elevator>> elevatorSets = new ArrayList<>( d_elevatorLinkedSets.size() );
		
		for ( Map.Entry<KeyObj, Set<Elevator>> entry : d_elevatorLinkedSets.entrySet() ) {
			// The null (unlinked) entry is skipped. So are groups of one, since an elevator linked
			// with itself alone acts like an unlinked one.
			if ( entry.getKey() != null && entry.getValue().size() > 1 ) {
				elevatorSets.add( entry.getValue() );
			}
		}
		
		return elevatorSets;
	}
	
	/**
	 * adds an elevator to the model.
	 *
	 * @param elev instance of {@link Elevator}
	 */
	public void addElevator( Elevator elev ){
		d_elevatorLinkedSets.get(null).add(elev);
		d_elevators.add(elev);
	}
	
	/**
	 * adds an elevator to the model. elevator is not added (and null is returned) if dischargeNode is empty
	 *
	 * @param dischargeNode {@code Optional.empty()} iff this elevator models an elevator that does not discharge in FDS
	 * @param rFactor speed multiplier
	 * @param maxDensity p/m2, for discharge
	 */
	public Elevator addElevator(String name, common.data.ElevatorType type, Optional<ANode> dischargeNode, List<ElevatorLevel> levels, List<Integer> iFloorPriority, double openTime, double closeDelay, double rFactor, double maxDensity , ANode initNode, double callDistance, boolean isDoubleDeck, IElevatorTimingModel timingModel ){
		// An empty dischargeNode means no Elevator is built or registered. Callers get null and
		// must check for it.
		if (dischargeNode.isPresent()) {
			Elevator elevator = new Elevator(name, type, dischargeNode.get(), openTime, closeDelay, rFactor, maxDensity, initNode, callDistance, isDoubleDeck, timingModel);
			addElevator(elevator);
			// Order matters: the elevator is registered first, then levels are added, then the
			// floor sorter is set, and endInit runs last. ClosestSorter is built from the
			// elevator, and endInit sees the finished setup.
			elevator.addLevels(levels);
			setFloorPriority ( elevator, iFloorPriority );
			elevator.endInit();
			
			return elevator;
		}
		
		return null;
		
	}
	
	private void setFloorPriority( Elevator elevator, List<Integer> iFloorPriority ) {
		if (elevator.getType().equals(common.data.ElevatorType.EVAC)) {
			// An EVAC elevator with an empty priority list gets no floor sorter here.
			if (!iFloorPriority.isEmpty()) {
				elevator.setFloorPriority( new PrioritySorter(iFloorPriority)  );
			}
		} else {
			elevator.setFloorPriority(new ClosestSorter(elevator));
		}
	}
	
	/**
	 * @return num. elevators
	 */
	public int getNumElevators() {
		return d_elevators.size();
	}

	/**
	 * @param id elevator id
	 * @return elevator
	 */
	public Elevator getElevator(int id) {
		// The id is the position in insertion order. An id out of range throws
		// IndexOutOfBoundsException.
		return d_elevators.get(id);
	}

	/**
	 * @return unmodifiable view of elevators
	 */
	public List<Elevator> getElevators() {
		return Collections.unmodifiableList(d_elevators);
	}

	/**
	 * Simulates demand at a level.
	 * @param t call time : timestamp
	 * @param source the ElevatorLevel where the call originates
	 * @param dir must be moving, direction to call e.g. {@code Direction.UP}
	 */
	public void call( double t, ElevatorLevel source, Elevator.Direction dir ) {
		assert dir.moving;
		
		KeyObj linkKey = d_linkedElevatorKeys.get(source.getElevator());
		
		if ( linkKey == null ) {
			source.call(t, dir);
		} else {
				// A linked group shares one hall call: the same levelId is called on every
				// elevator in the set, skipping elevators that have no level with that id.
				d_elevatorLinkedSets.get(linkKey).stream()
					.map(elev -> elev.getLevel(source.levelId))
					.filter(level -> level != null)
					.forEach(level -> level.call(t, dir));
		}
	}
	
	/**
	 * Simulates nonevacuation agent seeing signage indicating that nearby elevators may be used for evacuation.
	 *
	 * @param level source level
	 */
	public void requestDischarge( ElevatorLevel level ) {
		level.requestDischarge();
	}

	/**
	 * Updates the model for one timestep.
	 */
	public void update( KB kb ){
		// call beginPickup etc. on all elevators first.
		// TODO - just assert correctness, or check if more than one elevator wants to pick up?
		for ( Elevator elev : d_elevators ) {
			// Every elevator advances its own state before any scheduler runs. Hall-call
			// processing then sees the state after this timestep's update.
			elev.update(kb);
		}
		
		for ( Elevator elev : d_elevators ) {
			d_elevatorSchedulers.get(elev).processHallCalls(kb, elev);
		}
	}
	
	@Deprecated
	public Elevator findElevator( ElevatorLevel level ){
		return level.getElevator();
	}
	
	private Collection<ANode> memo_getAllElevatorRooms = null;
	public synchronized Collection<ANode> getAllElevatorRooms(){
		// initialize this Collection once only
		if ( memo_getAllElevatorRooms == null ){
			memo_getAllElevatorRooms = new ArrayDeque<>();
			for ( Elevator elev : d_elevators ){
				for ( ElevatorLevel elevLev : elev.getLevels() ){
					memo_getAllElevatorRooms.add(elevLev.pickupNode);
				}
			}
		}
		return memo_getAllElevatorRooms;
	}

	// todo: make speed a little smarter
	private List<PathGen.SearchConnection> getTransportEdges( WingedEdge edge, ANode node, Map<ANode, List<PathGen.SearchConnection>> dischargeConnectionCache) {

		// Only door edges lead into elevator transport. Any other edge adds no connections.
		if (!edge.isDoor() ) {
			return Collections.emptyList();
		}
		// Built once for each pickup node through the cache. It gives the exit connections out of
		// that node's doors, each weighted by how fast the elevator travels from every other
		// reachable level.
		Function<ANode, List<PathGen.SearchConnection>> computeLevels = dnode -> {

			List<PathGen.SearchConnection> connections = new ArrayList<>();
			ElevatorLevel destLevel = dnode.getElevatorLevel();

			List<ElevatorLevel> transportLevels = getTransportLevels(dnode.getElevatorLevel());
			Map<ANode, Double> factors = new IdentityHashMap<>(transportLevels.size());

			for ( ElevatorLevel srcLevel : transportLevels ) {
				if ( srcLevel == destLevel ){
					continue;
				}
				double elevTime = srcLevel.getTravelTimeTot(destLevel);
				double dist = ElevatorUtil.getAbsTeleportDist(srcLevel.pickupNode,destLevel.pickupNode);
				// Example: 30 m travelled in 20 s gives an average of 1.5 m/s and a factor of 1.19
				// / 1.5 ≈ 0.79. A zero travel time makes the speed infinite and the factor 0.
				double avgSpeed = dist / elevTime;
				double factor = 1.19 / avgSpeed;
				factors.put(srcLevel.pickupNode, factor);
			}
			
			PathGen.IDistFactor distFactor = new PathGen.NodeDistFactor(factors);

			// Add return (exit) options
			for ( WingedEdge dischargeDoor : dnode.getDoorEdges() ){
				Tri dischargeTri = dischargeDoor.getTri(dnode);
				// add an edge which links this edge to adjacent tris
				for ( int n = 0; n < 3; ++n ){
					// TODO - check "this edge" is correct
					if ( dischargeTri.eu[n].wedge.equals(dischargeDoor) ){
						connections.add(PathGen.virtualConnection(dischargeTri.eu[n].wedge, dischargeDoor.getAdjTri(dischargeTri),distFactor));
						break;
					}
				}
			}
			
			
			return connections;


		};
		List<PathGen.SearchConnection> totalConnections = new ArrayList<>();
		
		for (ElevatorLevel elevatorLevel : getTransportLevels(node.getElevatorLevel())) {
			totalConnections.addAll(dischargeConnectionCache.computeIfAbsent(elevatorLevel.pickupNode, computeLevels));
		}
		return totalConnections;
	}

	public List<ElevatorLevel> getTransportLevels(ElevatorLevel level) {
		if (level == null) {
			return Collections.emptyList();
		}
		
		List<ElevatorLevel> elevatorLevels = new ArrayList<>();
		Elevator elevator = level.getElevator();
		List<ElevatorLevel> levels = elevator.getLevels();

		int index = 0;
		int iter = 1;

		if (elevator.isDoubleDeck()) {
			// In a double-deck elevator a level only reaches levels on the same deck. Starting at
			// index 1 for the upper deck and stepping by 2 means the level list must alternate
			// lower and upper levels.
			index = (elevator.getUpperLevelFor(level).equals(level)) ? 1 : 0;
			iter = 2;
		}
		
		for (int i = index; i < levels.size(); i+=iter) {
			ElevatorLevel el = levels.get(i);
			if (el == level) {
				continue;
			}
			elevatorLevels.add(levels.get(i));
		}
		
		return elevatorLevels;
	}

	/**
	 * Initializes pathing
	 */
	public void initTriSearchConnections(Tri[] tris) {
		
		// The cache is shared by all tris, so each pickup node's connections are computed only
		// once per call.
		Map<ANode, List<PathGen.SearchConnection>> dischargeConnectionCache = new IdentityHashMap<>();
		
		for (Tri tri : tris) {
			List<PathGen.SearchConnection> connections = new ArrayList<>();

			for ( int m = 0; m < 3; ++m ){
				// The three physical edge connections always come first in searchConnections,
				// before any transport connections.
				connections.add(PathGen.physicalConnection(tri.eu[m].wedge, tri.t[m]));
			}

			for ( int m = 0; m < 3; ++m ){
				connections.addAll(getTransportEdges(tri.eu[m].wedge, tri.node,dischargeConnectionCache));
			}

			tri.searchConnections = theUtil.toArray(connections, PathGen.SearchConnection.class);
		}
	}
	
	/**
	 * Keys compare by identity, so each linked group gets its own entry even though KeyObj has no
	 * fields.
	 */
	private static class KeyObj implements Serializable {
		private static final long serialVersionUID = 3316529401959403292L;
		
	}
	
	private static class EvacElevatorScheduler implements IElevatorScheduler<Elevator>, Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * @return new elevator level to pick up
		 */
		private ElevatorLevel shouldReRouteTo(Elevator elevator, Collection<ElevatorLevel> allLinkedLevels ) {
			assert (elevator.getState() == Elevator.ElevatorState.MOVING_TO_FLOOR);
			
			if ( elevator.getDischargeActive() ) {
				// cant reroute while discharging
				return null;
			}
			
			// The elevator's current position is found by interpolating between the traveling node
			// and the active level's pickup node, using the pickup progress. Example: progress
			// 0.25 means one quarter of the way from the discharge point.
			Point3d dischargePos = elevator.getTravelingNode().getGeometryBounds().getMin();
			
			Point3d elevPos = new Point3d( elevator.getActiveLevel().pickupNode.getGeometryBounds().getMin() );
			elevPos.sub(dischargePos);
			elevPos.scale(elevator.getPickupProgress());
			elevPos.add(dischargePos);
			
			// by priority
			List<ElevatorLevel> prioritySortedLevels = new ArrayList<>(allLinkedLevels);
			Collections.sort(prioritySortedLevels, elevator.getFloorSorter());
			
			for ( ElevatorLevel elevLevel : prioritySortedLevels) {
				// Levels are walked in priority order. If the current target comes first, no
				// lower-priority level can cause a reroute.
				if( elevLevel == elevator.getActiveLevel() // already going there
						|| (elevator.isDoubleDeck() && elevLevel == elevator.getDoubleDeckLevelPairs().getUpperLevel(elevator.getActiveLevel()) ) ) {// also already going there (doubledeckers)
					return null;
					}
				if (!elevLevel.isHallCallActive()) {
					continue;
				}
				if ( !elevator.isLevelInService(elevLevel.levelId) ) {
					continue;
				}
				if ( elevator.isDoubleDeck() && elevator.getLowerLevelFor(elevLevel) == elevator.getActiveLevel() ) {
					continue;
				}
				
				Point3d newPickupPos = elevLevel.pickupNode.getGeometryBounds().getMin();
				double distSqToDischarge = dischargePos.distanceSquared(elevPos);
				double distSqToNewPickup = elevPos.distanceSquared(newPickupPos);
				double distSqFull = dischargePos.distanceSquared(newPickupPos);
				
				// A reroute is taken only when the elevator is nearer to the discharge point, and
				// nearer to the new pickup, than those two points are to each other. Roughly, the
				// new level must lie ahead of the elevator on its path.
				if (distSqToDischarge < distSqFull && distSqToNewPickup < distSqFull) {
					return elevLevel;
				}
				
			}
			
			return null; // none found, no reroute
		}

		// TODO - put elevator decisions here or in Elevator??
		@Override
		public void processHallCalls(KB kb, Elevator elevator) {
			
			Collection<ElevatorLevel> elevatorLevels = elevator.getInServiceLevels();
			
			Elevator.ElevatorState state = elevator.getState();
			
			if ( state == Elevator.ElevatorState.READY ) {
				ElevatorLevel callLvl = getTopPriorityHallCall(elevator, elevatorLevels);
				
				if ( callLvl != null ){
					elevator.beginPickup(kb, callLvl.levelId);
				}
			} else if ( state == Elevator.ElevatorState.MOVING_TO_FLOOR ){
				ElevatorLevel newPickup = shouldReRouteTo(elevator, elevatorLevels);
				if ( newPickup != null ){
					elevator.changePickupTo(kb.getCurrentSimTime(), newPickup.levelId);
				}
			}
		}
		
		public ElevatorLevel getTopPriorityHallCall(Elevator elevator, Collection<ElevatorLevel> allLinkedInServiceLevels) {
			
			List<ElevatorLevel> prioritySortedLevels = new ArrayList<>(allLinkedInServiceLevels);
			Collections.sort(prioritySortedLevels, elevator.getFloorSorter());
			
			for ( ElevatorLevel elevLevel : prioritySortedLevels ){
				if ( elevLevel.isHallCallActive() && elevator.isLevelInService(elevLevel.levelId) ){
					return elevLevel;
				}
			}
			
			return null;
		}
	}
	
	private static class GeneralElevatorScheduler implements IElevatorScheduler<Elevator>, Serializable {
		private static final long serialVersionUID = 1L;

		public ElevatorLevel getFirstCallHall(Elevator elevator, Collection<ElevatorLevel> allLinkedInServiceLevels) {
			
			Elevator.Direction lastTravelDir = elevator.getLastMovingTravelDir();
			
			ElevatorLevel nextLevel = elevator.getNextInserviceLevel();
			
			Collection<ElevatorLevel> potentialLevels = theUtil.filter(allLinkedInServiceLevels, l -> l.isHallCallActive() );
			
			if ( potentialLevels.size() == 0 ) {
				// no available levels
				return null;
			}
			
			// When moving, only calls ahead in the last travel direction are kept, and only if
			// they were made for that direction.
			if ( lastTravelDir.moving ) {
				// filter for same direction
				potentialLevels = theUtil.filter(potentialLevels,
						l -> (
								l.equals(nextLevel)
										|| elevator.getDirection(nextLevel.levelId, l.levelId).equals(lastTravelDir)
						) && l.getCallDirs().containsKey(lastTravelDir)
				);
				
				if ( elevator.getActiveLevel() != null ) {
					// filter currently active level if present
					potentialLevels = theUtil.filter(potentialLevels,
							l -> elevator.getDirection( l.levelId, elevator.getActiveLevel().levelId).equals(lastTravelDir));
				}
				
			}
			
			if ( potentialLevels.size() == 0 ) {
				
				// If nothing is ahead, a READY elevator takes any active call, preferring calls in
				// the same direction. max() on the floor sorter is used here, while the normal
				// path takes the first element after sorting.
				if( elevator.getState() == Elevator.ElevatorState.READY ) {
					// filter for any direction.
					potentialLevels = theUtil.filter(allLinkedInServiceLevels, l -> l.isHallCallActive());
					
					ArrayList<ElevatorLevel> sameDirLevels = new ArrayList<>(theUtil.filter(potentialLevels, l -> l.equals(nextLevel) || elevator.getDirection(nextLevel.levelId, l.levelId).equals(lastTravelDir)));
					ArrayList<ElevatorLevel> oppDirLevels = new ArrayList<>(theUtil.filter(potentialLevels, l -> l.equals(nextLevel) || elevator.getDirection(nextLevel.levelId, l.levelId).equals(lastTravelDir.opposite())));
					
					if ( sameDirLevels.size() != 0 ) {
						return sameDirLevels.stream().max(elevator.getFloorSorter()).orElse(null);
					}
					
					if ( oppDirLevels.size() != 0 ) {
						return oppDirLevels.stream().max(elevator.getFloorSorter()).orElse(null);
					}
				}
				return null;
			}
			
			ArrayList<ElevatorLevel> sortedLevels = new ArrayList<>(potentialLevels);
			Collections.sort(sortedLevels, elevator.getFloorSorter());
			
			return sortedLevels.get(0);
		}
		
		@Override
		public void processHallCalls(KB kb, Elevator elevator) {
			
			Collection<ElevatorLevel> elevatorLevels = elevator.getInServiceLevels();
			ElevatorLevel callLvl = getFirstCallHall( elevator, elevatorLevels);
			
			if (elevator.isDoubleDeck()) {
				// double deck must always go to lower level
				callLvl = elevator.getLowerLevelFor(callLvl);
				
			}
			
			if ( callLvl != null ){
				if (elevator.getState().equals(Elevator.ElevatorState.READY)){
					elevator.beginPickup(kb, callLvl.levelId);
				}
				// This is not an else branch. A pickup begun just above may already have changed
				// the state, so the reroute check sees the new state.
				if ( elevator.getState().equals(Elevator.ElevatorState.MOVING_TO_FLOOR)
						&& !callLvl.equals(elevator.getActiveLevel())
						&& !callLvl.equals(elevator.getCurrentLevel()) ){
					elevator.changePickupTo(kb.getCurrentSimTime(), callLvl.levelId);
				}
			}
			
		}
		
	}
	
	public ElevatorStatus getElevatorStatus( int id ){
		Elevator elev = getElevator(id);
		String state;
		int passengers;
		String pickupNode;
		switch ( elev.getState() ){
			case AT_FLOOR:
				state = "at floor";
				passengers = elev.getCurrentLevel().pickupNode.getNumOccupants();
				pickupNode = elev.getCurrentLevel().pickupNode.name;
				break;
			case MOVING_TO_FLOOR:
				state = "moving to floor";
				// While moving, the count shown is the occupancy of the current level's pickup
				// node.
				passengers = elev.getCurrentLevel().pickupNode.getNumOccupants(); // change to 0 to show all red
				pickupNode = elev.getActiveLevel().pickupNode.name;
				break;
			case READY:
				state = "ready";
				passengers = 0;
				pickupNode = "none";
				break;
			default: // compiler requires
				assert false;
				state = "unknown";
				passengers = 0;
				pickupNode = "none";
				break;
		}
		
		// The position uses the active level in every state, so the active level must not be null,
		// even when the elevator is READY.
		Point3d pt = new Point3d( elev.getActiveLevel().pickupNode.getGeometryBounds().getCenter() );
		Vector3d offset = elev.getActiveLevel().pickupNode.getAnimOffset();
		pt.add(offset);
		
		return new ElevatorStatus( id, state, pickupNode, passengers, pt);
	}
	
	public static class ElevatorStatus{
		public final int id;
		public final String state;
		public final String pickupNode;
		public final int pax;
		/**
		 * Position in world coords.
		 */
		public final Point3d pt;
		
		public ElevatorStatus(int id, String state, String pickupNode, int pax, Point3d pt) {
			this.id = id;
			this.state = state;
			this.pickupNode = pickupNode;
			this.pax = pax;
			this.pt = pt;
		}
	}
	
	
}
