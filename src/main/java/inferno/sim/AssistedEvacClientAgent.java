package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.data2.ai.DetachGoal;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.ITpSource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * The part of an occupant that needs assistance which deals with its helpers: the spots around
 * it where helpers attach (from its vehicle, or one spot behind it), the reservations of those
 * spots by helpers on their way, and the formation that moves once every spot is taken.
 */
public class AssistedEvacClientAgent implements IFormationLeaderAgent, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/** the spots, relative to the client: x along its facing, y to its left */
	private final List<Point3d> d_spots;
	/**
	 * Transient fields are restored by readSelfRefData, not by default serialization.
	 */
	private transient Occupant d_occ;
	private transient OccAgent d_agent;
	/** by spot: the helper that reserved it, or null */
	private transient OccAgent[] d_reserved;
	/** by spot: whether the reserving helper is attached */
	private transient boolean[] d_attached;
	/** the doors the formation is crossing, with the members already through */
	private transient Map<DoorQueue, Set<OccAgent>> d_crossing;
	private boolean d_everAttached;
	/** the helpers asking for a spot, with their distances */
	private transient List<Pair<OccAgent, Double>> d_requests = new ArrayList<>();
	private final Mesh d_mesh;

	public AssistedEvacClientAgent(Occupant occ, OccAgent agent, List<Point3d> staticAttachedPositions, KB kb) {
		d_occ = occ;
		d_agent = agent;
		d_mesh = kb.getMesh();
		d_spots = new ArrayList<>();
		if (staticAttachedPositions != null && !staticAttachedPositions.isEmpty()) {
			for (Point3d p : staticAttachedPositions)
				d_spots.add(new Point3d(p));
		} else {
			// one helper, right behind
			double r = occ.bodyShape != null ? occ.bodyShape.getEnclosingRadius() : 0.25;
			// A gap of 0.1 behind the body: with no body shape r is 0.25, so the spot is at x =
			// -0.6.
			d_spots.add(new Point3d(-(2 * r + 0.1), 0, 0));
		}
		// d_reserved and d_attached run parallel to d_spots; an attached spot always holds a
		// helper, as cancel refuses attached spots and detach and update clear both together.
		d_reserved = new OccAgent[d_spots.size()];
		d_attached = new boolean[d_spots.size()];
		d_crossing = new IdentityHashMap<>();
		occ.formationLeader = this;
	}

	/**
	 * The order must match readSelfRefData. The door map goes as a list of [door, list of members]
	 * pairs, and the identity map and sets are rebuilt on read.
	 */
	public void writeSelfRefData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(d_occ);
		oos.writeObject(d_agent);
		oos.writeObject(d_reserved);
		oos.writeObject(d_attached);
		oos.writeObject(new ArrayList<>(d_crossing.entrySet().stream()
				.map(e -> new Object[] { e.getKey(), new ArrayList<>(e.getValue()) }).toList()));
	}

	@SuppressWarnings("unchecked")
	public void readSelfRefData(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		d_occ = (Occupant) ois.readObject();
		d_agent = (OccAgent) ois.readObject();
		d_reserved = (OccAgent[]) ois.readObject();
		d_attached = (boolean[]) ois.readObject();
		// Pending requests are not saved; helpers ask again in the resumed run.
		d_requests = new ArrayList<>();
		d_crossing = new IdentityHashMap<>();
		for (Object[] e : (List<Object[]>) ois.readObject()) {
			Set<OccAgent> s = new IdentityHashSet<>();
			s.addAll((List<OccAgent>) e[1]);
			d_crossing.put((DoorQueue) e[0], s);
		}
	}

	public Occupant getOcc() {
		return d_occ;
	}

	@Override
	public OccAgent getOccAgent() {
		return d_agent;
	}

	// ---- spots and reservations ----

	public int getRequiredAttachedAgentsCount() {
		return d_spots.size();
	}

	public int getAttachedAgentsCount() {
		int n = 0;
		for (boolean a : d_attached)
			if (a)
				n++;
		return n;
	}

	private int getReservedCount() {
		int n = 0;
		for (OccAgent a : d_reserved)
			if (a != null)
				n++;
		return n;
	}

	public int getMissingAttachedAgentsCount() {
		return getRequiredAttachedAgentsCount() - getAttachedAgentsCount();
	}

	public int getMissingReservationCount() {
		return getRequiredAttachedAgentsCount() - getReservedCount();
	}

	public boolean isFullyOccupied() {
		return getAttachedAgentsCount() >= getRequiredAttachedAgentsCount();
	}

	public boolean isFullyReserved() {
		return getReservedCount() >= getRequiredAttachedAgentsCount();
	}

	public boolean isPartiallyReserved() {
		int n = getReservedCount();
		return n > 0 && n < getRequiredAttachedAgentsCount();
	}

	/** the helpers holding a spot (attached or on their way) */
	public Collection<OccAgent> getReservedSpots() {
		List<OccAgent> result = new ArrayList<>();
		for (OccAgent a : d_reserved)
			if (a != null)
				result.add(a);
		return result;
	}

	private int indexOf(OccAgent helper) {
		for (int m = 0; m < d_reserved.length; m++)
			if (d_reserved[m] == helper)
				return m;
		return -1;
	}

	/**
	 * A helper asks for a spot. Requests come in while the agents decide their moves (in
	 * parallel), and are settled together by {@link #preMoveAssistedEvacClients}.
	 */
	public synchronized void requestReservation(OccAgent helper, double distance) {
		// A helper with a spot is ignored; a repeat request replaces its older one, so each helper
		// has at most one.
		if (indexOf(helper) != -1)
			return;
		d_requests.removeIf(r -> r.v1 == helper);
		d_requests.add(new Pair<>(helper, distance));
	}

	/**
	 * Settles the requests for spots, nearest helper first: free spots are given away, and a
	 * nearer helper takes the spot of one that is farther away and not attached yet.
	 */
	public synchronized void preMoveAssistedEvacClients(KB kb) {
		if (d_requests.isEmpty())
			return;
		// Copied and cleared under the lock, so requests made during this call go to the next
		// round.
		List<Pair<OccAgent, Double>> requests = new ArrayList<>(d_requests);
		d_requests.clear();
		// Ties in distance go by id, so the outcome does not depend on the order the parallel
		// requests came in.
		requests.sort(Comparator.comparingDouble((Pair<OccAgent, Double> r) -> r.v2).thenComparingInt(r -> r.v1.getId()));
		for (Pair<OccAgent, Double> r : requests) {
			OccAgent helper = r.v1;
			// Skips helpers already given a spot earlier in this loop.
			if (helper.isDone() || indexOf(helper) != -1)
				continue;
			int free = indexOf(null);
			if (free != -1) {
				d_reserved[free] = helper;
				continue;
			}
			int worst = -1;
			// Starting at the requester's distance means only a helper strictly farther away is
			// displaced; attached helpers never are.
			double worstDist = r.v2;
			for (int m = 0; m < d_reserved.length; m++) {
				if (d_attached[m])
					continue;
				// No spot is free here, so every entry is non-null. The held helper's distance is
				// measured now, the requester's is the one it reported.
				double d = d_reserved[m].getPos().distance(d_agent.getPos());
				if (d > worstDist) {
					worst = m;
					worstDist = d;
				}
			}
			if (worst != -1)
				d_reserved[worst] = helper;
		}
	}

	/** @return true if the helper held a spot */
	public synchronized boolean cancelReservation(OccAgent helper) {
		int ix = indexOf(helper);
		// An attached helper cannot cancel; it has to be detached.
		if (ix == -1 || d_attached[ix])
			return false;
		d_reserved[ix] = null;
		return true;
	}

	/** where the helper should go, or null if it holds no spot */
	public ITpSource getReservedSpot(OccAgent helper) {
		int ix = indexOf(helper);
		return ix == -1 ? null : new SpotTpSource(this, ix);
	}

	/** the spot index of an attached helper, or -1 */
	public int getAttachedSpot(OccAgent helper) {
		int ix = indexOf(helper);
		return ix != -1 && d_attached[ix] ? ix : -1;
	}

	public boolean isAttached(OccAgent helper) {
		return getAttachedSpot(helper) != -1;
	}

	/**
	 * Attaches a helper that reached its spot: it joins the formation and the two agents are
	 * related as helper and helped.
	 *
	 * @return false when the helper holds no spot
	 */
	public synchronized boolean attachAgent(OccAgent helper, ITpSource attachPoint) {
		int ix = indexOf(helper);
		if (ix == -1 || d_attached[ix])
			return false;
		d_attached[ix] = true;
		d_everAttached = true;
		helper.getOcc().formationLeader = this;
		// The relation is recorded on both agents; detachAgent removes both.
		d_agent.addRelation(new IRelation.AssistedBy(helper));
		helper.addRelation(new IRelation.Assisting(d_agent));
		// The client may move only once every spot has an attached helper.
		updateCanMove();
		return true;
	}

	/** detaches a helper and frees its spot */
	public synchronized void detachAgent(OccAgent helper) {
		int ix = indexOf(helper);
		if (ix == -1)
			return;
		// Also frees a spot that was only reserved, not attached.
		d_reserved[ix] = null;
		d_attached[ix] = false;
		if (helper.getOcc().formationLeader == this)
			helper.getOcc().formationLeader = null;
		IRelation assisting = helper.getRelation(IRelation.Assisting.class);
		if (assisting != null)
			helper.removeRelation(assisting);
		IRelation assisted = d_agent.getRelation(IRelation.AssistedBy.class);
		// Only when the relation found names this helper is it removed; then one is added back for
		// each helper still attached, the detached one already cleared.
		if (assisted instanceof IRelation.AssistedBy && ((IRelation.AssistedBy) assisted).agentHelping == helper) {
			d_agent.removeRelation(assisted);
			for (int m = 0; m < d_reserved.length; m++)
				if (d_attached[m])
					d_agent.addRelation(new IRelation.AssistedBy(d_reserved[m]));
		}
		updateCanMove();
	}

	/** whether the helpers should let go: the client is done, or its behavior detaches them */
	public boolean shouldDetach() {
		return d_agent.isDone() || d_agent.getCurrentGoal() instanceof DetachGoal;
	}

	/** whether this module is finished (it is dropped after the update) */
	public boolean willEnd() {
		// Before any helper has attached, the module stays even with no reservations; afterwards
		// it ends once all spots are free and the client is letting go.
		return d_agent.isDone() || (d_everAttached && getReservedCount() == 0 && shouldDetach());
	}

	/** the client moves only with all its helpers attached */
	public void updateCanMove() {
		d_agent.setCanMove(isFullyOccupied());
	}

	/** drops the helpers that left the simulation */
	public synchronized void update(KB kb, Param p, double dt) {
		for (int m = 0; m < d_reserved.length; m++) {
			OccAgent helper = d_reserved[m];
			// Helpers that are done lose their spot here, attached or not.
			if (helper != null && helper.isDone()) {
				d_reserved[m] = null;
				d_attached[m] = false;
			}
		}
	}

	// ---- positions ----

	/** a spot in world coordinates for the client at {@code clientPos} facing {@code orient} */
	private Point3d getSpotPoint(Point3d clientPos, Vector3d orient, int spot) {
		Point3d off = d_spots.get(spot);
		// Facing is taken in the xy plane; a null or zero-length facing counts as +x.
		double fx = orient != null ? orient.x : 1, fy = orient != null ? orient.y : 0;
		double len = Math.hypot(fx, fy);
		if (len < 1e-12) {
			fx = 1;
			fy = 0;
		} else {
			fx /= len;
			fy /= len;
		}
		// Rotates the offset: facing (0, 2) becomes (0, 1), and spot (-0.6, 0) lands at (clientX,
		// clientY - 0.6); z is added unrotated.
		return new Point3d(clientPos.x + off.x * fx - off.y * fy, clientPos.y + off.x * fy + off.y * fx, clientPos.z + off.z);
	}

	/**
	 * Where a helper stands at its spot for the client at {@code clientPos} facing {@code orient};
	 * the point is kept on the mesh, crossing only edges the filter accepts.
	 */
	@SuppressWarnings("unchecked")
	public TriPoint getDesiredHelperPosition(KB kb, Point3d clientPos, Vector3d orient, int spot, OccAgent helper,
			TriPoint helperLoc, Predicate<?> filter) {
		Point3d p = getSpotPoint(clientPos, orient, spot);
		// When the spot lies in the helper's own triangle, no walk over the mesh is needed.
		if (helperLoc != null && helperLoc.tri != null && helperLoc.tri.containsExact(p))
			return new TriPoint(helperLoc.tri, p);
		// By default exits are not crossed, so a spot is never placed beyond an exit.
		Predicate<PathChange> pathFilter = filter != null ? (Predicate<PathChange>) filter : PathFilters.filterEdges(EdgeFilters.rejectAllExits());
		return onMesh(d_agent.getLoc(), p, pathFilter);
	}

	/** the point reached from the client's location towards {@code p}, kept on the mesh */
	private TriPoint onMesh(TriPoint loc, Point3d p, Predicate<PathChange> pathFilter) {
		// Walks from the client's location, not the helper's; if the walk gives no crossing or
		// fails, the client's location is returned.
		if (loc.tri.containsExact(p))
			return new TriPoint(loc.tri, p);
		Vector3d v = new Vector3d();
		v.sub(p, loc.p);
		try {
			Mesh.EdgeCrossing cross = d_mesh.getCrossedEdges(loc.tri, loc.p, v, pathFilter, 1.0);
			if (cross == null)
				return loc;
			return new TriPoint(cross.enterLoc.tri, cross.destPt);
		} catch (Mesh.CrossedEdgesException e) {
			return loc;
		}
	}

	/** where the attached helper is carried to: its spot beside the client */
	public ITpSource getAttachedAgentsPos(OccAgent helper) {
		int ix = indexOf(helper);
		return ix == -1 ? null : new SpotTpSource(this, ix);
	}

	/**
	 * The position of one spot, kept on the mesh: when the spot lies beyond a wall, it is
	 * carried from the client only as far as the mesh allows.
	 */
	private static class SpotTpSource implements ITpSource, java.io.Serializable {
		private static final long serialVersionUID = 1L;
		private final AssistedEvacClientAgent d_client;
		private final int d_spot;

		SpotTpSource(AssistedEvacClientAgent client, int spot) {
			d_client = client;
			d_spot = spot;
		}

		@Override
		public boolean isStatic() {
			return false;
		}

		@Override
		public TriPoint getTriPoint() {
			OccAgent agent = d_client.d_agent;
			TriPoint loc = agent.getLoc();
			Point3d p = d_client.getSpotPoint(loc.p, agent.getDirFacing(), d_spot);
			return d_client.onMesh(loc, p, PathFilters.filterEdges(EdgeFilters.rejectAllExits()));
		}

		@Override
		public boolean isEqual(ITpSource src) {
			// Equal only for the same client object and the same spot.
			return src instanceof SpotTpSource && ((SpotTpSource) src).d_client == d_client && ((SpotTpSource) src).d_spot == d_spot;
		}
	}

	// ---- formation ----

	@Override
	public List<OccAgent> getFormation() {
		List<OccAgent> result = new ArrayList<>();
		// The client always comes first, then the attached helpers in spot order.
		result.add(d_agent);
		for (int m = 0; m < d_reserved.length; m++)
			if (d_attached[m] && d_reserved[m] != null)
				result.add(d_reserved[m]);
		return result;
	}

	@Override
	public int getFormationSize() {
		return getFormation().size();
	}

	@Override
	public int getFormationCorrespondingOccCount() {
		int n = 0;
		for (OccAgent a : getFormation())
			n += a.getCorrespondingOccCount();
		return n;
	}

	@Override
	public boolean isFreePassDoor(DoorQueue door) {
		Set<OccAgent> through = d_crossing.get(door);
		// The door map holds a door only while part of the formation is through, so the rest may
		// follow freely.
		return through != null && !through.isEmpty();
	}

	@Override
	public boolean isPartiallyInNodeFormation(ANode node) {
		boolean in = false, out = false;
		for (OccAgent a : getFormation()) {
			if (a.getOcc().curNode == node)
				in = true;
			else
				out = true;
		}
		// True only when some members are in the node and some are not; a formation of one is
		// never partly in.
		return in && out;
	}

	@Override
	public boolean formationInLimitedNode() {
		for (OccAgent a : getFormation()) {
			ANode node = a.getOcc().curNode;
			if (node != null && node.hasOccLimit())
				return true;
		}
		return false;
	}

	@Override
	public synchronized void formationCrossingDoor(DoorQueue door, OccAgent agent, DoorDir dir) {
		Set<OccAgent> through = d_crossing.computeIfAbsent(door, d -> new IdentityHashSet<>());
		through.add(agent);
		// Once every current member is through, the entry is dropped so the next crossing of that
		// door starts over.
		if (through.containsAll(getFormation()))
			d_crossing.remove(door);
	}
}
