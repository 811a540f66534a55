/*
 * Steers an agent that wanders inside a set of rooms, choosing a direction from circular door
 * areas around each door that joins the current room to another room. generateSeekCurve recomputes
 * the stored seek direction on each call, keeping it while the agent stays in the target rooms and
 * touches no door area. init splits the room's door areas into those holding the agent and those
 * not; getWeights, getSeparation and getCost read that split, so it reflects the state at the last
 * init. getCost adds a penalty for directions that run into an outside door area within stopping
 * range.
 */
package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/** Random wander within a specified room. */
public class WanderRoom extends ASeek
{
    static final long serialVersionUID = 1L;

    /**
     * The target rooms; being in any other node discards the stored direction.
     */
    private final Collection<ANode> d_rooms;
    /**
     * Filled only by init; empty until the first init call.
     */
    private final List<DoorArea> d_inAreas;
    private final List<DoorArea> d_outAreas;

    /**
     * Carried across generateSeekCurve calls; null means a new direction must be chosen.
     */
    private Vector3d d_seekDir;

    private final boolean d_prefersToStandStill;

    /** @param prefersToStandStill - if true, the agent keeps a zero seek direction instead of picking one. */
    public WanderRoom(KB kb, OccAgent agent, Collection<ANode> rooms, boolean prefersToStandStill)
    {
        super(kb, agent, prefersToStandStill ? 0. : Double.NaN, null);
        d_rooms = rooms;
        d_inAreas = new ArrayList<>();
        d_outAreas = new ArrayList<>();
        d_prefersToStandStill = prefersToStandStill;
    }

    @Override public double getTimeLimit(KB kb, OccAgent agent) { return Double.POSITIVE_INFINITY; }

    @Override public PathFollow getPathFollow(OccAgent agent) { return null; }

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException
    {
        ANode currRoom = agent.getOcc().curNode;
        boolean inTargetRoom = d_rooms.contains(currRoom);
        // Leaving the target rooms forces a fresh direction once the agent is back.
        if (!inTargetRoom)
            d_seekDir = null;

        List<DoorArea> doorAreas = getDoorAreas(currRoom, agent);

        // Only the areas that contain the agent right now.
        List<DoorArea> inAreas = new ArrayList<>();
        for (DoorArea area : doorAreas)
            if (area.contains(agent)) inAreas.add(area);
            
        // A non-null zero vector skips the nearest-door search, but if the agent stands inside a
        // door area, the else branch below still overwrites it so the agent clears the door.
        if (d_prefersToStandStill)
            d_seekDir = new Vector3d(0, 0, 0);

        // In this case inAreas ends up holding doors the agent is not inside, so the code below
        // steers it toward the nearest one.
        if (inAreas.isEmpty() && d_seekDir == null)
        {
            // We're not next to any doors.  Either find a door closest, or just pick a random dir.
            double nearDistSq = Double.MAX_VALUE;
            for (DoorArea door : getDoorAreas(currRoom, agent))
            {
                Point3d p1 = door.door[0];
                Point3d p2 = door.door[1];
                double distsq = Inter2D.distSqToNearestPtOnLineSeg(p1.x, p1.y, p2.x, p2.y,
                        agent.getPos().x, agent.getPos().y);
                // Distances within 1e-6 count as ties, so equidistant doors are all kept and each
                // adds to the summed direction.
                if (theUtil.lt(distsq, nearDistSq, 1e-6))
                {
                    inAreas.clear();
                    inAreas.add(door);
                    nearDistSq = distsq;
                }
                else
                if (theUtil.eq(distsq, nearDistSq, 1e-6))
                    inAreas.add(door);
            }
        }

        // No-where to go?  Just pick a random dir.
        if (inAreas.isEmpty())
        {
            if (d_seekDir == null)
            {
                // The agent's seed is XORed with the bits of the sim time, so the pick is
                // repeatable for a given agent and time but changes over time.
                Random r = new Random(agent.getOcc().rseed ^ Double.doubleToLongBits(kb.getCurrentSimTime()));
                d_seekDir = Util3D.newRandomVector(r);
            }
        }
        else
        {
            Vector2d dir = new Vector2d(0, 0);
            for (DoorArea area : inAreas)
            {
                Point3d p1 = area.door[0];
                Point3d p2 = area.door[1];
                double nearDistSq = Inter2D.distSqToNearestPtOnLineSeg(p1.x, p1.y, p2.x, p2.y,
                        agent.getPos().x, agent.getPos().y);
                // Closer to the door segment than its own radius, the agent pushes along the
                // door's inward normal; farther out, it pushes radially away from the area centre,
                // unless it has a vehicle.
                if (nearDistSq < agent.getGeometryRadius() * agent.getGeometryRadius())
                    dir.add(area.inDir);
                else
                {
                    Vector2d radialDir = new Vector2d(agent.getPos().x - area.center.x, agent.getPos().y - area.center.y);
                    radialDir.normalize();
                    if (agent.hasVehicle())
                        dir.add(area.inDir);
                    else
                        dir.add(radialDir);
                }
            }
            // A return of 0 means the summed vector was too short to normalize, for example when
            // two opposite doors push equally.
            double len = Util2D.safeNormalize(dir, 1e-6);

            // Check that the desired dir isn't in some area moving away from that area.
            search:
            if (len != 0.)
            {
                for (DoorArea area : inAreas)
                {
                    // A direction that leaves an occupied area against that area's inward normal
                    // is rejected.
                    if (area.contains(agent) && area.inDir.dot(dir) < 0.)
                    {
                        len = 0.;
                        break search;
                    }
                }
            }

            // If we don't have a dir to go in, sum the inward directions of all the doors.
            if (len == 0.)
            {
                // Fallback: sum the inward normals alone; if these also cancel, take a random
                // planar direction.
                dir = new Vector2d(0, 0);
                for (DoorArea area : inAreas)
                    dir.add(area.inDir);
                len = Util2D.safeNormalize(dir, 1e-6);
                if (len == 0.)
                {
                    Random r = new Random(agent.getOcc().rseed ^ Double.doubleToLongBits(kb.getCurrentSimTime()));
                    dir = Util2D.newRandomVec2D(r);
                }
            }

            // The wander direction stays in the plane, with no vertical part.
            d_seekDir = new Vector3d(dir.x, dir.y, 0);
        }

        // The segment is one seek vector long; with the zero vector kept for standing still, its
        // length is zero and false is passed below.
        LineSeg3D curve = new LineSeg3D(agent.getPos(), Util3D.add(agent.getPos(), d_seekDir));
        // Dangerous edges are refused; one-way doors are honoured only when the occupant obeys
        // them.
        Predicate<WingedEdge> edgeFilter = EdgeFilters.rejectAllDangerous(agent.getOcc().obeyOnewayDoors);
        return Util.generateSeekCurve(kb, agent, curve, curve.lengthSq() > 0., edgeFilter);
    }

    @Override
    public void init(KB kb, OccInfo oi, IParametric3D seekCurve)
    {
        // Uses the agent's current node, which need not be one of the target rooms.
        ANode wanderRoom = oi.oa.getOcc().curNode;
        d_inAreas.clear();
        d_outAreas.clear();
        for (DoorArea da : getDoorAreas(wanderRoom, oi.oa))
        {
            if (da.contains(oi.oa))
                d_inAreas.add(da);
            else
                d_outAreas.add(da);
        }

        // The lists are filled first so that the base class's init sees the current split.
        super.init(kb, oi, seekCurve);
    }

    @Override
    public BehaviorWeights getWeights(KB kb, OccInfo oi, boolean isSocialDistancing)
    {
    		BehaviorWeights weights = super.getWeights(kb, oi, isSocialDistancing);
        
        // While inside a door area with a squeeze factor other than 1, ignore occupant avoidance
        // and separation.
        if (!d_inAreas.isEmpty() && oi.oa.getOcc().nodeSqueezeFactor != 1.0)
        {
            weights.avoidOccs = 0.;
            weights.seekSep = 0.;
        }
        
        return weights;
    }

    @Override
    public IdleSeparation getSeparation(KB kb, OccInfo oi)
    {
        // Inside a door area the idle separation is switched off, so the agent is not held in the
        // doorway.
        return !d_inAreas.isEmpty() ?
                new IdleSeparation(false, 0.) :
                new IdleSeparation(kb, oi, true);
    }

    private double getDirCost(KB kb, OccInfo oi, List<DoorArea> outAreas, Vector3d dir)
    {
        OccAgent agent = oi.oa;
        Point2d loc = to2d(agent.getPos());
        double minStopDist = 0;
        double maxStopDist = 0;
        // Stop distances matter only when some area is tested; otherwise the zeros are never read.
        if (!outAreas.isEmpty())
        {
            double stopAccel = agent.getMaxStopAccel(kb);
            minStopDist = OccAgent.calcStopDist(oi.cache.currVel, stopAccel);
            maxStopDist = OccAgent.calcStopDist(oi.cache.maxVel, stopAccel);
        }
        return getDirCost(kb, oi, outAreas, dir, loc, minStopDist, maxStopDist);
    }

    private double getDirCost(KB kb, OccInfo oi, List<DoorArea> outAreas, Vector3d dir,
            Point2d loc, double minStopDist, double maxStopDist)
    {
        if (dir == null)
            return 0.5;

        Vector2d testDir = new Vector2d(dir.x, dir.y);
        testDir.normalize();

        double maxCost = 0.;
        for (DoorArea area : outAreas)
        {
            // Determine where the test dir hits this door area.
            double[] isect = Inter2D.lineCircleIsect(loc.x, loc.y, testDir.x, testDir.y,
                    area.center.x, area.center.y, area.radius, 1e-6);

            // No intersection in this direction?  Moving away from it?
            if (isect == null || isect[1] <= 0.) continue;

            assert isect[0] >= 0.;

            // The hit distance is mapped so that maxStopDist gives 0 and minStopDist gives 1, then
            // clamped; nearer hits that the agent could not stop before cost more.
            double cost = InvSteerUtil.clampCost(KnownFuncs.linInterp(maxStopDist, 0., minStopDist, 1., isect[0]));
            if (cost > maxCost)
                maxCost = cost;
        }
        // The worst area decides, not the sum.
        return maxCost;
    }

    @Override
    public double[] getCost(KB kb, OccInfo oi, Senses sense, SeekInfo seekInfo, Vector3d preferredDir, Vector3d dir)
    {
        double[] baseCost = super.getCost(kb, oi, sense, seekInfo, preferredDir, dir);
        double dirCost = getDirCost(kb, oi, d_outAreas, dir);
        // Only the first cost term is raised by the door penalty; the second is passed through.
        return new double[]{Math.max(baseCost[0], dirCost), baseCost[1]};
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /** Returns a list of door areas in the given room. */
    public static List<DoorArea> getDoorAreas(ANode room, OccAgent agent)
    {
        ArrayList<DoorArea> areas = new ArrayList<>();
        for (ANode door : room.getDoors())
        {
            if (!isAvoidDoor(door, room)) continue;
            // Consecutive door edges with the same unit direction (to 1e-9) form one straight run,
            // and each run yields its own area.
            theUtil.groupSequentialMatches(door.getDoorEdges(),
                d -> Util3D.vectorN(d.p1(), d.p2()),
                (dir1,dir2) -> dir1.epsilonEquals(dir2, 1.e-9),
                (group,offset,dirN) ->
                {
                    DoorArea area = getDoorArea(room, door, group, dirN, agent);
                    // A run with no planar direction gives no area.
                    if (area == null) return;
                    areas.add(area);
                });
        }
        areas.trimToSize();
        return areas;
    }

    private static boolean isAvoidDoor(ANode door, ANode room)
    {
        // Exit doors and physically closed doors never get an area, nor do doors that skip this
        // room or join it to itself.
        if (door.isExitDoor() || door.isPhysicallyClosed()) return false;

        // Figure out if this door connects the given room to a different room.
        ANode n1 = door.doorQueue.getR1();
        ANode n2 = door.doorQueue.getR2();
        return (n1 == room || n2 == room) && n1 != n2;
    }

    private static DoorArea getDoorArea(ANode room, ANode door, List<WingedEdge> doorEdges, Vector3d doorDirN, OccAgent agent)
    {
        WingedEdge medge = doorEdges.get(doorEdges.size()/2);
        // The middle edge decides which side the room lies on, and the direction is flipped when
        // the room is not node 1.
        boolean doorDirPos = medge.getNode1() == room;
        Vector3d doorDir = doorDirPos ? doorDirN : Util3D.negate(doorDirN);

        // Rotating the door direction 90 degrees counter-clockwise gives the inward normal; for
        // example, (1,0) becomes (0,1). A vertical door direction leaves zero, so the area is
        // dropped.
        Vector2d inDir = new Vector2d(-doorDir.y, doorDir.x);
        if (Util2D.safeNormalize(inDir, 1e-6) == 0.) return null;

        Point3d p1 = doorEdges.get(0).p1();
        Point3d p2 = doorEdges.get(doorEdges.size()-1).p2();

        // Compute the door area.
        double radius = 0.5 * Math.sqrt(lengthSq2d(p1, p2));
        // Half the run's planar length plus the occupant's comfort distance and enclosing radius;
        // for example, a 2 m door with 0.5 and 0.3 gives 1.8.
        radius += agent.getOcc().comfortDist + agent.getOcc().bodyShape.getEnclosingRadius();
        return new DoorArea(new Point3d[]{p1,p2}, getMidPoint2d(p1,p2), radius, inDir);
    }

    private static double lengthSq2d(Point3d p1, Point3d p2)
    {
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        return dx*dx + dy*dy;
    }

    private static Point2d getMidPoint2d(Point3d p1, Point3d p2)
    {
        return new Point2d(0.5*(p1.x+p2.x), 0.5*(p1.y+p2.y));
    }

    private static Point2d to2d(Point3d p)
    {
        return new Point2d(p.x, p.y);
    }

    public static class DoorArea implements Serializable
    {
        static final long serialVersionUID = 1L;
        /**
         * The two endpoints of the whole straight run.
         */
        public final Point3d[] door;
        public final Point2d center;
        /**
         * Planar radius around the centre.
         */
        public final double radius;
        public final Vector2d inDir;

        public DoorArea(Point3d[] door, Point2d center, double radius, Vector2d inDir)
        {
            this.door = door;
            this.center = center;
            this.radius = radius;
            this.inDir = inDir;
        }

        /** Determines if the given agent's position is inside of this DoorArea. */
        public boolean contains(OccAgent oa)
        {
            // The test ignores height and includes the boundary.
            double dx = center.x - oa.getPos().x;
            double dy = center.y - oa.getPos().y;
            double distsq = dx*dx + dy*dy;
            return distsq <= radius*radius;
        }
    }
    /**
     * Returns the collection passed to the constructor itself, not a copy.
     */
    public Collection<ANode> getRooms() { return d_rooms; }
}
