package inferno.sim;

import common.data.SpeedInSmoke;

import inferno.data2.ANode;
import inferno.data2.AttractorSim;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.EdgeData;
import inferno.data2.IAgentBodyShape;
import inferno.data2.IIdentifiable;
import inferno.data2.Mesh;
import inferno.data2.OccLocator;
import inferno.data2.OccTarget;
import inferno.data2.Occupant;
import inferno.data2.PathSpeedHistory;
import inferno.data2.PolygonShape;
import inferno.data2.PredefTag;
import inferno.data2.SlopeSpeed;
import inferno.data2.SpeedInSmokeSim;
import inferno.data2.SpeedModifier;
import inferno.data2.SplitEdge;
import inferno.data2.StepDir;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.ControlledOccGoal;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IIdleGoal;
import inferno.data2.ai.IProgressNote;
import inferno.elevator.Elevator;
import inferno.elevator.ElevatorGoal;
import inferno.elevator.ElevatorLevel;
import inferno.elevator.ElevatorModel;
import inferno.geom.Inter;
import inferno.geom.Plane3d;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.ai.AiUtil;
import inferno.sim.ai.IAiCore;
import inferno.sim.ai.LostAiCore;
import inferno.sim.ai.ReqAssistedByAiCore;
import inferno.sim.ai.SevereInjuryAiCore;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.IPath;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * An agent in the simulation.
 *
 */
public class OccAgent implements java.io.Serializable, IIdentifiable, IAgent {
	/**
	 * Fixed serial version; changing it makes previously saved agents unreadable.
	 */
	static final long serialVersionUID=1L;
    /** Only collide with visible agents unless OccAgent.COLLIDE_ALWAYS is set */
    public static final boolean COLLIDE_ONLY_IF_VISIBLE=System.getProperty("OccAgent.COLLIDE_ALWAYS")==null;

    /** Random offset for agent update times */
    private static final boolean RANDOM_STEER_OFFSET=System.getProperty("OccAgent.RANDOM_STEER_OFFSET")!=null;

    private static final java.util.logging.Logger LOGGER
        =java.util.logging.Logger.getLogger(OccAgent.class.getName());

    private static final boolean TEST_ENGINE_THREAD_CRASH=false;
    private static final boolean TEST_NONENGINE_THREAD_CRASH=false;

    /**
     * Default no-movement return value
     */
    private static final PathFollow.Status IDLING_STATUS=new PathFollow.Status(null, 0, null);

    /** Use nonlinear acceleration (unused) */
    public static final boolean USE_NONLINEAR_ACCEL=false;

    /**
     * Lower bound for comfort values; not read within this class.
     */
    public static final double MIN_COMFORT=0.01;

    /** The default agent updator */
    public static final IUpdator DEFAULT_UPDATOR=new DefaultUpdator();

    /**
     * Tolerance in distance units for wall-distance tests; not read within this class.
     */
    public static final double DIST_TO_WALL_TOL=0.001;

    /** Speed limiters that can be left out of maximum speed calculations */
    public enum TransientSpeedLimiters {
        SPEED_MOD_LIMITERS,
        SMOKE
    }

    /**
     * Shared sets passed to getMaxVel; callers must not modify them.
     */
    public static final EnumSet<TransientSpeedLimiters> ALL_TRANSIENT_LIMITERS=EnumSet.allOf(TransientSpeedLimiters.class);
    public static final EnumSet<TransientSpeedLimiters> NO_TRANSIENT_LIMITERS=EnumSet.noneOf(TransientSpeedLimiters.class);

    /**
     * The agent's occupant profile.
     */
    private final Occupant d_occ;

    /**
     * The agent's AI. 
     * Not included in default serialization; written by writeSelfRefData.
     */
    private transient IAiCore d_aiCore;

    /**
     * The AI used while the agent is lost, or null if not lost.
     * Not included in default serialization; written by writeSelfRefData.
     */
    private transient LostAiCore d_lostAiCore;

    /**
     * The agent's last steering result, or null if none has been computed.
     * Not included in default serialization; written by writeSelfRefData.
     */
    private transient Steer d_lastSteer=null;

    /** The agent's seek curve, or null for not set */
    private IParametric3D d_seekCurve;

    /** If the agent's current behavior is seeking */
    private boolean d_behaviorIsSeeking;

    /** The occ that's hit by this agent's last steering calls */
    private transient OccAgent d_occHit;

    /** The agent's history of speeds along its path */
    private transient PathSpeedHistory d_pathSpeedHistory;
 
    /** The time that any changes to this occupant were made. */
    private double d_dtModified=0;

    /** The agent's real time modifier */
    public double d_realTimeModifier = 1;

    private boolean d_selected=false;

    /** Relationships as defined by IRelation */
    private transient Map<Class<?>, IRelation> d_relations;

    /** Doors crossed but not yet cleared by the agent's body */
    private transient List<ANode> d_nonClearedDoors;

    /** Next loc info, or null between pre- and update steps */
    private transient UpdatePacket d_nextLoc;

    private OccStats.PerAgentData d_stats;

    /** The calculator for updating info in this agent, never null */
    private transient IUpdator d_updator;

    private PathFollow.Status d_pathFollowStatus=PathFollow.UNKNOWN_STATUS;

    /**
     * Additional info for polygon shape agents; null for cylinder shapes
     */
    private AgentVehicle d_vehicle;
    
    private transient AssistedEvacClientAgent d_assistedEvacClientModule;
    
    /** 
     * The time the agent was last marked modified, or Double.NaN if never.
     */
    private double d_tLastModified = Double.NaN;
    
    private transient StairInference d_stairInference;
    
    
    /**
     * Registers the agent in its starting node, seeds its random update offset and picks the
     * initial AI core; the occupant must not be null.
     */
    public OccAgent(KB kb, Param param, Occupant occ) {
        assert occ!=null;
        d_occ=occ;
        d_updator = DEFAULT_UPDATOR;
        d_seekCurve = null;
        // History length is the larger of the two windows so that low-speed averaging always has
        // enough samples.
        d_pathSpeedHistory
            =new PathSpeedHistory(Math.max(param.max_pathspeed_history,
                                        param.low_speed_averaging_time),
                                    param.pathspeed_history_freq);
        // Seeds the history with zero speed at time 0, so averages taken before the first update
        // are defined.
        d_pathSpeedHistory.record(0, 0d);
        // Moving from no node to the start node runs the node's enter logic and applies its
        // occupant tags.
        moveToNode(kb, null, d_occ.tri.node, 0);

        //Per-occupant random offset for update times
        Random r=new Random(d_occ.rseed+154134165521572644L);
        d_realTimeModifier = r.nextDouble();

        // Occupants that require assistance start with the assisted-by core instead of the
        // profile's own AI.
        if(occ.reqAssistedBy)
            setAiCore(new ReqAssistedByAiCore());
        else
            setAiCore(AiUtil.newCore(this));
        // Immutable empty map; addRelation swaps in a HashMap before the first put.
        d_relations = Collections.emptyMap();
        d_nonClearedDoors = new ArrayList<>(1);
        d_stats = new OccStats.PerAgentData();
        // Needs the body shape to decide whether a vehicle is created, so it runs after the
        // occupant is set.
        initVehicle(kb);
        d_stairInference = new StairInference();
    }

    /**
     * Writes the transient fields by hand. readSelfRefData must read them back in exactly this
     * order.
     */
    public void writeSelfRefData(java.io.ObjectOutputStream oos) throws java.io.IOException {
        oos.writeObject(d_aiCore);
        oos.writeObject(d_lostAiCore);
        oos.writeObject(d_lastSteer);
        oos.writeObject(d_occHit);
        oos.writeObject(d_pathSpeedHistory);
        oos.writeObject(d_relations);
        oos.writeObject(d_nonClearedDoors);
        oos.writeObject(d_nextLoc);
        oos.writeObject(d_updator);
        oos.writeObject(d_assistedEvacClientModule);
        // The client module adds its own data right after itself; the reader must follow the same
        // order.
        if (d_assistedEvacClientModule!=null) {
        	d_assistedEvacClientModule.writeSelfRefData(oos);
        }
        
        // Occupant data goes last, matching readSelfRefData.
        d_occ.writeSelfRefData(oos);
    }


    /**
     * Must mirror writeSelfRefData field for field and in the same order, or every later read gets
     * the wrong type.
     */
    public void readSelfRefData(java.io.ObjectInputStream ois) 
        throws java.io.IOException, ClassNotFoundException {
        d_aiCore=(IAiCore)ois.readObject();
        d_lostAiCore=(LostAiCore)ois.readObject();
        d_lastSteer=(Steer)ois.readObject();
        d_occHit=(OccAgent)ois.readObject();
        d_pathSpeedHistory=(PathSpeedHistory)ois.readObject();
        d_relations=(Map<Class<?>, IRelation>)ois.readObject();
        d_nonClearedDoors=(List<ANode>)ois.readObject();
        d_nextLoc = (UpdatePacket)ois.readObject();
        d_updator = (IUpdator)ois.readObject();
        d_assistedEvacClientModule = (AssistedEvacClientAgent)ois.readObject();
        if (d_assistedEvacClientModule!=null) {
        	d_assistedEvacClientModule.readSelfRefData(ois);
        }
        d_occ.readSelfRefData(ois);
    }

    private void readObject(java.io.ObjectInputStream in)
        throws java.io.IOException, ClassNotFoundException {
        // The vehicle's back reference to this agent is restored here because it is not carried in
        // the stream.
        in.defaultReadObject();
        if(d_vehicle!=null)
            d_vehicle.setAgent(this);

        // getMaxVel and update assume a non-null stair inference, so a fresh one is built after
        // deserialization.
        d_stairInference = new StairInference(); //needs a value set, so it's never null, but it is not serialized
    }

    // <-------- Public Methods -------->

    public IUpdator getUpdator() {
        return d_updator;
    }

    public void setUpdator(IUpdator updator) {
        d_updator = updator;
    }

    /**
     * Convenience method to get goal index; 0 if stack empty
     */
    public int getGoalIx() {
        if(d_occ.behaviorStack.isEmpty())
            return 0;
        else
            return d_occ.behaviorStack.peek().goalIndex;
    }

    /**
     * Replaces the top behavior entry with the same behavior at a new goal index. The stack must
     * not be empty.
     */
    public void setGoalIx(int index, boolean resetElevatorState){
        BehaviorSim.BehaviorInProgress bp = d_occ.behaviorStack.pop();
        d_occ.behaviorStack.push(new BehaviorSim.BehaviorInProgress(bp.behavior, index));
        // The cached path status belongs to the old goal, so it is marked unknown until the next
        // update.
        d_pathFollowStatus=PathFollow.UNKNOWN_STATUS;
        if(resetElevatorState){
            if (d_occ.dynamicCompRestrictions!=null) {
                d_occ.dynamicCompRestrictions.clearTempElevatorRestrictions();
            }
            if (d_occ.elevatorWaitTime!=null) {
                d_occ.elevatorWaitTime.reset();
            }
        }
    }

    public void setCanMove(boolean canMove){
        d_occ.canMove = canMove;
    }

    public boolean getMoveWhileIdle() {
        return d_occ.canMove;
    }

    public int getId() {
        return d_occ.id;
    }

    public String getName() {
        return d_occ.name;
    }

    /**
     * Adds a relationship entry for this agent. Does not take any action for relationship 
     * cleanup.
     */
    public void addRelation(IRelation r) {

       //change the map to normal now that a relation has been added
        if (d_relations.isEmpty())
        {
            // The empty map is immutable, so it must be replaced before the first put.
            d_relations = new HashMap<>();
        }

        // Keyed by the relation's class: adding a second relation of the same class replaces the
        // first.
        d_relations.put(r.getClass(), r);
    }

    public void removeRelation(IRelation r) {
        d_relations.remove(r.getClass());
        
        //change back to emptyMap to save on memory
        if (d_relations.isEmpty())
        {
            // Returns to the shared empty map so addRelation takes the replace branch again next
            // time.
            d_relations = Collections.emptyMap();
        }
    }

    /**
     * Returns an IRelation from this occ for the given class, or null if no such relation exists
     */
    public <T extends IRelation> T getRelation(Class<T> clazz){
        return clazz.cast(d_relations.get(clazz));
    }
    
    /**
     * Returns all the IRelation instance objects this occ has for
     * relations. You should downcast these objects into proper types 
     * before using them.
     * @return never null. empty if no IRelation instances
     *         associated with the occ. 
     */
    public Collection<IRelation> getRelations() {
        return d_relations.values();
    }
    
    public boolean getHasMoreToDo(KB kb) {
        // Uses the lost core when there is one, since that core drives the agent while it is lost.
        return !isDone() && getAiCore(true).getHasMoreToDo(kb, this);
    }

    public IAiCore getAiCore() {
        return getAiCore(false);
    }

    public IAiCore getAiCore(boolean includeLost) {
        return (includeLost&&d_lostAiCore!=null)?d_lostAiCore:d_aiCore;
    }

    public void setAiCore(IAiCore thinks) {
        d_aiCore = thinks;
    }

    public IGoalInstance getCurrentGoalInstance(KB kb){
        return AiUtil.getCurrentGoalInstance(this);
    }

    public IGoal getCurrentGoal() {
        if(d_lostAiCore!=null) {
            return d_lostAiCore.getCurrentGoalInstance(this).getGoal();
        }

        return AiUtil.getCurrentGoalInstance(this).getGoal();
    }

    public double getComfortDist(KB kb) {
        return getComfortDist(kb, d_occ.squeezeFactor);
    }

    public double getComfortDist(KB kb, double squeezeFactor) {
        // Without squeezing the stored comfort distance is used unchanged.
        if(squeezeFactor==1 && d_occ.nodeSqueezeFactor==1)
            return d_occ.comfortDist;
        
        // The shrink of the enclosing radius under squeezing is added back. For example, a radius
        // of 0.25 squeezed to 0.2 adds 0.05.
        double reduction=d_occ.bodyShape.getEnclosingRadius()
            -getCollisionShape(d_occ.getCollisionFactor(squeezeFactor)).getEnclosingRadius();
        assert reduction >= 0;
        return d_occ.comfortDist + reduction;
    }

    public IProgressNote getProgress(KB kb) {
        // An agent with a maximum speed near zero can never pass a progress check, so it is
        // reported as progressing.
        if(theUtil.eq0(d_occ.maxVel, 1e-6)) {
            //agent cannot move; treat as progressing
            return IProgressNote.PROGRESSING;
        }

        IProgressNote aiProgress=(d_lostAiCore!=null)
            ?d_lostAiCore.getProgress(kb, this):d_aiCore.getProgress(kb,this);
        // Wraps the AI progress with the current behavior entry so a behavior change counts as
        // progress.
        return new OccProgressNote(getOcc().behaviorStack.peek(), aiProgress);

    }

    //information that changes if the current behavior changes
    private static class OccProgressNote implements IProgressNote {
        private final BehaviorSim.BehaviorInProgress d_behaviorInProgress;
        private final IProgressNote d_goalProgress;

        public OccProgressNote(BehaviorSim.BehaviorInProgress behaviorInProgress, IProgressNote goalProgress) {
            d_behaviorInProgress=behaviorInProgress;
            d_goalProgress=goalProgress;
        }

        @Override
        public boolean isMakingProgress(KB kb, Object src, IProgressNote prevProgress) {
            // Without a comparable earlier note there is no baseline, so it counts as progress.
            if(!(prevProgress instanceof OccProgressNote)) {
                return true;
            }

            OccProgressNote prevNote=(OccProgressNote)prevProgress;
            // Identity comparison: any new behavior entry, even for the same behavior, counts as
            // progress.
            if(prevNote.d_behaviorInProgress!=d_behaviorInProgress) {
                return true;
            }

            return d_goalProgress.isMakingProgress(kb, src, prevNote.d_goalProgress);
        }
    }

    //---------------------------------------------------------------------------------------
    
    //Function of two objects and a double, returning a double
    private interface BiAndDoubleToDoubleFunction<T1, T2> {
        /**
         * Carries the slope as a plain double to avoid boxing in the speed lambdas.
         */
        double applyAsDouble(T1 arg1, T2 arg2, double arg3);
    }
    
    /**
     * An agent update strategy.
     */
    public interface IUpdator {
        UpdatePacket calcUpdate(KB kb, Param p, double dt, OccAgent agent, Steer steer,
                                         SeekCurve seekCurve);
    }

    /**
     * Marks the agent as having finished its behavior.
     */
    public void finish(KB kb) {
        // Only agents still in a node go through the exit step; moving to null node counts the
        // exit.
        if(d_occ.curNode!=null) {
            moveToNode(kb, null, null, kb.getCurrentSimTime()); //exit
        }

        d_occ.finish(kb.getCurrentSimTime());

        // Runs before tagging as finished, so attractors created by this agent are queued while it
        // is still known as their creator.
        destroyCreatedObjects(kb);
        kb.tag(PredefTag.FINISHED, this);
    }

    /**
     * This marks an agent as done calculating, but does not remove it from its node.
     */
    public void finishNoExit(KB kb) {
        // Unlike finish, the node is not left, so the node's exit logic and exit count do not run.
        d_occ.finishNoExit();
        
        destroyCreatedObjects(kb);
        kb.tag(PredefTag.FINISHED, this);
    }

    /**  
     * Queues destruction of any attractors created by this agent.
     */
    private void destroyCreatedObjects(KB kb) {
        for(AttractorSim attr :
                kb.getAllAttractors(attr -> { return attr.creator==OccAgent.this; })) {
            kb.queueDestroyAttractors(attr);
        }
    }

    public String toString() {
       return "[OccAgent] "+d_occ.name+": "+d_occ.loc;
    }

    public void setSelected(boolean selected) {
        d_selected=selected;
    }

    public boolean isSelected() {
        return d_selected;
    }

    public Occupant getOcc() {
        return d_occ;
    }

    public float getMass() {
        return d_occ.mass;
    }

    public double getOccupantRadius() {
        return d_occ.bodyShape.getOccRadius();
    }

    public double getGeometryRadius() {
        return d_occ.bodyShape.getGeomRadius();
    }

    public double getHeight() {
        return d_occ.bodyShape.getHeight();
    }

    public void getAllPossibleRadii(boolean geom, DoubleConsumer result) {
        result.accept(geom?getGeometryRadius():getOccupantRadius());

        // Widths are full widths; halving gives radii. Every future profile shape is reported, not
        // just the current one.
        d_occ.behavior.getFutureProfileValues(
            new IdentityHashSet<>(),
            OccProfileSim.PROP_SHAPE, shape ->
            shape.getAllWidths(geom, w -> result.accept(w*0.5)));
    }

    /**
     * Returns array of [min, max] occupant radius over all future behaviors.
     */
    public double[] getRadiusRangeEver(boolean geom){
        // Starts from the current radius and widens the range with every shape the behavior can
        // switch to later.
        return getRangeOverAllPossible(OccProfileSim.PROP_SHAPE, geom?d_occ.bodyShape.getGeomRadius():d_occ.bodyShape.getOccRadius(), shape ->{
            double[] range=shape.getWidthRange(geom);
            range[0]*=0.5d;
            range[1]*=0.5d;

            return range;
        });
    }

    public double[] getMaxVelRangeEver() {
        return getRangeOverAllPossible(OccProfileSim.PROP_MAXVEL, d_occ.maxVel, curve ->
            new double[]{
                curve.getMin().get(OccProfileSim.SPEED_UNIT),
                curve.getMax().get(OccProfileSim.SPEED_UNIT)});
    }

    private <T> double[] getRangeOverAllPossible(final OccProfileSim.IOccProp<T> prop,
                        double currVal, final Function<T, double[]> getRange) {
        // One array is updated from the lambda, because a lambda cannot reassign local variables.
        final double[] range = new double[] {currVal, currVal};

        d_occ.behavior.getFutureProfileValues(new IdentityHashSet<>(),
                prop, val -> {
                    double[] vr=getRange.apply(val);
                    range[0] = Math.min(range[0], vr[0]);
                    range[1] = Math.max(range[1], vr[1]);
                });

        return range;
    }

    public double getCollisionFactor() {
        return d_occ.getCollisionFactor();
    }

    public double getCollisionFactor(double squeezeFactor) {
        return d_occ.getCollisionFactor(squeezeFactor);
    }

    public Vector3d getVel() {
        return new Vector3d(d_occ.vel);
    }

    /**
     * Returns the velocity vector, adjusted for any stair inference.
     */
    public Vector3d getVelAdjusted(KB kb) {
        //check if agent is walking on inferred stairs
        if (d_stairInference.isActive(kb.getMesh(), d_occ)){
            
            // The difference between the inferred-stair speed and the flat speed is added to the
            // current speed, not to the maximum.
            double mv=getMaxVel(kb, d_occ, 0, null);
            double mva=getMaxVelAdjusted(kb);
            double delta=mva-mv;

            double vlen=getVel().length();
            // For example, a current speed of 1.0 with a difference of 0.2 gives scale 1.2. A
            // stationary agent keeps scale 1.
            double scale=vlen==0?1:1+delta/vlen;
            double slope = d_stairInference.getSlope(kb.getMesh(), d_occ);
            Vector3d vAdj=StairInference.convertGeomVectorToInferred(getVel(), slope);

            vAdj.scale(scale);            
            return vAdj;
        }else{
            return getVel();
        }
    }
    /**
     * Returns the present maximum speed of the agent, adjusted for any stair inference.
     * @return speed 
     */
    public double getMaxVelAdjusted(KB kb) {
        //check if agent is walking on inferred stairs
        if (d_stairInference.isActive(kb.getMesh(), d_occ)){
           
            // Horizontal maximum plus slope times it as vertical rise. For example, 1.2 at slope
            // 0.5 gives sqrt(1.44+0.36), about 1.34.
            double slope = d_stairInference.getSlope(kb.getMesh(), d_occ);
            
            double a = getMaxVel(kb, d_occ, 0.0,null); //horizontal
            double b = a * slope;                      //vertical
            
            return Math.sqrt(a*a+b*b);
            
        }else{
            return getMaxVel(kb, d_occ, 0, null);
        }
    }
    
    public TriPoint getLoc() {
        return new TriPoint(d_occ.tri, d_occ.loc);
    }
    
    public Point3d getPos(){
        return new Point3d(d_occ.loc);
    }

    public Vector3d getDirFacing() {
        return new Vector3d(d_occ.orient);
    }

    public boolean isDone() {
        return d_occ.isDone();
    }

    public double dtModified(){
        return d_dtModified;
    }

    /**
     * <p>Maximum movement speed for occ given the profile. Factors considered:</p>
     * <ul>
     * <li>The agent's current terrain</li>
     * <li>Travel direction (if terrain is stairs/ramp)</li>
     * <li>Local crowd density</li>
     * </ul>
     * 
     * <p>All transient speed limiters are applied.</p>
     */
    public static double getMaxVel(KB kb, Occupant occ, double density, Vector3d travelDir) {
        return getMaxVel(kb, occ, occ.tri, density, false, travelDir, ALL_TRANSIENT_LIMITERS);
    }

    /**
     * @param travelDir Do not set to zero vector if ignoreTravelDir is false and vertical (stairs/ramps) speeds are different in each direction
     * @param speedLimiters the transient speed limiters to apply
     */
    public static double getMaxVel(KB kb, Occupant occ, Tri tri, double density, boolean ignoreTravelDir, Vector3d travelDir, EnumSet<TransientSpeedLimiters> speedLimiters) {
        // Agents that cannot move get 0 before any terrain, density or smoke logic runs.
        if(!occ.canMove)
            return 0d;
        
        final OccAgent oa = kb.getAgent(occ.id);
        //agents not in the KB get a fresh stair inference
        final StairInference si = oa!=null? oa.d_stairInference : new StairInference();

        final BiAndDoubleToDoubleFunction<SlopeSpeed, StepDir> getSDFactorForDir
                = (SlopeSpeed sspeed, StepDir sdir, double slope) -> {
            //terrain  * density
            double frac = 1.0d;

            frac *= sspeed.getSlopeSpeedFactor(occ, slope, sdir);

            // Slope and crowd density are multiplied, so either factor alone can bring the speed
            // to zero.
            frac *= sspeed.getFundamentalSpeedFactor(occ, sdir, density);
            
            return frac;
        };
        
        final BiAndDoubleToDoubleFunction<SlopeSpeed, Supplier<StepDir>> getSDFactorSuppliedDir = (sspeed, getDir, slope) -> {

            // A uniform speed table is the same both ways, so UP stands in for any direction.
            if (sspeed.isUniform()) {
                return getSDFactorForDir.applyAsDouble(sspeed, StepDir.UP, slope);
            }else {
                //Factors affecting speed:
                //>>Slopes
                //>>Fundamental Diagram
                if (!ignoreTravelDir) {
                    return getSDFactorForDir.applyAsDouble(sspeed, getDir.get(), slope);
                } else {
                    //use maximum of up and down
                    double a=getSDFactorForDir.applyAsDouble(sspeed, StepDir.UP, slope);
                    double b=getSDFactorForDir.applyAsDouble(sspeed, StepDir.DOWN, slope);

                    return Math.max(a, b);
                }
            }
        };

        final ToDoubleFunction<SlopeSpeed> getSDFactorDirFromSlopeSpeed= sspeed -> {
            // The step direction is supplied lazily, so travelDir is only read when direction
            // matters.
            return getSDFactorSuppliedDir.applyAsDouble(sspeed, () -> {
                return sspeed.getStepDir(occ, tri, travelDir);
            }, KnownFuncs.getTerrainSlope(tri));
        };
        
        // One-element array so the lambda can write it; it stays 1 except on open terrain with
        // inferred stairs.
        final double[] inferredFactor={1.0d};
        final DoubleSupplier getSlopeAndDensityFactor=() -> {
            switch(tri.terrain) {
            case STAIR:
                return getSDFactorDirFromSlopeSpeed.applyAsDouble(occ.stairSpeed);
            case RAMP:
                return getSDFactorDirFromSlopeSpeed.applyAsDouble(occ.rampSpeed);
            case OPEN:
                // Open terrain normally only has the density factor. Inferred stairs use the stair
                // speed table with the inferred slope.
                if(!si.isActive(kb.getMesh(), occ)){
                    double factor = 1d;
                    factor*=occ.fundamental.get(density);

                    return factor;
                }else{
                    double slope = si.getSlope(kb.getMesh(), occ);
                    // Applied after limiting, to turn the stair speed into its horizontal
                    // component.
                    inferredFactor[0]=StairInference.getHorizCompFactor(slope);
                    return getSDFactorSuppliedDir.applyAsDouble(occ.stairSpeed, () -> {
                        return si.getStepDir(kb.getMesh(), occ);
                    }, slope);
                }
            }
            // Unreachable for the three known terrains; 1.0 keeps release builds running if a new
            // terrain appears.
            assert(false);
            return 1.0d;
        };

        //obtain terrain speed modifiers from the triangle
        SpeedModifier terrainModifier =
            //omit limiting modifiers if speed modifier limiters are not requested
            (!speedLimiters.contains(TransientSpeedLimiters.SPEED_MOD_LIMITERS) &&
             tri.getSpeedModifier().type.isLimiting)   ?
            SpeedModifier.IDENTITY : tri.getSpeedModifier();
 
        //calculate speed
        //Compute as fraction of maximum velocity, may be greater than or less than 1.
        double factor=1.0d;
        // Passes whether the occupant walks on moving terrain instead of standing.
        factor*=terrainModifier.getSpeedFactor(!occ.movingTerrainPref.standing);
        
        //if there is no agent movement possible then we already have the answer.
        if(factor != 0)
            factor *= getSlopeAndDensityFactor.getAsDouble();

        //current speed
        double absSpeed;
        double speedOffset=0;
        
        // Moving-terrain speed is added after the cap, so a belt can carry the agent above its own
        // maximum.
        speedOffset+=terrainModifier.getTerrainSpeed();

        //take extra care of maximum speed.
        {
            double maxLocalSpeed = Double.POSITIVE_INFINITY;
            
            //Triangle imposed.
            maxLocalSpeed = Math.min(maxLocalSpeed, terrainModifier.getMaxSpeed());
            
            //SMV speed limiting functionality.
            if (kb.getParams().smvDataEnable && speedLimiters.contains(TransientSpeedLimiters.SMOKE)) {
                // Smoke can only lower the cap. With no soot data the cap is not changed.
                Optional<Double> maxSpeedInSmoke = getMaxSpeedInSmoke(kb.getOccEnvData(), occ);
                if (maxSpeedInSmoke.isPresent()) {
                    maxLocalSpeed = Math.min(maxLocalSpeed, maxSpeedInSmoke.get());
                }
            }
            
            // For example, maxVel 1.3 with factor 0.8 and cap 0.9 gives min(1.04, 0.9) = 0.9, plus
            // any terrain speed.
            absSpeed = speedOffset + Math.min(occ.maxVel * factor, maxLocalSpeed);
        }
        
        absSpeed *= inferredFactor[0];

        return absSpeed;
    }

    /**
     * Returns a speed cap from soot visibility at the agent, or empty when there is no data or no
     * limit applies.
     */
    private static Optional<Double> getMaxSpeedInSmoke(OccEnvData envData, Occupant occ) {
        SpeedInSmokeSim speedInSmoke = occ.smokeSpeed;

        OccEnvData.QInfo qSootVis = envData.getSupportedQuantities()
                .get("SOOT VISIBILITY");
        Map<OccEnvData.QInfo, Double> agentInfoMap = envData.getValues(occ);

        //Check if we have data about soot.
        if (qSootVis == null || agentInfoMap == null
                || !agentInfoMap.containsKey(qSootVis)) {
            return Optional.empty();
        }

        // The Fridolf mode computes the cap from the occupant's maximum speed and the visibility.
        if (speedInSmoke.mode == SpeedInSmoke.Mode.FRIDOLF) {
            double visValue = agentInfoMap.get(qSootVis);
            if (Double.isNaN(visValue)) {
                return Optional.empty();
            }
            double vMaxFridolf = SpeedInSmoke.vMaxFridolf3(occ.maxVel, visValue);
            return Optional.of(vMaxFridolf);
        } else if (speedInSmoke.mode == SpeedInSmoke.Mode.CUSTOM_VISIBILITY) {
            double visValue = agentInfoMap.get(qSootVis);
            if (Double.isNaN(visValue)) {
                return Optional.empty();
            }
            // Visibility above the threshold means no smoke limit.
            if (visValue > speedInSmoke.customFuncVisThreshold
                    .getValue(SI.METER)) {
                return Optional.empty();
            }
            double funcValue = speedInSmoke.customFuncVis.get(visValue);
            if (speedInSmoke.customFuncVisType == SpeedInSmoke.FuncType.AS_GIVEN) {
                return Optional.of(funcValue);
            } else if (speedInSmoke.customFuncVisType == SpeedInSmoke.FuncType.AS_FACTOR) {
                // AS_FACTOR treats the function value as a fraction of the occupant's maximum
                // speed. AS_GIVEN uses it as the speed.
                return Optional.of(funcValue * occ.maxVel);
            } else {
                throw new IllegalStateException("speed in smoke, unknown function type");
            }
        } else {
            assert speedInSmoke.mode == SpeedInSmoke.Mode.DISABLED;
            return Optional.empty();
        }
    }

    /**
     * Convenience routine to directly compute an occ's fastest possible speed.
     */
    public static double getTotalMaxVel(KB kb, Occupant occ) {
        // Zero density, direction ignored and all limiters on: the fastest speed allowed on the
        // current triangle.
        return getMaxVel(kb, occ, occ.tri, 0, true, null,
                         ALL_TRANSIENT_LIMITERS);
    }

    /**
     * Returns time to reach maximum speed.
     */
    public double getAccelTime(KB kb) {
        // The start acceleration is maxVel*accelFactor, so reaching maxVel from rest takes
        // 1/accelFactor. Without inertia the change is instant.
        return kb.getParams().inertia?1/d_occ.accelFactor:0;
    }

    public double getMaxStartAccel(KB kb) {
        // Stop and radial accelerations below are fractions of this value.
        return Math.abs(d_occ.maxVel)*d_occ.accelFactor;
    }

    public double getMaxStopAccel(KB kb) {
        double factor=d_occ.decelFactor;
        return getMaxStartAccel(kb)*factor;
    }

    public double getMaxRadialAccel(KB kb) {
        double factor=d_occ.radialAccelFactor;
        return getMaxStartAccel(kb)*factor;
    }

    public double getAverageSpeedAlongPath(KB kb, double tVAvg) {
        return getPathSpeedHistory().getAverage(kb.getCurrentSimTime(), tVAvg);
    }

    public static double calcSpeedupTime(double vel, double maxVel, double accel) {
        // With no acceleration the speed never changes, so the time is infinite.
        if(accel==0)
            return Double.POSITIVE_INFINITY;
        return (maxVel-vel)/accel;
    }

    /**
     * @param vel Initial velocity (signed)
     * @param maxVel maximum speed
     * @param accel acceleration
     * @param dist distance to move
     */
    public static double calcTravelTime(double vel, double maxVel, double accel, double dist) {
        // For example, vel 0, accel 1, dist 2 gives t = 2. With maxVel 1 the speedup ends at t = 1
        // after 0.5, so the total is 1 + 1.5/1 = 2.5.
        double v2=Math.sqrt(vel*vel+2*accel*dist);

        double v3=Math.max(-vel+v2, -vel-v2);
        double t=v3/accel;

        //This add in the extra time needed to move at constant speed once maximum speed reached.
        double tSpeedupToMaxVel=calcSpeedupTime(vel, maxVel, accel);
        if(t<=tSpeedupToMaxVel)
            return t;
        else {
            double distCovered=calcDistance(vel, accel, tSpeedupToMaxVel);
            assert(dist>distCovered);
            double remainingDist=dist-distCovered;
            double tConstant=remainingDist/maxVel;
            return tSpeedupToMaxVel+tConstant;
        }
    }

    /**
     * Returns the distance that an object starting at vel can travel in time with the given
     * acceleration and capped at maxVel.
     */
    public static double calcTravelDist(double vel, double maxVel, double accel, double time) {
        // Before maxVel this is plain uniform acceleration. After it, the rest of the time runs at
        // maxVel.
        double tSpeedupToMaxVel=calcSpeedupTime(vel, maxVel, accel);
        if(time<=tSpeedupToMaxVel) {
            return vel*time + 0.5*accel*time*time;
        } else {
            double dist1=vel*tSpeedupToMaxVel + 0.5*accel*tSpeedupToMaxVel*tSpeedupToMaxVel;
            double t2=time-tSpeedupToMaxVel;
            double dist2=maxVel*t2;
            return dist1+dist2;
        }
    }

    public static double calcVelChangeDist(double v0, double vf, double accel) {
        // The absolute value lets the same formula serve both speeding up and slowing down.
        double d=(vf*vf-v0*v0)/(2*accel);
        return Math.abs(d);
    }

    public static double calcStopTime(double vel, double stopAccel) {
        if(stopAccel==0)
            return Double.POSITIVE_INFINITY;

        return vel/stopAccel;
    }

    public static double calcStopDist(double vel, double stopAccel) {
        // Distance to stop from vel at a constant deceleration, for example vel 2 and stopAccel 1
        // gives 2.
        return 0.5*vel*vel/stopAccel;
    }

    /**
     * @return distance traveled
     */
    public static double calcDistance(double vel, double accel, double time) {
        return vel*time+0.5*accel*time*time;
    }

    /**
     * Calculates velocity from a stopping acceleration rate and distance traveled until stopped.
     */
    public static double calcVelToStop(double stopAccel, double dist) {
        return Math.sqrt(2*stopAccel*dist);
    }

    /**
     * Calculates the maximum starting velocity from a deceleration rate and distance to travel.
     */
    public static double calcMaxVelToStop(double v0, double accel, double dist) {
        return Math.sqrt(accel*dist + 0.5*v0*v0);
    }

    /**
     * Calculate the maximum allowed speed on a segment for fastest travel together with
     * the corner speed limits.
     * dist : distance along segment
     * vc, vf : speed limits at start and end of segment
     * accel: max start accel
     * decel: max stop decel
     */
    public static double calcMaxVel(double vc, double vf, double accel, double decel, 
                                    double dist) {

        // Peak speed of an accelerate-then-decelerate profile that starts at vc and ends at vf
        // within dist.
        assert(accel!=0 && decel!=0); //can't handle no acceleration/deceleration
        
        // For example, vc = vf = 0, accel = decel = 1 and dist 2 gives sqrt(4/2), about 1.41.
        return Math.sqrt((2*dist*accel*decel+decel*vc*vc+accel*vf*vf)/(accel+decel));
    }

    public PathFollow getPathFollow() {
        ISteeringBehavior steer = d_aiCore.getSteering(this);
        return steer != null ? steer.getPathFollow(this) : null;
    }

    public boolean isWaiting(KB kb) {
        //lost agents are always waiting
        return (d_lostAiCore!=null||!d_behaviorIsSeeking||!d_aiCore.isSeeking(kb, this));
    }

    /**
     * Returns true if the seek curve of the agent's current behavior is seeking.
     * See isWaiting for actual current state.
     */
    public boolean isBehaviorSeeking() {
        return d_behaviorIsSeeking;
    }

    public double getPriority(KB kb)
        { return d_occ.priority; }

    /**
     * Moves the agent from its old node to its new node.
     *
     * @param kb The KB
     * @param crossedDoor The door that was just crossed, may be null
     * @param n The node entered, may be null (indicating the agent is exiting)
     * @param t The simulation time
     */
    public void moveToNode(KB kb, DoorQueue crossedDoor, ANode n, double t) {

        // The old node is read before curNode is changed; the untag, exit and exit-count steps all
        // use it.
        ANode oldNode=d_occ.curNode;

        //untag old node tags
        if(oldNode!=n && oldNode!=null && n!=null) {
            for(Tag tag : oldNode.getOccTags()) {
                tag.untag(t, this);
            }
        }

        // Door-node tags are applied even if the node does not change, so crossing a door inside
        // one node still tags.
        if(crossedDoor!=null)
            crossedDoor.getNode().getOccTags().forEach(tag -> tag.tag(t, this));

        //really move to new node
        if(oldNode!=n) {
            // curNode is set before the exit and enter callbacks run, so they see the new node.
            d_occ.curNode=n;

            if(oldNode!=null)
                oldNode.exit(kb, this, crossedDoor, t);

            if(n!=null) {
                n.enter(kb, this, crossedDoor, t);
                for(Tag tag : n.getOccTags()) {
                    tag.tag(t, this);
                }
            }

            //call crossed doorway callback at AI
            if(crossedDoor!=null) {
                // Only runs on a real node change, so the AI is not told of door crossings within
                // a single node.
                d_aiCore.doorCrossed(t, this, crossedDoor);
                IFormationLeaderAgent formationLeader = getOcc().formationLeader;
                if (formationLeader!=null) {
                    formationLeader.formationCrossingDoor(crossedDoor, this, crossedDoor.getDir(n));
                }
            }
        }

        //inc count if we exited the engine
        if(n==null && oldNode!=null)
            oldNode.incrementExitCount();
    }

    public ISteeringBehavior getSteeringBehavior() {
        return getAiCore().getSteering(this);
    }

    // <-------- Vehicles -------->

    /**
     * Call when it might now be appropriate, but not necessary, to initialize the vehicle
     * structure in this agent. Note this may add a vehicle even if no vehicles are used in
     * the sim.
     */
    public void initVehicle(KB kb) {
        // Polygon bodies need a vehicle; an existing one that is no longer valid is abandoned and
        // rebuilt.
        if(getShape() instanceof PolygonShape) {
            if(d_vehicle==null || !d_vehicle.isValid()) {
                if(d_vehicle!=null)
                    d_vehicle.abandon(kb, this);

                d_vehicle=new AgentVehicle(kb, this);
            }
        } else if(d_vehicle!=null) {
            d_vehicle.abandon(kb, this);
            d_vehicle=null;
        }
    }

    /**
     * Returns true if this occ has vehicle info.
     */
    public boolean hasVehicle()
        { return d_vehicle!=null; }

    /**
     * Return stored vehicle info, or null if no vehicle
     */
    public AgentVehicle getVehicle()
        { return d_vehicle; }

    public boolean isAssisting(KB kb, OccAgent client){
        IGoalInstance goal = getCurrentGoalInstance(kb);
        return (goal instanceof AssistOccupantsGoal.Instance &&  ((AssistOccupantsGoal.Instance)goal).getCurrentClient()==client);
    }
    
    public boolean init(KB kb, Param p) {
        //initializes non-vehicle stuff before loading vehicles
        if(!initNonVehicle(kb, p))
            return false;

        if(d_vehicle!=null)
            d_vehicle.init(kb, p);

        return true;
    }

    private boolean initNonVehicle(KB kb, Param p) {

        //Set seek curve
        d_aiCore.init(kb, this);
        try {
            // A LostException here means the normal AI cannot start, so the lost core is tried
            // instead.
            SeekCurve curve=d_aiCore.getSteering(this).generateSeekCurve(kb, OccAgent.this);
            d_seekCurve=curve.curve;
            d_behaviorIsSeeking=curve.seeking;
        } catch(LostException e) {
            //make sure we can start the lost behavior
            d_lostAiCore = getLostAiCore(kb);

            try {
                SeekCurve curve=d_lostAiCore.getSteering(this).generateSeekCurve(kb, OccAgent.this);
                d_seekCurve=curve.curve;
                d_behaviorIsSeeking=curve.seeking;
                // Returns early, so the orientation setup below is skipped for agents that start
                // lost.
                return true;
            } catch(LostException e2) {
                LOGGER.log(Level.SEVERE, 
                           String.format("[error] occ %s: unable to start wait forever behavior.\n", 
                                         d_occ.name));
                LOGGER.log(Level.SEVERE, e2.toString(), e2);
                return false;
            }
        }

        //when load occ, orientation default to seek curve start pt
        Vector3d seekOrient=d_seekCurve.getTangent(0);
        // Only cylinder bodies turn to face the path; polygon bodies keep their given orientation.
        // A zero tangent leaves it as it is.
        if(seekOrient.lengthSquared()>0 && d_occ.bodyShape instanceof CylinderShape) {
            seekOrient.normalize();
            d_occ.orient = seekOrient;   
        }

        // Orientation is kept horizontal.
        Util.projectAlongZEq(Z_PLANE, d_occ.orient);
        d_occ.displayOrient = d_occ.orient;
        updateCanMove();

        return true;
    }

    public OccStats.PerAgentData getStats() {
        return d_stats;
    }

    public OccAgent getAvoidOcc() {
        // The first avoided agent of the last steer wins over the agent hit during the last move.
        if(d_lastSteer!=null && d_lastSteer.avoidOccs.length>0) {
            return d_lastSteer.avoidOccs[0];
        }

        return d_occHit;
    }

    public OccAgent[] getAvoidOccs() {
        return d_lastSteer!=null?d_lastSteer.avoidOccs:new OccAgent[0];
    }

    public List<OccAgent> getWaitingOccs(KB kb) {
        return kb.getCycleBreaker().getWaitingOccs(kb, this);
    }

    /** Returns the last steer call, or null if update has not been called */
    public Steer getLastSteer()
        { return d_lastSteer; }

    public PathSpeedHistory getPathSpeedHistory()
        { return d_pathSpeedHistory; }

    public boolean isSocialDistancingEnabled() {
        // Enabled only when a distance is set and the filter can accept someone.
        return !Float.isNaN(d_occ.socialDist) && !Predicates.alwaysFalse(d_occ.socialDistFilter);
    }

    public float getSocialDistance() {
        return d_occ.socialDist;
    }

    public float getSocialDistance(OccAgent other) {
        if(!isSocialDistancingEnabled()) {
            return 0f;
        }

        if(!d_occ.socialDistFilter.test(other.d_occ)) {
            return 0f;
        }

        // Groups that ignore social distance give 0 toward their own members and the full distance
        // to everyone else.
        if(d_occ.occupantGroup!=null && !d_occ.occupantGroup.respectSocialDist) {
            return d_occ.occupantGroup.isMember(other)?0:d_occ.socialDist;
        }

        return d_occ.socialDist;
    }

    public Optional<OccGroup> getGroup() {
        return Optional.ofNullable(d_occ.occupantGroup);
    }

    public boolean isGroupedWith(OccAgent other) {
        if(d_occ.occupantGroup!=null) {
            return d_occ.occupantGroup.isMember(other);
        }

        return false;
    }

    public boolean isSlow(KB kb) {
        return isSlow(kb, d_occ.vel.length());
    }

    public boolean isSlow(KB kb, double speed) {
        return isSlow(kb, speed, d_occ.slowFactor);
    }

    public boolean isSlow(KB kb, double speed, double slowFactor) {

        // Compares speed as a fraction of the current maximum. For example, 0.4 against a maximum
        // of 1.2 is 0.33.
        return getSpeedFraction(kb, speed)<=slowFactor;
    }

    private double getSpeedFraction(KB kb, double speed) {
        return speed/getMaxVel(kb, d_occ, 0, d_occ.vel);
    }

    /**
     * Returns true if the agent is seeking but is not moving along its seek direction.
     * Returns false if the agent's waiting flag is set.
     */
    public boolean isStuck(KB kb) {
        // True only when the agent is moving with or against the seek direction without gaining on
        // it; waiting agents never count as stuck.
        return !isDone() && !d_occ.waiting && !isWaiting(kb)
               && theUtil.le0(getVel().dot(getSeekDir()), 1e-9);
    }

    /**
     * Returns the normalized direction of the seek curve at its start. May return an
     * all-zero vector.
     */
    public Vector3d getSeekDir() {
        if(d_seekCurve==null)
            return GeomConstants.VEC3D_ZERO;

        Vector3d dir = d_seekCurve.getTangent(0);
        Util.safeNormalize(dir, 1e-6);

        return dir;
    }

    /**
     * Returns current seek curve, or null if not set.
     * Caller shall not modify the returned value.
     */
    public IParametric3D getSeekCurve()
        { return d_seekCurve; }

    /**
     * Returns the time needed to pass the agent currently being avoided.
     */
    private double getFreePassTime(KB kb, double dt) {
        OccAgent avoid = getAvoidOcc();
        
        if(avoid==null)
            return dt*1.01;

        //Extra time needed to get out of harms way.
        double freePassTime =0;

        Vector3d dir1=getSeekCurve().getTangent(0);
        dir1.normalize();

        Vector3d dir2=Util3D.vector(getPos(), avoid.getPos());

        // Twice the distance to the other agent along the seek direction. An agent at or behind
        // needs no extra time.
        double freePassDist=2*dir1.dot(dir2);

        if(freePassDist<=0)
            return dt*1.01;
        
        if(kb.getParams().inertia) {
            //assumes full acceleration
            double a=getMaxStartAccel(kb);
            // Time to cover the distance from rest at full acceleration, sqrt(2d/a). For example,
            // d 1 and a 2 give 1.
            freePassTime=Math.sqrt(2*a*freePassDist)/a;
        } else {
            double maxVel;
            if(kb.getParams().vel_from_density){
                // A lone occupant's own area does not slow it, so density is taken only with more
                // than one occupant.
                double density = d_occ.tri.node.getNumOccupants()>1 ? d_occ.tri.node.getDensity() : 0;
                maxVel = getMaxVel(kb, getOcc(), density, dir1);
            }else{
                maxVel = getMaxVel(kb, getOcc(), 0.0, dir1);
            }
            freePassTime = freePassDist/maxVel;
        }

        // Never shorter than just over one step.
        return Math.max(dt*1.01, freePassTime);
    }


    public void preMove(KB kb, Param p, double dt) {
        // The AI pre-step runs even for waiting passive agents, which then stop here.
        d_aiCore.preMove(kb, this, dt);

        //waiting passive agents have nothing more to do
        if(d_occ.waiting && d_occ.isPassive)
            return;

        assert(!isDone());
        try {
            // Forced idle routes every non-controlled agent through the lost path below.
            if(kb.getForceIdle() && !(getCurrentGoal() instanceof ControlledOccGoal))
                throw new LostException();

            SeekCurve curve=d_aiCore.getSteering(OccAgent.this).generateSeekCurve(kb, OccAgent.this);

            //if we have become switchable and want to switch to another door, do so.
            if(d_occ.waiting) {
                assert(!d_occ.isPassive) : "Passive agents cannot switch doors.";
                if(d_occ.doorQueue==null)
                    return;

                //If our target door has changed, drop out of the queue.
                Pair<ANode, DoorDir> newTarget=getTargetDoor(true);
                ANode newTargetNode=newTarget!=null?newTarget.v1:null;

                ANode oldTargetNode=d_occ.targetDoor!=null?d_occ.targetDoor.v1:null;

                // A changed target door removes the agent from its queue so it can re-plan next
                // step.
                if(newTargetNode!=oldTargetNode) {
                    d_occ.doorQueue.v1.removeFromQueue(this);
                    return;
                }

                return;
            }

            //above: no updates needed for waiting agents
            Steer steer=steer(kb, p, dt, curve);
            // The packet is only applied in update. Between the two calls the agent's visible
            // state stays unchanged.
            d_nextLoc = d_updator.calcUpdate(kb, p, dt, this, steer, steer.seekCurve);
        } catch(LostException e) {
            // Agents in a door queue stay queued rather than switching to lost behavior.
            if(d_occ.doorQueue!=null)
                return;
            
            d_aiCore.processLost(kb, this);

            //use lost steering behavior
            LostAiCore lostAiCore = getLostAiCore(kb);

            try {
                SeekCurve curve=lostAiCore.getSteering(OccAgent.this).generateSeekCurve(kb, OccAgent.this);
                Steer steer=steer(kb, p, dt, lostAiCore, curve);
                d_nextLoc = d_updator.calcUpdate(kb, p, dt, OccAgent.this, steer, steer.seekCurve);
                // The lost core is only committed when update applies this packet.
                d_nextLoc.lostAiCore = lostAiCore;
            } catch(LostException e2) {
                LOGGER.log(Level.SEVERE,
                           String.format("[error] occ %s: unable to start wait forever behavior.\n", d_occ.name));
                LOGGER.log(Level.SEVERE, e2.toString(), e);
                // No packet is staged, so the next update makes no move.
                d_nextLoc = null;
                return;
            }
        }
    }

    /**
     * Returns the lost AI core, or a new initialized one if none is set.
     */
    protected LostAiCore getLostAiCore(KB kb) {
        // A new core is not stored here; it becomes current only through the update packet.
        LostAiCore lostAiCore = d_lostAiCore;
        if(lostAiCore==null){
            lostAiCore = new LostAiCore();
            lostAiCore.init(kb, this);
        }
        
        return lostAiCore;
    }
    
    /**
     * @return true if the agent is currently executing a lost steering behavior
     */
    public boolean isLost(){
        return d_lostAiCore!=null;
    }
    
    public void impell(KB kb, Vector3d vel, double turnVel){
        // Only valid for a single-goal behavior whose goal is ControlledOccGoal, since the
        // steering is cast to its controls.
        assert(d_occ.behavior.size()==1 && getCurrentGoal() instanceof ControlledOccGoal);
        ControlledOccGoal.Controls controls = (ControlledOccGoal.Controls)d_aiCore.getSteering(this);
        controls.set(kb, this, vel, turnVel);
    }

    private Steer steer(KB kb, Param p, double dt, SeekCurve seekCurve) {
        return steer(kb, p, dt, d_aiCore, seekCurve);
    }

    /**
     * Calls the steering behavior of the given AI core.
     */
    private Steer steer(KB kb, Param p, double dt, IAiCore core, SeekCurve seekCurve) {
        ISteeringBehavior behavior = core.getSteering(this);

        return behavior.steer(kb, this, seekCurve);
    }

    /**
     * Called when entering door queue.
     */
    public void enterQueue(DoorQueue queue, DoorDir dir, double t) {
        // Waiting makes preMove skip movement until exitQueue clears it.
        d_occ.waiting = true;
        d_occ.doorQueue = new Pair<>(queue, dir);
    }

    /**
     * Called when the agent leaves the given door queue into destNode.
     */
    public void exitQueue(KB kb, DoorQueue queue, ANode destNode, double t) {
        d_occ.waiting = false;
        // prevNode records the node before the door so getReenterDir can detect a wrong-way move.
        d_occ.prevNode = d_occ.curNode;
        assert(d_occ.doorQueue!=null && queue==d_occ.doorQueue.v1);
        // The door node's exit runs before the move, so the door node and the destination both see
        // the change.
        queue.getNode().exit(kb, this, queue, t);
        moveToNode(kb, queue, destNode, t);
        modified(t);
    }

    /**
     * Mark an agent as having changes.
     * @param time the time of the change
     */
    private void modified(double time) {
        d_dtModified=time;
    }

    
    /**
     * The default agent updator, which computes agent movement using steering behaviors.
     */
    public static class DefaultUpdator implements IUpdator, java.io.Serializable {
        static final long serialVersionUID=1L;

        public UpdatePacket calcUpdate(KB kb, Param p, double dt, OccAgent agent, Steer steer,
                                       SeekCurve seekCurve) {
            return agent.calcTravel(kb, p, dt, steer, seekCurve);
        }
    }

    private final static Plane3d Z_PLANE=new Plane3d(new Vector3d(0,0,1), new Point3d(0,0,0));

    /**
     * The DefaultUpdator's steering-based calculator.
     */
    private UpdatePacket calcTravel(KB kb, Param p, double dt, Steer steer, SeekCurve seekCurve) {

        final TriPoint prevLoc = getLoc();
        Vector3d vel;
        if(d_occ.isPassive) {
            // Passive agents take the steering velocity as it is, with no acceleration limits.
            vel=steer.vel;
        } else if(p.inertia) {
            Vector3d dv=Inter.sub(steer.vel, getVel());
            double dvMag=dv.length();

            Vector3d steeringForce;
            if(dvMag==0) {
                steeringForce=new Vector3d(0, 0, 0);
            } else {
                //split steering acceleration into radial and tangential components
                Vector3d desAccel=Util3D.scale(dv, 1/dt);

                // Splits the change into a part along the current heading, limited by start or
                // stop acceleration, and a part sideways, limited by radial acceleration.
                Vector3d tanComp=new Vector3d(getVel());
                double speed0=Util3D.safeNormalize(tanComp, 1e-9);

                final double desTanAccelMag; //signed
                if(speed0>0) {
                    desTanAccelMag = desAccel.dot(tanComp);
                } else {
                    //no initial direction, so use steer vel instead
                    desTanAccelMag = steer.vel.length()/dt;
                }
                double maxTanAccelMag = desTanAccelMag<0?getMaxStopAccel(kb):getMaxStartAccel(kb);
                // A zero limit means unlimited. Otherwise the magnitude is clamped and the sign
                // kept.
                final double tanAccelMag = maxTanAccelMag==0.0?desTanAccelMag:Math.signum(desTanAccelMag)*Math.min(maxTanAccelMag, Math.abs(desTanAccelMag));

                final Vector3d tanAccel;
                if(speed0>0) {
                    tanAccel=Util3D.scale(tanComp, tanAccelMag);
                } else {
                    //we're at rest, so set acceleration direction to direction we want to
                    //move in
                    Vector3d dir1=new Vector3d(steer.vel);
                    Util.safeNormalize(dir1, 1e-9);
                    dir1.scale(tanAccelMag);
                    tanAccel=dir1;
                }
                
                // project tangent direction onto the horizontal plane
                Util.projectAlongZEq(new Plane3d(GeomConstants.VEC3D_ZPOS, prevLoc.p), tanComp); 
                
                //compute desired speed correction if heading is off
                double speed1=steer.vel.length();

                final Vector3d radialAccel;
                // When either speed is near zero there is no turn to make, so no radial part is
                // used.
                if(theUtil.eq0(speed0, 1e-6) || theUtil.eq0(speed1, 1e-6)) {
                    //if either initial or desired speed is zero, heading is irrelevant
                    radialAccel = GeomConstants.VEC3D_ZERO;
                } else {
                    // Horizontal left-hand perpendicular to the heading.
                    Vector3d radialComp = Util3D.cross(GeomConstants.VEC3D_ZPOS, tanComp);
                    
                    Util3D.safeNormalize(radialComp, 1e-9);
                    double desRadialAccelMag = desAccel.dot(radialComp);
                    double maxRadialAccelMag = getMaxRadialAccel(kb);
                    double radialAccelMag = maxRadialAccelMag==0.0?desRadialAccelMag:Math.signum(desRadialAccelMag)*Math.min(maxRadialAccelMag, Math.abs(desRadialAccelMag));
    
                    radialAccel = Util3D.scale(radialComp, radialAccelMag);
                }

                Vector3d accel=Util3D.add(tanAccel, radialAccel);
                // Kept in the plane of the current triangle so the agent does not accelerate off
                // its surface.
                Util.projectAlongZEq(prevLoc.tri.plane, accel);

                steeringForce=Inter.scaleEq(accel, getMass());
            }

            //compute acceleration from steering force
            Vector3d accel=Inter.scale(steeringForce, 1.0/getMass());

            vel = Inter.add(d_occ.vel, Inter.scale(accel, dt));

            if(d_occ.bodyShape instanceof PolygonShape) {
                //limit turning rate on polygon shape objects
                double turningRate = Math.PI/d_occ.bodyShape.getMinTurnaroundTime();
                double tolerance=turningRate*dt;
                vel=((PolygonShape)d_occ.bodyShape).snapVelToOrient(vel, tolerance);
            }

            //this stops occupants from jiggling indefinitely
            if(vel.dot(vel)<1e-6) {
                vel.set(0, 0, 0);
            }
        } else {
            final double maxVel;
            if(p.vel_from_density){
                // With density speed enabled, the steering speed can also lower the result;
                // otherwise the maximum is always used.
                double density = prevLoc.tri.node.getNumOccupants()>1 ? prevLoc.tri.node.getDensity() : 0;
                maxVel = Math.min(steer.vel.length(), getMaxVel(kb, getOcc(), density, steer.vel));
            }else{
                maxVel = getMaxVel(kb, getOcc(), 0.0, steer.vel);
            }
            
            vel = new Vector3d(steer.vel);
            // Only the direction of the steering velocity is kept; its size is replaced by maxVel.
            if(vel.lengthSquared()>0) {
                vel.normalize();
                vel.scale(maxVel);
            }
        }

        //Find immediate agent collisions, adjust and recompute if necessary.
        List<OccAgent> potCollisionAgents=Collections.emptyList();
        
        double desiredSpeed=vel.length();
        if(desiredSpeed>0) {
            // Wall and agent sliding change the direction and size; the original speed is put back
            // afterward.
            Util.projectAlongZEq(prevLoc.tri.plane, vel);
            if(seekCurve.wallSlider!=null) {
                 correctTravelDirForWallSlide(kb, vel, vel, seekCurve.wallSlider);
            }
            if(p.handle_collisions && !d_occ.isPassive) {
                potCollisionAgents=getPotentialAgentHits(kb, vel, desiredSpeed, dt, steer);

                // Agent sliding is only done without inertia. With inertia, collisions are only
                // clipped later in getEdgeCrossings.
                if (!p.inertia) {
                    // Apply agent-agent slide.
                    Vector3d correctedAgentSlide=new Vector3d();
                    OccAgent slideAgent
                        = correctTravelDirForAgentSlide(potCollisionAgents, vel, correctedAgentSlide);

                    if(slideAgent!=null)
                        steer = steer.applyAvoidOccs(slideAgent);

                    vel.set(correctedAgentSlide);
                }
            }

            //restore the speed to desired length
            double velLenSq=vel.dot(vel);
            if(velLenSq>0) {
                // Restores the desired speed along the slid direction, so sliding never slows the
                // agent by itself.
                vel.scale(desiredSpeed/Math.sqrt(velLenSq));
                Util.projectAlongZEq(prevLoc.tri.plane, vel);
            }
           
        }
        
        //Find mesh boundary and door crossings.
        UpdatePacket nextLoc=calcTravel(kb, p, dt, potCollisionAgents, vel, steer, seekCurve.transientPathFilter);

        // Orientation uses the velocity after collision clipping, not the requested one.
        nextLoc.orient=calcOrient(kb, p, dt, steer, nextLoc.vel);

        nextLoc.displayOrient=calcDisplayOrient(kb, p, dt, steer, nextLoc.vel, nextLoc.loc,
                                                nextLoc.orient, seekCurve);

        nextLoc.steer=steer;
        nextLoc.seek=seekCurve;
        nextLoc.targetDoor=getTargetDoor(true);
        // Elevator requests use the new location, so a call is made in the step the agent comes
        // within range.
        nextLoc.elevatorInfo=getElevatorInfo(kb.getElevatorModel(), kb.getMesh(), nextLoc.loc);
        nextLoc.tempElevatorRestrictions=nextLoc.loc.tri.node.getElevatorRestrictions();
        return nextLoc;
    }

    /**
     * Returns live target door from the current path, or the cached target door if live
     * is false. Result can be null if there is no target door.
     */
    public Pair<ANode, DoorDir> getTargetDoor(boolean live) {
        // The cached door is the one stored at the last update; the live one comes from the
        // current path.
        if(!live)
            return d_occ.targetDoor;

        final PathFollow pf=getPathFollow();
        if(pf==null) {
            return null;
        }
        IPath path=pf.getPath();
        if(path==null) {
            return null;
        }
        return path.getTargetDoor();
    }

    /**
     * @return whether the agent is severely injured
     */
    public boolean isSeverelyInjured(){
        return (getAiCore() instanceof SevereInjuryAiCore);
    }

    /**
     * Returns true if the agent requires assistance and no one is assisting it yet.
     */
    public boolean isAwaitingAssistance(){
        return (getAiCore() instanceof ReqAssistedByAiCore &&
                getRelation(IRelation.AssistedBy.class)==null);
    }

    /**
     * Returns true if agent is currently assigned controlled goal
     */
    public boolean isControlled() {
        return (getCurrentGoal() instanceof ControlledOccGoal);
    }


    private Vector3d calcOrient(KB kb, Param p, double dt, Steer steer, Vector3d newVel) {
        return calcOrient(kb, p, dt, d_occ.orient, steer.goalOrient, steer.turnVel, newVel,
                          steer.vel, steer.collisionFilter);
    }
    

        
    /**
     * Calculates the agent's orientation vector.
     * @param currOrient shall be normalized
     * @param goalOrient if null use turnVel instead; if zero-length, face along newVel
     * @param turnVel turning rate; unused if goalOrient not null
     */
    private Vector3d calcOrient(KB kb, Param p, double dt, Vector3d currOrient, Vector3d goalOrient,
                                double turnVel, Vector3d newVel, Vector3d steerVel, Predicate<OccAgent> collisionFilter) {
        if(p.inertia) {
            // With inertia, turning toward a goal is rate-limited. Without inertia the goal
            // orientation is taken at once.
            if(goalOrient!= null && !GeomConstants.VEC3D_ZERO.equals(goalOrient)) {
                goalOrient = Util.projectAlongZ(Z_PLANE, goalOrient);
                return getNewOrientation(kb, currOrient, goalOrient, d_occ.vel, newVel, steerVel, dt,
                                         collisionFilter);
            } else if(goalOrient==null && !Double.isNaN(turnVel)) {
                return getNewOrientation(currOrient, turnVel, dt);
            } else {
                // A zero-length vector when the new velocity is zero.
                return Util.projectAlongZ(Z_PLANE, newVel);
            }
        } else {
            if(goalOrient!=null && !GeomConstants.VEC3D_ZERO.equals(goalOrient)) {
                return Util.projectAlongZ(Z_PLANE, goalOrient);
            } else if(goalOrient==null && !Double.isNaN(turnVel)) {
                return getNewOrientation(currOrient, turnVel, dt);
            } else {
                return Util.projectAlongZ(Z_PLANE, newVel);
            }
        }
    }

    private Vector3d calcDisplayOrient(KB kb, Param p, double dt, Steer steer, Vector3d nextVel, TriPoint nextLoc, Vector3d nextOrient, SeekCurve seekCurve) {
        // Lateral-avoiding shapes show the direction toward the end of the seek curve, turned at
        // the normal rate, separate from the movement orientation.
        if(getShape().getPrefersLateralAvoidance()) {
            if(seekCurve.curve!=null) {
                Vector3d dorient = Util3D.vector(nextLoc.p, seekCurve.curve.get(1.0));
                Util3D.safeNormalize(dorient, 1e-6);
                if(dorient.lengthSquared()>0)
                    return calcOrient(kb, p, dt, d_occ.displayOrient, dorient, Double.NaN, nextVel, steer.vel, steer.collisionFilter);
            }

            return d_occ.displayOrient;
        } else
            return nextOrient;
    }

    private static Collection<ANode> getPossibleElevatorRooms(Pair<ANode, DoorDir> targetDoor) {
        if (targetDoor != null) {
            ANode targetNode = targetDoor.v1.getDestNode(targetDoor.v2);
            if (targetNode != null && targetNode.getElevatorLevel() != null)
                return Collections.singleton(targetNode);
        }
        return Collections.emptySet();
    }

    private ElevatorInfo getElevatorInfo(ElevatorModel elevatorModel, Mesh mesh, TriPoint nextLoc){
        // Inside an elevator the only request is a discharge at the target level; no call is made.
        ElevatorLevel currLevel = d_occ.curNode.getElevatorLevel();
        if( currLevel != null ){
            //Occupant is already in an elevator: request discharge at the target level
            ElevatorLevel dest = getElevatorTargetLevel(currLevel.getElevator(), true, null);

            if (dest == null) {
                return null;
            } else
                return new ElevatorInfo(null, dest);
        }

        Collection<ANode> elevatorRooms;
        // Controlled agents may call any elevator; others only the one their target door leads
        // into.
        if (getCurrentGoal() instanceof ControlledOccGoal)
            elevatorRooms = elevatorModel.getAllElevatorRooms();
        else {
            Pair<ANode, DoorDir> targetDoor = getTargetDoor(true);
            elevatorRooms = getPossibleElevatorRooms(targetDoor);
        }

        if (!elevatorRooms.isEmpty()) {
            double maxCallDist = - Double.MAX_VALUE;
            for (ANode room : elevatorRooms) {
                ElevatorLevel roomElevatorLevel = room.getElevatorLevel();
                double callDist = roomElevatorLevel.getElevator().getCallDistance();
                if (callDist > maxCallDist)
                    maxCallDist = callDist;
            }
            // account for agent's geometry radius:
            double radOffset = maxCallDist <= 0.1 ? 0.1 : 0.0;
            maxCallDist += radOffset + getGeometryRadius();

            //Is the agent within call distance of an elevator door
            Predicate<PathChange> includeEdgeFilter = pathChange -> pathChange.edge!=null &&
                    pathChange.edge.isDoor();

            // The search radius adds the geometry radius once more on top of maxCallDist; the
            // exact test below checks each room's own call distance.
            List<Mesh.EdgeDist> nearDoors = mesh.getCloseEdges(
                    nextLoc.tri, nextLoc.p, nextLoc.tri.node,
                    maxCallDist + d_occ.bodyShape.getGeomRadius(), includeEdgeFilter);
            for ( Mesh.EdgeDist ed: nearDoors){
                WingedEdge edge = ed.edge;
                assert(edge.isDoor());
                ANode [] nodes= {edge.getNode1(), edge.getNode2()};
                for (ANode node: nodes){
                    if(node != null && node.getElevatorLevel()!=null){
                        if (elevatorRooms.contains(node)) {
                            //Are we close enough to the door
                            if (theUtil.le(Math.sqrt(ed.distSq) - getGeometryRadius() - radOffset,
                                           node.getElevatorLevel().getElevator().getCallDistance(), 1e-6)) {
                                ElevatorLevel src = node.getElevatorLevel();
                                ElevatorLevel dest = getElevatorTargetLevel(src.getElevator(), false, src);
                                // Rooms with no useful target level are skipped, so another nearby
                                // elevator can still match.
                                if (dest == null)
                                    continue;
                                return new ElevatorInfo(src, dest);
                            }
                        }
                    }
                }
            }
        }
        return null;
        
    }
    
    
    /**
     * Ensure the (next) travel direction won't take the occ through a wall.
     * @param outTravelDir The adjusted travel direction.
     */
    private void correctTravelDirForWallSlide(
            KB kb, Vector3d dirProposed, Vector3d outTravelDir, WallSlider wallSlider) {

        assert outTravelDir != null;
        
        Vector3d slideDir = Util.getSlideDir(this, dirProposed, wallSlider, false, false);
        // Records for debugging whether a wall slide was applied.
        kb.getProps().setDbg(d_occ, "geom_collide", (slideDir!=null));
        if (slideDir==null)
            outTravelDir.set(dirProposed);
        else
            outTravelDir.set(slideDir);
        
    }
    
    /**
     * When there are immediate collisions, adjust desired direction to avoid them.
     * The most aligned collision-causing occupant will get the slide.
     * @return the occ being avoided, or null if none.
     */
    private OccAgent correctTravelDirForAgentSlide(List<OccAgent> potCollisionAgents,
                                Vector3d dirProposed, Vector3d outTravelDir)
    {
        // Unchanged direction is the result when nothing is touching.
        outTravelDir.set(dirProposed);
        if(potCollisionAgents.isEmpty())
            return null;

        //find the most aligned touching occupant

        Point2d xyLoc = new Point2d(d_occ.loc.x, d_occ.loc.y);
        Vector2d xyTravelDir = new Vector2d(dirProposed.x, dirProposed.y);

        double occHeight=d_occ.bodyShape.getHeight();

        //restricted to horizontal directions
        double biggestDot=0;
        OccAgent occ=null;
        for(OccAgent oa : potCollisionAgents) {
            Occupant o=oa.getOcc();
            Point3d oLoc=o.loc;
            
            Point2d oXYLoc = new Point2d (oLoc.x, oLoc.y);

            //only collide with things that overlap vertically and touch horizontally
            if(!(d_occ.loc.z+occHeight<oLoc.z || d_occ.loc.z>oLoc.z+o.bodyShape.getHeight())
                && theUtil.le(xyLoc.distance(oXYLoc),
                        getCollisionShape().getEnclosingRadius()+oa.getCollisionShape().getEnclosingRadius(),
                        0.01
                    )
              ) {

                Vector2d vec=Util2D.vector(xyLoc, oXYLoc);
                vec.normalize();
                double dot=xyTravelDir.dot(vec);

                if(dot>=biggestDot) {
                    biggestDot=dot;
                    occ=oa;
                }
            }
        }

        if(occ==null)
            return null;

        //Compute a perpendicular direction that aims to the right or left to avoid
        Point3d occLoc=occ.getOcc().loc;
        // The direction to the other agent turned 90 degrees in the horizontal plane, so the slide
        // goes around it.
        Vector3d newDir=new Vector3d(d_occ.loc.y-occLoc.y, occLoc.x-d_occ.loc.x, 0);
        newDir.normalize();

        dirProposed = Util3D.normalize(dirProposed);
        double dot=dirProposed.dot(newDir);

        //near-perpendicular proposed directions give no slide
        double scale= theUtil.eq0(dot, 0.17)?0:dot;
        newDir.scale(scale);
        outTravelDir.set(newDir);
        
        return occ;
    }

    private List<OccAgent> getPotentialAgentHits(KB kb, Vector3d dirProposed, double maxVelMag,
                                                 double dt, Steer steer) {
        
        //Check if there is any horizontal displacement
        double xyDistSq = dirProposed.x*dirProposed.x + dirProposed.y*dirProposed.y;
        // Purely vertical or zero movement cannot cause a horizontal hit.
        if (theUtil.eq0(xyDistSq, 1e-6))
            return Collections.emptyList();

        // Reach of both agents over one step, using the fastest agent in use, plus this agent's
        // radius. For example, speeds 1.2 and 1.5 with dt 0.1 and radius 0.25 give 0.52.
        double travelRad
            = (maxVelMag+kb.getMaxInUseVel())*dt
            + getCollisionShape().getEnclosingRadius();

        List<OccAgent> potCollisionAgents = kb.findOccs(
                OccLocator.testCyl(this, travelRad), 
                OccLocator.exclude(this, steer.collisionFilter),false);

        return potCollisionAgents;
    }

    public IAgentBodyShape getShape() {
        return d_occ.bodyShape;
    }

    public IAgentBodyShape getCollisionShape() {
        return d_occ.bodyShape.adjust(d_occ.getCollisionFactor());
    }

    public IAgentBodyShape getCollisionShape(double sizeFactor) {
        return d_occ.bodyShape.adjust(sizeFactor);
    }

    /**
     * Returns earliest possible time this agent could hit another agent.
     */
    private static double getEarliestPossibleHitTime(
                Point3d thisPos, double thisEnclosingRadius, double thisSpeed,
                OccAgent other, double otherEnclosingRadius, double otherSpeed) {
        double dist2d=Util.dist2d(thisPos, other.getPos());

        // The gap is negative when the shapes already overlap, so the time is negative too. Zero
        // speeds with a positive gap give infinity.
        double gap2d=dist2d-thisEnclosingRadius-otherEnclosingRadius;

        return gap2d/(thisSpeed+otherSpeed);
    }

    /**
     * Detects time to first agent collision with another agent if any occurs before
     * maxt.
     */
    public Pair<OccAgent, Double> detectOccCollision(
                KB kb, Collection<OccAgent> sortedCollAgents, Function<OccAgent, IAgentBodyShape> getOtherShape, 
                Function<OccAgent, Vector3d> getOtherVel, IAgentBodyShape shape, 
                Point3d pos, Vector3d vel, double mint, double maxt, boolean onlyIfVisible) {

        OccAgent occHit=null;
        double nearestHitT=Double.MAX_VALUE;

        double speed1=vel.length();
        double eradius1=shape.getEnclosingRadius();

        // The list must be sorted by earliest possible hit time; the loop stops at the first agent
        // that cannot beat the best hit so far.
        for(OccAgent collAgent : sortedCollAgents) {
            if(collAgent==this)
                continue;

            IAgentBodyShape shape2=getOtherShape.apply(collAgent);
            Vector3d vel2=getOtherVel.apply(collAgent);
            double speed2=vel2.length();

            double t2=getEarliestPossibleHitTime(shape.getCenter(), eradius1, speed1,
                                                 collAgent, shape2.getEnclosingRadius(), speed2);
            if(t2>nearestHitT)
                break;

            double collt=Inter.getOccCollision(
                    shape, vel, shape2, vel2, 1e-6);

            if(Double.isInfinite(collt)) {
                // no collision ever.
            } else if (collt>=maxt-mint) {
                // collision beyond time horizon
            } else if (collt>=nearestHitT) {
                //not the shortest
            } else if(!onlyIfVisible || isVisible(kb,collAgent)) {
                occHit=collAgent;
                // Clamped at 0 so overlapping agents report an immediate hit, not a negative time.
                nearestHitT=Math.max(0, collt);
            }
        }

        // Shifted back to path time; MAX_VALUE stays as the no-hit marker.
        double hitTime = nearestHitT<Double.MAX_VALUE ? nearestHitT + mint : nearestHitT;

        return new Pair<>(occHit, hitTime);

    }

    /**
     * Sort the given agents based on the earliest time that they could intersect
     */
    public List<OccAgent> sortPotentialCollisionAgents( Function<OccAgent, IAgentBodyShape> getAgentShape,
                    ToDoubleFunction<OccAgent> getSpeed, IAgentBodyShape thisShape, double thisSpeed,
                        Collection<OccAgent> agents) {
        List<OccAgent> sourceList;
        // Random-access lists are read in place; other collections are copied first.
        if(agents instanceof java.util.RandomAccess && agents instanceof List) {
            sourceList=(List<OccAgent>)agents;
        } else {
            sourceList=new ArrayList<>(agents);
        }

        //Faster to get time once here than in per-comparison
        final Point3d thisLoc=thisShape.getCenter();
        final double eradius=thisShape.getEnclosingRadius();
        final Function<OccAgent,Double> getMinHitTime = a ->
            getEarliestPossibleHitTime(thisLoc, eradius, thisSpeed, a, getAgentShape.apply(a).getEnclosingRadius(), getSpeed.applyAsDouble(a));

        // Each lower bound is computed once, not in every comparison.
        double[] times=new double[sourceList.size()];
        for(int m=0;m<sourceList.size();++m) {
            times[m]=getMinHitTime.apply(sourceList.get(m));
        }

        //then sort on that

        return IntStream.range(0, sourceList.size()).boxed()
            .sorted((a, b) -> Double.compare(times[a],times[b]))
            .map(i -> sourceList.get(i)).collect(Collectors.toList());
    }

    /**
     * Compute the time of first occupant collision within a tick
     *
     * @param maxt requested maximum path time allowed
     * @param onlyIfVisible whether to ignore any occupants that are not visible to this one
     */
    public Pair<OccAgent, Double> getOccCollision(
                KB kb, double maxt, Function<OccAgent, IAgentBodyShape> getOtherShape,
                Function<OccAgent, Vector3d> getOtherVel, 
                ToDoubleFunction<OccAgent> getOtherSpeed, Function<Point3d, IAgentBodyShape> shape, 
                Vector3d vel, Point3d loc, List<Mesh.EdgeCrossing> crossedEdges,
                Collection<OccAgent> collAgents, boolean collAgentsSorted, boolean onlyIfVisible ) {
        return getOccCollision(kb, maxt, getOtherShape, getOtherVel, getOtherSpeed, shape, vel,
                                  loc, crossedEdges, collAgents, Predicates.alwaysTrue(), collAgentsSorted, onlyIfVisible);
    }

    /**
     * Compute the time of first occupant collision within a tick
     *
     * @param maxt requested maximum path time allowed
     * @param isAgentVis Pre-filters agents
     * @param onlyIfVisible whether to ignore any occupants that are not visible to this one
     */
    public Pair<OccAgent, Double> getOccCollision(
                KB kb, double maxt, Function<OccAgent, IAgentBodyShape> getOtherShape,
                Function<OccAgent, Vector3d> getOtherVel, 
                ToDoubleFunction<OccAgent> getOtherSpeed, Function<Point3d, IAgentBodyShape> shape, 
                Vector3d vel, Point3d loc, List<Mesh.EdgeCrossing> crossedEdges,
                Collection<OccAgent> collAgents, Predicate<OccAgent> isAgentVis, boolean collAgentsSorted, 
                boolean onlyIfVisible ) {

        // The default result is no agent hit and the full time allowed.
        Pair<OccAgent, Double> firstOccHit=new Pair<>(null, maxt);
        if(collAgents.isEmpty())
            return firstOccHit;

        Collection<OccAgent> sortedCollAgents=collAgents;
        if(!collAgentsSorted) {
            // sort by earliest possible hit time
            sortedCollAgents = sortPotentialCollisionAgents(
                                    getOtherShape, getOtherSpeed,
                                    shape.apply(loc), vel.length(), collAgents);

        }

        //only look for collisions with visible agents
        sortedCollAgents = !Predicates.alwaysTrue(isAgentVis) 
                             ? theUtil.filter(sortedCollAgents, isAgentVis)
                             : sortedCollAgents;

        //Find min collision time
        Vector3d prevVel=vel;
        double prevt=0;
        Point3d prevp=loc;

        Vector3d lastDirN=new Vector3d(prevVel);
        double lastDirLen=Util3D.safeNormalize(lastDirN, 1e-9);
        // The path is split where its direction changes at an edge crossing, and each straight
        // piece is tested separately.
        for(int m=0;m<crossedEdges.size();++m) {
            Mesh.EdgeCrossing cross=crossedEdges.get(m);

            //Vel vector can vary over path due to edge crossings; only compute up
            //to each point on the same vector.
            Vector3d dirn=new Vector3d(cross.tangentVel);
            double dirLen=Util3D.safeNormalize(dirn, 1e-9);
            // Crossings that keep the same direction extend the current piece instead of starting
            // a new one.
            if(lastDirN.epsilonEquals(dirn, 1e-6))
                continue;

            if(lastDirLen>0) {
                Pair<OccAgent, Double> occHit=detectOccCollision(kb, sortedCollAgents, getOtherShape,
                    getOtherVel, shape.apply(prevp), prevp, prevVel, prevt, cross.t, onlyIfVisible);

                if(occHit.v2<firstOccHit.v2) {
                    firstOccHit=occHit;

                    //we cannot possibly collide w/occs later in path because we're already
                    //colliding
                    prevt=firstOccHit.v2;
                    // An earlier hit ends the search, because later pieces begin after it.
                    break;
                }
            }

            prevp=cross.enterLoc.p;
            prevt=cross.t;
            prevVel=cross.tangentVel;
            lastDirN=dirn;
            lastDirLen=dirLen;
        }

        // Tests the last piece, up to the end of the path or the hit found so far.
        if(prevt<firstOccHit.v2) {
            Pair<OccAgent, Double> occHit=detectOccCollision(kb, sortedCollAgents, getOtherShape, getOtherVel,
                                                             shape.apply(prevp), prevp, prevVel, prevt, firstOccHit.v2,
                                                             onlyIfVisible);
            if(occHit.v2<firstOccHit.v2)
                firstOccHit=occHit;
        }

        return firstOccHit;
    }


    public enum PathFilterType {
        /** Path from current location to a point. */
        POINT_TO_POINT,

        /** Local path, e.g. for evaluating a steer call. */
        LOCAL,

        /**
         * A path from a door of the current node to the goal point.
         */
        DOOR_TO_GOAL,

        /**
         * Path considering transient restrictions such as closed doors.
         */
        TRANSIENT;
    }

    /**
     * Generates a path filter with extra layers to incorporate occupant-specific data.
     *
     * @param triFilter Base tri filter, never null
     * @param edgeFilter Base wedge filter
     * @param type The intent of the path operation
     */
    public Predicate<PathChange> generatePathFilter(KB kb, Predicate<Tri> triFilter,
            Predicate<WingedEdge> edgeFilter, PathFilterType type) {

        edgeFilter = getEdgeFilter(kb, edgeFilter, type);
        triFilter=getTriFilter(kb, triFilter, type);

        //edge-crossing filter
        //(tri filter is dealt with below).
        Predicate<PathChange> edgePF=PathFilters.filterEdges(edgeFilter);

        //oneway doorways
        if(d_occ.obeyOnewayDoors)
            edgePF=Predicates.and(edgePF, PathFilters.rejectInvalidOnewayCrossings());

        //blocked tris
        edgePF=Predicates.and(edgePF, PathFilters.rejectBlockedTriCrossings());
        
        //allow corrections back to the current node and tri
        switch (type) {
            case POINT_TO_POINT:
            case LOCAL:
            case TRANSIENT:
                // Lets paths that started a little off the current node or triangle reconnect to
                // it.
                edgePF=Predicates.or(edgePF, getCorrectionFilter(edgeFilter));
            break;
            default:
            break;
        }

        //component restrictions
        edgePF = Predicates.or(edgePF, getCompRestrPathFilter());

        Predicate<PathChange> triPF
            = PathFilters.filterTriangles(true, triFilter);
        Predicate<PathChange> pathFilter=Predicates.and(edgePF, triPF);
        
        return pathFilter;
    }

    private Predicate<WingedEdge> getEdgeFilter(KB kb, Predicate<WingedEdge> edgeFilter, PathFilterType type){
        //determine door traversibility.
        {
            switch (type) {
                case POINT_TO_POINT:
                case LOCAL:
                case DOOR_TO_GOAL:
                    // Planned paths only avoid doors that are permanently closed; the transient
                    // case also avoids currently closed ones.
                    edgeFilter = Predicates.and(edgeFilter, EdgeFilters.rejectPermanentlyClosedDoors());
                    {
                        IFormationLeaderAgent formationLeader = getOcc().formationLeader;
                        if(formationLeader!=null)
                            edgeFilter=Predicates.or(edgeFilter,
                                new EdgeFilters.AcceptPartiallyTraversedDoors(formationLeader));

                    }

                    edgeFilter = Predicates.and(edgeFilter, getOcc().getRestrictedDoorsFilter(getCurrentGoal()));
                    break;

                case TRANSIENT:
                {
                    //exit nodes
                    if(getCurrentGoal() instanceof ExitGoal) {
                        final ExitGoal eg=(ExitGoal)getCurrentGoal();
                        if(eg.exits!=null) {
                            edgeFilter = Predicates.and(edgeFilter,
                                        EdgeFilters.filterExits(Filters.accept(eg.exits)));
                            }
                    } else if (!(getCurrentGoal() instanceof ControlledOccGoal)) {
                        edgeFilter = Predicates.and(edgeFilter, EdgeFilters.rejectAllExits());
                    }

                    //decide which doors we can cross
                    edgeFilter
                        = Predicates.and(edgeFilter, EdgeFilters.rejectAllClosedDoors());

                    IFormationLeaderAgent formationLeader = getOcc().formationLeader;
                    if(formationLeader!=null)
                        edgeFilter=Predicates.or(edgeFilter,
                            new EdgeFilters.AcceptPartiallyTraversedDoors(formationLeader));

                    edgeFilter = Predicates.and(edgeFilter, getOcc().getRestrictedDoorsFilter(getCurrentGoal()));
                    break;
                }
            }
        }
        return edgeFilter;
    }

    private Predicate<Tri> getTriFilter(KB kb, Predicate<Tri> triFilter, PathFilterType type) {
        //apply the occ's component restrictions
        OccProfileSim.CompRestrictions componentRestrictions
                =(getOcc().occupantGroup!=null?
                    getOcc().occupantGroup.componentRestrictions:getOcc().compRestrictions);
        if(componentRestrictions!=null) {
            triFilter=Predicates.and(triFilter,
                componentRestrictions.getRestrictedCompsFilter(getCurrentGoal()));
        }
        return triFilter;
    }

    private Predicate<PathChange> getCompRestrPathFilter() {
        OccProfileSim.CompRestrictions componentRestrictions
                =(getOcc().occupantGroup!=null?
                    getOcc().occupantGroup.componentRestrictions:getOcc().compRestrictions);

        if(componentRestrictions!=null) {
            return componentRestrictions.getRestrictedPathFilter(getCurrentGoal());
        
        }

        // With no restrictions nothing extra is accepted, which leaves the OR in
        // generatePathFilter unchanged.
        return Predicates.alwaysFalse();
    }

    /**
     * Returns a filter accepting corrections back to the current node and triangle.
     */
    private Predicate<PathChange> getCorrectionFilter(Predicate<WingedEdge> edgeFilter) {
        //Allow path corrections to ensure it connects to the current node.
        Predicate<PathChange> filter
            =PathFilters.acceptNodeCorrections(d_occ.curNode);

        //Allow door corrections to ensure that it connects to the current tri.
        for(int m=0;m<3;++m) {
            WingedEdge edge=d_occ.tri.eu[m].wedge;
            // Only doors inside the current node that the edge filter rejects need an added
            // correction.
            if(!edge.isBoundary()
                && !edgeFilter.test(edge)
                && edge.getNode1()==edge.getNode2()) {
                
                DoorDir dir=edge.getDir(d_occ.tri);
                filter=Predicates.or(filter, PathFilters.acceptDoorDir(edge, dir));
            }
        }

        return filter;
    }

    private static class EdgeCrossings {
        public final List<Mesh.EdgeCrossing> crossings;
        public final double maxt;
        public final OccAgent occHit;

        public EdgeCrossings(List<Mesh.EdgeCrossing> crossings, double maxt, OccAgent occHit) {
            this.crossings=crossings;
            this.maxt=maxt;
            this.occHit=occHit;
        }
    }

    /**
     * Looks for crossed edges from the given location, adding a crossing of the edge back
     * to the current node if the location lies in another node.
     */
    public Mesh.EdgeCrossing getCrossedEdges(Mesh mesh, TriPoint loc, Vector3d vel,
                                             Predicate<PathChange> pathFilter, double maxt)
        throws Mesh.CrossedEdgesException {

        Mesh.EdgeCrossing crossings = mesh.getCrossedEdges(loc.tri, loc.p, vel, pathFilter, maxt);

        // check if we started on an edge of another node
        if (d_occ.curNode != loc.tri.node && vel.lengthSquared() > 0) {
            WingedEdge crossEdge = getEdge(loc);

            if (crossEdge == null) {
                LOGGER.log(Level.WARNING,
                        String.format("[OccAgent.getCrossedEdges] failed to find current edge: occ=%s, curNode=%s, tri.node=%s, loc=%s%n",
                                d_occ.name, d_occ.curNode.name, loc.tri.node.name, loc));

                return crossings;
            }

            // find the first crossing
            Mesh.EdgeCrossing firstCrossing = crossings;
            if (firstCrossing != null) {
                // Crossings are chained through parent links, so the first crossing is found by
                // following them back.
                while (firstCrossing.parent != null) {
                    firstCrossing = firstCrossing.parent;
                }

                // if it already crosses this edge, keep it
                if (firstCrossing.enterLoc.tri == crossEdge.t1 || firstCrossing.enterLoc.tri == crossEdge.t2) {
                    return crossings;
                }
            }

            DoorDir crossDir = crossEdge.getDir(vel);

            //node corrections
            if (crossDir != null && crossDir != crossEdge.getDir(d_occ.curNode)) {
                // A rejected crossing becomes a boundary at time 0, so the agent does not move.
                if (!pathFilter.test(new PathChange(loc.tri, crossEdge))) {
                    crossings = new Mesh.EdgeCrossing(null, crossEdge, loc.p, loc.tri, loc.p, new Vector3d(vel), 0, Mesh.EdgeCrossing.Type.BOUNDARY);
                } else {
                    Point3d dest = Util3D.linePoint(loc.p, vel, maxt);
                    Mesh.EdgeCrossing newFirst
                            = new Mesh.EdgeCrossing(null, crossEdge, loc.p, loc.tri, dest, new Vector3d(vel), 0, Mesh.EdgeCrossing.Type.CROSS);

                    // The new crossing becomes the parent of the old first one, which puts it at
                    // the start of the chain.
                    if (firstCrossing != null)
                        firstCrossing.parent = newFirst;
                    else
                        crossings = newFirst;
                }
                crossings.finalizeCrossings();
            }
            
        }
        
        return crossings;
    }

    /**
     * Return the edge of loc's triangle that borders the current node, or null.
     */
    private WingedEdge getEdge(TriPoint loc) {
        // Edges are found by node adjacency. More than one match means loc's triangle meets the
        // current node on several sides.
        int ecount = 0;

        WingedEdge edge = null;

        for (int m = 0; m < 3; ++m) {
            
            WingedEdge tedge = loc.tri.eu[m].wedge;
            ANode adjNode = tedge.getAdjNode(loc.tri.node);

            if (adjNode == d_occ.curNode) {
                ++ecount;
                edge = tedge;
            }
        }

        if (ecount == 1) {
            // A single matching edge is expected to pass through loc.
            assert(edge.whichSide(loc.p, 1e-6)==0);
            return edge;
        }
        
        if (ecount == 0) {
            return null;
        }

        //Multiple edges: get the one loc lies on.
        WingedEdge closestEdge = null;
        // Only edges within 1e-9 squared of loc count, so null is returned if loc lies on none of
        // them.
        double closestDistSq = 1e-9;
        
        for (int m = 0; m < 3; ++m) {
            WingedEdge tedge = loc.tri.eu[m].wedge;
            ANode adjNode = tedge.getAdjNode(loc.tri.node);
            if (adjNode == d_occ.curNode) {
                double distsq = Inter3D.distSqToNearestPtOnLineSeg(tedge.p1(), tedge.p2(), loc.p);
                if (distsq < closestDistSq) {
                    closestDistSq = distsq;
                    closestEdge = tedge;
                }
            }
        }

        return closestEdge;
    }

    private static double getCollisionRadius(Mesh mesh, Occupant occ, boolean tightGeometry) {
        double meshRadius=mesh.getCachedRadius(
            tightGeometry?occ.bodyShape.getGeomRadius():occ.bodyShape.getOccRadius());

        //a little extra wall padding to facilitate collision tests
        return meshRadius+1e-6;
    }

    public IAgentBodyShape getGeomCollisionShape(KB kb, boolean safeShape, boolean tightGeometry) {
        return getGeomCollisionShape(kb, getPos(), safeShape, tightGeometry);
    }

    public IAgentBodyShape getGeomCollisionShape(KB kb, Point3d loc, boolean safeShape,
                                                 boolean tightGeometry) {
        return getGeomCollisionShape(getOcc(), kb, loc, safeShape, tightGeometry);
    }

    /**
     * Returns a shape to use for collision detection against the mesh.
     *
     * @param safeShape if true, this always returns a cylinder shape; if
     *                  false, it returns the agent's own shape where possible
     * @param tightGeometry if true uses the occupant's tight geometry radius, or otherwise its occupant radius
     */
    public static IAgentBodyShape getGeomCollisionShape(Occupant occ, KB kb, Point3d loc, boolean safeShape,
                                                 boolean tightGeometry) {
        IAgentBodyShape shape=occ.bodyShape;
        // Polygon shapes test against walls with their real outline only in reactive steering mode
        // when a safe shape is not asked for.
        if(!(shape instanceof CylinderShape) && !safeShape && kb.getParams().reactive_steering) {
            //same shape. for polygon
            return shape.moveTo(loc);
        }

        double collisionRadius = getCollisionRadius(kb.getMesh(), occ, tightGeometry);

        return new CylinderShape(loc, collisionRadius, collisionRadius,
                                 shape.getHeight(), shape.getDir(), occ.id);
    }

    /**
     * Returns true if occupant size is different than agent tight geometry size.
     */
    public boolean hasTightGeomRepresentation(){
        return getOccupantRadius()!=getGeometryRadius();
    }

    private EdgeCrossings getEdgeCrossings(KB kb, Param p, double dt, Collection<OccAgent> collAgents,
                            Vector3d vel, Predicate<PathChange> transientPathFilter, Steer steer) {

        //No movement: nothing is crossed.
        if(vel.dot(vel) <= 1e-12)
            return new EdgeCrossings(Collections.emptyList(), 0.0, null);

        try {
            double maxt=dt;
            List<Mesh.EdgeCrossing> crossedEdges = Collections.emptyList();
            Mesh meshGeom=kb.getMesh();

            TriPoint prevLoc = getLoc();

            {
                Predicate<PathChange> pathFilter = transientPathFilter;

                double crossingsMaxt=maxt;
                Mesh.EdgeCrossing crossings
                    = getCrossedEdges(meshGeom, prevLoc, vel, pathFilter, maxt);
                
                // A terminal crossing stops travel at its time, and everything later is clipped to
                // that time.
                if (crossings!=null && crossings.type.terminal)
                    crossingsMaxt = maxt = crossings.t;

                //Clip result to wall collisions
                IAgentBodyShape guard=getGeomCollisionShape(kb, prevLoc.p, false, steer.tightGeometry);

                Mesh.EdgeCrossing boundaryCrossing
                    = meshGeom.getBoundaryHit(prevLoc.tri, prevLoc.p, vel, pathFilter, maxt, guard);

                boolean freePass=d_vehicle!=null?d_vehicle.getFreePass():false;

                // Free pass only helps when the guard shape is stuck against a wall at the start;
                // it is then tested again as a cylinder.
                freePass=freePass
                    && boundaryCrossing!=null && boundaryCrossing.t<=1e-6;

                if(freePass) {
                    IAgentBodyShape safeShape=
                        getGeomCollisionShape(kb, prevLoc.p, true, steer.tightGeometry);

                    boundaryCrossing
                        =meshGeom.getBoundaryHit(prevLoc.tri, prevLoc.p, vel,
                            pathFilter, maxt, safeShape);
                }

                if(boundaryCrossing!=null) {
                    assert(boundaryCrossing.t<maxt
                           || (boundaryCrossing.t==0 && maxt==0));
                    
                    maxt=boundaryCrossing.t;

                    //if boundary hit immediately, return a zero-length move.
                    if(theUtil.eq0(maxt, 1e-6)) //don't make it worse with round errors stepping into wall
                        return new EdgeCrossings(Collections.emptyList(), 0, null);

                    //throw out all crossings later than collision
                    while(crossings!=null && crossings.t>=maxt) {
                        crossings=crossings.parent;
                    }
                }

                if(crossings!=null)
                    crossedEdges=crossings.flatten();

                //Clip result to occ collisions with collision shape
                double collFactor=getCollisionFactor(steer.squeezeFactor);
                // Other agents are treated as still and use their collision shapes; this agent's
                // shape is squeezed by the steer's squeeze factor.
                Pair<OccAgent, Double> occMaxt = getOccCollision(
                    kb, maxt, OccAgent::getCollisionShape, a -> GeomConstants.VEC3D_ZERO, a -> 0d, 
                            tp -> d_occ.bodyShape.adjust(tp, collFactor),
                    vel, prevLoc.p, crossedEdges,
                    collAgents, false, COLLIDE_ONLY_IF_VISIBLE);

                freePass=d_vehicle!=null?d_vehicle.getFreePass():false;
                freePass=freePass
                    && occMaxt!=null && occMaxt.v2<=1e-6;

                // Free-pass vehicles ignore an immediate agent hit and keep the wall-clipped time.
                if (occMaxt.v2 < maxt && !freePass) {
                    maxt = occMaxt.v2;
                    if(theUtil.eq0(maxt, 1e-6)) //don't make it worse with round errors stepping into occ
                        return new EdgeCrossings(Collections.emptyList(), 0, occMaxt.v1);
                }

                //Get actual crossings for last path segment.
                if (maxt < crossingsMaxt) {
                    //maxt decreased since crossings last computed; need to recompute the path
                    //with the new maxt
                    crossings=getCrossedEdges(meshGeom, prevLoc, vel, pathFilter, maxt);
                    if(crossings!=null) {
                        if (crossings.type.terminal)
                            maxt=crossings.t;
                        crossedEdges=crossings.flatten();
                    } else {
                        crossedEdges = Collections.emptyList();
                    }
                }
                    
                // A path that ends on a boundary crossing gives no movement this step.
                if(!crossedEdges.isEmpty() 
                && crossedEdges.get(crossedEdges.size()-1).type == Mesh.EdgeCrossing.Type.BOUNDARY) {
                    //path ends at a boundary: don't move
                    return new EdgeCrossings(Collections.emptyList(), 0, null);
                }

                return new EdgeCrossings(crossedEdges, maxt, occMaxt.v1);
            }
        } catch (Mesh.CrossedEdgesException e) {
            // With assertions off the error is printed and the agent stays still this step.
            assert false : String.format("Agent `%s` had a problem with edge crossing.", getOcc().name);
            e.printStackTrace();
        }

        return new EdgeCrossings(Collections.emptyList(), 0, null);
    }


    /**
     * Compute agent's next location for this frame, moving at vel if possible.
     *
     * @param p the current engine parameters
     * @param vel the desired velocity vector
     * @param transientPathFilter a path filter, including any transient obstacles
     */
    private UpdatePacket calcTravel(KB kb, Param p, double dt, Collection<OccAgent> collAgents,
                         Vector3d vel, Steer steer, Predicate<PathChange> transientPathFilter) {

        UpdatePacket nextLoc=new UpdatePacket(d_occ);

        EdgeCrossings crossings = getEdgeCrossings(kb, p, dt, collAgents, vel, transientPathFilter, steer);
        List<Mesh.EdgeCrossing> crossedEdges = crossings.crossings;
        final double maxt = crossings.maxt;

        //For now, if polygon and there's no space(maxt=0), don't move.
        boolean polygonFreePass=d_vehicle!=null?d_vehicle.getFreePass():false;

        //maxt obeyed instantly if no inertia
        if(!p.inertia && d_vehicle!=null) {
            polygonFreePass=true;
        }
        
        // Polygon bodies move only if the full step is free; a partial step could rotate them into
        // an obstacle.
        if((maxt==0||(d_occ.bodyShape instanceof PolygonShape && maxt<dt))
            && !polygonFreePass)
            vel = Util3D.scale(vel, 0);

        nextLoc.occHit = crossings.occHit;

        PathFollow pathFollow=getPathFollow();
        nextLoc.pfStatus=pathFollow!=null?pathFollow.getStatus(kb, this):IDLING_STATUS;
        nextLoc.isCollidable=steer.collidable;

        return calcTravel(kb, p, dt, collAgents, vel, maxt, crossedEdges, nextLoc);
    }

    /**
     * Fills in nextLoc from the crossed edges: door crossings, queueing and the
     * final location.
     */
    private UpdatePacket calcTravel(KB kb, Param p, double dt, Collection<OccAgent> collAgents, Vector3d vel,
                               double maxt, List<Mesh.EdgeCrossing> crossedEdges, UpdatePacket nextLoc) {

        // A wrong-way move after leaving a queue gives a re-entry with zero velocity instead of a
        // move.
        DoorDir reenterDir = getReenterDir(kb, vel, maxt, crossedEdges, d_occ.doorQueue);
        if(reenterDir!=null) {
            nextLoc.reenterDir=reenterDir;
            nextLoc.vel=new Vector3d(0,0,0); //not moving.
            return nextLoc;
        }

        Mesh.EdgeCrossing newQueueCross = null;
        Mesh.EdgeCrossing cross = null;
       
        DoorQueue currQueue = d_occ.doorQueue != null ? d_occ.doorQueue.v1 : null;
        
        //(1) Find crossed doors.
        //Also record the first new door we want to queue from, if any.
        List<Mesh.EdgeCrossing> crossedDoors=new ArrayList<>(crossedEdges.size());
        for (int m = 0; m < crossedEdges.size(); ++m) {

            cross = crossedEdges.get(m);
            // Doors of the current node and of the current queue are not recorded, so the agent
            // does not queue again at the door it just left.
            if (getRecordAsDoorEdge(kb, cross.edge, currQueue)) {
                //stop at doors crossed after a queueable door

                if (!(newQueueCross==null || !theUtil.gt(cross.t, newQueueCross.t, 1e-9))) {
                    break;
                }

                crossedDoors.add(cross);

                DoorDir crossDir = cross.edge.getExitDir(cross.enterLoc.tri);

                if (isQueueableDoor(kb, cross.edge, crossDir, cross.enterLoc.tri)) {
                    newQueueCross=cross;
                }

                // An exit edge ends the path, so later crossings are dropped.
                if(cross.edge.isExit()) {
                    break;
                }
            }
        }
        
        //(2) Set crossed doorways; but DO NOT move over queueable door edge!
        for(Mesh.EdgeCrossing crossing : crossedDoors) {
            // Doors up to the queueable one count as passed; the queueable door itself is only
            // queued for.
            if(crossing==newQueueCross)
                break;

            nextLoc.crossedDoors.add(new Pair<>(crossing.edge.data.node,
                                                crossing.edge.getExitDir(crossing.enterLoc.tri)));
        }

        //(3) Set the final location
        TriPoint prevLoc;
        Vector3d prevVel;
        
        if(newQueueCross!=null) {
            nextLoc.queueDoor = new Pair<>(newQueueCross.edge.data.node, 
                                           newQueueCross.edge.getExitDir(newQueueCross.enterLoc.tri));
                                           
            // Travel time is cut to reach the queued door, and the stop point is moved just inside
            // a triangle next to it.
            maxt = newQueueCross.t;
            prevLoc=adjustQueueLoc(newQueueCross, 
                kb.getMesh().getShortenedEdge(getGeometryRadius(), newQueueCross.edge));

            // A zero tangent at the door falls back to the original velocity.
            prevVel=newQueueCross.tangentVel.lengthSquared()==0?vel:newQueueCross.tangentVel;

        } else if(crossedEdges.isEmpty()) {
            prevLoc=new TriPoint(d_occ.tri, Util3D.linePoint(d_occ.loc, vel, maxt));
            prevVel=vel;
        } else {
            Mesh.EdgeCrossing lastCross=crossedEdges.get(crossedEdges.size()-1);

            if(lastCross.edge.isExit()) {
                // Exits also stop at the edge, using the same placement as queued doors.
                maxt=lastCross.t;
                prevLoc = adjustQueueLoc(lastCross,kb.getMesh().getShortenedEdge(getGeometryRadius(), lastCross.edge));
                prevVel=lastCross.tangentVel;
            } else {
                prevLoc=new TriPoint(lastCross.enterLoc.tri, lastCross.destPt);
                prevVel=lastCross.tangentVel;
            }
        }

        // Distance at the requested speed over the allowed time, which can be less than the step.
        double distTravelled=vel.length()*maxt;
        calcLoc(kb, prevLoc, prevVel, distTravelled, dt, nextLoc);

        return nextLoc;
    }

    /**
     * Returns a location just inside a non-vertical triangle beside the crossed door,
     * or the crossing's enter location if none is found.
     */
    private TriPoint adjustQueueLoc(Mesh.EdgeCrossing doorCross, SplitEdge splitEdge) {
        
        // A normal with zero z belongs to a vertical triangle and cannot hold a standing agent.
        boolean triGood1 = doorCross.edge.t1 != null && !theUtil.eq0(doorCross.edge.t1.normal.z, 1e-9);
        boolean triGood2 = doorCross.edge.t2 != null && !theUtil.eq0(doorCross.edge.t2.normal.z, 1e-9);

        Tri flatTri;
        if (triGood1 && triGood2) {
            // With two good triangles, the one containing the entry point is kept if the point is
            // really inside it.
            Tri finalTri = doorCross.edge.triForPt(doorCross.enterLoc.p);
            if (finalTri.containsExact(doorCross.enterLoc.p)) {
                return new TriPoint(finalTri, doorCross.enterLoc.p);
            } else {    //use the flatter one
                flatTri = doorCross.edge.t1.normal.z > doorCross.edge.t2.normal.z
                        ? doorCross.edge.t1 : doorCross.edge.t2;
            }
        } else if (!(triGood1 || triGood2)) {
            LOGGER.log(Level.WARNING, String.format("[0x22f9] Trying to queue at a door between two bad triangles: " + d_occ.name));
            LOGGER.log(Level.WARNING, String.format("[0x22f9] T1=%s, T2=%s", doorCross.edge.t1, doorCross.edge.t2));
            return doorCross.enterLoc;
        } else {    //use good one
            flatTri = triGood1 ? doorCross.edge.t1 : doorCross.edge.t2;
        }

        WingedEdgeUse eu;
        if (doorCross.edge == flatTri.eu[0].wedge) {
            eu = flatTri.eu[0];
        } else if (doorCross.edge == flatTri.eu[1].wedge) {
            eu = flatTri.eu[1];
        } else {
            eu = flatTri.eu[2];
        }

        Vector3d edgeDir = eu.edgeDir();

        //rotate edgedir 90 degrees in xy plane
        Vector3d shiftVel = new Vector3d(edgeDir.y, -edgeDir.x, 0);
        
        double travelSide = eu.wedge.whichSide(shiftVel, 1e-9);

        //whether the shift goes into flatTri
        boolean travellingInto = travelSide != 0 && eu.wedge.getTri(travelSide) == flatTri;

        // A shift of a few 1e-9 steps is enough to leave the edge without changing the position
        // visibly.
        double travelMult = travellingInto ? 1e-9 : -1e-9;

        Point3d startPoint = splitEdge!=null 
                    ? splitEdge.findClosest(doorCross.enterLoc.p)
                    : Inter3D.nearestPointOnLineSeg(
                                doorCross.edge.p1(), 
                                doorCross.edge.p2(), 
                                doorCross.enterLoc.p);

        if (startPoint!=null) {
            // Tries 1e-9 to 4e-9 from the edge point and stops at the first one inside flatTri.
            for (double m=1; m<5; m += 1) {
                double t = travelMult * m;
                Point3d newLoc = Util3D.linePoint(startPoint, shiftVel, t);
                if (flatTri.containsExact(newLoc))
                    return new TriPoint(flatTri, newLoc);
            }
        }
        
        LOGGER.log(Level.WARNING, String.format("[0x92384] Could not find a valid triangle location for occ: " + d_occ.name));

        return doorCross.enterLoc;
    }

    /**
     * If agent moved the wrong way after leaving a door queue, returns the direction in
     * which to re-enter the queue.
     *
     * @param exitedDoorQueue A (door,direction) pair if the agent was just removed from a door
     *                  queue; null otherwise
     * @returns Null if it appears to be going the right way,
     *          otherwise the direction to re-enter with.
     */
    private DoorDir getReenterDir(KB kb, Vector3d vel, double maxt, List<Mesh.EdgeCrossing> crossedEdges, Pair<DoorQueue, DoorDir> exitedDoorQueue) {
        if(exitedDoorQueue==null)
            return null;

        //doors within a single node are ignored
        if(exitedDoorQueue.v1.getR1()==exitedDoorQueue.v1.getR2())
            return null;

        if(getOcc().formationLeader!=null
            && getOcc().formationLeader.isFreePassDoor(exitedDoorQueue.v1))
            return null;
        
        // shouldStay is true when the queue sent the agent back into the node it came from.
        boolean shouldStay=d_occ.prevNode==d_occ.curNode;
        boolean wantsToStay=stayingInNode(vel, maxt, crossedEdges, exitedDoorQueue.v1);

        // Matching intent and outcome means no re-entry. Otherwise the agent re-enters the queue
        // from the side it is on.
        if(shouldStay==wantsToStay) {
            return null;
        }
        if(shouldStay) {
            return exitedDoorQueue.v2;
        } else {
            return exitedDoorQueue.v2.opposite();
        }
    }

    /**
     * Returns true if the movement keeps the agent in its previous node.
     */
    private boolean stayingInNode(Vector3d vel, double maxt, List<Mesh.EdgeCrossing> crossedEdges, 
                                  DoorQueue exitedDoorQueue) {
        assert(exitedDoorQueue!=null);

        if(!crossedEdges.isEmpty()) {
            Mesh.EdgeCrossing firstCross=crossedEdges.get(0);
            // When the move crosses the exited door, the side it enters decides whether it stays.
            if(firstCross.edge.isDoor() && firstCross.edge.data.node.doorQueue==exitedDoorQueue
                && firstCross.t<=maxt) {

                return firstCross.enterLoc.tri.node==d_occ.prevNode;
            }
        }

        // Without such a crossing only a moving agent still in the old node counts as staying.
        return vel.lengthSquared()>0 && d_occ.tri.node==d_occ.prevNode;
    }

    /**
     * Calculate the new agent position at end of path and
     * set the velocity vector to the actual path travel direction.
     */
    private void calcLoc(KB kb, TriPoint newLoc, Vector3d newVel, double distTravelled,
                         double dt, UpdatePacket nextLoc) {

        //allow a small tolerance for flagging modification
        double velMagDt = newVel.length()*dt;
        // Small moves still count as changes. For example, speed 1 and dt 0.1 give a tolerance of
        // min(0.001, 1e-4) = 1e-4.
        double distTol = Math.min(velMagDt*0.01d, 1e-4);

        nextLoc.locModified = d_occ.tri != newLoc.tri || !d_occ.loc.epsilonEquals(newLoc.p, distTol);

        //Set new displayed location
        nextLoc.loc = newLoc;
        nextLoc.displayLoc = newLoc;
        // Helpers of a lateral-avoiding client are drawn at their assigned spot beside it, not at
        // their simulated position.
        if (d_occ.formationLeader instanceof AssistedEvacClientAgent
                && d_occ.formationLeader.getOccAgent().getShape().getPrefersLateralAvoidance()) {
            AssistedEvacClientAgent client = (AssistedEvacClientAgent) d_occ.formationLeader;
            int spot = client.getAttachedSpot(this);
            if (spot!=-1) {
                OccAgent cagent = client.getOccAgent();
                nextLoc.displayLoc = client.getDesiredHelperPosition(kb, cagent.getPos(), 
                                    cagent.getOcc().displayOrient, spot, this, d_occ.displayLoc, 
                                    Predicates.alwaysTrue());
            }
        }

        if (velMagDt == 0) {
            nextLoc.vel = new Vector3d(0, 0, 0);
        } else {
            nextLoc.vel = new Vector3d(newVel);
            //original velocity scaled by ratio of dist travelled to velocity desired (across a full time step)
            nextLoc.vel.scale(distTravelled / velMagDt );
        }
    }

    /**
     * Logs a warning if the current node disagrees with the triangle's node; always
     * returns true.
     */
    private boolean getNodesConsistent() {
        // Used inside an assert, so it must always return true; any mismatch is only logged.
        if(d_occ.curNode==null)
            return true;

        Tri.PointTest inTri=d_occ.tri.test(d_occ.loc, 1e-6);
        if(inTri==Tri.PointTest.INSIDE && d_occ.tri.node!=d_occ.curNode) {
            LOGGER.log(Level.WARNING,
                       String.format("[OccAgent.checkNodeConsistency] failed: occ=%s, tri.node=%s, curNode=%s; loc=%s%n",
                                     d_occ.name, d_occ.tri.node.name, d_occ.curNode, getLoc()));
        }

        return true;
    }

    /** @return radians/second */
    public double getMaxRotationalSpeed(KB kb){
        if(!d_occ.canMove)
            return 0;

        // Only a fixed body cannot turn. Turning is otherwise limited in getNewOrientation.
        return Double.POSITIVE_INFINITY;
    }

    private Vector3d getNewOrientation(KB kb, Vector3d orient0, Vector3d goalOrient, Vector3d vel0,
                                      Vector3d vel1, Vector3d goalVel, double dt, Predicate<OccAgent> collisionFilter) {
        OccAgent agent=this;
        if(goalOrient.lengthSquared()>0) {
            double maxSpeed = getMaxRotationalSpeed(kb);
            if (maxSpeed == 0)
                return orient0;

            goalOrient = new Vector3d(goalOrient);
            goalOrient.normalize();
            // Near-equal orientations snap straight to the goal to avoid endless tiny turns.
            if (orient0.epsilonEquals(goalOrient, 1e-3)) {
                return goalOrient;
            }

            //when facing the steering direction, turn toward the actual travel direction
            Vector3d goalDir = new Vector3d(goalVel);
            Util.safeNormalize(goalDir, 1e-6);
            // When the goal is the steering direction, the agent turns toward the real movement.
            boolean orientForward = goalOrient.epsilonEquals(goalDir, 1e-6);

            Vector3d orientDir = goalOrient;
            if (orientForward) {
                Vector3d dir1 = new Vector3d(vel1);
                double speed1 = Util.safeNormalize(dir1, 1e-6);
                if (speed1 > 0) {
                    orientDir = dir1;
                }
            }

            double maxVel=getMaxVel(kb, d_occ, 0, orient0);
            
            // A turn may take no longer than a full stop and restart, and never longer than the
            // body's minimum turnaround time.
            double physicalTurnaroundTime
                    = OccAgent.calcStopTime(maxVel, agent.getMaxStopAccel(kb))
                      + OccAgent.calcSpeedupTime(0, maxVel, agent.getMaxStartAccel(kb));
            double minTurnaroundTime
                    = d_occ.bodyShape.getMinTurnaroundTime();
            double turnaroundTime
                    = Math.min(physicalTurnaroundTime, minTurnaroundTime);

            // Half a circle per turnaround time; a zero time means turning is unlimited.
            double turningRate=turnaroundTime==0?Double.POSITIVE_INFINITY:Math.PI/turnaroundTime;
            
            turningRate=Math.min(turningRate, maxSpeed);

            //if orient and goal are collinear, this will not matter except in sign.
            Vector3d turnAxis = Util3D.cross(orient0, goalOrient);
            // Opposite or equal directions have no cross product, so vertical up is used.
            if(turnAxis.lengthSquared()==0)
                turnAxis= GeomConstants.VEC3D_ZPOS;

            double angle=Util3D.angle(orient0, orientDir, turnAxis);
            if(angle<0) {
                // Brought into [0, 2pi) so the size of the turn is never negative.
                angle=2*Math.PI+angle;
            }

            double dir=Math.signum(turnAxis.dot(GeomConstants.VEC3D_ZPOS));

            double rot=dir*Math.min(angle, turningRate*dt);
            
            //constrain rotations for polygon shapes if they would collide
            if(d_vehicle!=null) {
                Vector3d test = rotateZ(orient0, rot);
                
                //don't care about collisions if we allow overlap.
                if(d_vehicle.getFreePass())
                    return test;

                PolygonShape shape=(PolygonShape)d_occ.bodyShape;
                PolygonShape newShape = shape.translateToAndRotate(shape.getCenter(), rot);

                // A vehicle keeps its old orientation if the turned outline would collide with
                // anything.
                if(newShape.testCollisionAll(kb, 0d, collisionFilter, this)){
                    return orient0;
                }
            }

            return rotateZ(orient0, rot);
        } else {
            return orient0;
        }
    }

    private static Vector3d getNewOrientation(Vector3d oldOrient, double turnVel, double dt) {
        // A near-zero turn rate returns a copy, so callers never get the original vector back.
        if(theUtil.eq0(turnVel, 1e-6))
            return new Vector3d(oldOrient);

        double angle=turnVel*dt;

        return rotateZ(oldOrient, angle);
    }

    private static Vector3d rotateZ(Vector3d oldOrient, double angle) {
        Matrix3d ROT=new Matrix3d();
        ROT.rotZ(angle);

        Vector3d newOrient = new Vector3d(oldOrient);
        ROT.transform(newOrient);

        return newOrient;
    }

    /**
     * Tests whether the given edge should be recorded as a crossed door. Doors of the
     * current node and of ignoreQueue are excluded, unless ignoreQueue is a free-pass
     * door of the formation leader.
     *
     * @param edge A candidate door
     * @param ignoreQueue The door queue to ignore
     */
    private boolean getRecordAsDoorEdge(KB kb, WingedEdge edge, DoorQueue ignoreQueue) {
        if(edge==null)
            return false;

        EdgeData ed=edge.data;

        return (ed!=null && edge.isDoor()
            && ed.node != d_occ.curNode
            && (ed.node.doorQueue != ignoreQueue ||
                    (getOcc().formationLeader != null && getOcc().formationLeader.isFreePassDoor(ignoreQueue))

            ));
    }

    /**
     * True iff the given door can and should be queued for.
     */
    private boolean isQueueableDoor(KB kb, WingedEdge edge, DoorDir crossDir, Tri enterTri) {
        // Reactive steering asks the queue whether the direction can be queued at all.
        if(kb.getParams().reactive_steering && !edge.data.node.doorQueue.isQueueable(kb, crossDir))
            return false;
            
        // Followers do not queue at doors their leader has a free pass through, or that lead into
        // a node the formation is already partly in.
        if (getOcc().formationLeader != null 
        && (getOcc().formationLeader.isFreePassDoor(edge.getDoorQueue())
            || getOcc().formationLeader.isPartiallyInNodeFormation(edge.getDestNode(crossDir)))) {

            return false;
        }
        // Between nodes, only doors leading away from the current node are queued. Inside one node
        // the destination triangle is compared.
        if (edge.getNode1() != edge.getNode2())
            return edge.getDestNode(crossDir) != d_occ.curNode;
        else {
            //door within a single node: compare triangles
            return edge.getDestTri(crossDir) != d_occ.tri;
        }
    }

    /** Returns the saved update packet, or null if no update is staged */
    protected UpdatePacket getUpdatePacket() {
        return d_nextLoc;
    }

    public void update(KB kb, Param p, double dt) {
        if(d_vehicle!=null) {
            d_vehicle.preUpdate(kb, p, dt);
        }

        // The staged packet is applied once and cleared, so a second update without preMove does
        // not move the agent.
        if(d_nextLoc!=null) { //a premove was staged
            update(kb, p, dt, d_nextLoc);
            d_nextLoc = null;

        } else if(d_occ.waiting && d_occ.doorQueue!=null
               && d_occ.doorQueue.v1.isElevatorDoor()){
            ANode dest = d_occ.doorQueue.v1.getDestination(d_occ.doorQueue.v2);
            if (dest == null || dest.getElevatorLevel()==null) {
                ANode elevLevel = d_occ.doorQueue.v1.getSource(d_occ.doorQueue.v2);
                assert(elevLevel.getElevatorLevel()!=null);
                kb.getElevatorModel().requestDischarge(elevLevel.getElevatorLevel());
            }
        }

        if(d_vehicle!=null) {
            d_vehicle.postUpdate(kb, p, dt);
        }
    }

    /**
     * Returns true if any visibility point of this agent has an unobstructed line to any
     * visibility point of the other agent.
     **/
    public boolean isVisible(KB kb, OccAgent otherAgent) {
        Mesh geomMesh = kb.getMesh(); 
        
        for(TriPoint tpThis : getShape().getVisibilityPoints(kb, this)) {
            for(TriPoint tpOther : otherAgent.getShape().getVisibilityPoints(kb, otherAgent))
                if(!geomMesh.isPathObstructed(tpThis.tri, tpThis.p, tpOther.tri, tpOther.p, 0f, EdgeFilters.acceptAll()))
                    return true;
        }
        return false;
    }

    /**
     * Called when calculating an agent's next update time.
     *
     * @param kb The KB holding the current time
     * @param updateInterval The interval between updates
     * @return The simulation time of the next update
     */
    public double calcNextUpdate(KB kb, double updateInterval) {
        // Without random offsets or realtime mode, all agents update on the same grid.
        if(!RANDOM_STEER_OFFSET && !kb.getParams().realtime) {
            return kb.getCurrentSimTime()+updateInterval;
        } else {
            return calcNextRealtimeUpdate(d_realTimeModifier, updateInterval,
                                          kb.getCurrentSimTime());
        }
    }

    /**
     * Calculates the next update time for an agent with the given offset
     * modifier: the first time after currTime on the grid of update intervals shifted by
     * the agent's offset.
     */
    private static double calcNextRealtimeUpdate(double randomOffsetModifier, 
                                                 double updateInterval, double currTime) {
        double offset = randomOffsetModifier * updateInterval;

        // Next grid point at or after currTime. For example, modifier 0.25 and interval 0.2 give
        // offset 0.05; at time 1.0 this is ceil(4.75) = 5, giving 1.05.
        double mult= Math.ceil((currTime-offset)/updateInterval);

        //make sure the next update is after the current time
        double nextUpdateTime = offset + updateInterval * mult;
        // At time 1.05 the grid point equals the current time, so one interval is added to give
        // 1.25.
        if(theUtil.le(nextUpdateTime, currTime, 1e-6)) {
            nextUpdateTime = nextUpdateTime + updateInterval;
        }

        assert(updateInterval==0 || nextUpdateTime>currTime);
        return nextUpdateTime;
    }

    /**
     * Applies the staged update packet to the agent.
     * @param nextLoc the staged update packet
     */
    private void update(KB kb, Param p, double dt, UpdatePacket nextLoc) {
        assert(d_nextLoc!=null);

        double abst=kb.getCurrentSimTime();
        
        // inferred stairs
        double distanceMoved;
        // On inferred stairs the distance adds rise from the slope over the flat step. For
        // example, 3 flat at slope 0.5 gives sqrt(9+2.25), about 3.35.
        if (d_stairInference.isActive(kb.getMesh(), d_occ)){
            double slope = d_stairInference.getSlope(kb.getMesh(), d_occ);
            Point3d ptA = d_occ.loc;
            Point3d ptB = nextLoc.loc.p;
            double dx = (ptB.x - ptA.x);
            double dy = (ptB.y - ptA.y);
            
            double flatDistThisStep = Math.sqrt(dx*dx + dy*dy);
            double calcRise = slope * flatDistThisStep;
            
            distanceMoved = Math.sqrt( flatDistThisStep*flatDistThisStep
                                       + calcRise * calcRise);
            
        }else{
            distanceMoved = d_occ.loc.distance(nextLoc.loc.p);
        }
        d_occ.totalDistanceMeters += distanceMoved;
            
        d_occ.loc = nextLoc.loc.p;
        d_occ.tri = nextLoc.loc.tri;
        d_occ.displayLoc = nextLoc.displayLoc;
        d_occ.vel=nextLoc.vel;
        d_occ.isCollidable=nextLoc.isCollidable;

        // Recorded after the velocity is set, so the history holds the applied speed.
        d_pathSpeedHistory.record(abst, this, d_occ.vel);

        d_occ.orient=nextLoc.orient;
        d_occ.displayOrient=nextLoc.displayOrient;
        d_occ.priority=nextLoc.steer.priority;
        
        d_occ.squeezeFactor=(float)nextLoc.steer.squeezeFactor;
        
        d_occ.targetDoor=nextLoc.targetDoor;

        if(nextLoc.locModified) {
            modified(abst);
        }

        d_lastSteer=nextLoc.steer;
        d_seekCurve = nextLoc.seek.curve;
        d_behaviorIsSeeking = nextLoc.seek.seeking;
        d_occHit = nextLoc.occHit;

        //saves old door queue, if any
        Pair<DoorQueue, DoorDir> exitedQueue=d_occ.doorQueue;
        d_occ.prevNode=null;
        // Queue state is cleared before the re-entry and door handling below, which may set it
        // again.
        d_occ.doorQueue=null;

        if(d_occ.bodyShape instanceof CylinderShape)
            ((CylinderShape)d_occ.bodyShape).update(d_occ.loc, d_occ.orient);

        // Re-entering the queue replaces all door crossing and queueing for this step.
        d_occ.reEnteredDoorQueue=nextLoc.reenterDir!=null;
        if(nextLoc.reenterDir!=null) {
            assert(exitedQueue!=null);
            exitedQueue.v1.reEnter(kb, this, abst, nextLoc.reenterDir);
        } else {
            //drop doors the agent has now cleared
            for(int m = d_nonClearedDoors.size()-1; m >= 0; --m) {
                ANode door = d_nonClearedDoors.get(m);
                if(isDoorCleared(door, d_occ))
                    d_nonClearedDoors.remove(m);
            }

            //notify door queues of crossed doors
            for(Pair<ANode, DoorDir> crossedDoorInfo : nextLoc.crossedDoors) {
                ANode doorNode=crossedDoorInfo.v1;

                // A door still overlapped from an earlier crossing is reported as not cleared.
                boolean cleared = !d_nonClearedDoors.contains(doorNode);

                doorNode.doorQueue.passThrough(kb, abst, OccAgent.this, crossedDoorInfo.v2, cleared);

                // A door the body still overlaps is kept until it is clear, so crossing back and
                // forth counts correctly.
                if(cleared && !isDoorCleared(doorNode, d_occ))
                    d_nonClearedDoors.add(doorNode);
            }

            // Enters the door node before its queue, so the queue sees an agent that is already in
            // the node.
            if(nextLoc.queueDoor!=null) {
                nextLoc.queueDoor.v1.enter(kb, this, nextLoc.queueDoor.v1.doorQueue, abst);
                nextLoc.queueDoor.v1.doorQueue.enter(kb, this, abst, nextLoc.queueDoor.v2);
            }
        }

        // decrement elevator wait time
        if (nextLoc.elevatorInfo!=null ||
                (nextLoc.targetDoor!=null && nextLoc.targetDoor.v1.isElevatorDoor() &&
                getOcc().curNode.getElevatorLevel()==null && 
                getAvoidOcc()!=null))
            d_occ.elevatorWaitTime.decreaseRemainingWaitTime(dt);

        // Switching the lost core in or out marks the agent as changed.
        if(d_lostAiCore!=nextLoc.lostAiCore) {
            d_lostAiCore=nextLoc.lostAiCore;
            modified(kb.getCurrentSimTime());
        }

        if(nextLoc.elevatorInfo!=null) {
            ElevatorLevel call=nextLoc.elevatorInfo.callLevel;
            if(call!=null) {
                //we are on a level other than destination
                //-> call elevator to pick us up
                Elevator.Direction dir = call.getElevator().getDirection(call.levelId, nextLoc.elevatorInfo.dest.levelId);
                assert(dir!=Elevator.Direction.INDETERMINATE);
                //call dir is never idle
                if(!dir.moving)
                    dir = Elevator.Direction.UP;
                kb.getElevatorModel().call(abst, call, dir);

            } else {
                //we are in an elevator
                //-> press discharge button
                kb.getElevatorModel().requestDischarge(nextLoc.elevatorInfo.dest);
            }
        }

        d_occ.terrainSpeed = d_occ.tri!=null?(float)d_occ.tri.getSpeedModifier().getTerrainSpeed():0;

        if (nextLoc.tempElevatorRestrictions!=null) {
            if (d_occ.dynamicCompRestrictions == null)
                d_occ.dynamicCompRestrictions = new OccProfileSim.DynamicCompRestrictions();
            d_occ.dynamicCompRestrictions.addTempElevatorRestrictions(nextLoc.tempElevatorRestrictions);
        }

        // The check only logs; the assert runs it only when assertions are on.
        assert(getNodesConsistent());

        d_pathFollowStatus=nextLoc.pfStatus;

        getAssistedEvacClientModule().ifPresent(m ->{
        	m.update(kb, p, dt);
            if (m.willEnd()){
            	// The module is dropped together with its formation leader link after it has
            	// finished.
            	d_assistedEvacClientModule=null;
            	getOcc().formationLeader=null;
            }
        });

        // The steering post-operation runs after all state changes, then the move flag is
        // refreshed.
        nextLoc.steer.postOp.accept(kb,  this);
        updateCanMove();
    }

    /**Update canMove flag based on the relationship state. Should be call in update method after relationship has changed*/
    protected void updateCanMove(){
        // A client module decides movement while present; otherwise only occupants needing
        // assistance are held still.
        if(d_assistedEvacClientModule!=null)
            d_assistedEvacClientModule.updateCanMove();
        else
            setCanMove(!d_occ.requiresAssistance);
    }

    private static boolean isDoorCleared(ANode door, Occupant occ) {
        // A door with no edges cannot be overlapped, so it counts as cleared.
        if(door.getDoorEdges().isEmpty())
            return true;

        double geomRadius=occ.bodyShape.getGeomRadius();
        double geomRadiusSq = geomRadius*geomRadius;

        for(WingedEdge we : door.getDoorEdges()) {
            double distSq=Inter2D.distSqToNearestPtOnLineSeg(
                we.base.n1.p.x, we.base.n1.p.y,
                we.base.n2.p.x, we.base.n2.p.y,
                occ.loc.x, occ.loc.y);

            // Horizontal distance only: the door is cleared once the body circle is off every door
            // edge.
            if(theUtil.lt(distSq, geomRadiusSq, 1e-9))
                return false;
        }

        return true;
    }

    public boolean isActive() {
        return !isDone() && !(getCurrentGoal() instanceof IIdleGoal);
    }

    public boolean isSeeking(KB kb) {
        return !isDone() && getAiCore(true).isSeeking(kb, this);
    }

    public void updateStats(KB kb, double dt) {
        OccStats.PerAgentData data = d_stats;

        boolean isActive = isActive();

        // Accumulated Active Time
        if (isActive) {
            data.tActive += dt;
        }

        // Slow Agent Tracking
        boolean currentStepIsSlow = false;
        if (isSeeking(kb)) {
            // Slow means the average path speed over the averaging window is at or below the
            // threshold; only seeking agents are checked.
            double speed = getAverageSpeedAlongPath(kb, kb.getParams().low_speed_averaging_time);
            currentStepIsSlow = speed <= kb.getParams().low_speed_threshold;
        }

        ANode currentNode = getOcc().curNode;

        if (currentStepIsSlow) {
            data.tSlowTotal += dt;
            // The continuous run restarts from zero on the first step that is not slow.
            data.tSlowMaxContinuousCurrent += dt;
            data.tSlowMaxContinuous = Math.max(
                data.tSlowMaxContinuous, data.tSlowMaxContinuousCurrent);

            if (currentNode != null) {
                if (currentNode.getTerrain().isStair())
                    data.tStairsSlowTotal += dt;
                else if (currentNode.getTerrain().isRamp())
                    data.tRampsSlowTotal += dt;
                else
                    data.tOpenSlowTotal += dt;
            }

        } else {
            data.tSlowMaxContinuousCurrent = 0;
        }

        // Track time at the attractor in use
        getAiCore().getAttractorInUse(kb, this).ifPresent(attr ->
          data.attractorTime.merge(attr.rootAttractor, dt, Double::sum));

        // Track occ target time reserved and time used.
        for (OccTarget target : kb.getOccTargets().getReservations(this))
            data.occTargetTimeReserved.merge(target, dt, Double::sum);
        getAiCore().getOccTargetInUse(kb, this).ifPresent(loc ->
          data.occTargetTimeActive.merge(loc, dt, Double::sum));
    }

    /**
     * Holds the call level and destination level of a single elevator call for an agent.
     */
    private static class ElevatorInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        /** The level where the agent calls the elevator, or null for none */
        public final ElevatorLevel callLevel;
        /** The level at which the agent wishes to exit */
        public final ElevatorLevel dest;

        public ElevatorInfo(ElevatorLevel source, ElevatorLevel dest) {
            this.callLevel = source;
            this.dest = dest;
        }
    }

    private ElevatorLevel getElevatorTargetLevel(Elevator elevator, boolean inElevator, ElevatorLevel pickupLevel) {
        // An elevator goal chooses the level directly.
        if (getCurrentGoal() instanceof ElevatorGoal)
            return ((ElevatorGoal)getCurrentGoal()).getTargetLevel(elevator);

        // Inside the car, the target door's connected level is used, or null if there is no target
        // door.
        if (inElevator){
            Pair<ANode, DoorDir> targetDoor = getTargetDoor(true);
            if(targetDoor != null){
                Optional<ElevatorLevel> targetLevel = targetDoor.v1.getConnectedElevatorLevel();
                return targetLevel.isPresent()?targetLevel.get():null;
            }else {
                return null;
            }
        }

        PathFollow pf = getPathFollow();
        if (pf==null)
            return null;

        IPath path = pf.getPath();
        if (path == null)
            return null;

        int npoints = path.getNumPoints(true);

        Function<IPathSeek, ElevatorLevel> getElevatorLevel = seek -> {
            TriPoint pt = seek.getSeekPt();
            if (pt == null)
                return null;
            ElevatorLevel level = pt.tri.node.getElevatorLevel();
            return level;
        };

        ElevatorLevel prevLevel = null;
        // Walks the path until it leaves this elevator through a door, reaches a non-elevator door
        // or enters another elevator.
        for (int m = 0; m < npoints; ++m) {
            IPathSeek seek = path.pointAt(m);
            Pair<ANode, DoorDir> door = seek.getTargetDoor();
            if (door != null) {
                ANode src = DoorDir.getSource(door.v1, door.v2);
                ANode dest = DoorDir.getDest(door.v1, door.v2);
                if (src.getElevatorLevel() != null && src.getElevatorLevel().getElevator() == elevator && dest != src) {
                    //leaving this elevator through this door
                    return src.getElevatorLevel();
                } else if (src.getElevatorLevel() == null && dest.getElevatorLevel() == null && dest != src) {
                    //path leaves through a non-elevator door
                    return null;
                }

            }

            ElevatorLevel currLevel = getElevatorLevel.apply(seek);
            if (currLevel != null && currLevel.getElevator() != elevator)
                return null;
            // Leaving elevator nodes without an explicit door uses the level linked to the door
            // under the seek point, or else the last level seen.
            if (prevLevel != null && currLevel == null) {
                TriPoint pt = seek.getSeekPt();
                if (pt != null) {
                    WingedEdge edge = pt.getEdge(1e-6);
                    if (edge != null && edge.isDoor()) {
                        Optional<ElevatorLevel> level = edge.getDoorNode().getConnectedElevatorLevel();
                        if (level.isPresent())
                            return level.get();
                    }
                }
                return prevLevel;


            }
            if (currLevel != null)
                prevLevel = currLevel;
        }
        // A path that never leaves the elevator falls back to the pickup level, which is null
        // inside the car.
        return pickupLevel;
    }

    /**
     * Update object as returned by calcTravel.
     */
    public static class UpdatePacket implements Serializable {
        static final long serialVersionUID=1L;

        public TriPoint loc;
        public TriPoint displayLoc;
        public Vector3d vel;
        public Vector3d orient;
        public Vector3d displayOrient;
        public boolean locModified=false;
        public boolean isCollidable;
        public Steer steer;
        public SeekCurve seek=null;

        /** The occ that this one hit, or null. */
        public OccAgent occHit=null;

        /** Doors crossed this step; may be empty */
        public List<Pair<ANode, DoorDir>> crossedDoors=new ArrayList<>(2);

        /** Door to queue at, or null for none */
        public Pair<ANode, DoorDir> queueDoor=null;

        /** Non-null if we should re-enter the exited door's queue in this direction */
        public DoorDir reenterDir=null;

        /** The path follow status for this agent, never null */
        public PathFollow.Status pfStatus=PathFollow.UNKNOWN_STATUS;

        /** The new lost AI core, or null for non-lost */
        public LostAiCore lostAiCore=null;

        /** Information on elevator calls */
        public ElevatorInfo elevatorInfo = null;

        /** Cached target door used for the seek path */
        public Pair<ANode, DoorDir> targetDoor = null;

        /** The temporary elevator restrictions. */
        public Map<Elevator, Set<ANode>> tempElevatorRestrictions = null;
        public UpdatePacket(Occupant occ) {
            loc=new TriPoint(occ.tri, occ.loc);
            displayLoc=loc;
            // Starts from the occupant's current vectors; calcTravel replaces them before the
            // packet is applied.
            vel=occ.vel;
            orient=occ.orient;
            displayOrient=occ.orient;
            isCollidable=occ.isCollidable;
        }
    }
    
    public int getCorrespondingOccCount() {
        if (d_vehicle != null)
            return d_vehicle.getCorrespondingOccCount();
        return 1;
    }
    public int getFormationCorrespondingOccCount(){
    	if(d_occ.formationLeader==null){
    		//regular occ
    		return getCorrespondingOccCount();
    	}
    	return d_occ.formationLeader.getFormationCorrespondingOccCount();
    }
    public int getFormationSize(){
    	if(d_occ.formationLeader==null){
    		//regular occ
    		return 1;
    	}
    	return d_occ.formationLeader.getFormationSize();
    }

    /**
     * Returns the last calculated remaining distance on the path to the goal point.
     */
    public double getRemainingDistance() {
        return d_pathFollowStatus.remainingDist;
    }

    /**
     * Returns the assisted evacuation client module of this occupant, if any
     */
    public Optional<AssistedEvacClientAgent> getAssistedEvacClientModule() {
       return Optional.ofNullable(d_assistedEvacClientModule);
    }

    /**
     *  If the occ has a vehicle, returns the positions of the attached occupants.
     *  Otherwise, returns an empty list.
     */
    public List<Point3d> getStaticAttachedAgentsPositions() {
        if(d_vehicle != null){
            return d_vehicle.getStaticAttachedAgentsPositions();
        }
        return Collections.emptyList();
    }

    /** Returns the last path follow status. */
    public PathFollow.Status getPathStatus() {
        return d_pathFollowStatus;
    }

    public <T> void getFutureProfileValues(OccProfileSim.IOccProp<T> prop,
            Consumer<? super T> result) {
        d_occ.behavior.getFutureProfileValues(
                new IdentityHashSet<>(), prop, result);
    }

    public void initAssistedEvacClientModule(KB kb){
    	d_assistedEvacClientModule = new AssistedEvacClientAgent(d_occ, this,
            getStaticAttachedAgentsPositions(), kb);
    }
    
    /**
     * Determines whether the agent has been marked modified since the provided time t.
     * @param isOutputTime if true, a modification at exactly t counts
     * @return false if the agent has never been marked modified
     */
    public boolean isModifiedSince(double t, boolean isOutputTime) {
        // NaN means never modified. For output times a change at exactly t also counts.
        return Double.isNaN(d_tLastModified)?false:
                isOutputTime?(t<=d_tLastModified):t<d_tLastModified;
    }

    /**
     * Marks the agent as modified at time t.
     */
    public void markModified(double t) {
        d_tLastModified=t;
    }

    /**
     * Determines whether the mesh or the agent has been modified since t.
     * Note that this returns true even if a mesh change is irrelevant to this agent.
     * @param kb the KB with the mesh of interest
     * @param t the time to check against
     */
    public boolean isPathingModifiedSince(KB kb, double t) {
        // Any mesh change counts, even one that does not affect this agent.
        return kb.getMesh().dtModified() > t || isModifiedSince(t, false);
    }
    
}
