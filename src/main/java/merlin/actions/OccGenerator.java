package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.Geometry;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

/**
 * Places occupants on the floor geometry of rooms, either on a uniform grid or at random points,
 * without overlapping each other or walls unless asked to. New occupants get a profile and a
 * behavior drawn from the given distributions; existing occupants can be repositioned instead.
 * Nothing is written to the model until {@link #distributeAgents} is called with the result of
 * {@link #finalizeData()}.
 */
public class OccGenerator {
	/** Option of {@link #generate}: occupants may overlap each other and walls. */
	public static final int OPT_ALLOW_OVERLAP = 1;
	/** Option of {@link #generate}: move the given occupants instead of making new ones. */
	public static final int OPT_REPOSITION = 2;

	private final MerlinData d_md;
	private final Random d_rgen;
	private final List<Model> d_geometry;
	private final double d_maxDiam;
	private final long d_searchTimeoutNanos;
	private final int d_maxNumTries;
	private final IUrn<OccProfile> d_profDist;
	private final IUrn<Behavior> d_behaviorDist;

	private final List<Face> d_faces = new ArrayList<>();
	private final List<Model> d_faceModels = new ArrayList<>();
	private final double[] d_faceAreaAcc;
	private final double d_totalArea;
	/**
	 * Below zero until getMaxNumOccs first computes it and caches it here.
	 */
	private int d_maxNumOccs = -1;

	/** Placed occupants and their positions, in order. */
	private final List<EgressAgent> d_agents = new ArrayList<>();
	private final List<Point3d> d_points = new ArrayList<>();

	/**
	 * @param geometry floor geometry of the rooms to fill
	 * @param maxDiam the largest occupant diameter: the least distance between two occupants
	 * @param searchTimeout how long to look for a free random spot for one occupant
	 * @param maxNumTries how many random spots to try for one occupant
	 * @param profDist profiles of new occupants (null when only repositioning)
	 * @param behaviorDist behaviors of new occupants (null when only repositioning)
	 */
	public OccGenerator(MerlinData md, Random rgen, Collection<Model> geometry, UnitDouble maxDiam,
			UnitDouble searchTimeout, int maxNumTries, IUrn<OccProfile> profDist, IUrn<Behavior> behaviorDist) {
		d_md = md;
		d_rgen = rgen;
		d_geometry = new ArrayList<>(geometry);
		d_maxDiam = maxDiam.getValue(Geometry.LENGTH_UNIT);
		// Converts seconds to nanoseconds for System.nanoTime: 0.5 s gives 500,000,000.
		d_searchTimeoutNanos = (long)(searchTimeout.getValue(SI.SECOND) * 1e9);
		d_maxNumTries = maxNumTries;
		d_profDist = profDist;
		d_behaviorDist = behaviorDist;

		// walkable faces only: vertical faces hold no occupants
		List<Double> acc = new ArrayList<>();
		double total = 0;
		for (Model model : d_geometry) {
			for (Face face : model.getFaces()) {
				// Faces with no plane are skipped, as are faces whose normal has |z| below 0.1,
				// that is, tilted more than about 84 degrees from level. Both upward and downward
				// normals count.
				if (face.plane == null || Math.abs(face.plane.getNormal().z) < 0.1)
					continue;
				double area = face.getArea();
				if (area <= 0)
					continue;
				total += area;
				d_faces.add(face);
				d_faceModels.add(model);
				// Running area totals: faces of 2, 3 and 5 m² give [2, 5, 10] and a total of 10.
				acc.add(total);
			}
		}
		d_faceAreaAcc = acc.stream().mapToDouble(Double::doubleValue).toArray();
		d_totalArea = total;
	}

	/** The floor geometry of the given rooms. */
	public static List<Model> getModels(Collection<? extends IEgressOccupiable> comps) {
		List<Model> models = new ArrayList<>(comps.size());
		for (IEgressOccupiable comp : comps)
			models.add(comp.getModel());
		return models;
	}

	/** The largest diameter an occupant of any of the profiles can have. */
	public static UnitDouble getMaxDiam(IUrn<OccProfile> profiles) {
		return getMaxDiam(profiles.getUnique());
	}

	public static UnitDouble getMaxDiam(Collection<OccProfile> profiles) {
		double max = 0;
		for (OccProfile prof : profiles)
			max = Math.max(max, prof.getProperty(OccProfile.PROP_DIAMETER).getMax().getValue(Geometry.LENGTH_UNIT));
		// With no profiles this is zero.
		return new UnitDouble(max, Geometry.LENGTH_UNIT);
	}

	/** The floor area of the geometry, in square meters. */
	public double getTotalArea() {
		return d_totalArea;
	}

	/** How many occupants fit on a uniform grid without overlapping. */
	public int getMaxNumOccs() {
		if (d_maxNumOccs < 0)
			d_maxNumOccs = d_maxDiam <= 0 ? Integer.MAX_VALUE : gridPoints(d_maxDiam).size();
		return d_maxNumOccs;
	}

	public int getNumOccupants() {
		return d_agents.size();
	}

	/** Forgets the occupants placed so far. */
	public void reset() {
		d_agents.clear();
		d_points.clear();
	}

	/** The placed occupants. */
	public List<EgressAgent> finalizeData() {
		// Returns a copy, so reset and later generate calls leave the returned list unchanged.
		return new ArrayList<>(d_agents);
	}

	/**
	 * Places numOccs new occupants.
	 *
	 * @param spacing 0: uniform grid; 1: random
	 * @param options {@link #OPT_ALLOW_OVERLAP}
	 * @return true when all were placed
	 */
	public boolean generate(int numOccs, int spacing, int options) {
		return generate(numOccs, spacing, options, null);
	}

	/**
	 * Places numOccs occupants; with {@link #OPT_REPOSITION} the given occupants are moved (and
	 * get new orientations) instead of new ones being made.
	 *
	 * @return true when all were placed
	 */
	public boolean generate(int numOccs, int spacing, int options, Collection<EgressAgent> occs) {
		boolean overlap = (options & OPT_ALLOW_OVERLAP) != 0;
		// OPT_REPOSITION without occs makes new occupants instead.
		List<EgressAgent> toMove = (options & OPT_REPOSITION) != 0 && occs != null ? new ArrayList<>(occs) : null;
		// the occupants being moved are not obstacles to each other's new spots
		Set<EgressAgent> moving = Collections.newSetFromMap(new IdentityHashMap<>());
		if (toMove != null)
			moving.addAll(toMove);
		Predicate<EgressAgent> ignore = moving::contains;
		// Counts start from the occupants already placed, and those from earlier calls stay.
		// Repositioning places at most as many as were given, which keeps the toMove index below
		// in range.
		int base = d_agents.size(), target = base + numOccs;
		if (toMove != null)
			target = base + Math.min(numOccs, toMove.size());
		// With no floor, any positive request fails; a count of zero or less succeeds at once.
		if (d_faces.isEmpty() || numOccs <= 0)
			return numOccs <= 0;

		if (spacing == 0) {
			// grid points from the spacing that spreads numOccs over the area, never closer than
			// one diameter unless overlap is allowed; a grid whose usable points (clear of walls
			// and occupants) do not take everyone is dropped and refined
			double s = Math.sqrt(d_totalArea / numOccs);
			double minSpacing = overlap ? 0 : d_maxDiam;
			// Each round shrinks the spacing by 10% (5, 4.5, 4.05, ...). It stops once everyone is
			// placed, once the spacing has reached the minimum, or once it falls to 1e-3.
			for (boolean refine = true; refine; s *= 0.9) {
				// Drops what the previous round of this call placed, but keeps occupants from
				// earlier calls.
				d_agents.subList(base, d_agents.size()).clear();
				d_points.subList(base, d_points.size()).clear();
				List<Point3d> pts = gridPoints(Math.max(s, minSpacing));
				// Shuffled so that, when there are spare points, occupants spread over all faces
				// instead of filling the first ones.
				Collections.shuffle(pts, d_rgen);
				for (Point3d p : pts) {
					if (d_agents.size() >= target)
						break;
					// The index is the number placed so far in this call, so the given occupants
					// are moved in order.
					tryPlace(p, overlap, toMove == null ? null : toMove.get(d_agents.size() - base), ignore);
				}
				refine = d_agents.size() < target && s > minSpacing && s > 1e-3;
			}
		} else {
			while (d_agents.size() < target) {
				long start = System.nanoTime();
				boolean placed = false;
				// The first try always runs, even with a zero timeout. After that, tries stop at
				// maxNumTries or at the timeout, whichever comes first. A null point counts as a
				// failed try.
				for (int n = 0; n < d_maxNumTries && !placed && (n == 0 || System.nanoTime() - start < d_searchTimeoutNanos); ++n) {
					Point3d p = randomPoint();
					placed = p != null && tryPlace(p, overlap, toMove == null ? null : toMove.get(d_agents.size() - base), ignore);
				}
				// If one occupant finds no spot, the whole run ends and the call returns false.
				if (!placed)
					break;
			}
		}
		return d_agents.size() >= target;
	}

	/**
	 * Puts an occupant (a new one, or moved when given) at p when the spot is on the floor of a room
	 * its profile may use and, unless overlap is allowed, clear of the other occupants and of walls.
	 */
	private boolean tryPlace(Point3d p, boolean overlap, EgressAgent moved, Predicate<EgressAgent> ignore) {
		if (!overlap) {
			// one diameter apart is clear: a grid at the least spacing must not fail by rounding
			double minSq = d_maxDiam * d_maxDiam - 1e-9;
			for (Point3d q : d_points) {
				if (q.distanceSquared(p) < minSq)
					return false;
			}
		}
		// A moved occupant keeps its library profile and profile seed. A new one draws both, so
		// adding new occupants needs a profile distribution.
		OccProfile libProf = moved != null ? moved.getProfile().getProfParent() : d_profDist.getValue(d_rgen);
		long seed = moved != null ? moved.getProfileSeed() : MerlinUtil.newSeed();
		OccLocation loc = d_md.findValidOccLocation(libProf, seed, p, 0, 0, ignore);
		// && binds tighter than ||, so with overlap allowed only a room is required.
		if (loc.room == null || !overlap && (loc.overlapsWalls || loc.isOverlappingAgents()))
			return false;

		EgressAgent agent;
		if (moved != null) {
			agent = moved;
			agent.setLocation(loc);
			// Only moved occupants get a new orientation seed.
			agent.setOrientSeed(theUtil.randomSeed(d_rgen));
		} else {
			Behavior behavior = d_behaviorDist == null ? null : d_behaviorDist.getValue(d_rgen);
			agent = new EgressAgent(new OccProfile(libProf), behavior, seed);
			agent.setLocation(loc);
		}
		d_agents.add(agent);
		// Stored as a copy, so the distance test does not depend on the caller's point object.
		d_points.add(new Point3d(p));
		return true;
	}

	/** A random point of the floor, uniform over its area. */
	private Point3d randomPoint() {
		// r lies in [0, total), and the scan stops at the first running total not below r. With
		// [2, 5, 10], r = 6.3 picks the third face. The last index bounds the scan.
		double r = d_rgen.nextDouble() * d_totalArea;
		int ix = 0;
		while (ix < d_faceAreaAcc.length - 1 && d_faceAreaAcc[ix] < r)
			ix++;
		return d_faceModels.get(ix).findRandomPointInFace(d_faces.get(ix), d_rgen);
	}

	/** The points of a square grid of the given spacing that lie on the floor. */
	private List<Point3d> gridPoints(double spacing) {
		List<Point3d> pts = new ArrayList<>();
		for (int i = 0; i < d_faces.size(); ++i) {
			Face face = d_faces.get(i);
			Model model = d_faceModels.get(i);
			AABox b = face.getBounds();
			// the grid is anchored at the origin so that neighbouring faces share it
			double x0 = Math.floor(b.getMinX() / spacing) * spacing + spacing / 2;
			double y0 = Math.floor(b.getMinY() / spacing) * spacing + spacing / 2;
			for (double x = x0; x <= b.getMaxX(); x += spacing) {
				for (double y = y0; y <= b.getMaxY(); y += spacing) {
					// height of the face's plane at (x, y)
					double d0 = face.plane.dot(new Point3d(x, y, 0)), d1 = face.plane.dot(new Point3d(x, y, 1));
					Point3d p = new Point3d(x, y, -d0 / (d1 - d0));
					// Points on a face's edge are not INSIDE, so they are skipped.
					if (model.testPointOnFace(face, p) == Model.FaceClassify.INSIDE)
						pts.add(p);
				}
			}
		}
		return pts;
	}

	/**
	 * Adds the occupants to the model as a new group of the given name (call under the write lock
	 * and an undo block); each gets the model's next occupant name.
	 */
	public static void distributeAgents(MerlinData md, Collection<EgressAgent> agents, String groupName) {
		if (agents.isEmpty())
			return;
		EgressAgentComp group = new EgressAgentComp(groupName);
		for (EgressAgent agent : agents) {
			// Names are handed out in the collection's iteration order.
			agent.setName(md.occNameGen.nextName(false));
			group.add(agent);
		}
		// The undo entry deletes the group, and it is recorded before the group is added.
		Undo.insertUndoEntry_delete(md, md.agents, group);
		md.agents.add(group);
	}

	/**
	 * Draws a profile for each occupant, preferring profiles allowed in the occupant's room.
	 *
	 * @param allowInvalid true to accept a profile not allowed in the room when no drawn one is
	 * @return the library profile of each occupant; null when some occupant could only get a
	 * profile not allowed in its room and allowInvalid is false
	 */
	public static Map<EgressAgent, OccProfile> calcProfileDistribution(MerlinData md, Collection<EgressAgent> agents,
			IUrn<OccProfile> profiles, boolean allowInvalid) {
		// Fixed seed: the same agents and profiles always get the same draw.
		Random rand = new Random(0);
		Map<EgressAgent, OccProfile> result = new LinkedHashMap<>();
		Map<OccProfile, Predicate<IEgressOccupiable>> filters = new IdentityHashMap<>();
		for (EgressAgent agent : agents) {
			IEgressOccupiable room = agent.getLocInfo().room;
			OccProfile chosen = null, first = null;
			// Makes up to 100 weighted draws; an occupant with no room takes the first draw.
			for (int n = 0; n < 100 && chosen == null; ++n) {
				OccProfile prof = profiles.getValue(rand);
				if (first == null)
					first = prof;
				// Room filters are built once per profile and keyed by identity.
				if (room == null || filters.computeIfAbsent(prof, EgressAgent::getRoomFilter).test(room))
					chosen = prof;
			}
			if (chosen == null) {
				// the draws may just have missed: any allowed profile will do
				for (OccProfile prof : profiles.getUnique()) {
					// This fallback ignores the weights and takes the first allowed profile in
					// getUnique order.
					if (chosen == null && filters.computeIfAbsent(prof, EgressAgent::getRoomFilter).test(room))
						chosen = prof;
				}
			}
			if (chosen == null) {
				// All or nothing: profiles already chosen for earlier occupants are discarded.
				if (!allowInvalid)
					return null;
				// The first draw, which the room does not allow.
				chosen = first;
			}
			result.put(agent, chosen);
		}
		return result;
	}

	/**
	 * Gives each occupant a behavior drawn from the distribution.
	 *
	 * @param undo true to record the old behaviors for undo
	 */
	public static void distributeBehavior(MerlinData md, Collection<EgressAgent> agents, IUrn<Behavior> behaviors,
			boolean undo) {
		// Recorded before the change, so the old behaviors are kept.
		if (undo)
			Undo.insertUndoEntry_propRestore(md, agents, EgressAgent.BEHAVIOR);
		// Fixed seed, so repeated calls with the same input give each occupant the same behavior.
		Random rand = new Random(0);
		for (EgressAgent agent : agents)
			agent.setBehavior(behaviors.getValue(rand));
	}
}
