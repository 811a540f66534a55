/*
 * Releases simulated occupants into the model over time from either an occupant source component
 * (a door or a meshed area) or an axis-aligned box region. Each update asks the flow-rate object
 * how many occupants to release, then draws a profile, a behavior and optionally a group from
 * weighted urns. It samples spawn points on lazily built, area- or length-weighted geometry, tests
 * each placement and, if every trial fails when the flow rate is enforced, forces the least
 * crowded tried spot. A queue of recently released agents feeds an averaged facing direction back
 * into later spawns when the initial orientation is automatic.
 */
package inferno.sim.occsource;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.DoorGeom;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.data2.ai.IProgressNote;
import inferno.sim.BehaviorSim;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.sim.path.EdgeFilters;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.stat.AutoCurve;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.theUtil;

public class OccSource implements Serializable {
    static final long serialVersionUID = 1L;
    
    private static final Logger LOGGER = Logger.getLogger(OccSource.class.getName());

    /**
     * Delay in sim time between releasing an occupant and reading its seek direction for the auto
     * orientation; it can be overridden through a system property.
     */
    private static final double AUTO_ORIENT_DELAY = theUtil.getSystemDouble("OccSource.autoOrientDelay", 0.5);
    
    private final String d_name;
    private final ANode d_component;
    private final AABox d_bounds;
    private final long d_seed;
    private final IOccSourceFlowrate d_flowrate;
    private final IUrn<OccProfileSim> d_profUrn;
    private final IUrn<BehaviorSim> d_behaviorUrn;
    private final IUrn<OccGroupType> d_groupUrn;
    private final KB d_kb;
    private final boolean d_enforceFlowrate;
    private final double d_finishTime;
    private final double d_minGeomRadius;
    private final double d_maxGeomRadius;
    private final double[] d_velRange;
    private final List<Point3d> d_spawnLocations;
    
    private final NameGenerator d_nameGenerator;
    private final Random d_groupRand;
    private final Random d_profileRand;
    private final Random d_behaviorRand;
    private final Random d_occSeedRand;
    private final Random d_geomRand;
    private final boolean d_emitAtMaxVel;
    private final ICurve d_initialOrient;
    
    /**
     * Counts release attempts, failed ones included; it also indexes the preset spawn locations,
     * so the nth release uses the nth preset point.
     */
    private int d_numReleasedOccs = 0;
    /**
     * True when the last step that had occupants to release placed none of them; read by
     * getProgress.
     */
    private boolean d_stuck = false;
    
    //  area-weighted triangles to spawn on, built lazily
    private GeomChoice[] d_tris;
    
    //  length-weighted line segments to spawn on, built lazily
    private GeomChoice[] d_lineSegments;

    //  the group currently being filled by released occupants;
    //  null once it is ready.
    private OccGroup d_groupToRelease;

    //  (sim time when auto orient starts, occ id)
    private Deque<Pair<Double, Integer>> d_autoOrientOccs;
    
    //  null until an auto orientation has been computed
    private Vector3d d_autoOrient;
    
    /**
     * Field order matters here: d_kb and the urns must be assigned before findFinishTime,
     * findMinMaxGeomRadii and findMinMaxVel run, because those read them.
     */
    public OccSource(KB kb, String name, AABox bounds, IOccSourceFlowrate flowrate, IUrn<OccProfileSim> profUrn, IUrn<BehaviorSim> behaviorUrn, long rseed, boolean enforceFlowrate, ICurve initialOrient, boolean emitAtMaxVel, ANode component,
                        IUrn<OccGroupType> groupUrn, List<Point3d> spawnLocs) {
        d_autoOrientOccs = new ArrayDeque<>();
        d_autoOrient = null;
        d_name = name;
        d_bounds = bounds;
        d_flowrate = flowrate;
        d_profUrn = profUrn;
        d_seed = rseed;
        d_behaviorUrn = behaviorUrn;
        d_groupUrn = groupUrn;
        d_enforceFlowrate = enforceFlowrate;
        d_emitAtMaxVel = emitAtMaxVel;
        d_initialOrient = initialOrient;
        d_component = component;
        d_spawnLocations = spawnLocs;
        if (component != null)
            component.addOccSource(this);
        
        d_kb = kb;
        d_finishTime = findFinishTime();
        double[] minMaxGeomRadii = findMinMaxGeomRadii();
        d_minGeomRadius = minMaxGeomRadii[0];
        d_maxGeomRadius = minMaxGeomRadii[1];
        d_velRange = findMinMaxVel();
        // Each purpose gets its own Random derived from the one seed by a different XOR mask, so
        // the number of draws made by one stream (for example extra geometry trials) never shifts
        // the values another stream yields.
        d_groupRand = new Random(d_seed ^ 0x45af38effL);
        d_profileRand = new Random(d_seed ^ 0xaf932845fL);
        d_behaviorRand = new Random(d_seed ^ 0x478932L);
        d_occSeedRand = new Random(d_seed ^ 0xeb8329328aL);
        d_geomRand = new Random(d_seed ^ 0x57682a328fbL);

        int maxOccCount = d_flowrate.getMaxCount(kb.getParams().max_time);
        // The second argument is the digit count of the largest possible occupant count over the
        // run, e.g. 3 when up to 250 occupants can be released.
        d_nameGenerator = new NameGenerator(d_name + "_", String.valueOf(maxOccCount).length(), false);
    }

    public String getName() {
        return d_name;
    }
    
    public AABox getBounds() {
        return d_bounds;
    }

    /**
     * Per-step driver: stops and cleans up once past the finish time, refreshes the auto
     * orientation, then releases the number of occupants the flow rate asks for this step.
     */
    public void update(Engine engine, double dt) {
        final double currentSimTime = engine.getKB().getCurrentSimTime();
        
        if (isFinished(currentSimTime)) {
            finish();
            return;
        }

        // Runs before the releases so occupants spawned in this step use the orientation computed
        // from agents whose delay has elapsed.
        updateAutoOrient(currentSimTime);
        
        int toRelease = d_flowrate.releaseOccs(d_kb, dt);
        
        if (toRelease > 0) {
            if (d_groupToRelease == null && d_groupUrn != null) {
                OccGroupType groupType = d_groupUrn.getValue(d_groupRand);

                //  a null urn value or the no-group type means no group
                if (groupType != null && !groupType.isNoGroupType)
                    d_groupToRelease = groupType.createEmptyGroup(engine.getKB());
            }
            
            // Starts true and is ANDed with each failure, so it stays true only if every release
            // in this step failed; e.g. releasing 3 with one success leaves it false.
            d_stuck = true;
            for (int i = 0; i < toRelease; ++i) {
                OccAgent agent = releaseOccupant(engine);
                if (agent != null && isAutoOrient())
                    d_autoOrientOccs.addLast(new Pair<>(currentSimTime + AUTO_ORIENT_DELAY, agent.getId()));
                
                d_stuck = d_stuck && (agent == null);
                // Incremented even when no agent could be placed, so a failed release still
                // consumes its preset spawn location.
                ++d_numReleasedOccs;

                //  stop filling the group once it is ready
                if (d_groupToRelease != null && d_groupToRelease.isReady())
                    d_groupToRelease = null;
            }
        }
        else if (!d_flowrate.isFlowing(d_kb)) {
            // When nothing is due and the source has stopped flowing it is no longer blocked;
            // while still flowing with nothing due, the previous value is kept.
            d_stuck = false;
        }
    }

    /**
     * Pops every queued entry whose due time has passed, relying on entries being appended in
     * nondecreasing due-time order, and averages the seek directions of the released agents that
     * are moving.
     */
    private void updateAutoOrient(final double currSimTime) {
        if (d_autoOrientOccs.isEmpty() || !isAutoOrient())
            return;
        
        List<OccAgent> testAgents = new ArrayList<>();
        
        while (!d_autoOrientOccs.isEmpty() && theUtil.le(d_autoOrientOccs.peekFirst().v1, currSimTime, 1.0e-9)) {
            OccAgent agent = d_kb.getAgent(d_autoOrientOccs.removeFirst().v2);
            if (agent == null || agent.isDone())
                continue;
            
            // An agent that is still waiting has no useful seek direction yet, so it is re-queued
            // for another delay rather than dropped.
            if (agent.isWaiting(d_kb)) {
                d_autoOrientOccs.addLast(new Pair<>(currSimTime + AUTO_ORIENT_DELAY, agent.getId()));
                continue;
            }
            
            testAgents.add(agent);
        }
        
        if (testAgents.isEmpty())
            return;
        
        Vector3d firstOrient = null;
        Vector3d avgOrient = new Vector3d();
        
        double count = 0.0;
        for (OccAgent agent : testAgents) {
            Vector3d seekDir = agent.getSeekDir();
            // Zero-length seek directions carry no heading and are left out of both the sum and
            // the count.
            if (seekDir.lengthSquared() == 0.0)
                continue;
            
            avgOrient.add(seekDir);
            
            ++count;
            if (firstOrient == null)
                firstOrient = seekDir;
        }
        
        if (count == 0.0)
            return;

        avgOrient.scale(1.0 / count);
        
        // Opposite headings can cancel, e.g. (1,0,0) and (-1,0,0) average to zero; a zero result
        // from the normalization then falls back to the first non-zero seek direction.
        if (Util3D.safeNormalize(avgOrient, 1.0e-9) != 0.0)
            d_autoOrient = avgOrient;
        else
            d_autoOrient = firstOrient;
    }
    
    /**
     * Called on every update after the finish time; both steps are harmless to repeat.
     */
    private void finish() {
        //  group no longer going to be updated
        if (d_groupToRelease != null) {
            // Marking the partly filled group ready lets it proceed without the members that will
            // never be released.
            d_groupToRelease.setIsReady(true);
            d_groupToRelease = null;
        }

        //  pending auto orient checks no longer apply
        d_autoOrientOccs.clear();
    }
    
    //  returns the new agent, or null if none could be placed
    private OccAgent releaseOccupant(Engine engine) {
        // Drawn first and unconditionally, so every release consumes exactly one value and the
        // per-occupant seeds stay in step regardless of how many placement trials follow.
        final long occSeed = d_occSeedRand.nextLong();

        OccProfileSim prof;
        final BehaviorSim behavior;
        
        if (d_groupToRelease != null) {
            //  take the group's next profile, falling back on the profile urn
            prof = d_groupToRelease.getNextProfile(d_profileRand);
            
            if (prof == null)
                prof = d_profUrn.getValue(d_profileRand);
            
            //  a group shares one behavior: prefer that of an initial occupant,
            //  then that of an existing member, otherwise draw from the behavior urn.
            if (d_groupToRelease.getInitOccs() != null && !d_groupToRelease.getInitOccs().isEmpty())
                behavior = d_groupToRelease.getInitOccs().get(0).behavior;
            else if (!d_groupToRelease.getMembers().isEmpty())
                behavior = d_groupToRelease.getMembers().iterator().next().getOcc().behavior;
            else
                behavior = d_behaviorUrn.getValue(d_behaviorRand);
        }
        else {
            prof = d_profUrn.getValue(d_profileRand);
            behavior = d_behaviorUrn.getValue(d_behaviorRand);
        }

        final String newName = d_nameGenerator.generateName();
        // This Random is seeded from the occupant seed, so the orientation and occupant values
        // drawn with it repeat from run to run with the same source seed.
        final Random rand = new Random(occSeed);
        // Ten random location trials plus one final trial at the ideal location (see the loop
        // below).
        final int maxTrials = 11;
        
        //  location, orientation, min distance to occ when tested
        List<Pair<Pair<Point3d, ICurve>, Double>> attemptedLocs = new ArrayList<>();
        
        Predicate<Occupant> testOcc;
        // Without flow-rate enforcement a location is accepted only if the knowledge base finds
        // the occupant valid there; rejected locations are not remembered.
        if (!d_enforceFlowrate)
            testOcc = occ -> d_kb.isOccValid(occ, true, true);
        else {
            //  if it's going to be invalid due only to occupant overlap, and not
            // some other doomed configuration (i.e. stairwell, wall), keep track of it 
            testOcc = occ -> {
                // One-element arrays let the lambda below write results that the enclosing
                // predicate reads afterwards.
                final boolean[] isectBoundary = new boolean[] { false };
                final OccAgent[] isectOcc = new OccAgent[] { null };
                final double[] nearestOccDistSq = new double[] { Double.POSITIVE_INFINITY };
                
                try {
                    // The callback is invoked for each object the occupant would intersect;
                    // hitting a boundary edge throws CancellationException to abandon the search
                    // early, since no fallback can use that spot.
                    d_kb.testOccLocation(occ, true, true, iobj -> {
                        if (iobj instanceof WingedEdge) {
                            isectBoundary[0] = true;
                            throw new CancellationException();
                        }
                        else {
                            OccAgent iocc = (OccAgent) iobj;
                            double distSq = occ.loc.distance(iocc.getPos());
                            if (distSq < nearestOccDistSq[0]) {
                                isectOcc[0] = iocc;
                                nearestOccDistSq[0] = distSq;
                            }
                        }
                    });
                }
                catch (CancellationException ce) {
                    //  intersected the boundary
                }
                
                // Only spots blocked solely by other occupants are kept as fallbacks, paired with
                // the distance to the nearest blocking occupant.
                if (!isectBoundary[0] && isectOcc[0] != null)
                    attemptedLocs.add(new Pair<>(new Pair<>(occ.loc, toInitOrient(occ.orient)), nearestOccDistSq[0]));
                
                // Passes only when nothing at all was intersected.
                return (!isectBoundary[0] && isectOcc[0] == null);
            };
        }
        
        // Turns an accepted Occupant into a live agent, announces it to the engine, records its
        // name and attaches it to the group being filled.
        final Function<Occupant, OccAgent> addOcc = newOcc -> {
            OccAgent newAgent;
            //  only one at a time!
            synchronized (engine) {
                newAgent = d_kb.createAgent(newOcc, true);
            }
            
            if (newAgent == null)
                return null;
            
            newAgent.init(d_kb, d_kb.getParams());
            engine.agentAdded(newAgent);
            // Registers the name actually used so the generator will not hand it out again.
            d_nameGenerator.registerName(newAgent.getName());

            if (d_groupToRelease != null) {
                //  an initialized group takes the agent right away
                if (d_groupToRelease.isInitialized())
                    d_groupToRelease.joinInstantly(engine.getKB(), newAgent);
                else
                    d_groupToRelease.addOccOnInit(newAgent.getOcc());
            }

            return newAgent;
        };
        
        //  use a preset spawn location if one remains for this occupant
        Pair<Point3d, ICurve> spawnLoc;
        // A null entry in the preset list means this release samples a location like any other.
        if (d_numReleasedOccs < d_spawnLocations.size()) {
            Point3d loc = d_spawnLocations.get(d_numReleasedOccs);
            
            spawnLoc = (loc == null) ? null : new Pair<>(loc, getInitOrient((Vector3d) null, loc));
        }
        else
            spawnLoc = null;
        
        final int maxGenTrials;
        
        if (spawnLoc != null) {
            // A preset location gets a single trial; with flow-rate enforcement its test is
            // disabled so the occupant is placed there even if it overlaps others.
            maxGenTrials = 1;
            if (d_enforceFlowrate)
                testOcc = Predicates.alwaysTrue();
        }
        else
            maxGenTrials = maxTrials;
        
        // The orientation curve is applied first because the emit-at-max-velocity step reads
        // occ.orient; the velocity then points along the facing with magnitude maxVel.
        final Function<ICurve, Consumer<Occupant>> getOccModifier = initOrient -> occ -> {
            if (initOrient != null)
                OccProfileSim.PROP_INIT_ORIENT.applyToOcc.apply(rand, OccProfileSim.PROP_INIT_ORIENT, initOrient, occ, occ.orientSeed, d_kb);
            
            if (d_emitAtMaxVel)
                occ.vel = Util3D.scale(occ.orient, occ.maxVel);
        };
        
        // With no preset, trials 1 to 10 use random locations and trial 11 uses newIdealLoc; a
        // null location means no geometry is available and ends the trials.
        for (int tryLoc = 1; tryLoc <= maxGenTrials; ++tryLoc) {
            final Pair<Point3d, ICurve> loc;
            
            if (spawnLoc != null)
                loc = spawnLoc;
            else if (maxGenTrials > 1 && tryLoc == maxGenTrials)
                loc = newIdealLoc();
            else
                loc = newLoc();
            
            if (loc == null)
                break;

            final Consumer<Occupant> modifyOcc = getOccModifier.apply(loc.v2);
            
            // createOcc applies the modifier and runs testOcc; a null result means the occupant
            // failed its test at this location.
            final Occupant newOcc = d_kb.createOcc(prof, behavior, modifyOcc, occSeed, loc.v1, rand, newName, testOcc);
            if (newOcc != null)
                return addOcc.apply(newOcc);
        }
        
        // Reached only when every trial failed; the recorded spot with the largest distance to its
        // nearest occupant wins, e.g. of 0.2 m and 0.35 m the 0.35 m spot is used, and placement
        // is forced with an always-true test.
        if (!attemptedLocs.isEmpty()) {
            Pair<Point3d, ICurve> bestLoc = attemptedLocs.stream().max((l1, l2) -> Double.compare(l1.v2, l2.v2)).get().v1;

            final Consumer<Occupant> modifyOcc = getOccModifier.apply(bestLoc.v2);
            final Occupant newOcc = d_kb.createOcc(prof, behavior, modifyOcc, occSeed, bestLoc.v1, rand, newName, Predicates.alwaysTrue());
            assert newOcc != null;
            if (newOcc != null)
                return addOcc.apply(newOcc);
        }

        // Null also results when the flow rate is not enforced, since no fallback locations are
        // recorded then.
        return null;
    }

    private boolean isAutoOrient() {
        // An AutoCurve as the configured initial orientation turns on the automatic facing logic
        // used throughout this class.
        return d_initialOrient instanceof AutoCurve;
    }
    
    private double findFinishTime() {
        return d_flowrate.getEndTime(d_kb);
    }
    
    /**
     * Deterministic counterpart of newLoc: doors are sampled at their midpoint parameter, and line
     * segments pick the segment holding the middle of the cumulative length and then that
     * segment's midpoint.
     */
    private Pair<Point3d, ICurve> newIdealLoc() {
        initGeom();
        
        if (d_component != null && d_component.isDoor()) {
            // Exit doors and doors with any dangerous edge get their point pushed off the door
            // line onto the safe side.
            boolean shift = d_component.isExitDoor() || isDangerousDoor(d_component);
            return sampleDoorPoint(0.5, shift);
        }
        else if (d_tris.length > 0)
            return null;
        else if (d_lineSegments.length > 0) {
            Point3d[] ls = sampleLineSeg(0.5);
            assert ls != null;
            return sampleLineSegPoint(0.5, ls[0], ls[1]);
        }
        else
            return null;
    }
    
    /**
     * Chooses a random location: along the door geometry for door components, otherwise an
     * area-weighted triangle and a uniform point in it, or else a length-weighted segment and a
     * uniform parameter along it.
     */
    private Pair<Point3d, ICurve> newLoc() {
        initGeom();

        final Random rand = d_geomRand;

        if (d_component != null && d_component.isDoor()) {
            boolean shift = d_component.isExitDoor() || isDangerousDoor(d_component);
            return sampleDoorPoint(rand.nextDouble(), shift);
        }
        else if (d_tris.length > 0) {
            Point3d[] t = sampleTri(rand.nextDouble());
            assert t != null;
            return samplePointInTri(rand, t);
        }
        else if (d_lineSegments.length > 0) {
            Point3d[] ls = sampleLineSeg(rand.nextDouble());
            assert ls != null;
            return sampleLineSegPoint(rand.nextDouble(), ls[0], ls[1]);
        }
        else
            return null;
    }
    
    /**
     * True if any of the door's edges passes the dangerous-edge filter.
     */
    private static boolean isDangerousDoor(ANode door) {
        for (WingedEdge edge : door.getDoorEdges()) {
            if (EdgeFilters.isDangerous(edge))
                return true;
        }
        
        return false;
    }
    
    /**
     * Both getters return empty arrays until initGeom has built the geometry.
     */
    public GeomChoice[] getTris() {
        return d_tris != null ? d_tris : new GeomChoice[0];
    }
    
    public GeomChoice[] getLineSegments() {
        return d_lineSegments != null ? d_lineSegments : new GeomChoice[0];
    }
    
    public Set<OccProfileSim> getAllProfiles() {
        return getProfiles(true);
    }
    
    /**
     * Without groups and without behavior references the urn's own key set is returned as an
     * unmodifiable view; otherwise a new identity-based set is built in insertion order from the
     * urn, each group type's profile map and, if asked, profiles referenced by the behaviors.
     */
    public Set<OccProfileSim> getProfiles(boolean fromBehaviors) {
        if (d_groupUrn == null && !fromBehaviors)
            return Collections.unmodifiableSet(d_profUrn.getWeights().keySet());

        Set<OccProfileSim> allProfs = new LinkedIdentityHashSet<>(d_profUrn.getWeights().keySet());
        
        if (d_groupUrn != null) {
            //  include the profiles of the group types
            for (OccGroupType groupType : d_groupUrn.getWeights().keySet()) {
                if (groupType.profileMap != null)
                    allProfs.addAll(groupType.profileMap.keySet());
            }
        }
        
        if (fromBehaviors) {
            Set<BehaviorSim> visited = new IdentityHashSet<>();
            for (BehaviorSim behavior : getBehaviors())
                behavior.getReferencedProfiles(visited, allProfs::add);
        }

        return allProfs;
    }
    
    /**
     * Collects half of every width a future occupant shape may have, in both modes of
     * getAllWidths; the set removes equal values, so widths 0.5 and 0.5 yield a single radius
     * 0.25.
     */
    public List<Double> getAllGeomAndOccRadii() {
    
        Set<Double> radii = new LinkedHashSet<>();
        
        getFutureProfileValues(OccProfileSim.PROP_SHAPE, shapeGen -> {
            shapeGen.getAllWidths(true, w -> radii.add(w / 2.0));
            shapeGen.getAllWidths(false, w -> radii.add(w / 2.0));
        });
        
        return new ArrayList<>(radii);
    }
    
    /**
     * Reports the property value of each directly drawn profile, then lets each behavior report
     * values from profiles it may later switch occupants to; the visited set is shared across all
     * behaviors.
     */
    public <T> void getFutureProfileValues(OccProfileSim.IOccProp<T> prop, Consumer<? super T> result) {
        for (OccProfileSim prof : getProfiles(false)) {
            T val = prof.getProp(prop);
            result.accept(val);
        }

        Set<BehaviorSim> visited = new IdentityHashSet<>();
        for (BehaviorSim behavior : getBehaviors())
            behavior.getFutureProfileValues(visited, prop, result);
    }
    
    private double[] findMinMaxGeomRadii() {
        
        // Widths are halved into radii, e.g. a width range of 0.4 to 0.6 becomes radii 0.2 to 0.3.
        return findMinMaxValue(OccProfileSim.PROP_SHAPE, shape -> {
            double[] wr = shape.getWidthRange(true);
            wr[0] *= 0.5;
            wr[1] *= 0.5;
            return wr;
        });
    }

    private double[] findMinMaxVel() {
        return findMinMaxValue(OccProfileSim.PROP_MAXVEL, curve ->
                new double[] {
                        curve.getMin().get(OccProfileSim.SPEED_UNIT),
                        curve.getMax().get(OccProfileSim.SPEED_UNIT) });
    }
    
    private <T> double[] findMinMaxValue(OccProfileSim.IOccProp<T> prop, Function<T, double[]> getRange) {
        // Starts inverted so the first reported range replaces both ends; with no values at all
        // the result stays {MAX_VALUE, -MAX_VALUE}.
        final double[] range = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE };
        
        getFutureProfileValues(prop, val -> {
            double[] r = getRange.apply(val);
            range[0] = Math.min(range[0], r[0]);
            range[1] = Math.max(range[1], r[1]);
        });
        
        return range;
    }
    
    public boolean isFinished(double currentSimTime) {
        // Strictly greater, so the source still updates at exactly its finish time.
        return currentSimTime > d_finishTime;
    }
    
    public double getMinGeomRadius() {
        return d_minGeomRadius;
    }
    
    public double getMaxGeomRadius() {
        return d_maxGeomRadius;
    }
    
    public double getMinVel() {
        return d_velRange[0];
    }
    
    public double getMaxVel() {
        return d_velRange[1];
    }

    /**
     * Gathers the urn's distinct entries into an identity-based set that keeps insertion order.
     */
    private static <T> Set<T> getUnique(IUrn<T> urn) {
        Set<T> unique = new LinkedIdentityHashSet<>();
        urn.getUnique(unique);
        return unique;
    }
    
    public Set<OccProfileSim> getProfiles() {
        return getUnique(d_profUrn);
    }
    
    public Set<BehaviorSim> getBehaviors() {
        return getUnique(d_behaviorUrn);
    }

    public double getFinishTime() {
        return d_finishTime;
    }
    
    public IOccSourceFlowrate getFlowrate() {
        return d_flowrate;
    }
    
    public List<Point3d> getSpawnLocations() {
        return d_spawnLocations;
    }
    
    public boolean isFlowing() {
        return d_flowrate.isFlowing(d_kb);
    }
    
    /**
     * Places the point at parameter t along p1 to p2, e.g. t = 0.5 gives the midpoint, and passes
     * the segment direction so an auto orientation faces across it.
     */
    private Pair<Point3d, ICurve> sampleLineSegPoint(double t, Point3d p1, Point3d p2) {
        Point3d loc = Util3D.linesegPoint(p1, p2, t);
        
        //  orientation hint from the segment's normal
        return new Pair<>(loc, getInitOrient(Util3D.vector(p1, p2), loc));
    }
    
    /** if not autoOrient, returns d_initialOrient; otherwise, returns
        an orientation normal to hintEdge if it is not null (aligned with the
        auto orientation when known), the auto orientation, or a uniformly random one
    */
    private ICurve getInitOrient(WingedEdge hintEdge, Point3d loc) {
        return getInitOrient(hintEdge != null ? Util3D.vector(hintEdge.p1(), hintEdge.p2()) : null, loc);
    }
    
    /**
     * With an auto orientation but none computed yet, a hint edge yields its normal and no hint
     * yields a uniform angle in [0, 2π) radians; once computed, the edge normal is flipped onto
     * the same side as the auto orientation, or the auto orientation itself is used.
     */
    private ICurve getInitOrient(Vector3d hintEdgeDir, Point3d loc) {
        if (!isAutoOrient())
            return d_initialOrient;

        if (d_autoOrient == null) {
            if (hintEdgeDir != null) {
                Vector3d doorNormal = getEdgeNormal(hintEdgeDir);
                return toInitOrient(doorNormal);
            }
            else
                return new UniformCurve(new UnitDouble(0.0, SI.RADIAN), new UnitDouble(2.0 * Math.PI, SI.RADIAN));
        }
        else {
            if (hintEdgeDir != null) {
                Vector3d doorNormal = getEdgeNormal(hintEdgeDir);

                // A normal exactly perpendicular to the auto orientation gives a zero sign and is
                // left as it is.
                double sign = Math.signum(doorNormal.dot(d_autoOrient));
                if (sign != 0.0)
                    doorNormal.scale(sign);
                
                return toInitOrient(doorNormal);
            }
            else
                return toInitOrient(d_autoOrient);
        }
    }
    
    /**
     * Drops the vertical component on a copy, so the caller's vector is not changed, and turns the
     * heading into a fixed angle measured from +X about the +Z axis.
     */
    private ICurve toInitOrient(Vector3d dir) {
        if (dir.z != 0.0) {
            dir = new Vector3d(dir);
            dir.z = 0.0;
        }
        
        double angle = Util3D.angle(GeomConstants.VEC3D_XPOS, dir, GeomConstants.VEC3D_ZPOS);
        return new ConstantCurve(new UnitDouble(angle, SI.RADIAN));
    }
    
    private static Vector3d getDoorNormal(WingedEdge doorEdge) {
        Point3d p1 = doorEdge.p1();
        Point3d p2 = doorEdge.p2();
        Vector3d v = Util3D.vector(p1, p2);
        return getEdgeNormal(v);
    }
    
    private static Vector3d getEdgeNormal(Vector3d edgeDir) {
        // Rotates the horizontal part a quarter turn counterclockwise, e.g. edge direction (1,0,0)
        // gives (0,1,0), keeps z and scales the result to unit length.
        Vector3d perp = new Vector3d(-edgeDir.y, edgeDir.x, edgeDir.z);
        perp.normalize();
        return perp;
    }
    
    /**
     * @param shift if true, the point on the door is moved 0.1 m perpendicular
     * to the door edge onto its safe side (for exit doors, opposite the exit
     * direction), and with auto orientation the occupant faces along that offset.
     * If false, the point on the door is used as is.
     */
    private Pair<Point3d, ICurve> sampleDoorPoint(double edget, boolean shift) {
        DoorGeom dg = d_component.getDoorGeom();
        assert dg != null;
        
        // v1 is the index of the door edge the parameter falls on, v2 the point on it.
        Pair<Integer, Point3d> sampledPt = dg.get(edget);
        Point3d loc = sampledPt.v2;
        
        if (!shift) {
            return new Pair<>(loc, getInitOrient(dg.edges.get(sampledPt.v1), loc));
        }
        
        WingedEdge doorEdge = dg.edges.get(sampledPt.v1);
        Vector3d perp = getDoorNormal(doorEdge);
        perp.scale(0.1);
        
        Point3d shiftedP = new Point3d(loc);
        shiftedP.add(perp);
        
        // The side of the shifted point selects which of the edge's two triangles the 0.1 m offset
        // landed in.
        double side = doorEdge.whichSide(shiftedP, 0.0);
        Tri t = (side > 0.0) ? doorEdge.t1 : doorEdge.t2;
        
        final Optional<DoorDir> safeDir;
        // Exit doors use the side opposite their exit direction; other doors use the edge's safe
        // direction if it has one.
        if (!d_component.isExitDoor())
            safeDir = doorEdge.getSafeDir();
        else
            safeDir = Optional.of(doorEdge.getExitDir().opposite());
        
        // With no known safe direction the first offset is kept.
        final boolean wrongSide = safeDir
                                    .map(dir -> t != doorEdge.getDestTri(dir))
                                    .orElse(false);
        
        if (wrongSide) {
            shiftedP = new Point3d(loc);
            perp.scale(-1.0);
            shiftedP.add(perp);
        }
        
        final ICurve orient;
        
        if (!isAutoOrient())
            orient = d_initialOrient;
        else
            orient = toInitOrient(perp);
        
        return new Pair<>(shiftedP, orient);
    }
    
    /**
     * Triangles are built first; line segments are built only when there are no triangles,
     * otherwise they are set to empty so later calls skip this work.
     */
    private void initGeom() {
        initTris();
        if (d_lineSegments == null) {
            if (d_tris.length == 0)
                initLineSegments();
            else
                d_lineSegments = new GeomChoice[0];
        }
    }
    
    private static boolean isArea(AABox box) {
        // A box counts as an area only if both its width and depth exceed 1.0e-6; a box flat in
        // either of those has no area to spawn on and is treated as a line.
        return !theUtil.eq0(box.getWidth(), 1.0e-6) && !theUtil.eq0(box.getDepth(), 1.0e-6); 
    }
    
    private void initTris() {
        if (d_tris != null)
            return;

        // Doors and flat regions are line sources, so they get no triangles.
        if ((d_component != null && d_component.isDoor()) ||
            (d_component == null && !isArea(d_bounds)))
        {
            d_tris = new GeomChoice[0];
            return;
        }

        if (d_component != null) {
            d_tris = new GeomChoice[d_component.getMesh().size()];
            int ix = 0;
            for (Tri t : d_component.getMesh())
                d_tris[ix++] = new GeomChoice(t);
        }
        else
            d_tris = theUtil.toArray(getRegionTris(d_kb, d_bounds), GeomChoice.class);

        if (d_tris.length == 0)
            d_kb.getParams().err.printf("[b9a8f] Could not generate triangles for occupant source%n");
        // Converts the raw areas into cumulative fractions that sampleGeom searches.
        finalizeChoices(d_tris);
    }
    
    private void initLineSegments() {
        if (d_lineSegments != null)
            return;

        // Mirrors initTris: only doors and flat regions get line segments.
        if ((d_component != null && !d_component.isDoor()) ||
            (d_component == null && isArea(d_bounds)))
        {
            d_lineSegments = new GeomChoice[0];
            return;
        }

        if (d_component != null) {
            d_lineSegments = new GeomChoice[d_component.getDoorEdges().size()];
            int ix = 0;
            for (WingedEdge edge : d_component.getDoorEdges())
                d_lineSegments[ix++] = new GeomChoice(edge);
        }
        else
            d_lineSegments = theUtil.toArray(getRegionLineSegments(d_kb, d_bounds), GeomChoice.class);

        if (d_lineSegments.length == 0)
            d_kb.getParams().err.printf("[a83f4] Could not generate line segments for occupant source%n");
        finalizeChoices(d_lineSegments);
    }
    
    /**
     * Rewrites each raw weight as a running fraction of the total, e.g. weights 2, 1, 1 become
     * 0.5, 0.75, 1.0, leaving the array sorted for binary search.
     */
    private static void finalizeChoices(GeomChoice[] choices) {
        double totSize = 0.0;
        for (GeomChoice tc : choices)
            totSize += tc.size;

        double its = 1.0 / totSize;
        double size = 0.0;

        for (GeomChoice tc : choices) {
            size += tc.size * its;
            tc.size = size;
        }
    }
    
    //  picks a triangle weighted by area, or null if there are none;
    //  rand is a value in [0, 1)
    private Point3d[] sampleTri(double rand) {
        return sampleGeom(rand, d_tris);
    }
    
    private Point3d[] sampleLineSeg(double rand) {
        return sampleGeom(rand, d_lineSegments);
    }
    
    /**
     * Finds the first choice whose cumulative fraction is at least rand, e.g. with 0.5, 0.75, 1.0
     * a value of 0.6 misses and its insertion point 1 selects the second choice, while exactly 0.5
     * hits index 0.
     */
    private static Point3d[] sampleGeom(double rand, GeomChoice[] choices) {
        if (choices.length == 0)
            return null;

        // A probe carrying only the value to search for; its geometry is never read.
        GeomChoice finder = new GeomChoice(rand, new Point3d[0]);

        int ix = Arrays.binarySearch(choices, finder);
        if (ix < 0)
            ix = -1 - ix;

        return choices[ix].geom;
    }
    
    private Pair<Point3d, ICurve> samplePointInTri(Random rand, Point3d[] tri) {
        Point3d loc = new Point3d();
        
        double r1 = rand.nextDouble();
        double r2 = rand.nextDouble();
        
        // The square root of r1 makes the point uniform over the triangle's area rather than
        // clustered at a vertex; e.g. r1 = 0.25, r2 = 0.5 gives weights 0.5, 0.25, 0.25.
        double c1 = 1.0 - Math.sqrt(r1);
        double c2 = Math.sqrt(r1) * (1.0 - r2);
        double c3 = Math.sqrt(r1) * r2;
        
        double x = c1 * tri[0].x + c2 * tri[1].x + c3 * tri[2].x;
        double y = c1 * tri[0].y + c2 * tri[1].y + c3 * tri[2].y;
        double z = c1 * tri[0].z + c2 * tri[1].z + c3 * tri[2].z;
        
        loc.set(x, y, z);
        return new Pair<>(loc, getInitOrient((Vector3d) null, loc));
    }

    /** Intersects an AABox with some triangles, passing the resulting faces
     * of the triangles that lie inside the box to result.
     */
    private static void isectAABoxTris(final AABox bounds, List<Tri> tris, Consumer<Face> result) {
        // The box faces are tagged with this group id so they can be told apart from the
        // triangles, which are added under group 0.
        final int[] boxid = new int[] { 10463731 };
        try {
            Model model = new Model();

            boolean added = false;
            for (Tri tri : tris)
                added |= model.addPolygonFace(0,
                                                     new Plane3d(tri.plane.x, tri.plane.y, tri.plane.z, tri.plane.w),
                                                     new Point3d[] { tri.v[0].p, tri.v[1].p, tri.v[2].p });

            // Nothing to clip if no triangle could be added; a box face that cannot be added also
            // stops the clipping with nothing passed on.
            if (!added)
                return;

            for (Point3d[] face : bounds.getFaces()) {
                Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(face), true);
                if (plane == null || !model.addPolygonFace(plane, new Point3d[][] { face }, boxid, Collections.nCopies(4, boxid), Collections.emptyList()))
                    return;
            }

            // A face of group 0 is kept only if a point found inside it lies in the box, which
            // drops the pieces cut away outside.
            for (Face eface : model.getFaces(0)) {
                Point3d tp = model.findPointInFace(eface);
                if (tp == null || !bounds.contains(tp, 1.0e-6))
                    continue;
                
                result.accept(eface);
            }
        }
        catch (CancellationException ce) {
            throw ce;
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /** Passes the edges on the box faces where they cut the triangle to result.
     */
    private static void isectAABoxFacesTri(final AABox bounds, final Tri tri, Consumer<Edge> result) {
        // Same tagging scheme as isectAABoxTris, but here the output is edges rather than faces.
        final int[] boxid = new int[] { 10463731 };
        try {
            Model model = new Model();

            if (!model.addPolygonFace(0,
                                        new Plane3d(tri.plane.x, tri.plane.y, tri.plane.z, tri.plane.w),
                                        new Point3d[] { tri.v[0].p, tri.v[1].p, tri.v[2].p }))
            {
                return;
            }

            boolean anyAdded = false;
            for (Point3d[] face : bounds.getFaces()) {
                Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(face), true);
                anyAdded |= plane != null && model.addPolygonFace(plane, new Point3d[][] { face }, boxid, Collections.nCopies(4, boxid), Collections.emptyList());
            }

            if (!anyAdded)
                return;
            
            // Accepts edges that also belong to a group other than the box, i.e. edges where a box
            // face meets the triangle.
            final IntPredicate gtest = g -> g != boxid[0];
            
            for (Edge edge : model.getEdges(boxid[0])) {
                if (NmtUtil.testGroups(edge.groups, gtest))
                    result.accept(edge);
            }
        }
        catch (CancellationException ce) {
            throw ce;
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    //  meshed triangles on elevators do not count towards spawn surfaces
    private static final Predicate<Tri> TRI_FILTER = (t -> t.node.getElevatorLevel() == null);
    
    private static List<GeomChoice> getRegionTris(KB kb, AABox region) {
        //  skip invalid regions
        if (!region.isValid())
            return Collections.emptyList();
        
        // Finds the mesh triangles touching the region within 1.0e-6, skipping triangles on
        // elevators.
        List<Tri> tris = kb.getMesh().findTris((ITest) new AABoxTest(region, 1.0e-6), TRI_FILTER);
        
        Map<Point3d, Integer> pmap = new LinkedHashMap<>();
        List<Integer> resultTris = new ArrayList<>();
        
        List<Face> faces = new ArrayList<>();
        isectAABoxTris(region, tris, faces::add);
        
        for (Face face : faces) {
            try {
                // All faces share one point map, so a vertex common to two faces gets one index;
                // resultTris receives those indices three per triangle, e.g. [0,1,2,0,2,3] for a
                // square split in two.
                if (!face.triangulate(Face.NO_REFINEMENT, pmap, resultTris))
                    LOGGER.log(Level.SEVERE, "[0xab98f] Couldn't triangulate part of occ source region");
            }
            catch (Throwable t) {
                TeciLogging.log(LOGGER, t);
            }
        }
        
        List<Point3d> points = new ArrayList<>(pmap.keySet());
        
        List<GeomChoice> result = new ArrayList<>();
        // m advances inside the inner loop, three indices per triangle, and each triangle is
        // weighted by its area.
        for (int m = 0; m < resultTris.size();) {
            Point3d[] t = new Point3d[3];
            for (int n = 0; n < 3; ++n)
                t[n] = points.get(resultTris.get(m++));
            
            double area = Util3D.simplePolygonArea(Arrays.asList(t));
            result.add(new GeomChoice(area, t));
        }
        
        return result;
    }
    
    private static List<GeomChoice> getRegionLineSegments(KB kb, AABox region) {
        //  skip invalid regions
        if (!region.isValid())
            return Collections.emptyList();
        
        // Same triangle query as getRegionTris; each triangle is cut by the box faces separately.
        List<Tri> tris = kb.getMesh().findTris((ITest) new AABoxTest(region, 1.0e-6), TRI_FILTER);

        List<GeomChoice> resultEdges = new ArrayList<>();
        
        for (Tri tri : tris) {
            List<Edge> edges = new ArrayList<>();
            isectAABoxFacesTri(region, tri, edges::add);
            
            for (Edge edge : edges)
                resultEdges.add(new GeomChoice(edge.v1.loc.distance(edge.v2.loc), edge.v1.loc, edge.v2.loc));
        }
        
        return resultEdges;
    }

    /** Not progressing while the last release step could place nobody. */
    public IProgressNote getProgress(KB kb) {
        // A finished source never reports itself as holding the simulation up.
        if (isFinished(kb.getCurrentSimTime()))
            return IProgressNote.PROGRESSING;
        
        return d_stuck ? IProgressNote.NOT_PROGRESSING : IProgressNote.PROGRESSING;
    }
    
    public ANode getComponent() {
        return d_component;
    }
    
    //  A weighted piece of geometry that a spawned occ may be placed on.
    public static class GeomChoice implements Serializable, Comparable<GeomChoice> {
        static final long serialVersionUID = 1L;

        //  the geometrical definition: line segment or triangle
        public final Point3d[] geom;

        //  weight; cumulative fraction after finalizeChoices
        public double size;

        public GeomChoice(Tri t) {
            this(t.getArea(), t.v[0].p, t.v[1].p, t.v[2].p);
        }
        
        public GeomChoice(WingedEdge door) {
            // Uses the edge's base node positions and weights the segment by their distance.
            this(door.base.n1.p.distance(door.base.n2.p), door.base.n1.p, door.base.n2.p);
        }
        
        public GeomChoice(double area, Point3d... geom) {
        	this.geom = geom;
        	this.size = area;
        }
        
        @Override
        public int compareTo(GeomChoice o) {
            // Orders by size alone, which is what sampleGeom's binary search relies on.
            return Double.compare(this.size, o.size);
        }
    }

    public IUrn<OccProfileSim> getProfileUrn() {
        return d_profUrn;
    }
    
    public IUrn<BehaviorSim> getBehaviorUrn() {
        return d_behaviorUrn;
    }
    
    public boolean isEnforceFlowrate() {
        return d_enforceFlowrate;
    }
    
    public IUrn<OccGroupType> getGroupUrn() {
        return d_groupUrn;
    }
    
    public ICurve getInitialOrient() {
        return d_initialOrient;
    }
    
    public boolean getEmitAtMaxVel() {
        return d_emitAtMaxVel;
    }
    
    public long getSeed() {
        return d_seed;
    }
}
