package inferno.sim;

import common.Flags;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.StepDir;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;

/**
 * A class for inferring stair regions and some of their properties at runtime when given only ground-plane geometry.
 */
public class StairInference implements Serializable{
    /** For serialization. */
    private static final long serialVersionUID = -7473995407686774824L;
    /** Configuration flag for stair inference. */
    private static final boolean GLOBAL_ENABLE = (Boolean) Flags.STAIR_INFERENCE_ENABLE.getValue();
    /** Used when inference not possible. */
    private static final StairInferenceData NONE = new StairInferenceData();
    /** The maximum sloped tread depth. Used to help calculate the slope of the stair. */
    private static final double TREAD_MAX = (Double) Flags.STAIR_INFERENCE_TREAD_MAX.getValue();
    /** A tiny amount added to search distances. */
    private static final double TREAD_TOL = 1.0e-6;
    /** Limits enables. */
    private static final boolean SLOPE_MAX_ENABLED = true;
    /** Maximum slope. */
    private static final double SLOPE_MAX = 1.19;
    /** Default slope (7 rise over 11 run), used when no second step is found to measure the tread depth. */
    private static final double SLOPE_DEFAULT = 0.6363636363636364;

    // cached data
    private transient StairInferenceData d_data = null;
    /** Squared distance the occupant may move before the cached data is recalculated. */
    private static final double CACHE_TOL_DIST2 = 1.0e-6;

    /**
     * Get cached data or perform stair geometry analysis to get new data.
     */
    private StairInferenceData getData(Mesh m, Occupant occ) {
        if (!GLOBAL_ENABLE)
            return NONE;
        // The cache is refreshed only after the occupant moves more than 1e-3 m, since the
        // tolerance is a squared distance. A different Location object inside that range reuses
        // the old result.
        if (d_data == null || d_data.loc == null || (occ.loc != d_data.loc && occ.loc.distanceSquared(d_data.loc) > CACHE_TOL_DIST2))
            d_data = calcData(m, occ);
        return d_data;
    }

    /**
     * Perform stair geometry analysis to extract:
     * 1) Nearest step to the occupant.
     * 2) Slope of the stair (the slope parallel to maximal incline, for predicting descent speeds).
     * 3) Direction of the incline relative to the occupant's orientation for properly setting elevation.
     * @param m The mesh that describes all polygon and facets.
     * @param occ The occupant to use for orientation and location.
     */
    private static StairInferenceData calcData(Mesh m, Occupant occ) {

        // The occupant's own step is searched within half a maximum tread each way, so a step is
        // picked up whether it lies ahead of the occupant or behind.
        double stepSearchDist = TREAD_MAX / 2 + TREAD_TOL;
        /**
         * Find a reference step ahead of and behind the occupant's orientation.
         * Choose the nearest when the two choices provide a pair of candidates.
         */
        Pair<WingedEdge, WingedEdge> a, b;
        a = getRefStep(m, occ.tri, occ.loc, occ.orient,                     stepSearchDist);
        b = getRefStep(m, occ.tri, occ.loc, Util3D.negate(occ.orient),      stepSearchDist);
        // A usable step is a pair of crease edges, which are taken as the bottom and top of one
        // riser.
        Pair<WingedEdge, WingedEdge> refStep = chooseNearestStep(occ.loc, a, b);
        if (refStep == null)
            return NONE; // if no step found, return, as no inference possible

        /**
         * Find a second step along the run from the reference step, searching both ways
         * and excluding the reference step's edges.
         */
        Tri refTri                  = refStep.v1.t1;                                    // nearest tri
        Point3d refPt               = Inter3D.nearestPointOnLineSeg(refStep.v1.p1(), refStep.v1.p2(), occ.loc);
        // The second search runs along the line from the riser to the occupant, roughly at right
        // angles to the riser, and reaches up to one full tread plus tolerance.
        Vector3d refDir             = Util3D.vector(refPt, occ.loc);
        double treadSearchDist      = TREAD_MAX + TREAD_TOL;
        a = getRefStep(m, refTri, refPt, refDir,                        treadSearchDist, refStep.v1, refStep.v2);       //
        // The reference step's own edges are skipped, so the same riser cannot be found twice.
        b = getRefStep(m, refTri, refPt, Util3D.negate(refDir),         treadSearchDist, refStep.v1, refStep.v2);       //   exclude ref step
        Pair<WingedEdge, WingedEdge> runStep = chooseNearestStep(refPt, a, b);

        /**
          * Compute slope as vertical change over horizontal distance between the steps.
          */
        StairInferenceData ret;
        if (runStep != null) {
            Point3d risePtA = refPt;
            // dz is the riser height, measured between the two creases of the reference step at
            // points nearest the occupant.
            Point3d risePtB = Inter3D.nearestPointOnLineSeg(refStep.v2.p1(), refStep.v2.p2(), occ.loc); // project occupant onto valid step instead
            double dz       = risePtB.z - risePtA.z;
            StepDir  sdir   = getStepDirFromRefRiser(occ, dz, refStep.v1);
            Point3d treadPtA= Inter3D.nearestPointOnLineSeg(runStep.v1.p1(), runStep.v1.p2(), refPt);
            double treadA   = risePtA.distance(treadPtA);
            double treadB   = risePtB.distance(treadPtA);
            // The shorter of the two distances is taken as the tread. For example, with dz = 0.18
            // and tread = 0.28 the slope is about 0.64.
            double tread    = Math.min(treadA, treadB);   // horizontal distance of the run
            double slope    = Math.abs(dz / tread);
            if (SLOPE_MAX_ENABLED)
                slope = Math.min(slope, SLOPE_MAX);
            ret = new StairInferenceData(true, occ.loc, slope, sdir);
        }
        else /**
             * No second step found: the tread depth cannot be measured, so the default slope is used.
             * The reference riser still determines the incline direction.
             */
        {
            Point3d risePtA = refPt;
            Point3d risePtB = Inter3D.nearestPointOnLineSeg(refStep.v2.p1(), refStep.v2.p2(), occ.loc); // project occupant onto valid step instead
            double dz       = risePtB.z - risePtA.z;
            StepDir  sdir   = getStepDirFromRefRiser(occ, dz, refStep.v1);
            ret = new StairInferenceData(true, occ.loc, SLOPE_DEFAULT, sdir);
        }

        return ret;
    }

    /**
     * Decide which of two candidate steps to use as the reference step.
     * Choose the nearest when the two choices provide a pair of candidates.
     */
    private static Pair<WingedEdge, WingedEdge> chooseNearestStep(Point3d pt, Pair<WingedEdge, WingedEdge> a, Pair<WingedEdge, WingedEdge> b) {
        // When neither direction finds a step, the method returns null and the occupant is treated
        // as not on a stair.
        if (a != null && b == null)
            return a;
        else if (a == null && b != null)
            return b;
        else if (a != null && b != null) {
            // choose the nearest
            Point3d pA = Inter3D.nearestPointOnLineSeg(a.v1.p1(), a.v1.p2(), pt);
            Point3d pB = Inter3D.nearestPointOnLineSeg(b.v1.p1(), b.v1.p2(), pt);
            // On a tie the step found along the forward direction wins.
            if (pA.distanceSquared(pt) <= pB.distanceSquared(pt))
                return a;
            else
                return b;
        }
        return null;
    }

    /**
     * Find a reference step in the given direction.
     */
    private static Pair<WingedEdge, WingedEdge> getRefStep(Mesh m, Tri t, Point3d pt, Vector3d dir, double dist, WingedEdge ... skipEdges) {
        Vector3d ndir = Util3D.normalize(dir);

        // get ground plane edge crossings
        Mesh.EdgeCrossing ec = m.getCrossedEdgesNoEx(t, pt, ndir, dist);

        if (ec == null) {
            return null;
        }
        else {
            // we have crossings, gather a list of candidate crease edges (exclude skip edges too)
            List<WingedEdge> edges = ec
                    .flatten()
                    .stream()
                    .map(e -> e.edge)
                    .filter(StairInference::isCrease)
                    .filter(e -> !Arrays.stream(skipEdges).anyMatch(s -> e.equals(s)))
                    .limit(2)
                    .collect(Collectors.toList());

            // Exactly two crease edges are needed to form a riser. Finding fewer means no step;
            // only the first two crossed creases are kept.
            if (edges.size() == 2) {
                return new Pair<WingedEdge, WingedEdge>(edges.get(0), edges.get(1));
            }
            else {
                return null;
            }
        }
    }

    /**
     * Determine whether the occupant is going up or down the stair, from whether the
     * nearest riser is ahead of or behind the occupant and whether the stair rises there.
     */
    private static StepDir getStepDirFromRefRiser(Occupant occ, double riserDz, WingedEdge nearestCrease) {

        // if there were a step edge in front of the occupant, what would the angle be to it be
        Point3d nearPt = Inter3D.nearestPointOnLineSeg(nearestCrease.p1(), nearestCrease.p2(), occ.loc);
        Vector3d toRiser = Util3D.vector(occ.loc, nearPt);
        double angle = Util3D.angle(occ.orient, toRiser, Util3D.VEC3D_ZPOS);

        // is the assumed reference stair ground crease really ahead (or behind) the occupant or could the occupant be facing away or alongside
        boolean refStairAhead = (angle < Math.PI/2 || 3*Math.PI/2 < angle);

        // is the direction of the reference stair "up" or "down" from its vertical slope dir?
        boolean refStairGoesUp = (riserDz >= 0);

        // based on all the facts, choose if occ should be going up or down
        if ((refStairAhead && refStairGoesUp) || (!refStairAhead && !refStairGoesUp)) {
            return StepDir.UP;
        }
        else {
            return StepDir.DOWN;
        }

    }

    /**
     * An edge is a crease when exactly one of its two triangles is near vertical.
     */
    private static boolean isCrease(WingedEdge we) {
        Vector3d up = new Vector3d(0, 0, 1);
        if(we.t1 != null && we.t2 != null) {
            // 1.3 rad is about 74.5 degrees from +Z, so a face tilted more steeply than that
            // counts as vertical.
            boolean isVerticalT1 = up.angle(we.t1.normal) >= 1.3; // large angle => vertical
            boolean isVerticalT2 = up.angle(we.t2.normal) >= 1.3;
            // A crease is an edge where exactly one of its two faces is vertical. Boundary edges
            // that have only one triangle never count.
            return isVerticalT1 ^ isVerticalT2;
        }
        return false;
    }

    /**
     * Is this occupant apparently in a valid stair?
     */
    public boolean isActive(Mesh m, Occupant occ) {
        return getData(m, occ).enabled;
    }

    /**
     * Get the slope, assuming the slope is the ratio between a vertical and
     * horizontal distance.
     * @return Slope, or NaN if not known.
     */
    public double getSlope(Mesh m, Occupant occ) {
        // This returns NaN whenever inference is disabled or no step is found.
        return getData(m, occ).slope;
    }

    /**
     * The assumed orientation of the stair relative to the occupant's current
     * orientation ("up" or "down").
     */
    public StepDir getStepDir(Mesh m, Occupant occ) {
        return getData(m, occ).stepDir;
    }

    /**
     * Given a raw ground vector, rotate it up by the angle of the inferred slope.
     * @param raw The ground vector.
     * @param inferredSlope The inferred slope.
     * @return The rotated vector.
     */
    public static Vector3d convertGeomVectorToInferred(Vector3d raw, double inferredSlope) {
        Vector3d up = new Vector3d(0.0, 0.0, 1.0);
        // The rotation axis lies horizontal and at right angles to raw. If raw is vertical or
        // zero, the cross product is zero and the axis is undefined.
        Vector3d rotAxis = Util3D.cross(raw, up);
        double angle = Math.atan(inferredSlope);
        return Util3D.rotate(raw, rotAxis, angle);
    }

    /**
     * The horizontal component factor for movement along a slope.
     * @param slope The inferred slope.
     * @return The factor that maps to the horizontal component of the pseudo-movement.
     */
    public static double getHorizCompFactor(double slope) {
        // This equals cos(atan(slope)). For example, a slope of 0.75 gives 1/1.25 = 0.8.
        return 1.0 / Math.sqrt(slope * slope + 1.0);
    }

    /**
     * Stair inference data calculated from a mesh. If enabled is false,
     * no stair inference is being used.
     */
    private static class StairInferenceData {
        /** Default is disabled. */
        public final boolean enabled;
        public final Point3d loc;
        public final double slope;
        public final StepDir stepDir;

        public StairInferenceData() {
            // The disabled default carries slope NaN and loc null; because loc is null, getData
            // recomputes on every call instead of reusing this.
            this(false, null, Double.NaN, StepDir.UP);
        }

        public StairInferenceData(boolean enabled, Point3d loc, double slope, StepDir stepDir) {
            this.enabled = enabled;
            this.loc = loc;
            this.slope = slope;
            this.stepDir = stepDir;
        }
    }
}
