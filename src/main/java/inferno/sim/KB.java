/*
 * Holds the shared simulation state that occupant agents query during a run: the mesh and its
 * nodes, doors and stairs, occupants and their agents, attractors, tags, blockages, queues,
 * obscurations, cameras and a time-ordered event map. The constructor builds empty containers and
 * one Tag per PredefTag. Data is then added through the add and register methods, and init must
 * run before stepping, because it creates agents and derives areas, tri flags, blockage lists,
 * queuing doors and tag sets. Each step, callers advance time with setCurrentSimTime, which
 * reseeds time-based randomness and drops the cached maximum velocity, then call update methods
 * such as updateDynamicAttractors, updateDoors, updateBaseQueues and updateTrimmedMeshes. Lookups
 * for blockages by name, animated nodes and obscurations by id are transient caches built on first
 * use; custom serialization writes node and agent self-reference data after the default fields.
 */
package inferno.sim;

import common.data.EscalatorPreference;

import inferno.data2.ANode;
import inferno.data2.AnimatedGeom;
import inferno.data2.AppearanceMod;
import inferno.data2.AttractorLocator;
import inferno.data2.AttractorSim;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.IAgentBodyShape;
import inferno.data2.IOccDbgProps;
import inferno.data2.IProps;
import inferno.data2.MeasurementRegion;
import inferno.data2.Mesh;
import inferno.data2.NullProps;
import inferno.data2.Obscuration;
import inferno.data2.OccLocator;
import inferno.data2.OccTarget;
import inferno.data2.OccTargets;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.PredefTag;
import inferno.data2.QBaseQueue;
import inferno.data2.QMetaQueue;
import inferno.data2.SlopeSpeed;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.ControlledOccGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.value.ConstFunction1d;
import inferno.data2.value.IFunction1d;
import inferno.elevator.ElevatorModel;
import inferno.geom.Inter;
import inferno.io.fdsout.DataFinder;
import inferno.io.fdsout.DataFinderSmvPlot3d;
import inferno.io.fdsout.DataInquisitor;
import inferno.io.fdsout.KbLink;
import inferno.sim.occsource.OccSource;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathChange;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.Cleaner;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.util.MerlinUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.mtproc.MTListProcessorPool;
import thunderheadeng.util.theUtil;

/**
 * The KB acts as the repository for all occupants to access information about the environment and other
 * occupants.
 */

@SuppressWarnings({ "serial" })
public class KB implements Serializable {

	static final long serialVersionUID = 1L;
	
	// Each flag is true when the named JVM system property exists at all, whatever its value, and
	// is read once when the class loads.
	public static final boolean DEBUG_PATHS = System.getProperty( "DEBUG_PATHS" )!=null,
			DEBUG_STEERING = System.getProperty( "DEBUG_STEERING" )!=null;
	
	private static final Logger LOGGER = Logger.getLogger(KB.class.getName());


        // KB should be this exclusive so I don't mix this with others by accident.
        private static final KbExclusive I_AM_KB = new KbExclusive();
	
	// Fixed seed, so the shuffle order used by updateDoors repeats from run to run of the same
	// model; unlike d_timeSeed it does not change when sim time changes.
	private Random Q_SHUFFLER = new Random( 1000 );
	
	// config/program settings
	private final Param d_param;
	
	// estimate details
	
	private Estimate d_pathEstimates;
	
	// various key components of sim
	
	private final List<ANode> d_nodes;
        // Nodes that have stair data, filled by registerStair; isValid requires every stair node
        // in d_nodes to appear here.
        private final List<ANode> d_stairNodes;
	// Door nodes in registration order; registerDoor adds each node's door queue to d_doors at the
	// same time.
	private final List<ANode> d_doorNodes;
        private final List<DoorQueue> d_doors;
        // Door nodes whose queues updateDoors steps; filled once in init according to the
        // simulation mode.
        private final Set<ANode> d_queuingDoors;
	private final List<Occupant> d_occs;
	private final List<OccAgent> d_agents;
	// Agents keyed by id in insertion order; pruneFinishedAgents leaves finished agents here, and
	// only invalidateAgents drops entries, so completion queries can still reach agents that are
	// gone from d_agents.
	private final Map<Integer,OccAgent> d_allAgentsEver;
	// Spatial index of agents refreshed by updateOccFinder; while it is empty, the search methods
	// fall back to scanning the active agents one by one.
	private final OccLocator d_occFinder;
	private final ElevatorModel d_elevatorModel;
        
        private final List<Blockage> d_blockages;
	private final List<QBaseQueue> d_baseQueues;
	private final List<QMetaQueue> d_metaQueues;
	
	// obscurations:
	
	private final List<Obscuration> d_obscurations;
	// One set bit per obscuration id ever added; getNextObscurationId returns the lowest clear
	// bit, and removeObscuration leaves the bit set, so an id is not handed out again.
	private final BitSet d_obscurationIds;
	
	// appearance mods:
	
	private final List<AppearanceMod> d_appearanceMods;
	// getNextAppearanceModId returns the lowest clear bit here; removeAppearanceMod leaves the bit
	// set, so a removed mod's id is not issued again.
	private final BitSet d_appModIds; // unique ids for appearancemods. BYOB - Bring Your Own Bitset
	
	// cameras:
	
	private final List<Camera> d_cameras;
	private final List<CameraAgent> d_camAgents;
	// Keyed by the geometry's results id; adding a second geometry with the same id replaces the
	// first.
	private final Map<Long,AnimatedGeom> d_animGeoms;
	
	// miscellaneous
	
	private final CycleBreaker d_cycleBreaker;
	private final List<MeasurementRegion> d_densityRegions;
	
        // special tags
	private final Map<PredefTag,Tag> d_predefTags;
	// Every tag in the run, beginning with one per PredefTag made in the constructor;
	// getTags(Occupant) and replaceClearableTags scan this list in order.
	private final List<Tag> d_tags;
	// Filled in init from each node's occupant tags.
	private final Set<Tag> d_nodeTags;
	// Filled in init from the tag references of every goal in each attractor's flattened behavior.
	private final Set<Tag> d_attractorTags;
	
	// assigned occupant ids:
	private final BitSet d_occIds = new BitSet();
	
	// Name-to-blockages map built on first use; addBlockage sets it to null so it is rebuilt, and
	// being transient it is rebuilt after deserialization.
	private transient Map<String,List<Blockage>> d_blockageNameCache;
	// Animation id to node map, built once from d_nodes on the first getAnimatedNode call.
	private transient Map<Integer,ANode> d_animatedNodesCache = null;
	// Id to obscuration map, built on the first getObscuration call and afterwards kept in step by
	// addObscuration and removeObscuration.
	private transient Map<Integer,Obscuration> d_obscurationIdCache = null;
	
	// the next id to be assigned to an AttractorSim
	private int d_nextAttracorId = 0;
	// Root attractors keep their own results id; addAttractor derives a new one only for non-root
	// attractors.
	private final List<AttractorSim> d_rootAttractors;
	private final AttractorLocator d_attractorSearch;
	// Attractors with GLOBAL awareness, offered to every occupant by findPotentialAttractors.
	private final LinkedIdentityHashSet<AttractorSim> d_globalAttractors;
	// Attractors whose location follows their creator; updateDynamicAttractors moves each of them
	// every call.
	private final LinkedIdentityHashSet<AttractorSim> d_trackingAttractors;
	// Every attractor added and not yet destroyed; membership here is what isAttractorActive
	// reports.
	private final LinkedIdentityHashSet<AttractorSim> d_allAttractors;
	// Concurrent sets sorted by creation order, so attractors can be queued from several threads
	// yet are applied in a repeatable order by updateDynamicAttractors.
	private final ConcurrentSkipListSet<AttractorSim> d_queuedCreateAttractors;
	private final ConcurrentSkipListSet<AttractorSim> d_queuedDestroyAttractors;
	private final OccTargets d_occTargets;
	
	// Fixed-seed generator; each change of sim time draws the next d_timeSeed from it, so
	// time-based random streams repeat between runs of the same model.
	private final Random d_timeSeedGen = new Random( 193004876870296L );
	private long d_timeSeed = d_timeSeedGen.nextLong();
	
	// Transient; readObject creates a new pool when deserialization leaves this null.
	private transient MTListProcessorPool d_threadPool;

	// some miscellaneous data:
	
	private final List<Object> d_meta; 	// a store-all for arbitrary meta data
	
	// props
	
	private transient IProps d_dbgProps;
	
	// current time, dt used for occupant movements, if applicable
	private double d_simTime, d_dt;
	
	// lazily updated maximum in-use velocity
	private double d_maxInUseVel = Double.NaN;
	// Caches whether any tri is impeding; markTriSpeedModifierDirty clears it so hasImpedingTris
	// recomputes.
	private final CachedValue<Boolean> d_hasSpeedLimitedTris = new CachedValue<>();
	// Underlying edges waiting to be reshrunk; writers lock on the set itself, and
	// updateTrimmedMeshes consumes and clears it.
	private final Set<WingedEdge> d_dirtyShrinkEdges = new LinkedIdentityHashSet<>(); // underlying edges
	
	// Gravity along negative z at 9.8 per second squared.
	private final Vector3d d_gravityAccel;
	private Mesh d_geomMesh;
	
	// really a map
	private final NavigableMap<Double,EngineOp> d_events;
	
	// other stuff
	
	private final OccStats d_occStats;
	private boolean d_forceIdle;
	private KbLink d_fdsOutputData;
	private OccEnvData d_occEnvData;
        private List<AssistedEvacTeam> d_assistedEvacuationData;
        private List<OccGroup> d_occupantGroups;
	private List<OccGroupType> d_occupantGroupTypes;
        private List<OccSource> d_occSources;
        private Map<SlopeSpeed, SlopeSpeed> d_slopeSpeedMap;
        // Smallest positive projected body area over current agents and source profiles, set in
        // init; stays positive infinity when no shape has a positive area.
        private double d_minOccArea;
	
        // Created on first use by getGroupExecutorWorker and shut down by a Cleaner when this KB
        // becomes unreachable.
        private transient ExecutorService d_movementGroupExecutor;
        
	// scripts:
	
	private List<String> d_scripts;
	
	// Maps each susceptibility function to itself so that equal functions share one instance; see
	// cacheAttractorSusceptibility.
	private final Map<Function<AttractorSim, Double>, Function<AttractorSim, Double>> d_cachedAttractorSuscp;
	
	// One profile instance shared by every controlled occupant that addControlledAgent makes.
	private static final OccProfileSim s_controlledProfile = new OccProfileSim();
	
        public KB( Param param ) {
                d_param = param;
                // A Vector, so single add and get calls on the node list are synchronized.
                d_nodes = new Vector<ANode>();
                d_occs = new ArrayList<Occupant>();
                d_agents = new ArrayList<>();
                d_allAgentsEver = new LinkedHashMap<>();
                d_occFinder = new OccLocator();
                d_gravityAccel = new javax.vecmath.Vector3d( 0.0, 0.0, -9.8 );
                
                d_doors = new ArrayList<>();
                d_doorNodes = new ArrayList<ANode>();
                d_stairNodes = new ArrayList<ANode>();
                d_dbgProps = new NullProps();
                // The estimate keeps a reference to this KB, which is why it is made here rather
                // than passed in.
                d_pathEstimates = new Estimate( this );
                
                d_elevatorModel = new ElevatorModel();
                
                d_blockages = new ArrayList<>();
                d_baseQueues = new ArrayList<QBaseQueue>();
                d_metaQueues = new ArrayList<>();
                
                d_obscurations = new ArrayList<>();
                d_obscurationIds = new BitSet();
                
                d_appearanceMods = new ArrayList<>();
                d_appModIds = new BitSet();
                
                d_cameras = new ArrayList<Camera>();
                d_animGeoms = new LinkedHashMap<>();
                d_camAgents = new ArrayList<>();
                
                d_cycleBreaker = new CycleBreaker();
                d_densityRegions = new ArrayList<>();
                
                d_events = new TreeMap<>();
                
                d_occStats = new OccStats();
                
                d_queuingDoors = new LinkedIdentityHashSet<ANode>();
                d_forceIdle = false;
                
                d_meta = new ArrayList<>();
                
                d_fdsOutputData = null;
                d_occEnvData = new OccEnvData();
                d_occSources = new ArrayList<>();
                
                d_predefTags = new HashMap<>();
                
                d_attractorSearch = new AttractorLocator();
                d_globalAttractors = new LinkedIdentityHashSet<>();
                d_trackingAttractors = new LinkedIdentityHashSet<>();
                d_rootAttractors = new ArrayList<>();
                d_allAttractors = new LinkedIdentityHashSet<>();
                // The comparator is cast to an intersection with Serializable so the set can be
                // serialized along with the KB.
                d_queuedCreateAttractors = new ConcurrentSkipListSet<>( (Comparator<AttractorSim> & Serializable) AttractorSim::compareCreateOrder );
                d_queuedDestroyAttractors = new ConcurrentSkipListSet<>( (Comparator<AttractorSim> & Serializable) AttractorSim::compareCreateOrder );
                
                d_occTargets = new OccTargets();
                
                d_tags = new ArrayList<>();
                
                // The step size starts from the parameter value; setDt may change it later.
                d_dt = d_param.dt_init;

                // Each predefined tag is stored both in the lookup map and in the general tag
                // list, so getTags and the completion queries see it.
                for( PredefTag predef : PredefTag.values() ) {
                        Tag tag = predef.newTag.get();
                        d_predefTags.put( predef, tag );
                        d_tags.add( tag );
                }
                d_nodeTags = new LinkedIdentityHashSet<>();
                d_attractorTags = new LinkedIdentityHashSet<>();
                
                d_cachedAttractorSuscp = new HashMap<>();

                // Seeded with the two known slope-speed functions, each mapped to itself.
                d_slopeSpeedMap = new HashMap<SlopeSpeed, SlopeSpeed>();
                d_slopeSpeedMap.put(KnownFuncs.SFPE_STAIR_SPEED, KnownFuncs.SFPE_STAIR_SPEED);
                d_slopeSpeedMap.put(KnownFuncs.SFPE_RAMP_SPEED, KnownFuncs.SFPE_RAMP_SPEED);
            
                d_threadPool = new MTListProcessorPool();
                d_scripts = new ArrayList<>();
	}
	
	// After the default fields, each node and then each agent writes its self-reference data;
	// readObject reads it back in the same order, which works because defaultReadObject restores
	// both lists first.
	private void writeObject( ObjectOutputStream out ) throws IOException {
	    out.defaultWriteObject();
	    
	    for( ANode n : d_nodes )
        n.writeSelfRefData( out );
	    for( OccAgent agent : d_agents )
            agent.writeSelfRefData( out );
    }
    
    // Transient state is restored here: a new thread pool when none exists and NullProps, so
    // debugging is off after loading; the lazy caches stay null and rebuild on first use.
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        
        for( ANode n : d_nodes )
            n.readSelfRefData( in );
        for( OccAgent agent : d_agents )
            agent.readSelfRefData( in );
        
        if( d_threadPool==null )
            d_threadPool = new MTListProcessorPool();
        d_dbgProps = new NullProps();
    }
    
    // Releases the FDS data link when present and stops the thread pool's threads.
    public void cleanup() {
        if (d_fdsOutputData != null) {
            d_fdsOutputData.cleanup();
        }
        getThreadPool().stopAndClearThreads();
    }

	public SimulationMode getSimMode() {
		// Reactive steering selects STEERING; otherwise the SFPE flow model is used.
		return d_param.reactive_steering ? SimulationMode.STEERING : SimulationMode.SFPE;
	}

	public List<Tag> getTags() {
		return d_tags;
	}

	public void addTags( Collection<Tag> tags ) {
		d_tags.addAll(tags);
	}

	public Tag getPredefTag( PredefTag ptag ) {
		return d_predefTags.get( ptag );
	}

	public Collection<Tag> getCompletionTags() {
		// Keeps only the predefined tags whose PredefTag marks them as completion tags.
		return d_predefTags.entrySet().stream()
				.filter( (Map.Entry<PredefTag,Tag> entry)->entry.getKey().isCompleted )
				.map( Map.Entry::getValue )
				.collect( Collectors.toList() );
	}
	
	public Set<Tag> getNodeOccTags() {
		return d_nodeTags;
	}
	
	public Set<Tag> getAttractorOccTags() {
		return d_attractorTags;
	}

	public void tag( PredefTag ptag, OccAgent occ ) {
		tag( ptag, occ.getOcc() );
	}

	public void tag( PredefTag ptag, Occupant occ ) {
		getPredefTag( ptag ).tag( getCurrentSimTime(), occ );
	}
	
	@SuppressWarnings("PMD.ConfusingTernary")
	public void replaceClearableTags( Occupant occ, Set<Tag> tags ) {
		List<Tag> addTags = new ArrayList<>();
		List<Tag> removeTags = new ArrayList<>();
		
		for( Tag tag : getTags() ) {
			boolean shouldTag = tags.contains( tag );
			if( tag.isTagged( occ )==shouldTag )
				continue;
			if( shouldTag )
				addTags.add( tag );
			else if( tag.options.contains( Tag.Options.CLEARABLE ) )
				removeTags.add( tag );
		}
		
		double t = getCurrentSimTime();
		addTags.forEach( tag->tag.tag(t,occ) );
		removeTags.forEach( tag->tag.untag(t,occ) );
	}

	public Set<Tag> getTags( Occupant occ ) {
		// Returns an identity set that keeps the order of the tag list.
		return getTags().stream()
				.filter( (Tag t)->t.isTagged(occ) )
				.collect( Collectors.toCollection( LinkedIdentityHashSet::new ) );
	}

	/**
	 * Helper method to automatically collect all occupants that have a completion tag specified.
	 * @return A list of all the occupant agents and their completion times.
	 */
	public List<Pair<OccAgent,Double>> getCompletedOccs() {
		// An agent counts as completed when any completion tag has a finite last-tagged time; the
		// earliest such time is paired with it, and agents with only infinite times are dropped.
		Collection<Tag> complTags = getCompletionTags();
		return getAllAgentsEver().stream()
				.map( (OccAgent oa)->{
					// Finished agents are included because getAllAgentsEver still holds them after
					// pruning.
					double completionTime = getTagTime( oa, complTags );
					return new Pair<>( oa, completionTime );
				})
				.filter( (Pair<OccAgent, Double> p) -> Double.isFinite( p.v2 ) )
				.collect( Collectors.toList() );
	}
	
	public double getTagTime( OccAgent agent, Collection<Tag> tags ) {
		// Earliest finite last-tagged time among the given tags, or positive infinity when none is
		// finite. Example: times 12.0 and infinity give 12.0; an empty collection gives infinity.
		return tags.stream()
                .mapToDouble( (Tag t)->t.getInfo(agent).tLastTagged )
                .filter( Double::isFinite )
                .min()
                .orElse( Double.POSITIVE_INFINITY );
	}
	
	public List<OccTarget> getAllOccTargets() {
		return d_occTargets.getAll();
	}
	
	public OccTargets getOccTargets() {
		return d_occTargets;
	}
	
	// XORs each influence into the current time seed and takes the first long of a Random seeded
	// with that value; the same inputs in the same time step give the same id, and a new time step
	// gives a different one.
	private long generateNewResultsId( long... influences ) {
		long seed = d_timeSeed;
		for( long l : influences )
			seed ^= l;
		return new Random( seed ).nextLong();
	}
	
	// Maps a small int to a pseudo-random long so it can be XOR-mixed into a seed alongside other
	// values.
	private long rl( int i ) {
		return new Random( i ).nextLong();
	}

	public void addAttractor( AttractorSim attractor ) {
		// Ids come from a counter that only grows, so each attractor added to this KB gets a
		// distinct id.
		attractor.setId( d_nextAttracorId++ );
		if( attractor.type.isRoot ) {
			d_rootAttractors.add(attractor);
		} else {
			// The new results id mixes the attractor's existing results id, its new id and its
			// creator's id, using 0 when it has no creator.
			long rid = generateNewResultsId( attractor.getResultsId(), rl( attractor.getId() ),
					attractor.creator!=null ? rl( attractor.creator.getId() ) : 0L );
			attractor.setResultsId(rid);
		}
		// Only placed attractors are registered by awareness and get influence events; every
		// attractor still joins d_allAttractors below.
		if( attractor.type.isPlaced ) {
			switch (attractor.awareness) {
				case LINE_OF_SIGHT:
					// Line-of-sight attractors go into the spatial locator, which
					// findPotentialAttractors searches.
					d_attractorSearch.insert( attractor, getDt() );
					break;
				case ROOM_ONLY:
					// you have to be somewhere to be aware of an attractor
					attractor.getLocation().tri.node.addAttractor(attractor);
					break;
				case GLOBAL:
					d_globalAttractors.add(attractor);
					break;
				case ROOMS:
					attractor.rooms.forEach( node->node.addAttractor(attractor) );
					break;
				default: break;
			}
			// Curve times are absolute unless influence is measured from creation. Example: curve
			// points (0, 1.0) and (30, 0.0) for an attractor created at time 100 schedule
			// influence events at 100 and 130.
			double timeOffset = attractor.influenceFrom==AttractorSim.InfluenceFrom.ATTRACTOR_CREATION?getCurrentSimTime():0.0;
			for( Pair<Double,Double> entry : attractor.getInfluenceCurve() )
				addEvent( timeOffset+entry.v1, new EngineOp.SetAttractorInfluence( attractor, entry.v2 ) );
		}
		d_allAttractors.add(attractor);
	}
	
	public void queueCreateAttractor( AttractorSim attractor ) {
		// Takes effect at the next updateDynamicAttractors call; the id and results id are
		// assigned then.
		d_queuedCreateAttractors.add(attractor);
	}
	
	public void queueDestroyAttractors( AttractorSim attractor ) {
		// The attractor stays active until the next updateDynamicAttractors call removes it.
		d_queuedDestroyAttractors.add(attractor);
	}
	
	/**
	 * Gets the list of root attractors.
	 * @return An unmodifiable list of top-level attractors.
	 */
	public List<AttractorSim> getRootAttractors() {
		return Collections.unmodifiableList(d_rootAttractors);
	}
	
	public Collection<AttractorSim> getAllAttractors() {
		return Collections.unmodifiableCollection(d_allAttractors);
	}
	
	public boolean isAttractorActive( AttractorSim attr ) {
		// True from addAttractor until the queued destruction is processed.
		return d_allAttractors.contains(attr);
	}
	
	public Collection<AttractorSim> getAllAttractors( Predicate<AttractorSim> predicate ) {
		return d_allAttractors.stream()
				.filter( predicate )
				.collect( Collectors.toUnmodifiableList() );
	}
	
	public Collection<AttractorSim> getGlobalAttractors() {
		return Collections.unmodifiableCollection( d_globalAttractors );
	}
	
	/**
	 * Helper method to get the current line of sight attractor list.
	 * @return A list of all line-of-sight attractors at the current time.
	 */
	public List<AttractorSim> getLineOfSightAttractors() {
		// Returns a snapshot of the locator contents, so later locator changes do not alter the
		// returned list.
		List<AttractorSim> losAttractors = new ArrayList<>();
		d_attractorSearch.getAll( (attr, ctmt)->losAttractors.add(attr) );
		return Collections.unmodifiableList( losAttractors );
	}

	public List<AttractorSim> findAttractors( ITest<AABox> test ) {
		List<AttractorSim> attractors = new ArrayList<>();
		d_attractorSearch.find( test, (attr, ctmt)->attractors.add(attr) );
		return attractors;
	}

	public Function<AttractorSim,Double> cacheAttractorSusceptibility( Function<AttractorSim,Double> suscp ) {
		// Interns the function: the first one added is returned for all later equal ones, so
		// callers can cache by identity.
		Function<AttractorSim,Double> existing = d_cachedAttractorSuscp.putIfAbsent( suscp, suscp );
		return existing==null ? suscp : existing;
	}

	public Set<AttractorSim> findPotentialAttractors( Occupant occ, boolean idling, Predicate<AttractorSim> filter ) {
		// this is an important culling method.
		if( !occ.mightBeSusceptibleToAttractors(idling) )
			return Collections.emptySet();
		Set<AttractorSim> attractors = new LinkedIdentityHashSet<>();
		// see which ones the occ overlaps with.
		Predicate<AttractorSim> ffilter = Predicates.and( filter,
				attr -> attr.getProbabilityOfInfluence(occ,idling)>0.0 )
                                .and( attr -> attr.creator==null || attr.creator.getOcc() != occ );
		attractors.addAll( theUtil.filter( d_globalAttractors, ffilter ) );
		// A degenerate box at the occupant's location finds line-of-sight attractors whose locator
		// boxes cover that point; only these also need a visibility check.
		d_attractorSearch.find( new AABoxTest(new AABox(occ.loc,occ.loc),1.0E-6), (attr,ctmt)->{
			if( !ffilter.test(attr) )
				return;
			if( !attr.isVisible( this, occ ) )
				return;
			attractors.add( attr );
		} );
		// Room-based attractors come from the occupant's current node; the identity set removes
		// duplicates across the three sources.
		if( occ.curNode!=null )
			occ.curNode.getAttractors().forEach( attr->{
				if( ffilter.test(attr) )
					attractors.add( attr );
			});
		return attractors;
	}

	// Runs in three phases: queued creations, then queued destructions, then moving attractors
	// that track their creator. An attractor created and destroyed before the same call is added
	// and then removed.
	public void updateDynamicAttractors() {
		// run through all new attractors
		boolean updateLocator = false;
		for( AttractorSim attractor : d_queuedCreateAttractors ) {
			addAttractor(attractor);
			// Tracking is registered only at creation; the creator must be non-null for the
			// location updates below.
			if( attractor.trackCreator )
				d_trackingAttractors.add(attractor);
		}
		d_queuedCreateAttractors.clear();
		// run through all old attractors
		for( AttractorSim attractor : d_queuedDestroyAttractors ) {
			d_allAttractors.remove(attractor);
			// Each awareness kind is removed from the structure that addAttractor put it in.
			switch (attractor.awareness) {
				case LINE_OF_SIGHT:
					d_attractorSearch.remove(attractor);
					d_trackingAttractors.remove(attractor);
					break;
				case ROOM_ONLY:
					attractor.getLocation().tri.node.removeAttractor(attractor);
					d_trackingAttractors.remove(attractor);
					break;
				case GLOBAL:
					d_globalAttractors.remove(attractor);
					d_trackingAttractors.remove(attractor);
					break;
				case ROOMS:
					attractor.rooms.forEach( node -> node.removeAttractor( attractor ) );
					d_trackingAttractors.remove( attractor );
					break;
				default:
					break;
			}
		}
		d_queuedDestroyAttractors.clear();
		// now update dynamic attractors
		for( AttractorSim attractor : d_trackingAttractors ) {
			TriPoint creatorLoc = attractor.creator.getLoc();
			switch (attractor.awareness) {
				case LINE_OF_SIGHT:
					// Any change of position, compared with zero tolerance, marks the locator for
					// one update after the loop rather than one per attractor.
					updateLocator |= !attractor.getLocation().tolEquals(creatorLoc,0);
					attractor.setLocation(creatorLoc);
					break;
				case ROOM_ONLY:
					// only change rooms if the node changed
					if( attractor.getLocation().tri.node!=creatorLoc.tri.node ) {
						attractor.getLocation().tri.node.removeAttractor(attractor);
						creatorLoc.tri.node.addAttractor(attractor);
					}
					attractor.setLocation(creatorLoc);
					break;
				case GLOBAL:
					attractor.setLocation(creatorLoc);
					break;
				case ROOMS:
					attractor.setLocation(creatorLoc);
					break;
				default:
					break;
			}
		}
		// The locator is rebuilt only when a line-of-sight attractor actually moved.
		if( updateLocator )
			d_attractorSearch.update( getCurrentSimTime(), getDt() );
	}
        
	public void setFdsOutputData(KbLink dataLink) {
		d_fdsOutputData = dataLink;
	}
	public KbLink getFdsOutputData() {
		return d_fdsOutputData;
	}

	public OccEnvData getOccEnvData() {
        return d_occEnvData;
    }

	public boolean getForceIdle() {
		return d_forceIdle;
	}
	// Synchronized so a flag set from another thread is published with the lock.
	public synchronized void setForceIdle(boolean flag) {
		d_forceIdle = flag;
	}

	public void clearPerTimeStepCaches() {
	}
	
	public MTListProcessorPool getThreadPool() {
		return d_threadPool;
	}
	
	public IDoorFlowrate getDefaultFlowrate() {
		// SFPE mode uses a density-based or specific flow depending on door_flow_from_density;
		// steering mode uses UNLIMITED when the maximum specific flow is infinite and
		// SPECIFIC_FLOW otherwise.
		if( !d_param.reactive_steering ) {
			if( d_param.door_flow_from_density )
				return IDoorFlowrate.SFPE_FROM_DENSITY;
			return IDoorFlowrate.SFPE_SPECIFIC_FLOW;
		}
		if( Double.isInfinite( d_param.specific_flowrate_max ) )
			return IDoorFlowrate.UNLIMITED;
		return IDoorFlowrate.SPECIFIC_FLOW;
	}
	
	public NavigableMap<Double,EngineOp> getEvents() {
		return d_events;
	}
	
	public Random getTimeBasedRandom( Occupant occ, long behaviorSeed ) {
		// Same occupant and behavior seed in one time step give the same stream; the time seed
		// changes whenever sim time changes.
		return new Random( occ.rseed ^ behaviorSeed ^ d_timeSeed );
	}
	
	// Keys compare as doubles in the TreeMap. Example: adding two ops at t = 5.0 stores a MultiOp
	// of both; a third op at 5.0 is appended to that MultiOp's list.
	public void addEvent( Double t, EngineOp op) {
		EngineOp existing = d_events.get(t);
		if (existing != null) {
			if (existing instanceof EngineOp.MultiOp)
				((EngineOp.MultiOp) existing).ops.add(op);
			else {
				op = new EngineOp.MultiOp(existing, op);
				d_events.put( t, op );
			}
		} else {
			d_events.put(t,op);
		}
	}
	
	public Estimate getPathEstimates() {
		return d_pathEstimates;
	}
	
	public synchronized void markMeshDirty() {
	    markMeshDirty( true );
	}
	
	// Marks the mesh modified at the current sim time and resets the door estimates, using the
	// KB-only token.
	public synchronized void markMeshDirty( boolean clearEstimateCache ) {
		getMesh().markModified( getCurrentSimTime() );
		d_pathEstimates.resetDoors(I_AM_KB);
	}
	
	public void setPathEstimates( Estimate est ) {
		d_pathEstimates = est;
	}
	
	public OccStats getOccStats() {
		return d_occStats;
	}
	
	public boolean isDebugging() {
		return !d_dbgProps.isNull();
	}
	
	public IProps getProps() {
		return d_dbgProps;
	}
	
	public IOccDbgProps getDbgProps( OccAgent agent ) {
		return getDbgProps( agent.getOcc() );
	}

	public IOccDbgProps getDbgProps( Occupant occ ) {
		return d_dbgProps.getProps( occ );
	}
	
	public void setProps( IProps props ) {
		// Only switching between null and non-null props changes occupants: each gets a new
		// synchronized debug map or loses it, under the occupant's lock.
		if( d_dbgProps.isNull()!=props.isNull() )
			for( Occupant occ : getOccs() )
				synchronized( occ ) {
					occ.dbgProps = props.isNull() ? null : Collections.<String, Object>synchronizedMap(new HashMap<String,Object  >());
				}
		d_dbgProps = props;
	}
	
	public Param getParams() {
		return d_param;
	}
	
	public void setMesh( Mesh mesh ) {
		assert mesh!=null;
		d_geomMesh = mesh;
	}	

	public Mesh getMesh() {
		return d_geomMesh;
	}
	
	public Vector3d getGravityAccel() {
		return d_gravityAccel;
	}

	public OccLocator updateOccFinder(double dt) {
		// Rebuilds the index from the agents that are not done, at the current time, for the given
		// step.
		d_occFinder.update(getActiveAgents(), getCurrentSimTime(),dt);
		return d_occFinder;
	}
	
	public OccLocator getOccFinder() {
		return d_occFinder;
	}
	
	public Collection<OccAgent> getActiveAgents() {
		return theUtil.filter( d_agents, agent -> !agent.isDone() );
	}
	
	public Collection<OccAgent> getActiveAgents( Predicate<OccAgent> filter ) {
		// Applies the not-done test before the caller's filter.
		return theUtil.filter( d_agents, Predicates.and( agent -> !agent.isDone(), filter ) );
	}
	
	public Collection<OccAgent> getFinishedAgents() {
		return theUtil.filter( d_agents, agent -> agent.isDone() );
	}

	public List<OccAgent> findOccs( ITest<AABox> test, Predicate<OccAgent> filter, boolean includePassive ) {
		List<OccAgent> result = new ArrayList<>();
		findOccs( test, includePassive, new CollResult<OccAgent,OccAgent>(result,OccAgent.class,filter) );
		return result;
	}
	
	/**
	 * Recieves occ find notifications. See the {@link #findOccs(ITest, Predicate, boolean)} form.
	 * @param test The testing predicate.
	 * @param includePassive Whether to include passive occupants. If not, only non-passive, collidable
	 * 	occupants are reported.
	 * @param result The result object to notify.
	 */
	public void findOccs( ITest<AABox> test, boolean includePassive, IResult<OccAgent> result ) {
		// Wraps the result so that passive or non-collidable occupants are dropped before the
		// caller sees them.
		if( !includePassive ) {
			IResult<OccAgent> baseResult = result;
			result = (occ, ctmt)->{
				if( !occ.getOcc().isPassive && occ.getOcc().isCollidable )
				    baseResult.mark(occ,ctmt);
			};
		}
		// Without an index every active agent is tested by bounding box, and the containment
		// result is passed on.
		if( !d_occFinder.isEmpty() )
			d_occFinder.find( test, result );
		else {
			for( OccAgent occ : getActiveAgents() ) {
				AABox bb = occ.getOcc().getBoundingBox( true );
				Containment contain = test.test(bb);
				if( contain.positive )
					result.mark( occ, contain );
			}
		}
	}

	public boolean occOverlapsOthers( Occupant occ, Point3d loc, double epsilon ) {
		// The callback throws CancellationException to stop the search at the first overlap; the
		// flag records that one was seen.
		boolean[] result = {false};
		try {
			getOverlappingOccs( occ, loc, (OccAgent otherOcc)->{
				result[0] = true;
				throw new CancellationException();
			});
		} catch (CancellationException e) {
			// stop at the first overlap
		}
		return result[0];
	}
	
	public void getOverlappingOccs( Occupant occ, Point3d loc, Consumer<? super OccAgent> overlappingOccs ) {
		// Refreshes the index with the current step first so the query sees current positions.
		updateOccFinder(getDt());
		if( !d_occFinder.isEmpty() )
			d_occFinder.getOverlappingOccs( occ, loc, overlappingOccs );
		else {
			AABox oabb = occ.getBoundingBox( loc, true );
			// Fallback scan: skips the occupant itself, then does a cheap bounding-box test before
			// the exact shape overlap test.
			for( OccAgent otherOcc : getActiveAgents() ) {
				if( occ == otherOcc.getOcc() )
					continue;
				if( oabb.intersects( otherOcc.getOcc().getBoundingBox( true ) ) )
					if (Inter.shapesOverlap(occ.bodyShape, otherOcc.getOcc().bodyShape))
						overlappingOccs.accept(otherOcc);
			}
		}
	}
	
	public ElevatorModel getElevatorModel() {
		return d_elevatorModel;
	}
	
	public double getCurrentSimTime()
	{
		return d_simTime;
	}
	
	public void setCurrentSimTime( double time )
	{
		// Only a real change resets the cached velocity and draws a new time seed, so setting the
		// same time twice keeps the random streams unchanged.
		if( d_simTime!=time ) {
			d_simTime = time;
			d_maxInUseVel = Double.NaN;
			d_timeSeed = d_timeSeedGen.nextLong();
		}
	}

	public double getDt() {
		return d_dt;
	}

	public void setDt(double dt)
	{
		d_dt = dt;
	}
	
	// NaN marks the value as stale. Squared lengths are compared and one square root is taken at
	// the end; example velocities (3,4) and (1,1) give 25 and 2, so the result is 5. With no
	// active agents the result is 0.
	private synchronized void updateMaxInUseVel() {
		if( !Double.isNaN(d_maxInUseVel) )
			return;
		double maxsq = 0.0;
		for( OccAgent agent : d_agents )
			if( !agent.isDone() ) {
				double velsq = agent.getVel().lengthSquared();
				if( velsq>maxsq )
					maxsq = velsq;
			}
		d_maxInUseVel = Math.sqrt(maxsq);
	}
	
	public double getMaxInUseVel() {
		updateMaxInUseVel();
		return d_maxInUseVel;
	}
	
	private void markShrinkSourcesDirty( Collection<WingedEdge> edges ) {
		synchronized( d_dirtyShrinkEdges ) {
			d_dirtyShrinkEdges.addAll( edges );
		}
	}

	// Always clears the impeding-tri cache. When blocking changed, the underlying edge of every
	// edge use of each tri is queued for reshrinking in updateTrimmedMeshes.
	public void markTriSpeedModifierDirty( Collection<Tri> tris, boolean blockingChanged ) {
		d_hasSpeedLimitedTris.clear();
		if( blockingChanged )
			markShrinkSourcesDirty( theUtil.map( theUtil.flatMap( tris, tri->Arrays.asList(tri.eu) ), eu->eu.wedge ) );
	}
	
	/**
	 * Tests whether the mesh has any impeding tris. The result is cached until the speed modifiers change.
	 * @return Whether the mesh has impeding geometry.
	 */
	public boolean hasImpedingTris() {
		// Computed on first call and reused until markTriSpeedModifierDirty clears it.
		return d_hasSpeedLimitedTris.get( ()->{
			boolean result = Stream.of( d_geomMesh.getTris() ).anyMatch( (Tri tri)->tri.isImpeding() );
			return result;
		} );
	}
	
	public void trimMeshes( double maxDist ) {
		trimMeshes( maxDist, new ArrayList<>() );
	}
	
	public void trimMeshes( double maxDist, List<Double> allRadii ) {
		// Nothing is trimmed when there are no agents, occupant sources, supplied radii or root
		// attractors.
		if( d_agents.isEmpty() && d_occSources.isEmpty() && allRadii.isEmpty() && getRootAttractors().isEmpty() ) {
			return;
		}
		
		// Gather radii to trim distances by. Includes radii from present occs, future occs and attractors
		DoubleConsumer addRadius = (double r)->{
			if( allRadii.isEmpty() || allRadii.get( allRadii.size()-1 )!=r )
				allRadii.add(r);
		};
		for( OccAgent agent : d_agents ) {
			agent.getAllPossibleRadii( false, addRadius );
			agent.getAllPossibleRadii( true, addRadius );
		}
		for( OccSource occSource : d_occSources )
			allRadii.addAll( occSource.getAllGeomAndOccRadii() );
		// Shared behaviors are visited once; each body width is halved into a radius.
		Set<BehaviorSim> visitedBehaviors = new IdentityHashSet<>();
		Consumer<BehaviorSim> addFromBehavior = (BehaviorSim behavior)->
			behavior.getFutureProfileValues(visitedBehaviors, OccProfileSim.PROP_SHAPE, (OccProfileSim.IShapeGen shapeGen)->{
				shapeGen.getAllWidths(true, (double w)->allRadii.add(w/2.0));
				shapeGen.getAllWidths(false, (double w)->allRadii.add(w/2.0));
		});
		getRootAttractors().stream().map( attr->attr.behavior ).forEach(addFromBehavior);
		// sort in order of decreasing
		Collections.sort(allRadii);
		Collections.reverse(allRadii);
		
		// keep only radii that are more than maxDist apart, starting from the largest
		List<Double> trimRadii = new ArrayList<>();
		double curr = allRadii.get(0);
		trimRadii.add(curr);
		for( Double next : allRadii )
			if( curr-next>maxDist ) {
				trimRadii.add(next);
				curr = next;
			}
		
		LOGGER.log(Level.FINER, "Trimming meshes using "+trimRadii.size()+" radii...");
		LOGGER.log(Level.FINER, Arrays.toString(trimRadii.toArray()));
		getMesh().shrinkInternalEdgesFromBoundary( trimRadii );
		LOGGER.log(Level.FINER, "Done trimming meshes" );
	}
	
	// Every door node must be listed as a door node and have its queue in d_doors, and every stair
	// node must be registered; assert false fails when assertions are enabled, and otherwise the
	// method returns false.
	public boolean isValid() {
		for( ANode n : d_nodes ) {
                    if( n.isDoor() && !d_doorNodes.contains(n) ) {
                        assert false;
                        return false;
                    }
                    if ( n.isDoor() && !d_doors.contains(n.doorQueue) ) {
                        assert false ;
                        return false ;
                    }
                    boolean isStair = n.stairData != null ;
                    if( isStair && !d_stairNodes.contains(n) ) {
                        assert false;
                        return false;
                    }
		}
		return true;
	}

	
	protected Map<Integer, ANode> getAnimNodes() {
		// Nodes with a negative animation id are not animated and are left out.
		if( d_animatedNodesCache==null ) {
			d_animatedNodesCache = new HashMap<>();
			for( ANode node : d_nodes )
				if( node.getAnimationId()>=0 )
					d_animatedNodesCache.put( node.getAnimationId(), node );
		}
		return d_animatedNodesCache;
	}
	
	public ANode getAnimatedNode( int animId ) {
		return getAnimNodes().get(animId);
	}
	
	public void addNode( ANode n ) {
		d_nodes.add(n);
	}
	
	// The node must already have been added with addNode and must be a door.
	public void registerDoor( ANode n ) {
		assert d_nodes.contains(n);
		assert n.isDoor();
                d_doors.add( n.doorQueue );
		d_doorNodes.add(n);
	}
        
        public void registerStair( ANode n ) {
                assert d_nodes.contains(n);
                assert n.stairData != null;
                d_stairNodes.add(n);
        }
	
	public List<ANode> getNodes() {
		return d_nodes;
	}
	
	public List<ANode> getDoorNodes() {
		return d_doorNodes;
	}
	
        public List<ANode> getStairNodes() {
		return d_stairNodes;
	}
        
	public void addOcc(Occupant o) {
		d_occs.add(o);
		// Registers the id so getNextOccId skips it.
		registerOccId(o.id);
	}

	public Occupant createOcc( OccProfileSim profile, BehaviorSim behavior, Consumer<? super Occupant> modifyOcc, long seed, Point3d loc,
			Random rnd, String name, Predicate<Occupant> testOcc ) {
		// The adder places the occupant first; the profile is then applied with its name property
		// left out so the given name stands, then the caller's changes run. Null is returned when
		// placement fails or testOcc rejects the occupant, and adder.finish runs only for accepted
		// occupants.
		OccAdder adder = new OccAdder( getMesh() );
		Occupant occ = adder.add( name, seed, seed, profile, behavior, loc, this );
		if( occ==null )
			return null;
		profile.applyToOcc( occ, rnd, seed, Filters.reject(OccProfileSim.PROP_NAME), this );
		modifyOcc.accept(occ);
		if( !testOcc.test(occ) )
			return null;
		adder.finish(this);
		return occ;
	}
	
	public void init( ITaskProgress progress ) throws CancellationException {
		// Agents are created first because the later steps read them for area, radius and speed
		// ranges. progress.check throws CancellationException between steps to abort.
		createAgents();
		progress.check();
		
		createCamAgents();
		
		initMinOccArea();
		progress.check();
		updateNodeArea( d_param.density_max );
		progress.check();
		initTriFlags();
		initTriBlockages();
		progress.check();		
                
                if (getParams().smvDataEnable) {
			// When loading fails, createSmvDataLink logs the error and returns null, so the run
			// continues without FDS data.
			final KbLink fdsData = createSmvDataLink(MerlinUtil.resolveFile(getParams().smvDataFilePath).toString());
                        setFdsOutputData(fdsData);
		}
		
                d_occEnvData.init( this );
		progress.check();
		d_elevatorModel.init();
		progress.check();
		
		// SFPE mode queues at every door; steering mode only at doors queueable in at least one
		// direction.
		if( !d_param.reactive_steering ) {
			// all doors queue
			d_queuingDoors.addAll( d_doorNodes );
			progress.check();
		} else {
			// only doors that are queueable in some direction queue
			for( ANode door : d_doorNodes )
				if( door.doorQueue.isQueueable( this, DoorDir.POSITIVE ) ||
						door.doorQueue.isQueueable( this, DoorDir.NEGATIVE ) )
				d_queuingDoors.add( door );
			progress.check();
		}
		
		for( ANode node : d_nodes )
			d_nodeTags.addAll( node.getOccTags() );
		progress.check();
		for( AttractorSim attr : d_allAttractors ) {
			progress.check();
			Consumer<? super Tag> addTags = d_attractorTags::add;
			for( IGoal goal : attr.behavior.deepFlatten() ) {
				progress.check();
				goal.getTagRefs(addTags);
			}
		}
		
		// update triangle speed modifiers
		for( Tri tri : d_geomMesh.getTris() )
			tri.updateSpeedModifier(this);
		progress.check();
	}
	
	private void initTriBlockages() {
		// Inverts the blockage-to-tri lists into tri-to-blockages sets in insertion order.
		Map<Tri,Set<Blockage>> triBlockages = new LinkedIdentityHashMap<>(); // tri->blockages
		Tri[] allTris = d_geomMesh.getTris();
		for( Blockage blkg : d_blockages )
			for( int triId : blkg.tris )
				triBlockages.computeIfAbsent( allTris[triId], t->new LinkedIdentityHashSet<>() ).add(blkg);
		Map<Set<Blockage>,List<Blockage>> blkgSetCache = new HashMap<>();
		for( Map.Entry<Tri, Set<Blockage>> entry : triBlockages.entrySet() ) {
			// Tris with equal blockage sets share one list instance; a set with one blockage
			// becomes a singleton list.
			List<Blockage> blkgs = blkgSetCache.computeIfAbsent( entry.getValue(),
					(Set<Blockage> s)->s.size()==1 ? Collections.singletonList( s.iterator().next() ) : new ArrayList<>(s) );
			entry.getKey().setBlockages(blkgs);
		}
	}
	
	private void initTriFlags() {
		// Passed as a supplier so the mesh decides when to compute it. Each distance is the
		// largest radius plus the top speed times one step, using a step of 1.0 in realtime mode.
		// Example: radius 0.3 and speed 1.5 with a step of 0.25 give 0.675.
		DoubleSupplier getMaxBadTriSearchDist = ()->{
			double maxBadTriSearchDist = 0;
			double dt = getParams().realtime ? 1.0 : getParams().dt_init;
			// agent based
			for( OccAgent agent : getAgents() ) {
				double dist = agent.getRadiusRangeEver(true)[1];
				dist += agent.getMaxVelRangeEver()[1]*dt;
				if( dist>maxBadTriSearchDist )
					maxBadTriSearchDist = dist;
			}
			// occ source based
			for( OccSource os : getOccSources() ) {
				double dist = os.getMaxGeomRadius();
				double maxVel = os.getMaxVel();
				dist += maxVel*dt;
				if( dist>maxBadTriSearchDist )
					maxBadTriSearchDist = dist;
			}
			return maxBadTriSearchDist;
		};
		d_geomMesh.initTriFlags( getMaxBadTriSearchDist );
	}
	
	private void initMinOccArea() {
		double minArea = Double.POSITIVE_INFINITY;
		for( OccAgent agent : getAgents() ) {
			IAgentBodyShape shape = agent.getOcc().bodyShape;
			double area = shape.getProjectedArea();
			// Zero areas are skipped so a shape without area cannot set the minimum.
			if( area>0 )
				minArea = Math.min( minArea, area );
		}
		for( OccSource os : getOccSources() )
			for( OccProfileSim profile : os.getProfiles() ) {
				OccProfileSim.IShapeGen shape = profile.getProperty(OccProfileSim.PROP_SHAPE);
				double area = shape.getProjectedArea( true, false );
				if( area>0 )
					minArea = Math.min( minArea, area );
		}
		d_minOccArea = minArea;
	}
	
	// Builds a data link over the SMV file and registers each quantity found as a sensor labelled
	// with its friendly name and unit in parentheses.
	private KbLink createSmvDataLink(String smvFn) {
		try {
			File smvFile = new File(smvFn);
			DataFinder smvDataFinder = new DataFinderSmvPlot3d(smvFile);
			DataInquisitor inquisitor = new DataInquisitor(smvDataFinder);
			KbLink smvLink = new KbLink(inquisitor);
			// now import all the sensors that were found in the SMV file
			DataFinder.Quantity quantities [] = inquisitor.getQuantities();
			for (DataFinder.Quantity q : quantities) {
				smvLink.addSensor (
						new KbLink.SensorInfo(q, String.format("%s (%s)", q.friendlyName, q.unit))
				);
			}
			return smvLink;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.toString(), e);
			return null;
		}
	}
	
	private void updateNodeArea(double dmax) {
		for( ANode n : getNodes() ) {
			// Node area is the sum of its tri areas; in SFPE mode stair nodes lose a strip along
			// their boundary, and the maximum density is applied.
			double area = getArea(n.getMesh());
			if( !d_param.reactive_steering ) {
				if( n.stairData != null ) {
				    area -= getBoundaryLayerArea( n.getMesh(), d_param.boundary_layer );
				}
			}
			n.setArea(area);
			if( !d_param.reactive_steering )
				n.setMaxOccDensity( dmax, false );
			// update node's max Occupancy
			n.updateMaxOccCount(false);
		}
	}
	
	private double getArea(List<Tri> mts) {
		double area = 0.0;
		for (Tri mt : mts) {
			area += mt.getArea();
		}
		return area;
	}
	// Length of the boundary edges times the layer width. Example: two 4 m boundary edges and a
	// 0.15 m layer give 1.2 square metres.
	private double getBoundaryLayerArea( List<Tri> mts, double boundary_layer ) {
		double lengthBoundaryEdges = 0.0;
		for( Tri mt : mts )
			for (WingedEdgeUse wu : mt.eu)
				if (wu.wedge.isBoundary()) {
					javax.vecmath.Point3d a = wu.wedge.base.n1.p;
					javax.vecmath.Point3d b = wu.wedge.base.n2.p;
					lengthBoundaryEdges += a.distance(b);
				}
		return lengthBoundaryEdges*boundary_layer;
	}
        
	public void addMetaData(Object meta) {
		d_meta.add(meta);
	}
	public List<Object> getMetaData() {
		return d_meta;
	}
        
        public double getMinOccArea() {
                return d_minOccArea;
        }

	public boolean hasQueueingDoors() {
		return !d_queuingDoors.isEmpty();
	}
	
	public Set<ANode> getQueuingDoors() {
		return d_queuingDoors;
	}
	
	public boolean isQueueingDoor(ANode door) {
		return d_queuingDoors.contains( door );
	}
	
	protected void createAgents() {
		for( Occupant o : d_occs )
			createAgent( o, false );
	}
	
	public OccAgent createAgent( Occupant o, boolean live ) {
		// Debug maps are created only while debugging props are set.
		if( !getProps().isNull() )
			o.dbgProps = Collections.<String, Object>synchronizedMap(new HashMap<String,Object >());
		OccAgent agent = new OccAgent( this, d_param, o );
		d_agents.add(agent);
		d_allAgentsEver.put( agent.getId(), agent );
		// Adding to the index at creation is done only when collisions are handled.
		if( d_param.handle_collisions )
			d_occFinder.update(agent,d_dt);
		return agent;
	}
	
	public List<OccAgent> getAgents() {
		return d_agents;
	}
	
	public Collection<OccAgent> getAllAgentsEver() {
		return d_allAgentsEver.values();
	}
	
	public OccAgent getAgent( int id ) {
		return d_allAgentsEver.get( id );
	}
	
	public OccAgent getAgent( Occupant occ ) {
		return d_allAgentsEver.get( occ.id );
	}
	
	public void pruneFinishedAgents() {
                // Iterates backwards so removing by index does not shift elements that have not
                // been checked yet.
                for (int m = d_agents.size()-1; m>=0; --m) {
                    OccAgent oa = d_agents.get(m);
                    if (oa.isDone()) {
                            d_agents.remove(m);
                    }
                }
        }
	
	public void invalidateAgents( Collection<OccAgent> agents ) {
		// Unlike pruning, this also removes the agents from the all-agents map, so they leave the
		// completion results too.
		d_agents.removeAll(agents);
		d_allAgentsEver.keySet().removeAll( theUtil.map( agents, a->a.getId() ) );
	}
	
	public OccAgent addControlledAgent( String name, String modelid, Point3d addPt, double radius, double maxVel, Vector3d orientation ) {
		// Throws IllegalArgumentException when the point is not on a mesh tri.
		Tri t = getMesh().getTri(addPt);
		if( t==null )
			throw new IllegalArgumentException( String.format( "The point (%.2f, %.2f, %.2f) does not lie on the simulation mesh.",
					addPt.x, addPt.y, addPt.z ) );
		// The id is taken here and registered by addOcc below.
		int id = getNextOccId();
		List<IGoal> goals = new ArrayList<>();
		goals.add( ControlledOccGoal.INSTANCE );
		BehaviorSim behavior = new BehaviorSim( "controlled", null, goals );
		Occupant occ = new Occupant( id, name, 0, 0, s_controlledProfile, behavior, t, addPt, getCurrentSimTime() );
		occ.avatar = modelid;
		occ.bodyShape = new CylinderShape( addPt, radius, radius, occ.bodyShape.getHeight(), orientation, id );
		occ.maxVel = (float)maxVel;
		occ.accelFactor = 2.0f;
		// Every speed function is constant 1.0 and one-way doors are ignored, so movement is
		// driven only by the controlled goal and maxVel.
		IFunction1d fone = new ConstFunction1d(1.0);
		SlopeSpeed sone = new SlopeSpeed( fone, fone, fone, fone );
		occ.fundamental = fone;
		occ.stairSpeed = sone;
		occ.rampSpeed = sone;
		occ.obeyOnewayDoors = false;
		occ.movingTerrainPref = EscalatorPreference.WALK;
		occ.orient = orientation;
		occ.compRestrictions = new OccProfileSim.CompRestrictions();
		addOcc( occ );
		OccAgent agent = createAgent( occ, false );
		// Initialized at once because this agent joins after init has run.
		agent.init( this, getParams() );
		return agent;
	}
	
	public int getNextOccId() {
		// Lowest unset id not below the occupant count. Example: three occupants with ids 0, 1, 2
		// and id 4 also registered give 3; if 3 were also registered the result would be 5.
		return d_occIds.nextClearBit( d_occs.size() );
	}
	
	public int generateOccId() {
		int id = getNextOccId();
		registerOccId(id);
		return id;
	}
	
	public void registerOccId( int id ) {
		d_occIds.set(id);
	}
	
	public List<Occupant> getOccs() {
		return Collections.<Occupant>unmodifiableList(d_occs);
	}
        
        public List<Blockage> getBlockages() {
                return d_blockages;
        }
        
        public Set<String> getBlockageNames() {
                return getBlockageMap().keySet();
        }

		public List<Blockage> getBlockages( String name ) {
			List<Blockage> blockages = getBlockageMap().get(name);
			return blockages==null ? Collections.emptyList() : blockages;
		}
		
		protected Map<String,List<Blockage>> getBlockageMap() {
			// Groups blockages by name in insertion order; names that repeat collect several
			// blockages.
			if( d_blockageNameCache==null ) {
				d_blockageNameCache = new LinkedHashMap<>();
				for( Blockage blkg : d_blockages ) {
					List<Blockage> blockages = d_blockageNameCache.get(blkg.name);
					if( blockages==null ) {
						blockages = new ArrayList<>();
						d_blockageNameCache.put( blkg.name, blockages );
					}
					blockages.add(blkg);
				}
			}
			return d_blockageNameCache;
		}
     
        public void addBlockage(Blockage blkg) {
                d_blockages.add(blkg);
                d_blockageNameCache = null;
        }
	
	public List<QBaseQueue> getBaseQueues() {
		return d_baseQueues;
	}
	
	public int getBaseQueueSize() {
		return d_baseQueues.size();
	}
	
	public void addBaseQueue( QBaseQueue bq ) {
		d_baseQueues.add(bq);
	}
	
	public List<QMetaQueue> getMetaQueues() {
		return d_metaQueues;
	}
	
	public void addMetaQueue( QMetaQueue mq ) {
		d_metaQueues.add(mq);
	}
	
	public void updateBaseQueues( double dt ) {
		// Each base queue is updated in list order.
		for( QBaseQueue su : d_baseQueues )
			su.update( this, dt );
	}
	
	public void updateTrimmedMeshes() {
		// Edges are copied and sorted by id so the reshrink order repeats between runs, then the
		// dirty set is cleared.
		if( d_dirtyShrinkEdges.isEmpty() )
			return;
		List<WingedEdge> edges = new ArrayList<>( d_dirtyShrinkEdges );
		// this could be an expensive operation. Lets sort to add stability.
		Collections.sort( edges, (e1,e2)->Integer.compare(e1.id, e2.id) );
		d_geomMesh.reshrinkEdgesFromBoundary( this, edges );
		d_dirtyShrinkEdges.clear();
	}
	
	public List<Camera> getCameras() {
		return d_cameras;
	}
	
	public void addCamera(Camera camera) {
		d_cameras.add( camera );
	}
	
	protected void createCamAgents() {
		for( Camera c : d_cameras )
			createCamAgent( c );
	}
	
	public CameraAgent createCamAgent( Camera o ) {
		CameraAgent agent = new CameraAgent( o );
		d_camAgents.add(agent);
		return agent;
	}
	
	public List<CameraAgent> getCameraAgents() {
		return d_camAgents;
	}
	
	public Map<Long,AnimatedGeom> getAnimatedGeoms() {
		return d_animGeoms;
	}
	
	public void addAnimatedGeom( AnimatedGeom geom ) {
		d_animGeoms.put( geom.resultsId, geom );
	}
	
	public List<MeasurementRegion> getDensityRegions() {
		return d_densityRegions;
	}
	public void addDensityRegion( MeasurementRegion r ) {
		d_densityRegions.add(r);
	}
	
	public int getNextAppearanceModId() {
		// Lowest unused id, starting from 0.
		return d_appModIds.nextClearBit(0);
	}
	
	public void addAppearanceMod( AppearanceMod appMod ) {
		d_appearanceMods.add( appMod );
		d_appModIds.set( appMod.id );
	}
	
	public void removeAppearanceMod( AppearanceMod appMod ) {
		d_appearanceMods.remove( appMod );
	}
	
	public List<AppearanceMod> getAppearanceMods() {
		return d_appearanceMods;
	}
	
	public int getNextObscurationId() {
		return d_obscurationIds.nextClearBit( 0 );
	}
	
	public void addObscuration( Obscuration obsc ) {
		d_obscurations.add( obsc );
		d_obscurationIds.set( obsc.id );
		// Keeps the id cache in step only once it has been built.
		if( d_obscurationIdCache!=null )
			d_obscurationIdCache.put( obsc.id, obsc );
	}
	
	public void removeObscuration( Obscuration obsc ) {
		d_obscurations.remove( obsc );
		if( d_obscurationIdCache!=null )
			d_obscurationIdCache.remove( obsc.id );
	}
	
	public List<Obscuration> getObscurations() {
		return d_obscurations;
	}
	
	public Obscuration getObscuration( int id ) {
		if( d_obscurationIdCache==null ) {
			d_obscurationIdCache = new HashMap<>();
			for( Obscuration obsc : d_obscurations ) {
				d_obscurationIdCache.put( obsc.id, obsc );
			}
		}
		return d_obscurationIdCache.get(id);
	}

	// Repeats passes until every queue reports completion; each pass shuffles the remaining doors
	// with the fixed-seed shuffler, and the loop ends only when every updateQueue call has
	// returned true.
	public void updateDoors( double dt ) {
		if( d_queuingDoors.isEmpty() )
			return;
		List<ANode> dqs = new ArrayList<>( d_queuingDoors );
		List<ANode> incompleteDoors;
		while( !dqs.isEmpty() ) {
			Collections.shuffle( dqs, Q_SHUFFLER );
			// repeat with the doors whose update did not complete
			incompleteDoors = new ArrayList<>();
			for( ANode dq : dqs ) {
				boolean complete = dq.doorQueue.updateQueue( this, dt );
				if( !complete )
					incompleteDoors.add( dq );
			}
			dqs = incompleteDoors;
		}
	}
	
	public CycleBreaker getCycleBreaker() {
		return d_cycleBreaker;
	}
	
	@Override
	public String toString() {
		// Reflects over every declared field; the HashMap gives no fixed order for the printed
		// lines.
		Map<String,Object> fieldMap = new HashMap<>();
		Field[] fields = this.getClass().getDeclaredFields();
		for( Field fd : fields ) {
			String name = fd.getName();
			fd.setAccessible(true);
			try {
				Object obj = fd.get(this);
				fieldMap.put(name, obj);
			} catch (IllegalArgumentException e) {
				LOGGER.log(Level.SEVERE, e.toString(), e);
			} catch (IllegalAccessException e) {
				LOGGER.log(Level.SEVERE, e.toString(), e);
			}
		}
		StringBuilder sb = new StringBuilder();
		for( Map.Entry<String,Object> entry : fieldMap.entrySet() ) {
			sb.append( entry.toString() );
			sb.append("\n");
		}
		return sb.toString();
	}

        public void setAssistedEvacTeams(Collection<AssistedEvacTeam> assistedEvacuationData) {
                // Copies the collection into a new list.
                d_assistedEvacuationData = new ArrayList<>(assistedEvacuationData);
        }

        public List<AssistedEvacTeam> getAssistedEvacTeams() {
                return d_assistedEvacuationData;
        }

        public void addOccupantGroups(Collection<OccGroup> occGroups) {
                // The list is created on first add, so getOccupantGroups returns null until then.
                if( d_occupantGroups==null )
                        d_occupantGroups = new ArrayList<>();
                d_occupantGroups.addAll(occGroups);
        }

        public List<OccGroup> getOccupantGroups() {
                return d_occupantGroups;
        }

		public void setOccupantGroupTypes(Collection<OccGroupType> occGroupTypes) {
			d_occupantGroupTypes = new ArrayList<>(occGroupTypes);
		}

		public List<OccGroupType> getOccupantGroupTypes() {
			return d_occupantGroupTypes;
		}

        public void addOccSource(OccSource occSource) {
                d_occSources.add(occSource);
        }

        public List<OccSource> getOccSources() {
                return d_occSources;
        }
        
        public Collection<OccSource> getActiveOccSources() {
                // Sources still producing occupants at the current sim time.
                return theUtil.filter(d_occSources, os->!os.isFinished(d_simTime));
        }

        public List<Occupant> getInvalidOccs(List<Occupant> occs, boolean checkBoundaries, boolean checkOccsOverlap) {
                List<Occupant> invalidOccs = new ArrayList<>();
                Iterator<Occupant> occIt = occs.iterator();
                while (occIt.hasNext()) {
                        Occupant occ = occIt.next();
                        if (!isOccValid(occ, checkBoundaries, checkOccsOverlap)) {
                                invalidOccs.add(occ);
                        }
                }
                return invalidOccs;
        }

        public boolean isOccValid( Occupant occ, boolean checkBoundaries, boolean checkOccsOverlap ) {
        	// The callback throws CancellationException at the first problem; the flag records
        	// that one was seen.
        	boolean[] result = {true};
		try {
			testOccLocation( occ, checkBoundaries, checkOccsOverlap, (obj)->{
				result[0] = false;
				throw new CancellationException();
			});
		} catch (CancellationException e) {
			// stop at the first problem
		}
		return result[0];
        }
        
        public void testOccLocation( Occupant occ, boolean checkBoundaries, boolean checkOccsOverlap, Consumer<Object> overlappingObjs ) {
		// Boundaries are tested with the geometry collision shape at the occupant's location;
		// occupant overlap is tested at a copy of that location.
		if( checkBoundaries )
			getOverlappingBoundaries(occ, OccAgent.getGeomCollisionShape(occ, this, occ.loc, false, true), 0.0, overlappingObjs);
		if( checkOccsOverlap )
			getOverlappingOccs( occ, new Point3d(occ.loc), overlappingObjs );
        }
        
        public boolean clipsBoundary( Occupant occ ) {
        	// Uses the geometry collision shape built at the occupant's current location.
        	return clipsBoundary( occ, OccAgent.getGeomCollisionShape(occ, this, occ.loc, false, true) );
        }
		
		public boolean clipsBoundary( Occupant occ, IAgentBodyShape shape ) {
			return clipsBoundary( occ, shape, 0.0 );
		}
		
        public boolean clipsBoundary( Occupant occ, IAgentBodyShape shape, double tol ) {
        	boolean[] result = {false};
        	try {
        		getOverlappingBoundaries(occ, shape, tol, (WingedEdge boundary)->{
				result[0] = true;
				throw new CancellationException();
			});
        	} catch (CancellationException e) {
        		// stop at the first overlap
        	}
        	return result[0];
        }
        
        public void getOverlappingBoundaries( Occupant occ, IAgentBodyShape shape, double tol, Consumer<? super WingedEdge> overlappingBoundaries ) {
		// Candidate boundary edges come from the mesh within the shape's enclosing radius around
		// the occupant.
		double radius = shape.getEnclosingRadius();
		List<Mesh.EdgeDist> edges = getMesh().getCloseBoundaries(occ.tri, occ.loc, occ.curNode, radius, Filters.acceptAll(PathChange.class));
		
		// only cylinder and polygon shapes are checked against boundaries
        	if( shape instanceof CylinderShape ) {
        		// A cylinder clips an edge whose squared distance is below the radius squared,
        		// with tol or 1e-12 when tol is zero. Example: radius 0.25 gives 0.0625.
        		double rsq = radius*radius;
        		for( Mesh.EdgeDist ed : edges )
        			if( theUtil.lt( ed.distSq, rsq, tol==0?1e-12:tol ) )
	        			overlappingBoundaries.accept(ed.edge);
			}
			// A polygon clips an edge whose segment crosses the body polygon; shapes of any other
			// type report nothing.
			if( shape instanceof PolygonShape ) {
				Point3d[] bodyPoints = ((PolygonShape) shape).getPoints();
				for( Mesh.EdgeDist ed : edges )
					if( Inter.isectLineSegPoly( ed.edge.p1(), ed.edge.p2(), bodyPoints, tol ) )
						overlappingBoundaries.accept(ed.edge);
			}
	}
        
        // True when every source is finished at the current sim time, and also when there are no
        // sources.
        public boolean checkOccSourcesFinished() {
                for (OccSource occSource : d_occSources) {
                        if (!occSource.isFinished(getCurrentSimTime())) {
                                return false;
                        }
                }
                return true;
        }

        public Map<SlopeSpeed, SlopeSpeed> getSlopeSpeedMap() {
                return d_slopeSpeedMap;
        }

        // Synchronized so concurrent first calls create one pool. The cleanup action captures the
        // local executor, not this, so it does not keep the KB reachable.
        public synchronized ExecutorService getGroupExecutorWorker() {
                if( d_movementGroupExecutor==null ) {
                        d_movementGroupExecutor = Executors.newFixedThreadPool( Engine.getNumProcThreads() );
                        // use of a cleaner avoids finalizer shutdown
                        ExecutorService executor = d_movementGroupExecutor;
                        Cleaner.create().register(this, ()->executor.shutdown());
                }
                return d_movementGroupExecutor;
        }
	
	public void addScript( String script ) {
		d_scripts.add(script);
	}
	
	public List<String> getScripts() {
		// Read-only view of the script list.
		return Collections.unmodifiableList(d_scripts);
	}
	
	/**
	 * Class ensures that non-KB code cannot construct the passed params.
	 */
	public static class KbExclusive {
		private KbExclusive() {}
	}
	
}
