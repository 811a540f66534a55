/*
 * Gathers what one agent perceives around it for steering. Nearby agents are grouped by filter id
 * in the constructor. Nearby walls and hazard triangles are found on first request and kept. The
 * class also finds wall hits along trial directions, travel times across mesh triangles and
 * predicted collision times with nearby agents, and classifies another agent's motion relative to
 * this one's seek direction. The Memory passed in keeps visibility records with expiry times. The
 * caches here are never cleared, so a result already cached does not change with the arguments of
 * later calls.
 */
package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.IAgentBodyShape;
import inferno.data2.Mesh;
import inferno.data2.OccLocator;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class Senses implements Serializable {
    static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(Senses.class.getSimpleName() );

    /**
     * Angle in degrees, read from a system property with a default of 60. It becomes the
     * dot-product tolerance CROSS_EPS (cos 60° = 0.5), below which two directions count as
     * crossing.
     */
    public static final double CROSSFLOW_ANGLE =
            theUtil.getSystemDouble( "Senses.CROSSFLOW_ANGLE", 60.0 );

    /**
     * Result of comparing another agent's motion with this agent's; flowing is true only for MERGE
     * and FLOW.
     */
    public enum Flow {
        MERGE( true ),
        FLOW( true ),
        COUNTER( false ),
        CROSS( false ),
        OBSTRUCT( false );

        public final boolean flowing;

        Flow( final boolean flowing ) {
            this.flowing = flowing;
        }
    }

    /**
     * Added to the current sim time to give the expiry of a visibility record. With the defaults,
     * a visible agent is re-tested after 4.0 and a hidden one after 0.5, so hidden agents are
     * re-checked sooner.
     */
    public static final double VISIBLE_MEMORY =
            theUtil.getSystemDouble( "Senses.VISIBLE_MEMORY", 4.0 );
    public static final double HIDDEN_MEMORY =
            theUtil.getSystemDouble( "Senses.HIDDEN_MEMORY", 0.5 );

    /**
     * Visibility memory passed in by the caller; the constructor reads and updates it, and it
     * outlives this instance.
     */
    private final Memory d_memory;

    // ------------ wall hits ------------

        public static class WallHit implements Serializable {
            static final long serialVersionUID = 1L;
            /**
             * Distance along the traced direction to the hit; 0.0 with a null wall when the start
             * already overlaps a wall.
             */
            public final double dist;
            public final TriPoint loc;
            public final WingedEdge wall;

            public WallHit( final WingedEdge wall, final double hitDist, final TriPoint hitLoc ) {
                this.wall = wall;
                this.dist = hitDist;
                this.loc = hitLoc;
            }
        }

        /**
         * Holds the agents accepted by one filter id; the list is appended to while the search
         * runs.
         */
        public static class NearOccs implements Serializable {
            static final long serialVersionUID = 1L;
            public final List<OccAgent> occs;

            public NearOccs() {
                this( new ArrayList<>() );
            }

            public NearOccs( final List<OccAgent> occs ) {
                this.occs = occs;
            }
        }

        /**
         * Cache key pairs the direction with the default shape's enclosing radius. Location,
         * maxDist, path filter and actual body shape are not part of the key, so a later call with
         * an equal direction and radius returns the first stored result, even a null one.
         */
        private final Map<Pair<Vector3d,Double>, WallHit> d_wallHits =
                new HashMap<>();
        /**
         * Keyed by Tri identity, so each triangle's max speed is computed once per instance.
         */
        private final Map<Tri, Double> d_speedInTriCache = new IdentityHashMap<>();

    // -----------------------------------

    private final Map<Integer,NearOccs> d_nearOccs;

    /**
     * Stored already tweaked to reject closed doors; see setWallSlider.
     */
    private WallSlider d_wallSlider;
    private final double d_hazardSenseRadius;
    private final double d_wallSenseRadius;

    // ------------ nearby stuff ------------

        private static class SensedGeom implements Serializable {

            private static final long serialVersionUID = 1L;

            /**
             * Boundary edges within the wall sense radius, in the order Mesh.EdgeDist sorts to.
             */
            public final List<WingedEdge> walls;
            public final boolean hasHazards;

            public SensedGeom( final List<WingedEdge> walls, boolean hasImpedingTris ) {
                this.walls = walls;
                this.hasHazards = hasImpedingTris;
            }
        }

        /**
         * Transient, so after deserialization it is null and senseGeom recomputes it on the next
         * call.
         */
        private transient SensedGeom d_geom;

    // ---------------------------------------

    private Map<OccAgent, Flow> d_flow = Collections.<OccAgent, Flow>emptyMap();

    // travel time through a tri for a given distance
    private interface IGetTime {
        /**
         * Time needed to cover dist inside tri.
         */
        double apply( Tri tri, double dist );
    }


    public
    Senses(
        final KB kb,
        final Memory memory,
        final OccAgent agent,
        final IParametric3D seekCurve,
        final WallSlider wallSlider,
        final double hazardSenseRadius,
        final double wallSenseRadius,
        final Collection<AgentFilter> filters )
    {
        d_memory = memory;
        // Sensing agents here queries the KB and updates and expires the shared Memory, so it
        // happens on every construction.
        d_nearOccs = senseNearOccs( kb, memory, agent, seekCurve, filters );
        setWallSlider( wallSlider );
        d_wallSenseRadius = wallSenseRadius;
        d_hazardSenseRadius = hazardSenseRadius;
    }

    public void setWallSlider( final WallSlider wallSlider ) {
        // A null slider stays null; otherwise closed doors are rejected in addition to the
        // slider's own edge filter.
        d_wallSlider =
            wallSlider != null
            ? wallSlider.tweak( EdgeFilters.rejectAllClosedDoors() )
            : null;
    }

    public Memory getMemory() {
        return d_memory;
    }

    // ------------ agent filter ------------

        public static class AgentFilter {
            public final int id;
            public final Predicate<OccAgent> filter;
            public final double radius;
            public final double fov;

            public AgentFilter(
                final int id,
                final Predicate<OccAgent> agentFilter,
                final double radius,
                final double fov )
            {
                this.id = id;
                this.filter = agentFilter;
                this.radius = radius;
                this.fov = fov;
            }
        }
    // --------------------------------------

    public List<WingedEdge> getNearWalls( final KB kb, final OccInfo oi ) {
        return senseGeom( kb, oi ).walls;
    }

    private SensedGeom senseGeom( final KB kb, final OccInfo oi ) {
        // Only the first call computes; later calls return the cached result whatever kb and oi
        // they pass.
        if( d_geom != null ) {
            return d_geom;
        }
        // sense walls and hazards around agent
        final Occupant occ = oi.oa.getOcc();
        // One-element array so the edge callback lambda can update the flag. It starts true if the
        // agent's own triangle is impeding.
        final boolean[] hasImpedingTris = new boolean[] { occ.tri.isImpeding() };

        final Predicate<PathChange> wallFilter =
            Mesh.acceptBoundaries(
                d_wallSlider.getEdgeFilter().and(
                    PathFilters.filterEdges( EdgeFilters.rejectAllClosedDoors() ) ) );
        final List<Mesh.EdgeDist> closeBoundaries = new ArrayList<>();

        // Without impeding triangles in the KB the hazard radius is 0. The search then covers only
        // the wall radius, and the hazard test passes only for edges at zero distance. Example:
        // wall radius 2 and hazard radius 5 give a search distance of 5, but walls are kept only
        // when distSq is at most 4.
        final boolean hasHazards = kb.hasImpedingTris();
        final double hazardDist = hasHazards ? d_hazardSenseRadius : 0.0;
        final double searchDist = Math.max( hazardDist, d_wallSenseRadius );
        final double wallDistSq = d_wallSenseRadius * d_wallSenseRadius;
        final double hazardDistSq = hazardDist * hazardDist;
        // One PathChange is reset with set() for each edge instead of allocating one per callback.
        final PathChange pc = new PathChange();

        kb.getMesh().getCloseEdges(
            occ.tri, occ.loc, occ.curNode, searchDist, searchDist, Predicates.alwaysTrue(),
            ed -> {
                // Boundaries within the wall radius are kept only if the wall slider's filter and
                // the closed-door filter both accept them.
                if( ed.distSq <= wallDistSq && wallFilter.test( pc.set( ed.destTri, ed.edge ) ) ) {
                    closeBoundaries.add( ed );
                }
                // A hazard counts only when reached through a non-boundary edge into an existing
                // triangle within the hazard radius that is impeding at the agent's max velocity.
                // Once true, the flag stays true.
                hasImpedingTris[0] =
                        hasImpedingTris[0]
                        || !ed.edge.isBoundary()
                        && ed.distSq <= hazardDistSq
                        && ed.destTri != null
                        && ed.destTri.isImpeding( oi.cache.maxVel );
            } );
        Collections.sort( closeBoundaries );

        // An empty result shares the immutable empty list instead of a new one.
        d_geom = new SensedGeom(
            closeBoundaries.isEmpty()
            ? Collections.<WingedEdge>emptyList()
            : closeBoundaries.stream().map( b -> b.edge ).collect( Collectors.toList() ),
            hasImpedingTris[0] );
        return d_geom;
    }

    public WallSlider getWallSlider() {
        return d_wallSlider;
    }

    public boolean hasNearbyHazards( final KB kb, final OccInfo oi ) {
        return senseGeom( kb, oi ).hasHazards;
    }

    /**
     * Checks containsKey rather than testing for null, so a cached "no wall" result (null) is also
     * returned without tracing again.
     */
    public WallHit senseNearestWallHit(
        final KB kb,
        final TriPoint occLoc,
        Vector3d dir,
        final double maxDist,
        final Predicate<PathChange> pathFilter,
        final IAgentBodyShape bodyShape,
        final IAgentBodyShape bodyShapeDefault )
    {
        final Pair<Vector3d,Double> key = new Pair<>( dir, bodyShapeDefault.getEnclosingRadius() );
        if( d_wallHits.containsKey( key ) ) {
            return d_wallHits.get( key );
        }
        final WallHit wh = senseNearestWallHitUncached( kb, occLoc, dir, maxDist, pathFilter, bodyShape );
        d_wallHits.put( key, wh );
        return wh;
    }

    public WallHit senseNearestWallHitUncached(
        final KB kb,
        final TriPoint occLoc,
        Vector3d dir,
        final double maxDist,
        final Predicate<PathChange> pathFilter,
        final IAgentBodyShape bodyShape )
    {
        // With no direction, a circular shape reports no hit. A polygon shape is traced with a
        // zero vector, so overlap at the current location can still be found.
        if( dir == null ) {
            if( !(bodyShape instanceof PolygonShape) ) {
                return null;
            }
            else {
                dir = new Vector3d( 0, 0, 0 );
            }
        }
        final Mesh geomMesh = kb.getMesh();
        final Mesh.ShapeTrace tr =
            geomMesh.traceMovingShape( occLoc, dir, pathFilter, maxDist, bodyShape );
        // A null trace means the shape starts inside a wall. It is reported as a hit at distance 0
        // with no wall edge and the start location.
        if( tr == null ) {
            // Inside wall or pretty deep inside it
            return new WallHit( null, 0.0, occLoc );
        }
        else if( tr.boundary == null ) {
            // no wall
            return null;
        }
        else {
            // The trace parameter is scaled by the direction's length, since dir need not be unit.
            // Example: t = 2 with |dir| = 1.5 gives a hit distance of 3.
            final double hitTime = tr.t;
            final double hitDist = hitTime * dir.length();
            return new WallHit( tr.boundary, hitDist, tr.loc );
        }
    }

    public double senseMaxSpeedInTri(
        final KB kb, final OccInfo oi, final Tri tri ) {
        // Max velocity for this agent in tri with all transient limiters applied, computed once
        // per triangle.
        return d_speedInTriCache.computeIfAbsent(
            tri,
            t -> OccAgent.getMaxVel(
                kb, oi.oa.getOcc(), t, 0.0, true, null, OccAgent.ALL_TRANSIENT_LIMITERS ) );
    }

    /**
     * Sums, for each triangle the ray passes through, the distance inside it divided by the
     * agent's max speed there. A speed of zero gives an infinite time, or NaN when the distance is
     * also zero.
     */
    public double senseGeomTravelTime(
        final KB kb, final OccInfo oi, Vector3d dir,
        final double maxDist, final Predicate<PathChange> pathFilter ) {
        final IGetTime getTime =
            (tri, dist) -> {
                final double speed = senseMaxSpeedInTri( kb, oi, tri );
                return dist / speed;
            };
        final TriPoint occLoc = oi.oa.getLoc();
        final DoubleSupplier getTimeInCurrTri =
            () -> {
                return getTime.apply( occLoc.tri, maxDist );
            };
        // No direction means staying put: the whole maxDist is timed in the current triangle.
        if( dir == null ) {
            return getTimeInCurrTri.getAsDouble();
        }
        else {
            try {
                final Mesh geomMesh = kb.getMesh();
                final Mesh.EdgeCrossing crossings =
                    geomMesh.getCrossedEdges( occLoc.tri, occLoc.p, dir, pathFilter, maxDist );
                if( crossings == null ) {
                    // staying in cur tri or deep inside boundary
                    return getTimeInCurrTri.getAsDouble();
                }
                // get time for passage through each successive tri...
                double time = 0;
                // The crossing chain starts at the last crossing and links back through parent
                // toward the start. The first term covers the final triangle from its entry point
                // to the destination.
                double nextt = crossings.t;
                double finalDistInTri = crossings.enterLoc.p.distance( crossings.destPt );
                time += getTime.apply( crossings.enterLoc.tri, finalDistInTri );
                Mesh.EdgeCrossing parent;
                // Example: start in A, enter B at t = 0.3 and C at t = 0.7, end at destPt. Time =
                // |C entry→dest|/vC + |B entry→C entry|/vB + |start→B entry|/vA.
                for( Mesh.EdgeCrossing cross = crossings; cross != null; cross = parent ) {
                    parent = cross.parent;
                    if( parent != null ) {
                        // Crossings with equal parameters within 1e-9, such as passing through a
                        // vertex, add no zero-length leg.
                        if( theUtil.gt( nextt, parent.t, 1e-9 ) ) {
                            final double distInTri = parent.enterLoc.p.distance( cross.enterLoc.p );
                            time += getTime.apply( parent.enterLoc.tri, distInTri );
                        }
                        nextt = parent.t;
                    }
                    else {
                        // The crossing with no parent is the first one: the leg from the agent's
                        // position to it lies in the starting triangle.
                        final double distInTri = occLoc.p.distance( cross.enterLoc.p );
                        time += getTime.apply( occLoc.tri, distInTri );
                    }
                }
                return time;
            }
            catch( final Mesh.CrossedEdgesException e ) {
                // A failed crossing search is logged and falls back to timing maxDist in the
                // current triangle.
                TeciLogging.log( LOGGER, e );
                return getTimeInCurrTri.getAsDouble();
            }
        }
    }

    // ---------------------------------------

    public void senseNearestOccHits(
        final KB kb,
        final int filterId,
        final OccInfo oi,
        final Vector3d dir,
        final List<Pair<OccAgent,Double>> transientOccHits,
        final List<Pair<OccAgent,Double>> stationaryOccHits )
    {
        // Uses no look-ahead offset and unscaled shapes.
        senseNearestOccHits( kb, filterId, oi, dir, transientOccHits, stationaryOccHits, 0.0, 1.0 );
    }

    public void senseNearestOccHits(
            final KB kb,
            final int filterId,
            final OccInfo oi,
            final Vector3d dir,
            final List<Pair<OccAgent,Double>> transientOccHits,
            final List<Pair<OccAgent,Double>> stationaryOccHits,
            final double distOffset,
            final double sizeMultiplier )
    {
        // Candidates are the agents sensed for filterId, further limited by the caller's collision
        // filter.
        senseNearestOccHits(
            kb, getNearOccs( filterId, oi ), oi, dir, transientOccHits, stationaryOccHits,
            distOffset, sizeMultiplier );
    }

    public void senseNearestOccHits(
            final KB kb,
            final Collection<OccAgent> nearOccs,
            final OccInfo oi,
            final Vector3d dir,
            final List<Pair<OccAgent,Double>> transientOccHits,
            final List<Pair<OccAgent,Double>> stationaryOccHits,
            final double distOffset,
            final double sizeMultiplier )
    {
        // Predicts, for each nearby agent, the time until the two shapes collide. It does this
        // once with the other agent moving and once with it standing still. Results are appended
        // to the given lists, and each list is then sorted ascending by time together with
        // anything it held before.
        IAgentBodyShape shape1 = oi.shapeAgents;
        final Vector3d dirVel;
        // Without a direction this agent is treated as stationary and its shape keeps its current
        // orientation.
        if( dir == null ) {
            dirVel = new Vector3d( 0, 0, 0 );
            // leave shape1
        }
        else {
            final double velMag = oi.cache.maxVel;
            // Velocity is the direction scaled by max speed, so dir is expected to be unit for the
            // speed to equal maxVel.
            dirVel = Inter.scale( dir, velMag );
            shape1 = shape1.orientTo( dir );
        }
        final Vector3d occDir = new Vector3d();
        final boolean isVehicle = oi.oa.hasVehicle(); // pedestrian vs vehicle
        for( final OccAgent otherOcc : nearOccs ) {
            occDir.sub( otherOcc.getPos(), oi.oa.getPos() );
            final boolean polAndCirAgents = isVehicle ^ otherOcc.hasVehicle();
            // Agents behind (negative 2D dot) are skipped only when a direction is given, both
            // agents are of the same kind (pedestrian or vehicle) and there is no offset. Mixed
            // pairs are always tested.
            if( dir != null && Util.dot2d( dir, occDir ) < 0 && !polAndCirAgents && distOffset == 0.0 ) {
                // agent behind
                continue;
            }
            IAgentBodyShape shape2 = otherOcc.getCollisionShape();
            // With an offset, the other shape is moved ahead along its last steering velocity, or
            // along its facing when it has not steered, and then resized by sizeMultiplier.
            if( distOffset != 0.0 ) {
                Vector3d moveDir =
                    otherOcc.getLastSteer() != null
                        ? otherOcc.getLastSteer().vel
                        : otherOcc.getDirFacing();
                shape2 = shape2.moveInDirBy( moveDir, distOffset );
                shape2 = shape2.adjust( sizeMultiplier );
            }
            if( transientOccHits != null ) {
                final double tcollt =
                    Inter.getOccCollision(
                        shape1, dirVel, shape2, InvSteerUtil.getCollisionVel( otherOcc ), 1e-6 );
                // An infinite time means no collision, and nothing is recorded.
                if( !Double.isInfinite( tcollt ) ) {
                    transientOccHits.add( new Pair<>( otherOcc, tcollt ) );
                }
            }
            if( stationaryOccHits != null ) {
                final double tcollt =
                    Inter.getOccCollision(
                        shape1, dirVel, shape2, GeomConstants.VEC3D_ZERO, 1e-6 );
                if( !Double.isInfinite( tcollt ) ) {
                    stationaryOccHits.add( new Pair<>( otherOcc, tcollt ) );
                }
            }
        }
        if( stationaryOccHits != null ) {
            Collections.sort( stationaryOccHits, s_occHitComp );
        }
        if( transientOccHits != null ) {
            Collections.sort( transientOccHits, s_occHitComp );
        }
    }

    /**
     * Orders hits by collision time, earliest first.
     */
    private static final Comparator<Pair<OccAgent,Double>> s_occHitComp =
            new Comparator<Pair<OccAgent,Double>>() {
                @Override
                public int compare(
                    final Pair<OccAgent, Double> o1,
                    final Pair<OccAgent, Double> o2 )
                {
                    return Double.compare( o1.v2, o2.v2 );
                }
            };

    // ---------------------------------------

        public static final String PROX_FRUS_KEY = "prox_frustum";

        public Collection<OccAgent> getNearOccs( final int filterId, final OccInfo oi ) {
            // An unknown filter id or empty group yields an immutable empty list.
            final NearOccs noccs = d_nearOccs.get( filterId );
            if( noccs == null || noccs.occs.isEmpty() ) {
                return Collections.<OccAgent>emptyList();
            }
            return theUtil.filter( noccs.occs, oi.collisionFilter );
        }

    // ---------------------------------------

    public static Vector3d getSeekDir( final OccAgent agent ) {
        // Direction is the seek curve's tangent at parameter 0, normalized. Null is returned when
        // there is no curve or the tangent has zero length.
        final IParametric3D seekCurve = agent.getSeekCurve();
        if( seekCurve != null ) {
            final Vector3d dir = seekCurve.getTangent( 0 );
            final double len = Util3D.safeNormalize( dir, 0 );
            if( len != 0.0 ) {
                return dir;
            }
        }
        return null;
    }

    // -------------------------------------------------

        public Flow getFlow(
            final KB kb,
            final OccAgent agent1,
            final SeekInfo seekInfo1,
            final OccAgent agent2,
            final Vector3d dir2 )
        {
            // A missing or zero direction is OBSTRUCT. This result is returned before the cache,
            // so it is never stored.
            if( dir2 == null || dir2.lengthSquared() == 0.0 ) {
                return Flow.OBSTRUCT;
            }
            // The reference comparison detects the shared empty map, so the identity map is only
            // allocated when a flow is first needed.
            if( d_flow == Collections.EMPTY_MAP ) {
                d_flow = new IdentityHashMap<>();
            }
            // Cached per other agent by identity, so later calls for the same agent ignore their
            // dir2.
            return d_flow.computeIfAbsent(
                agent2,
                a -> {
                    return getCounterflowStatusImpl( kb, agent1, seekInfo1.seekDir, a, dir2 );
                });
        }

        /**
         * Checks run in a fixed order, and the first match wins. Equal target doors give FLOW, and
         * the same door node with different directions gives COUNTER. Different current nodes give
         * MERGE, unless agent2 is avoiding agent1. Otherwise agent1's path is compared with dir2,
         * and as a last resort the horizontal directions.
         */
        public static Flow getCounterflowStatusImpl(
            final KB kb,
            final OccAgent agent1,
            Vector3d seekDir1,
            final OccAgent agent2,
            Vector3d dir2 )
        {
            assert seekDir1 != null;
            final Pair<ANode, DoorDir> door1 = agent1.getTargetDoor( true );
            final Pair<ANode, DoorDir> door2 = agent2.getTargetDoor( false );
            if( door1 != null && door2 != null ) {
                if( door1.equals( door2 )) {
                    return Flow.FLOW;
                }
                else if( door1.v1 == door2.v1 && door1.v2 != door2.v2 ) {
                    // same door, opposite directions
                    return Flow.COUNTER;
                }
            }
            if( agent1.getOcc().curNode != agent2.getOcc().curNode
                && agent2.getAvoidOcc() != agent1 )
            {
                return Flow.MERGE;
            }
            final Optional<Flow> counterflowPath =
                getCounterflowStatusPath( kb, agent1, seekDir1, agent2, dir2 );
            if( counterflowPath.isPresent() ) {
                return counterflowPath.get();
            }
            // fall back to comparing the horizontal directions
            seekDir1 = projectNormalizedVecToZ( seekDir1 );
            dir2 = projectNormalizedVecToZ( dir2 );
            final double dot = seekDir1.dot( dir2 );
            return getFlow( dot );
        }

        /**
         * A vector already flat is returned as the same instance, not a copy. Otherwise a new
         * flattened vector is normalized, so callers get a unit horizontal direction when the
         * input has a horizontal part.
         */
        private static Vector3d projectNormalizedVecToZ( Vector3d v ) {
            if( v.z == 0 ) {
                return v;
            }
            v = new Vector3d( v.x, v.y, 0 );
            Util3D.safeNormalize( v, 0 );
            return v;
        }

        private static final double CROSS_EPS = toDotTol( CROSSFLOW_ANGLE );

        public static double toDotTol( final double angleDeg ) {
            return Math.cos( Math.toRadians( angleDeg ) );
        }

        /**
         * With the default tolerance 0.5: |dot| ≤ 0.5 is CROSS (exactly 0.5 included), −0.8 is
         * COUNTER and 0.9 is FLOW.
         */
        public static Flow getFlow( final double dot ) {
            if( Math.abs( dot ) <= CROSS_EPS) {
                return Flow.CROSS;
            }
            if( dot < 0.0 ) {
                return Flow.COUNTER;
            }
            return Flow.FLOW;
        }

        /**
         * Compares dir2 with the stretch of agent1's upcoming path nearest to agent2. It looks
         * ahead twice the distance between the agents. The path starts at agent1's position and
         * runs through its seek points.
         */
        private static Optional<Flow> getCounterflowStatusPath(
            final KB kb,
            final OccAgent agent1,
            final Vector3d dir1,
            final OccAgent agent2,
            final Vector3d dir2 )
        {
            final PathFollow pfollow = agent1.getPathFollow();
            if( pfollow == null ) {
                return Optional.empty();
            }
            final List<Point3d> seekPoints = new ArrayList<>();
            pfollow.getSeekPoints(
                kb, agent1.getPos(), agent1.getPos().distance( agent2.getPos() ) * 2, false, true,
                seekPoints);
            if( seekPoints.isEmpty() ) {
                return Optional.empty();
            }
            final Point3d agent2Loc = agent2.getPos();
            // ix is the index of the seek point that ends the segment; 0 means the segment
            // starting at agent1's position.
            record Segment(
                int ix,
                Point3d p1,
                Point3d p2 )
            {}
            // Every segment tying for nearest within 1e-12 is kept, since agent2 may sit at a
            // corner shared by two segments.
            final List<Segment> closestSegs = new ArrayList<>( 2 );
            double closestDistSq = Double.POSITIVE_INFINITY;
            Point3d prevPt = agent1.getPos();
            for( int m = 0; m < seekPoints.size(); ++m ) {
                final Point3d currPt = seekPoints.get( m );
                // Segments with near-zero horizontal length are skipped without moving prevPt,
                // because their end coincides with the start in 2D.
                if( theUtil.eq0( Util.distSq2d( prevPt, currPt ), 1e-12 ) ) {
                    continue;
                }
                final double distSq =
                    Inter3D.distSqToNearestPtOnLineSeg( prevPt, currPt, agent2Loc );
                final int comp = theUtil.compare( distSq, closestDistSq, 1e-12 );
                if( comp <= 0 ) {
                    if( comp < 0 ) {
                        closestDistSq = distSq;
                        closestSegs.clear();
                    }
                    closestSegs.add( new Segment( m, prevPt, currPt ) );
                }
                prevPt = currPt;
            }
            if( closestSegs.isEmpty() ) {
                return Optional.empty();
            }

            Segment seg = null;
            double dot = 0.0;
            if( closestSegs.size() == 1 ) {
                seg = closestSegs.get( 0 );
                Vector3d dir = Util3D.vectorN( seg.p1, seg.p2 );
                dot = dir.dot( dir2 );
            }
            else {
                // Among tied segments, the one most parallel or anti-parallel to dir2 decides, so
                // a corner resolves toward the clearer direction.
                double maxAdot = Double.NEGATIVE_INFINITY;
                final Vector3d tdir = new Vector3d();
                for( int m = 0; m < closestSegs.size(); ++m ) {
                    final Segment testSeg = closestSegs.get( m );
                    tdir.sub( testSeg.p2, testSeg.p1 );
                    tdir.normalize();
                    final double tdot = tdir.dot( dir2 );
                    final double adot = Math.abs( tdot );
                    if( adot > maxAdot ) {
                        maxAdot = adot;
                        dot = tdot;
                        seg = testSeg;
                    }
                }
                // If every dot is NaN, none beats negative infinity and no segment is chosen, so
                // the path gives no answer.
                if( Double.isInfinite( maxAdot ) ) {
                    return Optional.empty();
                }
            }
            Flow result = getFlow( dot );
            // FLOW along a later path segment is checked against agent1's seek direction. If that
            // direct comparison disagrees, agent2 is joining the corridor from elsewhere and
            // counts as MERGE.
            if( result == Flow.FLOW && seg.ix > 0 ) {
                // check if agent2 in same corridor as agent1 or merging from elsewhere
                final Vector3d firstDir1 = projectNormalizedVecToZ( dir1 );
                final Vector3d firstDir2 = projectNormalizedVecToZ( dir2 );
                Flow firstFlow = getFlow( firstDir1.dot( firstDir2 ) );
                if( firstFlow != result ) {
                    // other agent merges into flowing corridor; can't use path
                    result = Flow.MERGE;
                }
            }
            return Optional.of( result );
        }

        /**
         * Horizontal squared distance; z is ignored.
         */
        private static double distsq2d( final Point3d p1, final Point3d p2 ) {
            final double dx = p1.x - p2.x;
            final double dy = p1.y - p2.y;
            return dx * dx + dy * dy;
        }

        private static double dist2d( final Point3d p1, final Point3d p2 ) {
            return Math.sqrt( distsq2d( p1, p2 ) );
        }

    // -------------------------------------------------

    // ----------------------------------------------

        private static Map<Integer, NearOccs> senseNearOccs(
            final KB kb,
            final Memory memory,
            final OccAgent oa,
            final IParametric3D seekCurve,
            final Collection<AgentFilter> filters )
        {
            // With no filters, or when every filter's predicate is reported as always false, no
            // search is made and the shared immutable empty map is returned.
            if( filters.stream().allMatch( f -> Predicates.alwaysFalse( f.filter ) ) ) {
                return Collections.emptyMap();
            }
            final TriPoint occLoc = oa.getLoc();
            final Plane3d[] additionalPlanes = new Plane3d[0];
            final Map<Integer,NearOccs> map = new HashMap<>();
            final double tCurr = kb.getCurrentSimTime();
            // Creates a group the first time a filter id receives an agent.
            final Function<Integer,NearOccs> nearOccsMapper = f -> new NearOccs();
            // An unexpired record is reused without a new visibility test. An expired one is
            // re-tested and updated in place, and a missing one is created from a fresh test.
            final BiFunction<OccAgent,OccVis,OccVis> occVisFunction =
                (occ,existing) -> {
                    if( existing != null ) {
                        if( !existing.isExpired( tCurr ) ) {
                            return existing;
                        }
                        existing.update( tCurr, oa.isVisible( kb, occ ) );
                        return existing;
                    }
                    return new OccVis( tCurr, oa.isVisible( kb, occ ));
                };
            // The agent itself is skipped. For each filter, the gap is the 2D distance from this
            // agent to the other's position minus the other's enclosing radius; example: 3.0 − 0.3
            // = 2.7, outside a 2.5 radius. The visibility lookup happens once, at the first
            // accepting filter. A hidden agent ends the callback, so it joins no group.
            final IResult<OccAgent> result =
                (occ, ctmt) -> {
                    if( occ == oa ) {
                        return;
                    }
                    OccVis ovis = null;
                    for( final AgentFilter filter: filters ) {
                        final double rad = occ.getCollisionShape().getEnclosingRadius();
                        final double dist = dist2d( occLoc.p, occ.getPos() ) - rad;
                        if( dist > filter.radius ) {
                            continue;
                        }
                        if( filter.filter.test( occ ) ) {
                            if( ovis == null ) {
                                ovis = memory.occVis.compute( occ, occVisFunction );
                            }
                            if( !ovis.visible ) {
                                return;
                            }
                            map.computeIfAbsent( filter.id, nearOccsMapper ).occs.add( occ );
                        }
                    }
                };

            // The search cylinder uses the largest filter radius and spans from the agent's foot
            // to its head height.
            double searchRadius = 0;
            for( final AgentFilter filter: filters ) {
                if( filter.radius > searchRadius ) {
                    searchRadius = filter.radius;
                }
            }
            kb.findOccs(
                OccLocator.testCyl(
                    occLoc.p, searchRadius * searchRadius, occLoc.p.z, occLoc.p.z + oa.getHeight(),
                    additionalPlanes ),
                false,
                result );
            // Expiry runs after the search, so records refreshed during it have future expiry
            // times and survive.
            memory.expire( kb );

            // For the selected agent, a debug function lazily collects every sensed agent across
            // all groups; for other agents the debug entry is cleared.
            if( oa.isSelected() ) {
                kb.getProps().setDbgFunc( oa.getOcc(), "nearoccs",
                    () -> {
                        final IdentityHashSet<OccAgent> agents = new IdentityHashSet<>();
                        for( final Map.Entry<Integer,NearOccs> entry: map.entrySet() ) {
                            agents.addAll( entry.getValue().occs );
                        }
                        return agents;
                    } );
            }
            else {
                kb.getProps().setDbg( oa.getOcc(), "nearoccs", null );
            }
            return map;
        }

        public static class Memory implements Serializable {

            private static final long serialVersionUID = -8158856231000145852L;

            /**
             * Keyed by agent identity; entries are dropped by expire once stale or when the agent
             * is done.
             */
            public final Map<OccAgent, OccVis> occVis = new IdentityHashMap<>();

            public void expire( final KB kb ) {
                final double tCurr = kb.getCurrentSimTime();
                final Iterator<Map.Entry<OccAgent, OccVis>> entryIt =
                    occVis.entrySet().iterator();
                while( entryIt.hasNext() ) {
                    final Map.Entry<OccAgent, OccVis> entry = entryIt.next();
                    if( entry.getValue().isExpired( tCurr ) || entry.getKey().isDone() ) {
                        entryIt.remove();
                    }
                }
            }

            public boolean isEmpty() {
                return occVis.isEmpty();
            }

            /**
             * Time since the agent last became visible, or NaN if it has no record or is hidden.
             * Example: visibility changed at 10.0 and the time is now 12.5, giving 2.5.
             */
            public double getTimeVisible( final KB kb, final OccAgent occ ) {
                final OccVis ov = occVis.get( occ );
                if( ov == null ) {
                    return Double.NaN;
                }
                return ov.visible
                    ? kb.getCurrentSimTime() - ov.tDiscovered
                    : Double.NaN;
            }
        }

        private static class OccVis implements Serializable {

            private static final long serialVersionUID = -2598493284528279304L;
            /**
             * Set at creation and again only when visibility flips, so it measures how long the
             * current state has lasted.
             */
            public double tDiscovered; // time the visibility last changed

            public boolean visible;
            public double tExpire; // time this entry expires

            public OccVis( final double tCurr, final boolean visible ) {
                this( visible, calcTExpire( tCurr, visible ), tCurr );
            }

            public OccVis( final boolean visible, final double tExpire, final double tDiscovered ) {
                this.visible = visible;
                this.tExpire = tExpire;
                this.tDiscovered = tDiscovered;
            }

            /**
             * Example at tCurr = 10 with defaults: visible expires at 14.0, hidden at 10.5.
             */
            private static double calcTExpire( final double tCurr, final boolean vis ) {
                return vis ? tCurr + VISIBLE_MEMORY : tCurr + HIDDEN_MEMORY;
            }

            /**
             * Expired from the expiry time itself onward, not only after it.
             */
            public boolean isExpired( final double tCurr ) {
                return tCurr >= tExpire;
            }

            /**
             * The expiry is renewed on every update, but tDiscovered moves only when visibility
             * changes.
             */
            public void update( final double tCurr, final boolean visible ) {
                if( visible != this.visible ) {
                    tDiscovered = tCurr;
                }
                this.visible = visible;
                this.tExpire = calcTExpire( tCurr, visible );
            }
        }

    // ----------------------------------------------
}
