/*
 * Models one waiting line laid along a polyline of mesh points: the first point is the head, where
 * the front occupant is offered to the parent queue's service, and the last is the far end.
 * Occupants pass through three stages. They start in a thread-shared unprocessed set, move to a
 * pending list when update runs, and become queued once tryIncrementOccTriPoint reports they
 * reached their joining target. Each queued occupant gets a slot point spaced back from the head
 * along the path, and its route to that slot is a list consumed from the end. Every dequeue
 * rebuilds all slots from the head in queue order.
 */
package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccGroup;
import inferno.sim.path.PathGen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

public class QPath implements Serializable
{
	static final long serialVersionUID = 1;
	
	private final String d_name;
	private final List<String> d_pointNames;
	private QBaseQueue d_parent;
	private List<OccAgent> d_occupants; // Occupants in queue
	/**
	 * Occupants enqueued but not yet in d_occupants; they walk toward the newest slot or, when
	 * following the path, toward the final path point.
	 */
	private List<OccAgent> d_pendingOccs; 
	private List<OccAgent> d_removeFromPending; // list of occagents to remove from pending
	private Map<OccAgent, LinkedList<TriPoint>> d_occPaths; // Used in queueu/dequeue after d_occPoints is calculated
	/** A cache for all current occ points in queue */
	private LinkedList<TriPoint> d_occPoints;
	/**
	 * Index of the path point at or before each slot, keyed by the identity of the slot's Point3d,
	 * so generateNextPoint can resume walking the path from the newest slot.
	 */
	private Map<Point3d, Integer> d_occPointFPs;
	/**
	 * Path points each occupant has reached while following the path; createOccPathFromHead trims
	 * that many points off the far end so a rebuilt route does not send it back over them.
	 */
	private Map<OccAgent, Integer> d_numFollowPointsPassed;
	private Map<OccAgent, Double> d_occDistPreference; // If occ has a preferred spacing
	/** The points along the path */
	private List<TriPoint> d_pathPoints;
	/** The tripoint that is used for when calculating from the first occupant */
	public TriPoint d_pathHead;
	/**
	 * Occupants handed in by addUnprocessedOccupant, possibly from other threads, which update
	 * enqueues in id order.
	 */
	public Set<OccAgent> d_unprocessedOccupants;
	/** A working set of occupants that must be removed from the queue. Cleared on update */
	public Set<OccAgent> d_removeOccupants;
	private boolean d_forceFollowPath; // If true, occupants walk along the path points
	private List<String> d_restrictedProfiles;
	
	private double d_pathLength;
	private IDistributedVal<UnitDouble> d_customPathSpacing; // Spacing distribution between occupants
	private double d_occReachedRadius; // the radius from the final point necessary for occ to be considered in the last point
	private double d_occHeadRadius;
	
	public QPath(String name, KB kb, List<TriPoint> p, List<String> pointNames)
	{
		d_occPointFPs = new LinkedIdentityHashMap<Point3d, Integer>();
		d_numFollowPointsPassed = new LinkedIdentityHashMap<OccAgent, Integer>();
		d_occDistPreference = new LinkedIdentityHashMap<OccAgent, Double>();
		d_occPoints = new LinkedList<TriPoint>();
		d_pathPoints = new ArrayList<TriPoint>();
		d_occupants = new LinkedList<OccAgent>();
		d_pendingOccs = new LinkedList<>();
		d_removeFromPending = new LinkedList<>();
		d_occPaths = new LinkedIdentityHashMap<>();
		d_unprocessedOccupants =  Collections.synchronizedSet(new LinkedIdentityHashSet<OccAgent>());
		d_removeOccupants =  Collections.synchronizedSet(new LinkedIdentityHashSet<OccAgent>());
		d_pathLength = 0.0;
		d_forceFollowPath = false;
		d_customPathSpacing = new ConstantCurve(new UnitDouble(1.0, SI.METER));
		d_occReachedRadius = 0.5;
		d_occHeadRadius = 0.5;
		
		d_name = name;
		d_pointNames = pointNames;

		d_pathPoints.addAll(p);
		// p must hold at least one point, because its first point becomes the head slot.
		d_pathHead = d_pathPoints.get(0);
		
		
		this.d_pathLength = PathGen.getPathLength(p);
	}
	
	private TriPoint findPoint(KB kb, Point3d point, double tol)
	{
		// Looks up the mesh triangle by passing the point together with copies tol above and below
		// it; returns null when the mesh has none.
		Point3d newPoint = new Point3d(point);
		Tri tri = kb.getMesh().getTri(
				newPoint, new Point3d(newPoint.x, newPoint.y, newPoint.z + tol),
				new Point3d(newPoint.x, newPoint.y, newPoint.z - tol));
		if (tri == null) return null;

		return new TriPoint(tri, newPoint);
	}
	
	public String getName()
	{
		return d_name;
	}
	
	public List<String> getPointNames()
	{
		return d_pointNames;
	}
	
	public void setParentSubUnit(QBaseQueue parent)
	{
		d_parent = parent;
	}
	
	public QBaseQueue getParentQueue()
	{
		return d_parent;
	}
	
	public void setForceFollowPath(boolean follow)
	{
		d_forceFollowPath = follow;
	}
	
	public boolean isForceFollowPath()
	{
		return d_forceFollowPath;
	}
	
	public void setRestrictedProfiles(List<String> profiles)
	{
		d_restrictedProfiles = profiles;
	}
	
	public List<String> getAcceptedProfiles()
	{
		return d_restrictedProfiles;
	}
	
	public boolean isAcceptedProfile(String profile)
	{
		// A null list means no restriction, so every profile is accepted.
		if (d_restrictedProfiles != null)
			return d_restrictedProfiles.contains(profile);
		
		return true;
	}
	
	public void setCustomSpacing(IDistributedVal<UnitDouble> spacing)
	{
		d_customPathSpacing = spacing;
	}
	
	public double getPathLength()
	{
		return d_pathLength;
	}
	
	public int getNumOccupants()
	{
		// Pending occupants count as well as queued ones.
		return d_occupants.size() + d_pendingOccs.size();
	}
	
	public List<TriPoint> getPoints()
	{
		return d_pathPoints;
	}
	
	/**
	 * Pairs a slot point with the index of the path point at or before it, which is later stored
	 * in d_occPointFPs.
	 */
	private static class GenPointResult
	{
		public TriPoint point;
		public int forePoint;
		
		GenPointResult(TriPoint point, int forePointIndex)
		{
			this.point = point;
			this.forePoint = forePointIndex;
		}
	}
	
	// Use if queue is forcing path and occ should walk to generated point
	public TriPoint getFollowPathCheckLoc(OccAgent occ)
	{
		// Only when following a path of at least two points, for an occupant that is pending or
		// routed to the final path point; the second-to-last point then acts as the check
		// location.
		if (d_forceFollowPath && d_pathPoints.size() > 1 &&
				(d_pendingOccs.contains(occ) || //Is either pending or at the end of the path
						d_occPaths.get(occ).getLast() == d_pathPoints.get(d_pathPoints.size() - 1)))
		{
			// Return second from the end
			return d_pathPoints.get(d_pathPoints.size() - 2);
		}
		return null;
	}
	
	// Returns the radius from the occ location necessary for occ to consider itself at the last point along the path
	public double getEndPointRadius(OccAgent occ)
	{
		// Pending occupants in free mode count as arrived within three head radii, 1.5 with the
		// default 0.5. When following the path, pending or end-bound occupants use the length of
		// the last segment, e.g. 2.0 if the last two points are 2 m apart. All others use
		// d_occReachedRadius.
		if (!d_forceFollowPath && d_pendingOccs.contains(occ))
		{
			return d_occHeadRadius * 3.0;
		}
		else if (d_forceFollowPath && d_pathPoints.size() > 1 &&
				(d_pendingOccs.contains(occ) || //Is either pending or at the end of the path
						d_occPaths.get(occ).getLast() == d_pathPoints.get(d_pathPoints.size() - 1)))
		{
			return d_pathPoints.get(d_pathPoints.size() - 1).p.distance(d_pathPoints.get(d_pathPoints.size() - 2).p);
		}
		return d_occReachedRadius;
	}
	
	/** Returns the point occupants compare their distance against for ordering */
	public TriPoint getEndPoint()
	{
		if (d_occPoints.size() > 0)
			return d_occPoints.getLast();
		
		return d_pathHead;
	}
	
	public LinkedList<TriPoint> generateOccPath(KB kb, OccAgent occ)
	{
		LinkedList<TriPoint> triPoints;
		// With no slots yet, the head point becomes the first slot at path index 0, so the first
		// occupant placed after a rebuild targets the head.
		if (d_occPoints.isEmpty())
		{
			d_occPoints.add(d_pathHead);
			d_occPointFPs.put(d_pathHead.p, 0);
			TriPoint generatedPoint = d_pathHead;
			triPoints = createOccPathFromHead(occ, generatedPoint, 0);
		}
		else
		{
			GenPointResult result = generateOccPoint(kb, occ);
			TriPoint generatedPoint = result.point;
			d_occPointFPs.put(generatedPoint.p, result.forePoint);
			triPoints = createOccPathFromHead(occ, generatedPoint, result.forePoint);
		}
		
		return triPoints;
	}
	
	private LinkedList<TriPoint> createOccPathFromHead(OccAgent occ, TriPoint generatedPoint, int forePoint)
	{
		// The route starts with the slot. When following the path, it then gets the path points
		// after the slot's fore index up to the far end. Routes are consumed with removeLast, so
		// the occupant walks these points from the far end back toward its slot. Example: 5
		// points, fore index 1 and 2 points passed give end 2, so the route is the slot followed
		// by point 2.
		LinkedList<TriPoint> triPoints = new LinkedList<TriPoint>();
		triPoints.add(generatedPoint);
		if (d_forceFollowPath) {
			int end = (d_pathPoints.size() - 1);
			if (d_numFollowPointsPassed.get(occ) != null) {
				end -= d_numFollowPointsPassed.get(occ);
			}
			for (int i = forePoint + 1; i <= end; i++)
			{
				triPoints.add(d_pathPoints.get(i));
			}
		}
		return triPoints;
	}
	
	// Used to generate the next avaliable point for the occupant to walk to
	private GenPointResult generateOccPoint(KB kb, OccAgent occ)
	{
			// Position of the occupant in the queue, used below to check whether the occupant
			// ahead belongs to a group.
			int occIndex = d_occupants.indexOf(occ);
					
				// Used to generate a point given a minimum distance
				Function<Double, GenPointResult> generateNextPoint = (targetDist) -> {
					// Resumes at the path index recorded for the newest slot and walks forward.
					// Each segment length is subtracted from the target distance until a segment
					// is long enough to hold what remains.
					int startIndex = d_occPointFPs.get(d_occPoints.getLast().p);
					double distRemaining = targetDist;
					ListIterator<TriPoint> pointIt = d_pathPoints.listIterator(startIndex+1);
					Point3d prev = d_occPoints.getLast().p;
					while(pointIt.hasNext())
					{
						TriPoint curr = pointIt.next();
						double pointDist = curr.p.distance(prev);
						// A path point lying at the exact distance becomes the slot, with its own
						// index as fore index.
						if (theUtil.eq(pointDist, distRemaining, 1e-6))
						{
							return new GenPointResult(curr, pointIt.previousIndex());
						}
						else if (pointDist > distRemaining)
						{
							// Generate a custom point in the point.
							Point3d newPoint = Util3D.linesegPoint(prev, curr.p,
									distRemaining / pointDist);
	
							TriPoint tp = findPoint(kb, newPoint, 1.0);
							// No mesh under the generated point, fall back to the path point
							if (tp == null)
							{
								return new GenPointResult(curr, pointIt.previousIndex());
							}
	
							// The fore index is the segment's start, one before curr's index, so
							// the example above records fore index 0.
							return new GenPointResult(tp, pointIt.previousIndex()-1);
						}
						distRemaining -= pointDist;
						prev = curr.p;
					}
					// The path ran out before the distance was covered, so the slot becomes the
					// final path point.
					return new GenPointResult(d_pathPoints.get(d_pathPoints.size() - 1), (d_pathPoints.size()-1));
				};
			
			// Reference comparison: once the newest slot is the final path point, later occupants
			// all get that same point and no slot is appended.
			if (d_occPoints.getLast().p == d_pathPoints.get(d_pathPoints.size() - 1).p) {
				GenPointResult generatedPoint = new GenPointResult(d_pathPoints.get(d_pathPoints.size() - 1),
						(d_pathPoints.size()-1));
				return generatedPoint;
			}
			double dist = .9;
			
			// Spacing is chosen in order: a cached preference, then the occupant's social
			// distance, then a draw from the spacing distribution; the fallback 0.9 is always
			// overwritten by one of these.
			if (d_occDistPreference.containsKey(occ))
			{
				dist = d_occDistPreference.get(occ);
			}
			else if (occ.isSocialDistancingEnabled())
			{
				dist = occ.getSocialDistance();
				d_occDistPreference.put(occ, dist);
			}
			else
			{

				// A time-based random stream for this occupant keeps the draw repeatable, and
				// caching the result keeps the same spacing across rebuilds.
				Random rnd = kb.getTimeBasedRandom(occ.getOcc(), 2351565019130L);
				dist = d_customPathSpacing.getValue(rnd).getValue(SI.METER);
				
				d_occDistPreference.put(occ, dist);
			}
			
			// Spacing widens for a group member, or for the occupant directly behind one; a group
			// of current size 4 multiplies it by 3.
			if (occ.getGroup().isPresent()) {
				dist *= ((OccGroup) occ.getGroup().get()).getCurrentSize() / 2 + 1;
			} else if (occIndex > 0 && d_occupants.get(occIndex - 1).getGroup().isPresent()) {
				dist *= ((OccGroup) d_occupants.get(occIndex - 1).getGroup().get()).getCurrentSize() / 2 + 1;
			}

			GenPointResult generatedPoint = generateNextPoint.apply(dist);
			// Only slots generated here are appended; the final-point shortcut above adds nothing.
			d_occPoints.add(generatedPoint.point);
			return generatedPoint;
			
	}
	
	public void enqueueOccupant(KB kb, OccAgent occ)
	{
		// The parent is told about the occupant before any path state changes.
		d_parent.setEnqueued(occ, this);
		
		LinkedList<TriPoint> path = new LinkedList<TriPoint>();
		if (!d_forceFollowPath) {
			// In free mode a pending occupant targets the newest slot, and the head slot is
			// created first if the line is empty.
			if (d_occPoints.size() == 0)
			{
				generateOccPath(kb, occ);
			}

			path.add(d_occPoints.getLast());
			d_occPaths.put(occ, path);
			d_pendingOccs.add(occ);
		}
		else
		{
			path = new LinkedList<TriPoint>();
			
			// When following the path, a pending occupant first heads to the far end of the path.
			path.add(d_pathPoints.get(d_pathPoints.size()-1));
			d_pendingOccs.add(occ);
			d_occPaths.put(occ, path);
		}
	}
	
	public void dequeueOccupant(KB kb, OccAgent removeOcc)
	{
		d_occupants.remove(removeOcc);
		d_occDistPreference.remove(removeOcc);
		d_occPaths.remove(removeOcc);
		d_numFollowPointsPassed.remove(removeOcc);
		
		// Slots depend on everyone ahead, so all of them are dropped and regenerated for the
		// remaining occupants in queue order.
		d_occPoints.clear();
		
		if (d_occupants.size() > 0)
		{
			for (OccAgent occ : d_occupants)
			{
				LinkedList<TriPoint> path = generateOccPath(kb, occ);
				d_occPaths.put(occ, path);
			}
		}
		
	}
	
	public void update(KB kb)
	{
		// Order matters: new arrivals become pending first, then pending occupants that arrived
		// join the queue, then marked removals apply, and only then is the head offered for
		// service.
		if (!d_unprocessedOccupants.isEmpty())
			processOccupants(kb);
		
		if (!d_removeFromPending.isEmpty())
			recalculatePending(kb);
		
		for(OccAgent occ : d_removeOccupants)
		{
			// A marked occupant is removed from whichever stage holds it; only a queued one
			// triggers a full slot rebuild.
			if (d_unprocessedOccupants.contains(occ))
			{
				d_unprocessedOccupants.remove(occ);
			}
			else if (d_pendingOccs.contains(occ))
			{
				d_pendingOccs.remove(occ);
				d_occPaths.remove(occ);
			}
			else if (d_occupants.contains(occ))
			{
				dequeueOccupant(kb, occ);
			}
		}
		d_removeOccupants.clear();
		
		if (d_occupants.size() > 0)
		{
			if (this.d_forceFollowPath)
			{
				// When following the path, the head must also be within its end-point radius of
				// the first path point before service is tried.
				OccAgent headOcc = d_occupants.get(0);
				if (headOcc.getLoc().p.distance(d_pathPoints.get(0).p) < this.getEndPointRadius(headOcc)
						&& d_parent.tryServiceAccept(headOcc, this))
				{
					dequeueOccupant(kb, headOcc);
				}
			}
			else
			{
				if (d_parent.tryServiceAccept(d_occupants.get(0), this))
				{
					dequeueOccupant(kb, d_occupants.get(0));
				}
			}
		}
	}
	
	private void processOccupants(KB kb)
	{
		// Sorting by id gives a fixed enqueue order regardless of how the occupants were added to
		// the set.
		List<OccAgent> unproc = new ArrayList(d_unprocessedOccupants);
		Collections.sort(unproc, (a1,a2) -> Integer.compare(a1.getId(), a2.getId()));
		for (OccAgent occ : unproc)
		{
			enqueueOccupant(kb, occ);
		}
		d_unprocessedOccupants.clear();
	}
	
	// Moves occupants that left pending into the queue, ordered by distance to their target
	private void recalculatePending(KB kb)
	{
		LinkedList<OccAgent> sortedUnpOccs = new LinkedList<OccAgent>();
		LinkedList<Double> sortedUnpDists = new LinkedList<Double>();
		for (OccAgent remOcc : d_removeFromPending)
		{
			double currentDist = 1.0;
			// When following a path of several points, distance is measured to the second-to-last
			// point; otherwise it is measured to the last point of the occupant's route.
			if (d_forceFollowPath)
			{
				if (d_pathPoints.size() == 1)
				{
					currentDist = remOcc.getLoc().p.distance(d_occPaths.get(remOcc).getLast().p);
				}
				else if (d_pathPoints.size() > 1)
				{
					currentDist = remOcc.getLoc().p.distance(d_pathPoints.get(d_pathPoints.size() - 2).p);
				}
			}
			else
			{
				currentDist = remOcc.getLoc().p.distance(d_occPaths.get(remOcc).getLast().p);
			}
			
			// Insertion sort by distance. The strict comparison keeps equal distances in arrival
			// order, so closer arrivals are queued first.
			if (sortedUnpOccs.isEmpty())
			{
				sortedUnpOccs.add(remOcc);
				sortedUnpDists.add(currentDist);
			}
			else
			{
				boolean added = false;
				for (int j = 0; j < sortedUnpOccs.size(); j++)
				{
					if (currentDist < sortedUnpDists.get(j))
					{
						sortedUnpDists.add(j, currentDist);
						sortedUnpOccs.add(j, remOcc);
						added = true;
						break;
					}
				}
				if(!added)
				{
					sortedUnpDists.add(currentDist);
					sortedUnpOccs.add(remOcc);
				}
			}
		}
		
		for (OccAgent occ : sortedUnpOccs)
		{
			// Each occupant joins the back of the queue and takes the next slot behind the current
			// tail.
			d_occupants.add(occ);
			d_removeFromPending.remove(occ);
			LinkedList<TriPoint> path = generateOccPath(kb, occ);
			d_occPaths.put(occ, path);
		}
		
		// Clear pending occ paths and give them just the occ head as the next point
		if (!d_forceFollowPath)
		{
			if (d_pendingOccs.size() > 0)
			{
				LinkedList<TriPoint> path = new LinkedList<TriPoint>();
				path.add(d_occPoints.getLast());
				for (OccAgent pOcc: this.d_pendingOccs)
				{
					d_occPaths.put(pOcc, path);
				}
			}
		}
		
	}
	
	public TriPoint getOccupantTriPoint(OccAgent occ)
	{
		// Unprocessed occupants have no route yet, so their current location is returned.
		if (d_unprocessedOccupants.contains(occ))
			return occ.getLoc();
		return d_occPaths.get(occ).getLast();
	}
	
	public TriPoint getLastOccPoint()
	{
		if (d_occPoints.isEmpty())
			return d_pathHead;
		// Slot of the last queued occupant, capped by the slot count; 3 queued occupants with 2
		// slots give index 1.
		int i = Math.min(d_occupants.size(), d_occPoints.size()) - 1;
		if (i < 0) i = 0;
		return d_occPoints.get(i);
	}
	
	public boolean tryIncrementOccTriPoint(KB kb, OccAgent occ)
	{
		// Following the path, reaching any path point counts as one point passed. A pending
		// occupant at the final path point joins on the next update, and so do its group members,
		// who are handed to this path as well.
		if (d_forceFollowPath && d_pathPoints.contains(d_occPaths.get(occ).getLast()))
		{
			d_numFollowPointsPassed.putIfAbsent(occ, 0);
			d_numFollowPointsPassed.put(occ, d_numFollowPointsPassed.get(occ) + 1);
			if (d_pathPoints.get(d_pathPoints.size()-1) == d_occPaths.get(occ).getLast()
					&& d_pendingOccs.contains(occ))
			{
				
				d_removeFromPending.add(occ);
				d_pendingOccs.remove(occ);
				d_parent.setQPath(occ, this);
				
				if (occ.getGroup().isPresent())
				{
					for (OccAgent member : occ.getGroup().get().getMembers())
					{
						if (member != occ)
							d_parent.setQPath(member, this);
					}
				}
				
				return true;
			}
		}
		else if (!d_forceFollowPath && d_pendingOccs.contains(occ))
		{
			// In free mode a pending occupant has reached the tail slot; it joins on the next
			// update and returns false because no further point is popped.
			d_removeFromPending.add(occ);
			d_pendingOccs.remove(occ);
			d_parent.setQPath(occ, this);
			return false;
		}

		// False once the slot is the only point left in the route; otherwise the reached point is
		// dropped and true is returned.
		if (d_occPaths.get(occ).size() == 1) return false;
		d_occPaths.get(occ).removeLast();
		return true;
	}
	
	public int getEnqueuedOccCount()
	{
		return d_occupants.size() + d_pendingOccs.size();
	}
	
	public int getUnprocessedOccCount()
	{
		return d_unprocessedOccupants.size();
	}
	
	public void addUnprocessedOccupant(OccAgent oa)
	{
		d_unprocessedOccupants.add(oa);
	}
	
	public IDistributedVal<?> getPathSpacingDistribution() {
		return this.d_customPathSpacing;
	}
	
	protected IDistributedVal<UnitDouble> getSpacingDist()
	{
		return d_customPathSpacing;
	}
	
	// Compare two occs. -1 if occ1 goes first, 1 if occ2 goes first, 0 if equal
	public int compare(OccAgent occ1, OccAgent occ2) {
		// Followers are compared through their group leaders, except that a leader always goes
		// before its own follower; the queue index then decides.
		if (occ1 == occ2) {
			return 0;
		}
		OccAgent leader2 = d_parent.getLeaderOfOcc(occ2);
		if (leader2 == occ1) {
			return -1;
		}
		OccAgent leader1 = d_parent.getLeaderOfOcc(occ1);
		if (leader1 == occ2) {
			return 1;
		}
		if (leader1 != null) {
			occ1 = leader1;
		}
		if (leader2 != null) {
			occ2 = leader2;
		}
		if (occ1 == occ2) {
			return 0;
		}

		// Check index for queue position

		return Integer.compare(d_occupants.indexOf(occ1), d_occupants.indexOf(occ2));
	}
	
	/** Returns true if the head occupant, queued or pending, is slow */
	public boolean isOccHeadStuck(KB kb)
	{
		// Occ head is in queue
		if (d_occupants.size() > 0 && d_occupants.get(0).isSlow(kb)) return true;
		// Occ head is pending and not waiting
		else if (d_occupants.size() == 0 && d_pendingOccs.size() > 0) 
		{
			// With no queued occupants, the first pending occupant counts as stuck only if it is
			// slow and not waiting.
			if (d_pendingOccs.get(0).isSlow(kb) && !d_pendingOccs.get(0).isWaiting(kb)) return true;
		}
		return false;
	}
	
	public void markRemoveOccupant(OccAgent occ)
	{
		// Removal is deferred to the next update, which clears this set after applying it.
		d_removeOccupants.add(occ);
	}
	
}
