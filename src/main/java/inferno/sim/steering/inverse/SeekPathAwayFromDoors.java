package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.IAgentBodyShape;
import inferno.data2.Mesh;
import inferno.data2.OccLocator;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.ConnectedMesh;
import inferno.geom.Inter;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.geom.ValueFld;
import inferno.sim.DoorQueue;
import inferno.sim.IFormationLeaderAgent;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.occsource.OccSource;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class SeekPathAwayFromDoors extends ASeek implements Serializable
{

	static final long serialVersionUID = 1L;
	
	private static final double DT_COLLISIONS = 1.0,
								DT_DISTMAPS = 1.0;
	
	private static final double HAPPY_GAP = 0.6;
	
	private static final double 
		DIST_TOL = UnitDouble.convert(0.25, NonSI.FOOT, SI.METER),
		ANGLE_TOL = Math.toRadians(2.0);
	
	/**The occupants that this agent should pass doors for
	 */
	public final Predicate<OccAgent> occFilter;
	
	/**Indicates if this agent is passing ALL doors or just the ones that it needs to go through.*/
	public final boolean avoidAllDoors;
	
	private double d_tNextDistMapCalc = 0.0,
				   d_tNextCollCalc = 0.0;
	
	/**The last location used to calculate collisions - 
	 * we recalculate if this has changed too much.*/
	private Point3d d_lastLoc;
	
	/**The last seek point used - will be reused until it becomes bad.*/
	private Point3d d_lastSeekPoint;
	
	/**The destination point of the last seek direction - used to calculate seek weights.*/
	private Point3d d_lastHitPoint;
	
	/**The last seek direction - used to generate seek curves.*/
	private Vector3d d_lastSeekDir;
	
	private DirDist[] d_dirs;
	
	
	private int d_lastDistMapId = -1;
	
	/**The distance from doors range reported by the last distance map used.*/
	private double[] d_lastDistFromDoorsRange = {0.0, 0.0};
	private double d_currDistFromDoors = 0.0;
	
	public SeekPathAwayFromDoors(KB kb, OccAgent agent,
			Predicate<OccAgent> occFilter,
			boolean avoidAllDoors)
	{
		super(kb, agent, DT_COLLISIONS, null);
		
		this.occFilter = occFilter;
		this.avoidAllDoors = avoidAllDoors;
	}

	@Override
	public void doorCrossed(double t, OccAgent agent, DoorQueue queue)
	{
	}

	@Override
	public PathFollow getPathFollow(OccAgent agent)
	{
		return null;
	}

	@Override
	public double getTimeLimit(KB kb, OccAgent agent)
	{
		final double maxSpeed = OccAgent.getMaxVel(kb, agent.getOcc(), 0, null);
		// Remaining distance to the farthest point of the last map, divided by top speed; e.g.
		// range max 10, current 4, speed 1.5 gives 4 seconds.
		final double dist = d_lastDistFromDoorsRange[1] - d_currDistFromDoors;
		return dist / maxSpeed;
	}

	private boolean isSeekDirsDirty(KB kb, OccAgent agent, ValueFld distMap)
	{
		if (d_lastLoc == null || d_dirs == null) return true;
		
		//We want to recalculate the distances if the distance map has changed.  BUT
		//we also don't want to needlessly thrash the CPU on the distance field updates, so
		//we don't necessarily do it in that case.
		if (distMap.id != d_lastDistMapId)
		{
			// A new map only triggers a rebuild once DT_DISTMAPS has passed since the last one,
			// limiting rebuilds to one per interval.
			if (kb.getCurrentSimTime() >= d_tNextDistMapCalc)
				return true;
		}
		
		//Recalculate if we've moved too far from our last location
		final double movedDistSq = agent.getPos().distanceSquared(d_lastLoc);
		// Compares a squared distance with DT_DISTMAPS, so with the value 1.0 the threshold is a
		// move of 1 metre.
		if (movedDistSq >= DT_DISTMAPS)
			return true;
		if (kb.getCurrentSimTime() >= d_tNextCollCalc)
		{
			// Once the collision interval has passed, even a 0.1 m move (0.01 squared) is enough
			// to rebuild the directions.
			if (movedDistSq >= 0.1 * 0.1)
				return true;
		}
		
		return false;
	}
	
	@Override
	public BehaviorWeights getWeights(KB kb, OccInfo oi, boolean isSocialDistancing)
	{
		final BehaviorWeights bw = super.getWeights(kb, oi, isSocialDistancing);
		
		if (this.d_lastHitPoint != null)
		{
			//If we're close to the end of our path, let's dampen our seek a little bit
			//so we don't overshoot it.
			final double dist = oi.oa.getPos().distance(this.d_lastHitPoint);
			if (dist < oi.oa.getShape().getEnclosingRadius() * 2)
			{
				// Scales seek linearly from 0 at the hit point up to its full value at two
				// enclosing radii away, e.g. radius 0.3 and distance 0.3 gives half weight.
				bw.seek = KnownFuncs.linInterp(0, 0, oi.oa.getShape().getEnclosingRadius() * 2, bw.seek, dist);
			}
		}
		
		return bw;
	}
	
	public double getCurrDistFromDoors() { return d_currDistFromDoors; }
	
	public double[] getDistFromDoorsRange() { return this.d_lastDistFromDoorsRange; }
	
	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException
	{
		final double maxVel = OccAgent.getTotalMaxVel(kb, agent.getOcc());
		// An agent that cannot move gets a zero-length curve and no edge filtering.
		if (maxVel == 0.0)
			return Util.generateSeekCurve(kb, agent,
					new LineSeg3D(agent.getPos(), agent.getPos()), false,
					Predicates.alwaysFalse());								
		
		//Get our distance map
		final ANode node = agent.getOcc().curNode;
		final ANode.DistFldInfo distInfo;
		if (avoidAllDoors)
			distInfo = node.getAllDoorsDistMap(kb);
		else
			distInfo = node.getDoorDistMap(kb);
		
		final ValueFld distMap = distInfo.dists;
		
		Vector3d baseDir = (d_lastSeekDir != null) ? d_lastSeekDir :
												     agent.getDirFacing();
		
		//Create a filter for edges we don't cross.  Do note that we DO allow going TOWARDS the occ filter doors.
		final Predicate<WingedEdge> edgeFilter = Filters.and(
			EdgeFilters.rejectAllDangerous(agent.getOcc().obeyOnewayDoors),
			EdgeFilters.filterDoors(Filters.reject(node.getDoorsOutOfRoom()))
		);
		
		//If our distances are dirty, recalculate
		if (isSeekDirsDirty(kb, agent, distMap))
		{
			// Forces the collision pass below to run this same call whenever the directions were
			// just rebuilt.
			d_tNextCollCalc = kb.getCurrentSimTime();
			
			//Get every direction we can go in
			List<Vector3d> sampleDirs = Arrays.asList(InvSteerUtil.generateSampleDirs(kb, agent, baseDir, angles));
			Vector3d flowDir = distInfo.maxDistDirs.getValue(agent.getLoc());
			if (flowDir != null && flowDir.lengthSquared() > 0)
			{
				// Arrays.asList returns a fixed-size list, so it is copied before the flow
				// direction is appended.
				sampleDirs = new ArrayList<>(sampleDirs);
				sampleDirs.add(flowDir);
			}
			final DirDist[] dirs = new DirDist[sampleDirs.size()];
			for (int m = 0; m < sampleDirs.size(); m++)
			{
				Vector3d dir = sampleDirs.get(m);
				DirDist dist = getMaxDistInDirection(kb, agent, dir, distMap);
				dirs[m] = dist;
			}
			
			// The first sample angle is NaN, so generateSampleDirs is expected to yield the
			// stand-still (null) entry first; currDist below depends on that order.
			assert dirs[0].dir == null;
			// Read before sorting, so this is the distance from doors at the agent's own position,
			// not the best direction's.
			final double currDist = dirs[0].distFromDoors;
			
			//Sort the directions
			final Vector3d bdir = baseDir;
			Arrays.sort(dirs, (d1, d2) -> 
			{
				// Descending by distance from doors: the farthest direction comes first, which
				// lets the scan below stop early.
				int dcomp = Double.compare(d2.distFromDoors, d1.distFromDoors);
				if (dcomp != 0)
					return dcomp;
				// On equal distances the stand-still entry sorts ahead of any moving direction, so
				// standing still wins ties.
				if (d1.dir == null) return -1;
				if (d2.dir == null) return 1;
				
				Vector3d dface = bdir;
				// Remaining ties go to the direction with the smallest angle to the base
				// direction, keeping motion steady between updates.
				double a1 = Util.angle2d(d1.dir, dface);
				double a2 = Util.angle2d(d2.dir, dface);				
				return Double.compare(a1, a2);
			});
			d_dirs = dirs;
			
			d_lastLoc = agent.getPos();
			d_lastDistMapId = distMap.id;
			// Copied so later changes to the map's bounds array do not alter the range stored
			// here.
			d_lastDistFromDoorsRange = Arrays.copyOf(distMap.dataBounds, distMap.dataBounds.length);
			d_currDistFromDoors = currDist;
			d_tNextDistMapCalc = kb.getCurrentSimTime() + DT_DISTMAPS;
		}	
		
		//Now, we have our directions.  Let's find our best dir.
		Point3d seekPt = d_lastSeekPoint;		
		if (kb.getCurrentSimTime() >= d_tNextCollCalc)
		{
			//We want to look for the last direction that hasn't collided with anyone and that
			//was within our tolerance range (i.e., it's still zero or as close to zero as the
			//previous direction)
			DirDist bestDir = null;
			// Starts below any real distance so the first direction tested always becomes the
			// best.
			double bestDist = -Double.MAX_VALUE;
			// Tolerance within which a moving direction is treated as no better than standing
			// still.
			final double maxDistTol = agent.getShape().getEnclosingRadius() * 1.5;
			
			//Also look for the stand still direction.  This probably won't be the best in anything approaching
			//crowded conditions.
			DirDist standDir = null;
			for (DirDist dir : d_dirs)
			{
				if (dir.dir == null)
				{
					standDir = dir;
					break;
				}
			}
			
			//Our is-occupant-visible filter - we cache the results since it's quite
			//slow
			final Map<OccAgent, Boolean> visCache = new IdentityHashMap<>();
			final TriPoint aloc = agent.getLoc();
			final Function<OccAgent, Boolean> calcVis = oa -> (!kb.getMesh().isPathObstructed(aloc, oa.getLoc(), 0, edgeFilter)); 
			final Predicate<OccAgent> visFilter = oa -> visCache.computeIfAbsent(oa, calcVis);
			DirDist[] collDirs = new DirDist[d_dirs.length];
			DirDist firstDistAtCollision = null;
			for (int m = 0; m < d_dirs.length; m++)
			{
				DirDist dir = d_dirs[m];
				
				//The directions are sorted, so once one is worse than our best, the rest are too
				if (theUtil.lt(dir.distFromDoors, bestDist, DIST_TOL))
				{
					break;
				}
				
				//Check for collisions in this direction
				DirDist distAtCollision = getDistAtFirstOccHit(kb, agent, node, distMap, dir, visFilter);
				// NaN comes back for the stand-still entry; it then keeps its own precomputed
				// distance.
				if (Double.isNaN(distAtCollision.distFromDoors))
					distAtCollision = dir;
				collDirs[m] = distAtCollision;
				
				// Remembers the first moving direction tested, used as a fallback when standing
				// still would block seeking occupants.
				if (dir.dir != null && firstDistAtCollision == null)
					firstDistAtCollision = distAtCollision;
				
				//Is this direction better than our best so far?
				int comp;
					comp = theUtil.compare(bestDist, distAtCollision.distFromDoors, DIST_TOL);
				// Distances within DIST_TOL count as equal and fall through to angle, then to how
				// far along the direction reaches.
				if (comp == 0)
				{
					//Choose the direction that stays in the same direction as our base
					//direction.  This will lessen 'juking'.
					double angle1 = (distAtCollision.dir != null) 
										? Util.angle2d(distAtCollision.dir, baseDir)
										: 0.0,
						   angle2 = (bestDir.dir != null)
								   		? Util.angle2d(bestDir.dir, baseDir)
								   		: 0.0;
					comp = theUtil.compare(angle1, angle2, ANGLE_TOL);
					if (comp == 0) //Otherwise, choose the one we see fartherest along?
						comp = Double.compare(bestDir.distAlongDir2d, distAtCollision.distAlongDir2d);
				}
				// A negative result means the candidate beats the current best.
				if (comp < 0)
				{
					if (distAtCollision.dir != null && standDir != null)
					{
						//If our distance is close to standing still, just stand still.  This reduces 'juking' when there are
						//other occupants whose distance map is similar to ours (which can amplify any movements).
						final double distDiff = Math.abs(distAtCollision.distFromDoors - standDir.distFromDoors);
						if (distDiff < maxDistTol)
						{
							//We want zero tolerance to the standing still direction, and contra-tolerance
							//to the reverse dir.
							
							final double angle = Util.angle2d(baseDir, distAtCollision.dir);
							// Allowed gap from standing still grows from 0 at the base direction
							// to the full tolerance when reversing, so turning around needs a
							// larger gain.
							final double distTol = KnownFuncs.linInterp(0, 0, Math.PI, maxDistTol, angle);
							// Too small a gain over standing still: skip this direction and keep
							// looking.
							if (distDiff <= distTol)
								continue;
						}
					}
					
					bestDist = distAtCollision.distFromDoors;
					bestDir = distAtCollision;
				}
			}
			
			//If our direction doesn't move, and there are seeking occupants that are
			//too close, move as best we can.  This will help deal with narrow doorways
			//(etc).
			if (bestDir.dir == null && d_dirs[0].dir != null && firstDistAtCollision != null)
			{
				boolean anySeeking = false;
				for (DirDist collDir : collDirs)
				{
					// Only directions sorted ahead of the chosen one are checked for seeking
					// occupants in the way.
					if (collDir == bestDir) break;
					anySeeking |= collDir.hitSeekingOccs;
					if (anySeeking) break;
				}
				if (anySeeking)
				{
					bestDir = firstDistAtCollision;
				}
			}
			
			if (bestDir.dir == null)
				seekPt = null;
			else
				seekPt = bestDir.endPt;
			
			//If we're supposed to fill out the door and we've reached our best spot, stay put
			if (bestDir.dir != null && !avoidAllDoors &&  !keepFilling(kb, agent, bestDir, standDir, distMap))
			{
				seekPt = null;
			}
			
			d_lastSeekPoint = seekPt;
			d_lastHitPoint = bestDir.hitPt;
			
			if (seekPt != null)
			{
				d_lastSeekDir = Util3D.vector(agent.getPos(), seekPt);
				// A zero-length vector cannot be normalized; fall back to facing so later sample
				// directions still have a base.
				if (Util3D.safeNormalize(d_lastSeekDir, 1e-12) == 0.0)
					d_lastSeekDir = agent.getDirFacing();
			}
			else
			{
				d_lastSeekDir = agent.getDirFacing();
			}
			
			// Collision checks, and so seek point changes, happen at most once per DT_COLLISIONS.
			d_tNextCollCalc = kb.getCurrentSimTime() + DT_COLLISIONS;
		}
				
		//Okay, we've calculated our stuff; now let's just generate the path
		final LineSeg3D curve;
		if (seekPt == null)
			curve = new LineSeg3D(agent.getPos(), agent.getPos());
		else
			curve = new LineSeg3D(agent.getPos(), seekPt);
		
		return Util.generateSeekCurve(kb, agent,
			curve, curve.lengthSq() > 0, edgeFilter);
	}

	/**Determines if we want to keep filling this door.
	 */
	private boolean keepFilling(KB kb, OccAgent agent, DirDist bestDir, DirDist standDir, ValueFld distMap)
	{		
		//If there is anyone else here, continue (so as to keep group members at the door)
		final Set<OccAgent> group = getGroup(agent);
		
		final ANode node = agent.getOcc().curNode;
		
		// Any group member still in another node keeps this agent moving.
		if (group.stream().anyMatch(a -> a.getOcc().tri.node != node))
			return true;
		
		for (OccAgent waiting : theUtil.filter(agent.getWaitingOccs(kb), occFilter))
		{
			if (!group.contains(waiting))
				return true;
		}
		
		//Otherwise, get anyone in a circle centered on our current location and see if
		//any one of those guys is closer to the door that has a dot product > 0
		final double
			eradius = agent.getShape().getEnclosingRadius();
		final double happyGap = Math.max(HAPPY_GAP,agent.getOcc().comfortDist);
		final double happySocialDist = agent.isSocialDistancingEnabled() 
										? agent.getSocialDistance() + HAPPY_GAP
										: 0.0;
			
		// Search radius covers the comfort gap plus own radius, or the social distance if that is
		// larger.
		final double searchRadius = Math.max(happyGap + eradius, happySocialDist);
		ITest<AABox> test = OccLocator.testCyl(agent.getPos(),
				searchRadius * searchRadius,
				agent.getPos().z, agent.getPos().z + agent.getOcc().bodyShape.getHeight()
		);
		
		final Vector3d dir = bestDir.dir;
		final double happySocialDistSq = happySocialDist * happySocialDist;
		DirDist sdir = standDir;
		
		Predicate<OccAgent> getAvoidOcc = a -> {
			if (occFilter.test(a) && !group.contains(a))
			{
				// Occupants already avoiding this agent always count as blocking.
				if (Arrays.asList(a.getAvoidOccs()).contains(agent)) //We have a priority on this guy
				{
					return true;
				}
				 
				//Test just the horizontal distance - if we're anywhere within it, we're too close.
				final double
					dist1 = Util.dist2d(agent.getPos(), a.getPos()),
					gap = dist1 - eradius - a.getShape().getEnclosingRadius();
				
				//Do note that theUtil.ge is the ONLY function that can really test
				//social distances (which will be higher than the gap tolerance (which
				//is very small)).
				if (gap > happyGap 
						&&
					theUtil.ge(a.getPos().distanceSquared(agent.getPos()), happySocialDistSq, 1e-6)
				)
				{
					return false;
				}
				
				//At this point, we're too close in by our happy ellipse or social distance; 
				//now check the distance map direction and see if this guy has a negative
				//dot product
				Vector3d dirToOcc = Util.vector2d(agent.getPos(), a.getPos());
				// An occupant ahead along the chosen direction blocks only if it is nearer the
				// doors than this agent's spot; one behind always blocks.
				if (Util.dot2d(dirToOcc, dir) >= 0.0)
				{
					//If this guy is also following this door, keep
					//going.  Otherwise, unless we're also at the end
					//of our door, we should stop and wait
					double aDistFromDoors  = distMap.getValue(a.getLoc());
					return (aDistFromDoors < sdir.distFromDoors);
				}
				else
				{
					return true;
				}
			}
			else
				return false;
		};
		
		boolean[] tooClose = {false};
		try
		{
			kb.findOccs(test, true, (occ, ctmt) -> {
				OccAgent a = (OccAgent)occ;
				if (getAvoidOcc.test(a))
				{
					tooClose[0] = true;
					// Thrown to end the search early on the first blocking occupant; caught just
					// below.
					throw new CancellationException();
				}
			});
		}
		catch (CancellationException e) {}
		
		if (tooClose[0]) return true;
		
		//Finally, can we actually fit into this door?
		for (ANode door : node.getActiveDistanceMapDoors())
		{
			double maxRadius;
			if (door.getOccSources() != null)
			{
				// Largest body radius among the door's sources; 0 when the door has none.
				maxRadius = -Double.MAX_VALUE;
				for (OccSource source : door.getOccSources())
				{
					if (source.getMaxGeomRadius() > maxRadius)
					{
						maxRadius = source.getMaxGeomRadius();
					}
				}
			}
			else
				maxRadius = 0.0;
			
			double dist = Math.sqrt(door.getDoorGeom().distSqToProjectedPoint(agent.getPos()));
			
			double geomRadius = OccAgent.getGeomCollisionShape(agent.getOcc(), kb, agent.getLoc().p, false, false).getEnclosingRadius();
			// Too close to the door for the largest source body plus this agent: keep moving away.
			if (dist < maxRadius + geomRadius)
				return true;
		}
		
		return false;
	}
	
	private static Set<OccAgent> getGroup(OccAgent agent)
	{
		final IFormationLeaderAgent formationLeader = agent.getOcc().formationLeader;
		if (formationLeader != null)
			return new IdentityHashSet<>(formationLeader.getFormation());
		else
			return Collections.singleton(agent);
	}
	
	private DirDist getMaxDistInDirection(KB kb, OccAgent agent, Vector3d dir, ValueFld distMap)
	{
		if (dir == null)
		{
			final double currDist = distMap.getValue(agent.getLoc());
			// A point with no map value is treated as distance 0 from doors.
			final double distFromDoor = Double.isNaN(currDist) ? 0.0
					   : currDist;
			return new DirDist(dir, distFromDoor, 0.0, agent.getPos(), agent.getPos(), false);
		}
		
		final ConnectedMesh.Tri startTri = distMap.mesh.find(agent.getPos()); //This is relatively expensive.
		if (startTri == null)
			return new DirDist(dir, 0.0, 0.0, agent.getPos(), agent.getPos(), false);
		
		final Vector3d dir2d = new Vector3d(dir.x, dir.y, 0.0);
		// A purely vertical direction has no horizontal part to follow, so it reports the value at
		// the current position.
		if (Util3D.safeNormalize(dir2d, 0.0) == 0.0)
		{
			//We have a dir that's vertical; in this case, we just calculate our "max distance"
			//using the vertical position on the floor
			return new DirDist(dir, distMap.getValue(startTri, agent.getPos()), 0.0, agent.getPos(), agent.getPos(), false);
		}
		ConnectedMesh.EdgeCrossing crossing = null;
		try
		{
			crossing = distMap.mesh.getCrossedEdges(startTri, agent.getPos(), dir2d, Double.MAX_VALUE);
		}
		catch (ConnectedMesh.CrossedEdgesException e) {}
		if (crossing == null)
		{
			//We didn't cross any edges; sample the distance one step forward along
			//the direction.
			double testDist = 1;
				// With no crossing, the value one metre ahead is used, and that point itself is
				// not recorded as the end point.
				Point3d p = Util3D.linePoint(agent.getPos(), dir, testDist);
				Tri tri = kb.getMesh().getTri(p);
				if (tri == null) //If we're outside, just take our current position
					return new DirDist(dir, 0.0, 0.0, agent.getPos(), agent.getPos(), false);
				
				//Otherwise, get out distance using this tri; following the direction,
				//as long as it stays within this tri,is guaranteed to be (weakly) monotonic
				double dist = distMap.getValue(new TriPoint(tri, p));
				return new DirDist(dir, dist, 0.0, agent.getPos(), agent.getPos(), false);
		}
		
		// Stops short of the first wall crossing by the body's front distance, never below 0.
		final double maxt = Math.max(0.0, crossing.t - agent.getGeomCollisionShape(kb, false, false).getDistToFront());
		
		//Use the distance map to determine which edge gives us the maximum amount.
		{			
			// Walks back toward the start until the crossing lies before maxt.
			while (crossing != null && crossing.t >= maxt)
				crossing = crossing.parent;
			
			//If we're done, we've ended up in our tri.  In our final tri, just grab our position
			//along the z-direction of the tri plane.
			if (crossing == null)
			{
				Point3d p = Util3D.linePoint(agent.getPos(), dir2d, maxt);
				p = Util.projectAlongZEq(p, startTri.plane);
				return new DirDist(dir, distMap.getValue(startTri, p), maxt, p, p, false);
			}
			
			//Otherwise, get the projected position along our tri and use that as our location
			Point3d maxPt = Util3D.linePoint(crossing.enterLoc, dir2d, maxt - crossing.t);
			maxPt = Util.projectAlongZEq(maxPt, crossing.enterTri.plane);
			double maxDist = distMap.getValue(crossing.enterTri, maxPt);
			double distAlongDir = maxt;
			// Earlier crossings along the ray are checked too; the point with the highest
			// interpolated edge value wins, with ties going to the nearer one.
			while (crossing != null && crossing.t > 0)
			{
				//Edge crossings become less monotonic as they move along the edge, so
				//here we'll take the maximum along our edge and go with that one
				ConnectedMesh.Vertex e1 = crossing.edge.n1, e2 = crossing.edge.n2;				
				final double et = Util3D.tOnLineSeg(e1.p, e2.p, crossing.enterLoc);
				
				final double v1 = distMap.vertVals.applyAsDouble(e1.id),
						 v2 = distMap.vertVals.applyAsDouble(e2.id);
				
				// Linear interpolation of the vertex values at the entry point's position along
				// the edge.
				final double dist = theUtil.lerp(v1, v2, et);
				if (dist >= maxDist)
				{
					distAlongDir = crossing.t;
					maxDist = dist;
					maxPt = crossing.enterLoc;
				}
				
				//Go to the next parent
				crossing = crossing.parent;
			}
			
			//Okay, we have reached the top.  Return our distance
			return new DirDist(dir, maxDist, distAlongDir, maxPt, maxPt, false);
		}		
	}
	
	private DirDist getDistAtFirstOccHit(KB kb, OccAgent agent,
			ANode node,
			ValueFld dists, DirDist dir, 
			Predicate<OccAgent> isVisible)
	{
		if (dir.dir == null)
			return new DirDist(null, Double.NaN, 0.0, agent.getPos(), agent.getPos(), false);
		
		Vector3d dirn = dir.dir;
		// Direction is recomputed from the agent to the stored end point, so its length is the
		// distance to test.
		dirn = Util.vector2d(agent.getPos(), dir.endPt);
		
		double maxDist = dirn.length();
		
		//Project our distance
		if (maxDist == 0)
			return dir;
		Util.projectAlongZEq(agent.getOcc().tri.plane, dirn);
		if (Util3D.safeNormalize(dirn, 0) == 0.0)
			return dir;
		// Converts the horizontal length into a length along the sloped direction.
		maxDist = Util.projectTAlongZ(dirn, maxDist);		
		final TriPoint aloc = agent.getLoc();
		
		try
		{
			Mesh.EdgeCrossing crossing = agent.getCrossedEdges(kb.getMesh(), aloc, dirn, Predicates.alwaysTrue(), maxDist);
			List<Mesh.EdgeCrossing> crossings = (crossing != null) ? crossing.flatten() : Collections.emptyList();
			
			//Don't test past a terminal edge crossing (such as a door we're waiting on).
			{
				// A terminal first crossing, such as a waiting door, shortens the test to that
				// point.
				maxDist = (crossing != null && crossing.type.terminal) ? crossing.t : maxDist;
			}
			
			//First, get all agents that lie along this path
			final Point3d[] rect = getCollRect(agent, dirn, maxDist);
			final Set<OccAgent> group = getGroup(agent);
			
			final List<OccAgent> potentialCollAgents = new ArrayList<>();
			// Broad search over the rectangle swept by the body along the direction.
			kb.findOccs(new RectAABoxTest(rect), true, (consumer, consumed) -> {
				final OccAgent oa = (OccAgent)consumer;
				
				//Only keep visible occupants in our room that we're passing doors for and that aren't in our group
				if (oa.getOcc().curNode != node || !occFilter.test(oa) || 
						group.contains(oa) || !isVisible.test(oa)) return;
				
				potentialCollAgents.add(oa);
			});
			
			final double testSpeed = OccAgent.getMaxVel(kb, agent.getOcc(), 0, dirn);
			final Vector3d testVel = Util3D.scale(dirn, testSpeed);
			
			//Test our colliding agent's shape for collisions.  Do this specially since we have a vector of the geom shape but not the agent itself.
			IAgentBodyShape shape = agent.getShape().orientTo(dirn);
			Pair<OccAgent, Double> hit = 
					agent.<OccAgent>getOccCollision(kb, maxDist / testSpeed,
					OccAgent::getShape,
					OccAgent::getVel,
					oa -> oa.getVel().length(),
					tp -> shape.moveTo(tp),
					testVel, agent.getPos(), crossings, potentialCollAgents, isVisible,
					false, OccAgent.COLLIDE_ONLY_IF_VISIBLE);
			if (hit.v1 != null)
			{
				// Collision time times test speed gives the distance travelled before the hit.
				double dist = hit.v2 * testSpeed;
				TriPoint dest = Mesh.EdgeCrossing.find(aloc, dirn, crossing, dist);
				
				//Do note that if we're NOT waiting, we're seeking.
				final boolean hitOccSeeking = !hit.v1.isWaiting(kb);
				
				//Also note - if we're not at the edge, our psuedo-cost will NOT be 0, so
				//treating a hit as a 'hit at the end of the traversal' would be inconsistent				
				Point3d endPt;
				// With collision factor 0 the agent seeks the hit point; otherwise it keeps the
				// direction's original end.
				if (agent.getCollisionFactor() == 0)
					endPt = dest.p;
				else
					endPt = dir.endPt;
				
				return new DirDist(dirn, 
						dists.getValue(dest),
						dist, dest.p, endPt, hitOccSeeking);
			}
						
		}
		catch (Mesh.CrossedEdgesException e) {}
		
		//We didn't hit anyone - keep the direction's own distance from doors
		return new DirDist(dirn, dir.distFromDoors, maxDist, dir.endPt, dir.endPt, false);
	}
	
	/**Gets a rectangle going along this direction whose
	 * width = the width of the entity
	 * length = specified length + width of the entity
	 * 
	 * p1 / p2 are the width points in the base, 
	 * p3 / p4 the corresponding width points in the top
	 */
	private static Point3d[] getCollRect(OccAgent agent, Vector3d dir, double maxt)
	{
		final Point3d p = agent.getPos();
		
		//Set our direction
		dir = new Vector3d(dir.x, dir.y, 0.0);
		Util3D.safeNormalize(dir, 0.0);
		
		//Get our direction perpendicular to us at the given z position
		final Vector3d ldir = new Vector3d(-dir.y, dir.x, p.z);
		final double radius = agent.getShape().getEnclosingRadius();
		ldir.scale(radius);
		
		dir.scale(radius);
				
		Point3d p1 = new Point3d(p.x + ldir.x - dir.x,
								 p.y + ldir.y - dir.y,
								 p.z);
		Point3d p2 = new Point3d(p.x - ldir.x - dir.x,
								 p.y - ldir.y - dir.y,
								 p.z);
		// Rescales the radius-length vector to maxt plus radius for the far corners.
		dir.scale((maxt + radius) / radius);
		
		Point3d p3 = new Point3d(p.x - ldir.x + dir.x,
				 p.y - ldir.y + dir.y,
				 p.z);
		Point3d p4 = new Point3d(p.x + ldir.x + dir.x,
				 p.y + ldir.y + dir.y,
				 p.z);
		
		return new Point3d[] {p1, p2, p3, p4};
	}
	
	/**
	 * Sample angles in radians; the leading NaN stands for not moving.
	 */
	private static final double[] angles =
	{
		Double.NaN,0,
		Math.toRadians(30),
		Math.toRadians(60),
		Math.toRadians(90),		
		Math.toRadians(120),
		Math.toRadians(150),
		Math.toRadians(180),
		Math.toRadians(210),
		Math.toRadians(240),
		Math.toRadians(270),
		Math.toRadians(300),
		Math.toRadians(330),
	};
	
	
	/**
	 * One candidate direction with its distance from doors; a null dir means standing still.
	 */
	private static class DirDist implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public final Vector3d dir;
		public final double distFromDoors;
		
		/**
		 * How far along the direction the recorded point lies, used as the last tie-breaker.
		 */
		public final double distAlongDir2d;
		
		/**The hit point if we hit an occupant, or the destination point otherwise.*/
		public final Point3d hitPt, 
							 endPt;
		
		/**Indicates that a seeking occupant was hit along this dir (if we stand still, we'll cause a collision).*/
		public final boolean hitSeekingOccs;
		
		public DirDist(Vector3d dir, double distFromDoors, double distAlongDir2d,
				Point3d hitPt, Point3d endPt,
				boolean hitSeekingOccs)
		{
			this.dir = dir;
			this.distFromDoors = distFromDoors;
			this.distAlongDir2d = distAlongDir2d;
			this.hitPt = hitPt;
			this.endPt = endPt;
			this.hitSeekingOccs = hitSeekingOccs;
		}
		
		@Override
		public String toString()
		{
			return String.format("%s: distFromDoors=%g distAlongDir=%g hitSeekingOccs=%s",
					dir, distFromDoors, distAlongDir2d, Boolean.toString(hitSeekingOccs));
		}
	}

	/**
	 * Accepts a box when its 2D footprint overlaps the rectangle; the corner buffer is reused, so
	 * one instance is not for concurrent use.
	 */
	private static class RectAABoxTest implements ITest<AABox>
	{
		public final Point3d[] rect;
		
		private final Point3d[] d_bbPoints =
		{
			new Point3d(), new Point3d(),
			new Point3d(), new Point3d(),
		};
		
		public RectAABoxTest(Point3d[] rect)
		{
			this.rect = rect;
		}
		
		@Override
		public Containment test(AABox bounds)
		{
			bounds.mmm(d_bbPoints[0]);
			bounds.Mmm(d_bbPoints[1]);
			bounds.MMm(d_bbPoints[2]);
			bounds.mMm(d_bbPoints[3]);
			return Inter.testRectRect2d(rect, d_bbPoints, 1e-6) ? 
					Containment.INTERSECTS
					: Containment.OUTSIDE;
		}
	}
}
