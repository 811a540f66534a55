/*
 * Serves as the root of a model. It owns each top-level component collection, the name generators,
 * the selection, the simulation parameters, the material and animation libraries, and the derived
 * spatial structures used for locating occupants, detecting agent overlap and building egress
 * topology. Every change notification passes through MerlinEvents, which runs on the event
 * dispatch thread: it recomputes topology under the write lock, drops removed objects from the
 * selection, updates the modified flag and backup state, and only then notifies observers. Access
 * to the hierarchy goes through AutoCloseable read and write lock wrappers; writes belong on the
 * dispatch thread and pause event delivery while held. reset() and loadFrom() replace the model
 * contents inside one paused event batch and then fire MODEL_RESET or MODEL_LOADED, which the
 * backup listener reacts to.
 */
package merlin.data;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.BackupHandler;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.Undo;
import merlin.data.animation.Animation;
import merlin.data.animation.AnimationDB;
import merlin.data.camera.CameraList;
import merlin.data.egress.EgressTopology;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.IOccNameGen;
import merlin.data.egress.agents.OccAreaMgr;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.blockages.EgressBlockageComp;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.attractors.AttractorRootComp;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.data.scripting.ScriptGroup;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsComp;
import merlin.events.EventUtil;
import merlin.events.NonModifyingEvent;
import merlin.geom.AgentOverlapDetector;
import merlin.geom.GeomLocation;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.guiUtil;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.BitOptions;
import merlin.util.MerlinDepSnapshot;

import org.jscience.physics.units.NonSI;

import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.RayAABoxTest;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * The root of the object hierarchy. Used for undoing.
 */
public class MerlinData extends Mediator implements Serializable, IMerlinObj
{
	/**
	 * Java serialization checks this value against the one recorded in a stream, so changing it
	 * makes previously written instances fail to deserialize.
	 */
	public static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(MerlinData.class.getSimpleName());

	/** Debugging flag for profiling event notifications. */
	public static final boolean PROFILE_EVENTS = false;
	
	/**
	 * Not serialized; null means the model has no file yet, which getNewFilename turns into an
	 * "untitled" name.
	 */
	public transient String filename = null;
	/**
	 * Set to true by ModifiedListener on any modifying change; reset() clears it and loadFrom()
	 * copies it from the loaded model.
	 */
	public transient boolean modified = false;
	
	/** Event notification codes for various events */
	public static final Object MODEL_RESET = "MODEL_RESET";
	public static final Object MODEL_LOADED = "MODEL_LOADED";
	public static final Object MODEL_BACKUP_RESTORED = "MODEL_BACKUP_RESTORED";
	public static final Object MODEL_SAVED = "MODEL_SAVED";
	public static final Object MODIFIED_CHANGED = "MODIFIED_CHANGED";
	/**
	 * Unlike the plain string codes, the selection, unit-system and preference codes are
	 * NonModifyingEvent instances; ModifiedListener only marks the model modified for changes that
	 * pass EventUtil.acceptOnlyModifying().
	 */
	public static final Object SELECTION_CHANGED = new NonModifyingEvent("SELECTION_CHANGED");
	public static final Object SUPPORTED_PROPS_CHANGED = "SUPPORTED_PROPS_CHANGED";
	public static final Object MESH_CHANGED = "MESH_CHANGED";
	public static final Object VISIBILITY = "VISIBILITY";
	public static final Object CHILD_REMOVED = "CHILD_REMOVED";
	public static final Object CHILDREN_CHANGED = "CHILDREN_CHANGED";
	public static final Object CHILD_ADDED = "CHILD_ADDED";
	public static final Object PARENT_CHANGED = "PARENT_CHANGED";
	public static final Object UNITSYSTEM_CHANGED = new NonModifyingEvent("UNITSYSTEM_CHANGED");
	public static final Object SIM_PARAMS_CHANGED = "SIM_PARAMS_CHANGED";
	public static final Object PREFS_CHANGED = new NonModifyingEvent("PREFS_CHANGED");

	
	public static final IPropertySet.Prop<Color> COLOR = new IPropertySet.Prop<Color>("MerlinData.COLOR", null);
	/**
	 * By default objects are fully opaque, at an opacity of 1.0.
	 */
	public static final IPropertySet.Prop<IOpacity> OPACITY = new IPropertySet.Prop<IOpacity>("MerlinData.OPACITY", new Opacity(1.0F));
	public static final IPropertySet.Prop<Long> SEED = new IPropertySet.Prop<Long>("MerlinData.SEED", 0L);
	/**
	 * The default is the immutable empty set, so code that reads the default must not add to it.
	 */
	public static final IPropertySet.Prop<Set<Tag>> TAGS = new IPropertySet.Prop<Set<Tag>>("MerlinData.TAGS", Collections.emptySet());
	/**
	 * The default is a zero-length array rather than null, so readers can iterate it without a
	 * null check.
	 */
	public static final IPropertySet.Prop<IMaterial[]> MATERIAL = new IPropertySet.Prop<IMaterial[]>("MATERIAL", new IMaterial[0]);
	
	public static final Object TOPOLOGY = "TOPOLOGY";
	public static final Object CONNECTION = "CONNECTION";
	public static final Object ENABLED = "ENABLED";
	
	/**
	 * Observer that is called whenever something happens that may possibly change the modified flag,
	 * to perform any relevant updates.
	 */
	private final transient IEventObserver d_modifiedListener = new ModifiedListener();

	/** Imported geometry of this model. */
	public GeomComposite<ICompElement> sceneGeom = new GeomComposite<>(Intl.intl("Imported Geometry"));
	/** The floors defined in this model. */
	public FloorComposite floors = new FloorComposite();
	
	/** The profiles maintained for agents */
	public OccProfileComp profiles = new OccProfileComp();
	public VehicleShapeComp vehicleShapes = new VehicleShapeComp();
	public AssistedEvacTeamComp assistedEvacTeams = new AssistedEvacTeamComp();
	/** All agents defined in this model. */
	public EgressAgentComp agents = new EgressAgentComp(Intl.intl("Occupants"));
	public BehaviorRoot behaviors = new BehaviorRoot();
	public QueueObjectComp queues = new QueueObjectComp();
	/** The elevators defined in this model. */
	public ElevatorRoot elevators = new ElevatorRoot();
	
	/** Saved views */
	public CameraList cameras = new CameraList(Intl.intl("Views"));
	public JsonGroup json = new JsonGroup("");
	public ScriptGroup customScripts = new ScriptGroup("");
	public MeasurementRegions regions = new MeasurementRegions(Intl.intl("Measurement Regions"));
	public OccSourceObj.OccSourceComp occSources = new OccSourceObj.OccSourceComp();
	public OccGroupObj.OccGroupComp occGroups = new OccGroupObj.OccGroupComp();
	public OccGroupTypeObj.OccGroupTypeComp occGroupTypes = new OccGroupTypeObj.OccGroupTypeComp();
	public AttractorComp attractors = new AttractorComp();
	public AttractorTemplateComp attractorTemplates = new AttractorTemplateComp();
	/**
	 * Field initializers run in textual order, so this declaration must stay below attractors and
	 * attractorTemplates or it would receive nulls.
	 */
	public AttractorRootComp attractorsRoot = new AttractorRootComp(attractors, attractorTemplates);
	@Deprecated
	public OccTargetComp occLocations = new OccTargetComp();
	public OccTargetComp occTargets = new OccTargetComp();
	public EgressBlockageComp blockages = new EgressBlockageComp();
	public TagsComp tags = new TagsComp(Intl.intl("Tags"));
	
	public OccAreaMgr occAreas = new OccAreaMgr();
	
	/** Interval for placing occupants must be > 0. */
	public final int defaultOccSpacing = 1;
	/**
	 * Paired with defaultOccSpacing by getDefaultOccupancySpec, so a default spec places no
	 * occupants.
	 */
	public final IOccCount defaultOccCount = new ConstOccCount(0);

	public final FloorSort floorSortOptions;
	public final ViewProps viewProps;
	public final RestorableProperties actionProps;

	/** Name generators for newly created objects. */
	public INameGenerator roomNameGen, doorNameGen, stairNameGen, rampNameGen, blockageNameGen;
	public IOccNameGen occNameGen;
	public SequentialNameGen profNameGen;
	public INameGenerator vehicleShapeNameGen;
	public INameGenerator assistedEvacTeamNameGen;
	public INameGenerator cameraNameGen;
	public INameGenerator cameraTourNameGen;
	public INameGenerator densityNameGen;
	public INameGenerator occSourceNameGen;
	public INameGenerator occGroupNameGen;
	public INameGenerator occGroupTypeNameGen;
	public INameGenerator customScriptNameGen;
	public INameGenerator queueObjectNameGen;
	public INameGenerator queueServiceNameGen;
	public INameGenerator queuePathNameGen;
	public INameGenerator attractorsNameGen;
	public INameGenerator behaviorNameGen;
	public INameGenerator occTargetsNameGen;
	public INameGenerator blkgNameGen;
	public INameGenerator animNameGen;
	public INameGenerator tagNameGen;
	
	/** Current selection. */
	public MerlinSelectionModel selection = new MerlinSelectionModel();
	/** Hierarchy information and building of paths to objects in the project file. */
	public transient MerlinHierarchy hierarchy = new MerlinHierarchy();
	/** Proxy Manager. */
	public Proxies proxies = new Proxies();
	
	/** Simulation parameters. */
	public SimParams simParams = new SimParams();
	
	/** contains materials */
	public MaterialDB materials;
	/** contains animations */
	public AnimationDB animations;
	
	/** Occupant geometry location information. */
	public final transient GeomLocation geomLocation;
	/** Agent overlap information. */
	public final transient AgentOverlapDetector agentOverlapDetector;
	/** Egress topology of the model. */
	public final transient EgressTopology topology;
	/** Filter for determining which agents/etc to display. */
	public final transient DisplayFilter displayFilter;
	/** Programmatic backups of model data */
	public final transient ModelBackup backup = new ModelBackup("Pathfinder", "pth", new BackupHandler());
	/**
	 * Only created when the constructor is asked for autosave; otherwise it stays null and no
	 * backup observer is registered.
	 */
	private transient BackupEvtListener d_backupListener;
	
	/** Active unit system */
	private transient UnitSystem d_unitSystem;
	/**
	 * For serialization purposes, an integer representation of the unit system. Values are 0 for SI,
	 * and 1 for US.
	 */
	private int d_unitSystemInt = 0;
	
	/** Objects and hierarchies contained herein must be accessed with this lock active */
	private final transient ReentrantReadWriteLock d_lock = new ReentrantReadWriteLock();

	/** Option flags for locating occupants. */
	public static final int FOPT_SUPPRESS_BOUNDARIES = 2;
	/**
	 * Each option is a distinct bit, so callers combine them with |; for example 4|8 = 12 requests
	 * attached positions while searching only visible geometry.
	 */
	public static final int FOPT_ATTACHED_POSITIONS = 4;
	public static final int FOPT_VISIBLE_GEOM_ONLY = 8;
	
	/** Constructs a MerlinData object, optionally with automatic backups. */
	public MerlinData(boolean autosave)
	{	this(autosave, true);
	}

	/**
	 * Construction order matters. The event system comes first because later steps pause, resume
	 * and observe it. The derived structures receive this before the libraries exist. setDomain
	 * runs only once every child field is assigned.
	 */
	public MerlinData(boolean autosave, boolean topologyEnabled)
	{	super();
		// Installed before anything else so that pauseUpdates and observer registration below act
		// on the MerlinEvents instance rather than the base one.
		setEvents(new MerlinEvents());
		
		// All generators are null at this point, so every one is created with its default base
		// name.
		initNameGenerators();
		
		floorSortOptions = new FloorSort();
		floorSortOptions.setDomain(this);
		viewProps = new ViewProps();
		viewProps.setDomain(this);
		actionProps = new RestorableProperties();
		actionProps.setDomain(this);
		
		geomLocation = new GeomLocation(this);
		agentOverlapDetector = new AgentOverlapDetector(this);
		topology = new EgressTopology(this, topologyEnabled);
		displayFilter = new DisplayFilter(this);

		// Without a running Application, null directories are passed to MaterialDB and
		// AnimationDB.
		File libDir = null;
		if(Application.getApp() != null)
			libDir = new File(Application.getApp().getInstallDir(), "lib");
		materials = new MaterialDB(libDir, Intl.intl("Materials"));
		File appDataDir = null;
		if(Application.getApp() != null)
			appDataDir = new File(Application.getApp().getAppDataDir());
		animations = new AnimationDB(appDataDir, Intl.intl("Animations"));
		
		// Must follow the assignment of materials and animations, since getChildren lists both and
		// setDomain walks that list.
		setDomain();
		
		if(autosave)
		{
			d_backupListener = new BackupEvtListener();
			getEvents().addObserver(d_backupListener);
			// Applies the current backup preferences once at once; afterwards BackupEvtListener
			// reapplies them on reset, load, save and preference changes.
			updateBackup();
		}
	}
	
	@Override
	public Object clone()
	{	assert false;		// Not currently supported
		return null;
	}
	
	@Override
	public long getResultsId()
	{	return 0;
	}
	
	/**
	 * Counts only holds taken by this thread. On the dispatch thread lockRead takes no lock, so
	 * this returns false there even inside a try-with-resources on lockRead.
	 */
	public boolean isReadLockedByCurrentThread()
	{	return d_lock.getReadHoldCount() > 0;
	}
	
	/**
	 * On the dispatch thread this returns a wrapper that holds nothing, so reads there never
	 * block. Other threads take the shared read lock and wait while a write lock is held. Use it
	 * in try-with-resources so close() always runs.
	 */
	public ReadLock lockRead()
	{	return new ReadLock(!EventQueue.isDispatchThread());
	}
	
	public class ReadLock implements AutoCloseable
	{
		/**
		 * Cleared on close so that a second close() does not unlock a lock the holder no longer
		 * owns.
		 */
		private boolean d_valid;
		
		private ReadLock(boolean valid)
		{	d_valid = valid;
			if(d_valid)
				d_lock.readLock().lock();
		}
		
		@Override
		public void close()
		{	if(d_valid)
			{	d_valid = false;
				d_lock.readLock().unlock();
			}
		}
	}
	
	/**
	 * Off the dispatch thread, assertion-enabled runs fail here; otherwise the call logs SEVERE
	 * and returns a wrapper that neither locks nor pauses events.
	 */
	public WriteLock lockWrite()
	{	assert EventQueue.isDispatchThread() : "Writes must be performed on the event dispatch thread";
		if(!EventQueue.isDispatchThread())
			LOGGER.log(Level.SEVERE, "Attempting to acquire a write lock on a non-event dispatch thread, "
					+ "which could lead to deadlock. Restructure code to avoid this condition. Returning "
					+ "an invalid lock.");
		return new WriteLock(EventQueue.isDispatchThread());
	}
	
	public class WriteLock implements AutoCloseable
	{
		private boolean d_valid;
		
		/**
		 * Events are paused before the write lock is taken, and in close() resumed only after it
		 * is released, so notifications produced by the write are delivered after the lock is
		 * gone.
		 */
		private WriteLock(boolean valid)
		{	d_valid = valid;
			if(d_valid)
			{	pauseUpdates();
				d_lock.writeLock().lock();
			}
		}
		
		@Override
		public void close()
		{	if(d_valid)
			{	d_valid = false;
				d_lock.writeLock().unlock();
				resumeUpdates();
			}
		}
	}
	
	/**
	 * Connectors are gathered from every egress component at any depth under floors; the exits are
	 * then filtered out of that list. The result is a new list and is empty when no connector is
	 * an exit.
	 */
	public List<IEgressConnector> getAllExits()
	{
		List<IEgressConnector> connectors = new ArrayList<>();
		for(IEgressComp comp : floors.getDeepMembers(IEgressComp.class))
			comp.getConnectors(connectors);
		
		List<IEgressConnector> exits = new ArrayList<>();
		for(IEgressConnector connector : connectors)
			if(connector.isExit())
				exits.add(connector);
		return exits;
	}
	
	/**
	 * Runs the worker on the event dispatch thread, waiting for and returning its result.
	 * 
	 * @throws CancellationException Thrown if the worker throws one
	 */
	public <T> T ui(Callable<T> worker) throws CancellationException
	{	try
		{
			// Operating this way ensures that the result is available ASAP
			if(EventQueue.isDispatchThread())
				return worker.call();

			// Handles executing a lambda worker in a synchronous manner
			Object[] result = new Object[1];
			// A lambda cannot assign a captured local, so the one-element array carries the
			// worker's result back from the dispatch thread. call() converts any failure other
			// than cancellation into a crash and a null result.
			EventQueue.invokeAndWait(() -> result[0] = call(worker));
			return (T)result[0];
		}
		catch(InvocationTargetException e)
		{	if(e.getCause() instanceof CancellationException)
				throw (CancellationException)e.getCause();
			MerlinApp.crash(e);
			return null;
		}
		catch(CancellationException e)
		{	throw e;
		}
		catch(Throwable e)
		{	MerlinApp.crash(e);
			// Also reached by an InterruptedException from invokeAndWait, and by any exception the
			// worker throws when it runs directly on the dispatch thread.
			return null;
		}
	}
	
	/**
	 * Works like the Callable version without a result. A Runnable's unchecked exceptions reach
	 * this thread wrapped in InvocationTargetException, and anything other than cancellation goes
	 * to MerlinApp.crash.
	 */
	public void ui(Runnable worker) throws CancellationException
	{	try
		{
			// Operating this way ensures that the result is available ASAP
			if(EventQueue.isDispatchThread())
				worker.run();
			else EventQueue.invokeAndWait(worker);
		}
		catch(InvocationTargetException e)
		{	if(e.getCause() instanceof CancellationException)
				throw (CancellationException)e.getCause();
			MerlinApp.crash(e);
		}
		catch(CancellationException e)
		{	throw e;
		}
		catch(Throwable e)
		{	MerlinApp.crash(e);
		}
	}

	/**
	 * Cancellation is rethrown, so invokeAndWait reports it as the cause of an
	 * InvocationTargetException, which ui() unwraps. Every other throwable crashes the application
	 * and yields null.
	 */
	private <T> T call(Callable<T> worker) throws CancellationException
	{	try {
			return worker.call();
		} catch(CancellationException e) {
			throw e;
		} catch(Throwable e) {
			MerlinApp.crash(e);
		}
		return null;
	}
	
	/** Keeps the modified flag and the backup's modified state in sync with modifying events. */
	private class ModifiedListener implements IEventObserver
	{
		/**
		 * Reads the Object-typed event record, passing AnimationDB, Animation and Undo.UndoStatus
		 * to getEvents. It reports true when any changed object passes the modifying-only filter.
		 */
		private boolean isModifiedEvt(Events events)
		{	IEventRecord<Object> oevts = events.getEvents(Object.class, 
					AnimationDB.class, Animation.class, Undo.UndoStatus.class);
			return !oevts.getChangedObjs(EventUtil.acceptOnlyModifying()).isEmpty();
		}
		
		/**
		 * True when this model itself posted MODIFIED_CHANGED in the current batch, as reset() and
		 * loadFrom() do.
		 */
		private boolean hasExplicitModify(Events events)
		{	IEventRecord<MerlinData> mevts = events.getEvents(MerlinData.class);
			return mevts.hasChangedObjs(MODIFIED_CHANGED);
		}
		
		/**
		 * An explicit MODIFIED_CHANGED takes priority: the backup receives whatever modified
		 * already holds. After reset(), for example, the backup is marked unmodified even though
		 * every child reset in the same batch counts as a modifying change.
		 */
		@Override
		public void update(Events events)
		{	if(hasExplicitModify(events))
				backup.setModified(modified);
			else if(isModifiedEvt(events))
				backup.setModified(modified = true);
		}
	}
	
	/**
	 * Pausing makes all domain-change notifications arrive as one batch. Children receive this as
	 * both domain and parent. Selection, json, customScripts and the property holders are not in
	 * getChildren, so they are given the domain one by one.
	 */
	public void setDomain()
	{	pauseUpdates();
		for(IMerlinObj child : getChildren())
			child.setDomain(this, this);
		selection.setDomain(this);
		json.setDomain(this);
		customScripts.setDomain(this);
		floorSortOptions.setDomain(this);
		viewProps.setDomain(this);
		actionProps.setDomain(this);
		resumeUpdates();
	}
	
	/**
	 * Only null generators are created, so generators restored from a saved model keep their
	 * counters. Every generator tested for a base-name rewrite must be a SequentialNameGen, or the
	 * cast throws ClassCastException.
	 */
	public void initNameGenerators()
	{	if(roomNameGen == null)
			roomNameGen = new SequentialNameGen(Intl.intl("Room"), 2);
		if(doorNameGen == null)
			doorNameGen = new SequentialNameGen(Intl.intl("Door"), 2);
		if(stairNameGen == null)
			stairNameGen = new SequentialNameGen(Intl.intl("Stair"), 2);
		if(rampNameGen == null)
			rampNameGen = new SequentialNameGen(Intl.intl("Ramp"), 2);
		if(blockageNameGen == null)
			blockageNameGen = new SequentialNameGen(Intl.intl("Obstacle"), 2);
		// A blockage generator whose base is the localized "Blockage" is switched to "Obstacle",
		// while its count is kept.
		if((((SequentialNameGen)blockageNameGen).getBaseName()).equals(Intl.intl("Blockage")))
			((SequentialNameGen)blockageNameGen).setBaseName(Intl.intl("Obstacle"));
		if(occNameGen == null)
			occNameGen = new SeqOccNameGen("", 5);
		if(profNameGen == null)
			profNameGen = new SequentialNameGen(Intl.intl("Profile"), 2);
		if(vehicleShapeNameGen == null)
			vehicleShapeNameGen = new SequentialNameGen(Intl.intl("VehicleShape"), 2);
		if(assistedEvacTeamNameGen == null)
			assistedEvacTeamNameGen = new SequentialNameGen(Intl.intl("AETeam"), 2);
		if(cameraNameGen == null)
			cameraNameGen = new SequentialNameGen(Intl.intl("View"), 2);
		if(cameraTourNameGen == null)
			cameraTourNameGen = new SequentialNameGen(Intl.intl("Tour"), 2);
		if(densityNameGen == null)
			densityNameGen = new SequentialNameGen(Intl.intl("Region"), 2);
		if(occSourceNameGen == null)
			occSourceNameGen = new SequentialNameGen(Intl.intl("OccSource"), 2);
		if(occGroupNameGen == null)
			occGroupNameGen = new SequentialNameGen(Intl.intl("MovementGroup"), 2);
		if(occGroupTypeNameGen == null)
			occGroupTypeNameGen = new SequentialNameGen(Intl.intl("MovementGroupTemplate"), 2);
		if(customScriptNameGen == null)
			customScriptNameGen = new SequentialNameGen("Script", 2);
		if(queueObjectNameGen == null)
			queueObjectNameGen = new SequentialNameGen(Intl.intl("Queue"), 2);
		if(queuePathNameGen == null)
			queuePathNameGen = new SequentialNameGen(Intl.intl("Path"), 2);
		if(queueServiceNameGen == null)
			queueServiceNameGen = new SequentialNameGen(Intl.intl("Service"), 2);
		if(attractorsNameGen == null)
			attractorsNameGen = new SequentialNameGen(Intl.intl("Trigger"), 2);
		// In the same way, a trigger generator still based on the localized "Attractor" is
		// switched to "Trigger".
		if((((SequentialNameGen)attractorsNameGen).getBaseName()).equals(Intl.intl("Attractor")))
			((SequentialNameGen)attractorsNameGen).setBaseName(Intl.intl("Trigger"));
		if(behaviorNameGen == null)
			behaviorNameGen = new SequentialNameGen(Intl.intl("Behavior"), 2);
		if(occTargetsNameGen == null)
			occTargetsNameGen = new SequentialNameGen(Intl.intl("OccTarget"), 5);
		if(blkgNameGen == null)
			blkgNameGen = new SequentialNameGen(Intl.intl("Obstacle"), 2);
		if(animNameGen == null)
			animNameGen = new SequentialNameGen(Intl.intl("Animation"), 2);
		if(tagNameGen == null)
			tagNameGen = new SequentialNameGen(Intl.intl("Tag"), 2);
	}

	/**
	 * Paused so that the resets of all components, and the events below, reach observers as one
	 * notification when resumeUpdates runs.
	 */
	public void reset()
	{	pauseUpdates();
		
		floors.reset();
		profiles.reset();
		vehicleShapes.reset();
		assistedEvacTeams.reset();
		agents.reset();
		behaviors.reset();
		queues.reset();
		elevators.reset();
		sceneGeom.reset();
		selection.reset();
		occNameGen.reset();
		densityNameGen.reset();
		vehicleShapeNameGen.reset();
		queueObjectNameGen.reset();
		queueServiceNameGen.reset();
		queuePathNameGen.reset();
		assistedEvacTeamNameGen.reset();
		occSourceNameGen.reset();
		occGroupNameGen.reset();
		occGroupTypeNameGen.reset();
		roomNameGen.reset();
		doorNameGen.reset();
		stairNameGen.reset();
		rampNameGen.reset();
		blockageNameGen.reset();
		simParams.reset();
		
		displayFilter.reset();
		floorSortOptions.reset();
		viewProps.reset();
		actionProps.reset();
		materials.reset();
		animations.reset();
		
		cameras.reset();
		cameraNameGen.reset();
		
		json.reset();
		customScripts.reset();
		
		regions.reset();
		
		occSources.reset();
		
		occGroups.reset();
		occGroupTypes.reset();
		
		attractors.reset();
		attractorsNameGen.reset();
		attractorTemplates.reset();
		
		occTargets.reset();

		tags.reset();
		tagNameGen.reset();  
		
		occTargetsNameGen.reset();
		
		blockages.reset();
		blkgNameGen.reset();  
		
		animNameGen.reset();
		
		modified = false;
		
		// Cleared before the events fire, so the backup listener's reaction to MODEL_RESET passes
		// a null filename to the backup.
		filename = null;
		// Posted while modified is false, so ModifiedListener copies false to the backup instead
		// of marking the model modified because of the many child resets in this batch.
		getEvents().changed(this, MODIFIED_CHANGED);
		getEvents().changed(this, MODEL_RESET);
		resumeUpdates();
		
		// Reassigned after resumeUpdates, so the model ends unmodified and untitled whatever
		// observers run during resume did to these fields.
		modified = false;
		filename = null;
		// Only asks the JVM to collect the discarded model contents; the JVM may ignore the
		// request.
		System.gc();
	}
	
	/**
	 * Moves a selection mark from an object of the loaded model to its counterpart in this one; if
	 * old is not selected, nothing changes.
	 */
	private void replaceInSel(Object old, Object repl)
	{	if(selection.isSelected(old))
		{	selection.deselect(old);
			selection.select(repl);
		}
	}
	
	/**
	 * Each component loads from its counterpart in md in place, so references to this model's
	 * component objects stay valid. Name generators are instead taken over by reference. The whole
	 * load is one paused event batch ending in MODEL_LOADED.
	 */
	public void loadFrom(MerlinData md)
	{
		pauseUpdates();

		displayFilter.reset();
		geomLocation.getLocator().reset();
		
		sceneGeom.loadFrom(md.sceneGeom);
		floors.loadFrom(md.floors);
		profiles.loadFrom(md.profiles);
		vehicleShapes.loadFrom(md.vehicleShapes);
		assistedEvacTeams.loadFrom(md.assistedEvacTeams);
		agents.loadFrom(md.agents);
		behaviors.loadFrom(md.behaviors);
		queues.loadFrom(md.queues);
		elevators.loadFrom(md.elevators);
		cameras.loadFrom(md.cameras);
		json.loadFrom(md.json);
		customScripts.loadFrom(md.customScripts);
		regions.loadFrom(md.regions);
		occSources.loadFrom(md.occSources);
		occGroups.loadFrom(md.occGroups);
		occGroupTypes.loadFrom(md.occGroupTypes);
		attractors.loadFrom(md.attractors);
		attractorTemplates.loadFrom(md.attractorTemplates);
		occTargets.loadFrom(md.occTargets);
		blockages.loadFrom(md.blockages);
		tags.loadFrom(md.tags);
		// The copied selection can refer to md's top-level containers, so the calls below swap
		// those for this model's own containers. The pass includes attractorsRoot, which is never
		// loaded itself.
		selection.loadFrom(md.selection);
		
		// Must transfer new selections
		replaceInSel(md.agents, agents);
		replaceInSel(md.behaviors, behaviors);
		replaceInSel(md.queues, queues);
		replaceInSel(md.elevators, elevators);
		replaceInSel(md.sceneGeom, sceneGeom);
		replaceInSel(md.floors, floors);
		replaceInSel(md.profiles, profiles);
		replaceInSel(md.vehicleShapes, vehicleShapes);
		replaceInSel(md.assistedEvacTeams, assistedEvacTeams);
		replaceInSel(md.cameras, cameras);
		replaceInSel(md.json, json);
		replaceInSel(md.customScripts, customScripts);
		replaceInSel(md.regions, regions);
		replaceInSel(md.occSources, occSources);
		replaceInSel(md.occGroups, occGroups);
		replaceInSel(md.occGroupTypes, occGroupTypes);
		replaceInSel(md.attractorsRoot, attractorsRoot);
		replaceInSel(md.attractors, attractors);
		replaceInSel(md.attractorTemplates, attractorTemplates);
		replaceInSel(md.occTargets, occTargets);
		replaceInSel(md.blockages, blockages);
		replaceInSel(md.tags, tags);

		simParams.restoreFrom(md.simParams);
		
		occNameGen = md.occNameGen;
		roomNameGen = md.roomNameGen;
		doorNameGen = md.doorNameGen;
		stairNameGen = md.stairNameGen;
		rampNameGen = md.rampNameGen;
		blockageNameGen = md.blockageNameGen;
		cameraNameGen = md.cameraNameGen;
		densityNameGen = md.densityNameGen;
		occSourceNameGen = md.occSourceNameGen;
		occGroupNameGen = md.occGroupNameGen;
		occGroupTypeNameGen = md.occGroupTypeNameGen;
		attractorsNameGen = md.attractorsNameGen;
		occTargetsNameGen = md.occTargetsNameGen;
		blkgNameGen = md.blkgNameGen;
		animNameGen = md.animNameGen;
		tagNameGen = md.tagNameGen;
		
		floorSortOptions.loadFrom(md.floorSortOptions);
		viewProps.loadFrom(md.viewProps);
		actionProps.loadFrom(md.actionProps);
		materials.loadFrom(md.materials);
		animations.loadFrom(md.animations);

		// Fires UNITSYSTEM_CHANGED inside the paused batch, together with MODEL_LOADED.
		setUnitSystem(md.getUnitSystem());
		
		// Copying the flag and posting MODIFIED_CHANGED makes ModifiedListener push md's state to
		// the backup instead of treating the loaded changes as edits.
		modified = md.modified;
		getEvents().changed(this, MODIFIED_CHANGED);
		getEvents().changed(this, MODEL_LOADED);
		resumeUpdates();
		// Cleared only after resumeUpdates, so any observer run during resume still sees the
		// previous filename.
		filename = null;
		System.gc();
	}
	
	/**
	 * With no file, the suffix ".csv" gives the translation of "untitled" followed by ".csv".
	 * Otherwise the suffix is appended to whatever guiUtil.getFileNameNoExt returns for the
	 * current filename.
	 */
	public String getNewFilename(String suffix)
	{	return filename == null ? Intl.intl("untitled")+suffix : guiUtil.getFileNameNoExt(filename)+suffix;
	}

	/** Returns an OccupancySpec that conforms to the default spacing and default count. */
	public OccupancySpec getDefaultOccupancySpec()
	{
		OccupancySpec occ = new OccupancySpec();
		occ.setSpacing(defaultOccSpacing);
		occ.setOccCount(defaultOccCount);
		return occ;
	}
	
	/**
	 * Updates only the entries the overlap detector and geometry locator have marked dirty, rather
	 * than rebuilding either.
	 */
	public void updateSearches()
	{	agentOverlapDetector.updateDirty();
		geomLocation.updateDirty();
	}

	public void updateTopology()
	{	topology.update();
	}

	/**
	 * Updates the topology and selection before notifying observers, always on the event dispatch
	 * thread.
	 */
	private class MerlinEvents extends Events
	{
		/**
		 * Always runs on the dispatch thread through ui(). Topology is recomputed before observers
		 * run, so they never see stale connectivity.
		 */
		private void fireNotice()
		{
			Application app = Application.getApp();
			if(app != null)
				app.beginWaitCursor();
			try
			{
				// The derived topology is rebuilt under the write lock, so threads holding read
				// locks never see it half-updated.
				d_lock.writeLock().lock();
				try {
					updateTopology();
				} finally {
					d_lock.writeLock().unlock();
				}

				// Events are paused around the deselection so the selection changes it causes are
				// collected rather than delivered in the middle of this notice.
				MerlinData.this.pauseUpdates(false);
				d_lock.writeLock().lock();
				try
				{
					// Every object removed in this batch, on any channel, is deselected, so
					// observers never find removed objects in the selection.
					for(EventChannel<?> channel : getAffectedChannels(Object.class))
						selection.deselectAll(channel.getRemovedObjs());
				} finally {
					d_lock.writeLock().unlock();
				}
				MerlinData.this.resumeUpdates();

				// d_modifiedListener is never registered as an observer; it is called here, before
				// the regular observers, so they already see the updated modified flag.
				d_modifiedListener.update(this);
				fireNotification2();
			}
			finally
			{	if(app != null)
					app.endWaitCursor();
			}
		}

		/**
		 * Delivers to observers through the base Events implementation, without the
		 * dispatch-thread hop of the override below.
		 */
		protected void fireNotification2()
		{	super.fireNotification();
		}
		
		/**
		 * Every notification is routed through ui(), so it runs on the dispatch thread and the
		 * firing thread blocks until observers finish.
		 */
		@Override
		protected void fireNotification()
		{
			Runnable noticer = new Runnable()
			{
				@Override
				public void run() {
					fireNotice();
				}
			};

			ui(noticer);
		}
		
	} // class MerlinEvents()

	/** Returns the currently active floor. */
	public Floor activeFloor()
	{	return floors.getActive();
	}

	/**
	 * Returns a new fixed-size list on each call, so add or remove on it throws. setDomain and the
	 * dependency snapshots walk it in this order. Attractors appear through attractorsRoot, and
	 * the selection, json and customScripts are not included.
	 */
	@Override
	public Collection<? extends IMerlinObj> getChildren()
	{
		return Arrays.asList(
				materials,
				animations,
				cameras,
				sceneGeom, 
				profiles,
				vehicleShapes,
				assistedEvacTeams,
				behaviors,
				queues,
				occSources,
				agents, 
				occGroups,
				occGroupTypes,
				occTargets,
				attractorsRoot,
				blockages,
				elevators,
				floors,
				regions,
				tags);
	}

	/**
	 * The root is its own domain. The two setDomain overloads below do nothing, since a root
	 * cannot be placed under another model.
	 */
	@Override
	public MerlinData getDomain()
	{	return this;
	}

	@Override
	public void setDomain(MerlinData domain, IMerlinObj parent)
	{
	}
	
	@Override
	public void setDomain(MerlinData owner)
	{
	}
	
	@Override
	public boolean changedEvt(Object... changes)
	{	return false;
	}
	
	/**
	 * Each pause must be matched by a resumeUpdates; notifications held back in between are
	 * delivered on the resume that ends the pause.
	 */
	public void pauseUpdates()
	{	getEvents().pause();
	}
	
	public boolean resumeUpdates()
	{	return getEvents().resume();
	}
	
	/**
	 * Contains a reference to the agent overlap detector.
	 * 
	 * @return An object that stores the locations of all agents in the model.
	 */
	public AgentOverlapDetector getOverlapDetector()
	{	return agentOverlapDetector;
	}

	/**
	 * Width and room filter come from the profile and seed. The shoulder width also sets how far
	 * below loc floors are searched: a width of 0.45 in Geometry.LENGTH_UNIT searches 0.45 below
	 * the point.
	 */
	public OccLocation findValidOccLocation(OccProfile prof, long profileSeed, Point3d loc,
		double orient, int options, Predicate<EgressAgent> toIgnore)
	{
		UnitDouble shoulderWidth = EgressAgent.getShoulderWidth(prof, profileSeed);
		OccProfile.OccShape shape = prof.getProperty(OccProfile.PROP_SHAPE);
		return findValidOccLocation(shape, loc, EgressAgent.getShoulderWidth(prof, profileSeed),
			shoulderWidth.getValue(Geometry.LENGTH_UNIT), orient, options, EgressAgent.getRoomFilter(prof),
			toIgnore);
	}

	/**
	 * Same as above, but no agent is ignored when checking overlap, because the ignore predicate
	 * always answers false.
	 */
	public OccLocation findValidOccLocation(OccProfile.OccShape shape, Point3d loc,
		UnitDouble shoulderWidth, double angle, int options, Predicate<IEgressOccupiable> roomFilter)
	{
		return findValidOccLocation(shape, loc, shoulderWidth,
			shoulderWidth.getValue(Geometry.LENGTH_UNIT), angle, options, roomFilter,
			Filters.alwaysFalse());
	}

	public OccLocation findValidOccLocation(OccProfile.OccShape shape, Point3d loc,
		UnitDouble shoulderWidth, double maxZDist, double angle, int options,
		Predicate<IEgressOccupiable> roomFilter, Predicate<EgressAgent> toIgnore)
	{
		// First, determine whether the desired spot is even on the floor
		double shoulderWidthVal = shoulderWidth.getValue(Geometry.LENGTH_UNIT);
		// Start the downward ray slightly above the point so a floor at the point's height is hit
		Point3d begin = new Point3d(loc.x, loc.y, loc.z+1e-6);
		// The ray length gets the same 1e-6 added to the start height, so the search still reaches
		// maxZDist below loc itself.
		OccLocation occLoc = findValidOccLocation(shape, begin, GeomConstants.VEC3D_ZNEG,
			maxZDist+1e-6, shoulderWidth, angle, options, roomFilter, toIgnore);

		if(occLoc == null)
		{	// The point is not on any floor, so evaluate it without a room and without boundaries
			// With room null, getValidOccLoc skips both the wall and room-filter checks. The
			// fallback therefore reports only overlapping agents, and its room is null so callers
			// can tell the point is off every floor.
			options |= FOPT_SUPPRESS_BOUNDARIES;
			double radius = shoulderWidthVal*.5;
			occLoc = getValidOccLoc(shape, null, loc, radius, angle, options, roomFilter, toIgnore);
		}

		return occLoc;
	}
	
	public OccLocation findValidOccLocation(OccProfile.OccShape shape, Point3d rayBegin, Vector3d rayDirN, double maxDist, 
		UnitDouble shoulderWidth, double angle, int options, Predicate<IEgressOccupiable> roomFilter, 
		Predicate<EgressAgent> toIgnore)
	{
		double shoulderWidthVal = shoulderWidth.getValue(Geometry.LENGTH_UNIT);
		double radius = shoulderWidthVal * .5;

		// Locator options depend on whether only visible geometry is wanted
		int finderOptions = ((options&FOPT_VISIBLE_GEOM_ONLY) == 0) ? 3 : 0;
		Collection<Pair<IEgressOccupiable,Point3d>> isects = 
			findRayIsects(rayBegin, rayDirN, maxDist, 
				IEgressOccupiable.class, finderOptions);
		
		// Hits arrive nearest first. The first fully valid location is returned; otherwise the
		// nearest hit's location is. Suppose a ray first hits a floor whose spot overlaps a wall,
		// then a lower floor with a clear spot: the lower location is returned. A floor that bars
		// occupants ends the search with null, even if valid floors lie beyond it.
		if(!isects.isEmpty())
		{
			OccLocation first = null;
			for(Pair<IEgressOccupiable,Point3d> isect : isects)
			{
				if(!isect.v1.getOccupantsAllowed()) 
					return null; 	// Break upon hitting the first room that doesn't allow occs

				OccLocation loc = getDomain().getValidOccLoc(shape, isect.v1, isect.v2, 
					radius, angle, options, roomFilter, toIgnore);
				if(loc.room != null  &&  !loc.overlapsWalls  &&  !loc.failsFilter 
					&&  loc.getOverlappingAgents().isEmpty())
				{
					return loc;
				}
				else if(first == null)
					first = loc;
			}
			
			// isects is non-empty and each pass either returns or has set first, so first is
			// non-null here.
			assert first != null;
			return first;
		}
		else return null;
	}
	
	/**
	 * Results are keyed by squared distance in a TreeMap, so values() comes out nearest first. Two
	 * hits at exactly the same distance share a key, and only the later one is kept.
	 */
	private <T extends IMerlinGeomSrc> Collection<Pair<T, Point3d>> findRayIsects(
		Point3d p1, Vector3d rayDirN, double maxDist, final Class<T> type, int options) 
	{
		final Map<Double, Pair<T, Point3d>> isects = new TreeMap<Double, Pair<T, Point3d>>();
		// The tester prunes bounding boxes the ray cannot reach within maxDist, using a tolerance
		// of 1e-6.
		final RayAABoxTest tester = new RayAABoxTest(p1, rayDirN, maxDist, 1e-6);
		IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {
			
			// A scratch list reused for every object; mark() clears it before each pick, so points
			// are never credited to the wrong object.
			List<Point3d> d_points = new ArrayList<>();
			IIsectCollector d_isects = new IIsectCollector() {
				@Override
				public void validate() throws CancellationException {}

				public void addNonFace(Object obj, Point3d p, GeomType type, int primIx,
					IPrimElements primElements) 
				{	d_points.add(p);
				}

				@Override
				public void addFace(Object obj, Point3d p, int primIx,
					Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
					IPrimElements faceElements, IPrimProps faceProps) 
				{	d_points.add(p);
				}

				@Override
				public void addInfinite(Object obj, Point3d p, GeomType type,
					IPrimitive prim) 
				{	d_points.add(p);
				}
			};
			// Only face hits are requested from pickPoints.
			DefaultFilter d_filter = new DefaultFilter(GeomType.FACE);
			
			@Override
			public void mark(IDisplayableGeomSrc obj, Containment ctmt) 
			{	// Collects the ray intersections of each matching object, ordered by distance
				if(!type.isInstance(obj))
					return;
				d_points.clear();
				type.cast(obj).pickPoints(d_isects, d_filter, p1, rayDirN, maxDist, tester);
				for(Point3d p : d_points)
				{	double dist = p1.distanceSquared(p);
					isects.put(dist, new Pair<T, Point3d>(type.cast(obj), p));
				}
			}
		}; 
		
		geomLocation.getLocator().find(tester, result, options);
		return isects.values();
	}
	
	/** Constructs the occlocation from the position and shape given, locating overlapping 
	 * structures. */
	private OccLocation getValidOccLoc(OccProfile.OccShape shape, IEgressOccupiable room, Point3d loc, 
		double radius, double angle, int options, Predicate<IEgressOccupiable> roomFilter, 
		Predicate<EgressAgent> toIgnore)
	{
		BitOptions opts = new BitOptions(options);
		// Agent overlap is always checked, even when room is null or boundaries are suppressed;
		// the attached-positions flag is passed on to the detector.
		Collection<EgressAgent> overlappingOccs = 
			agentOverlapDetector.detectOverlap(shape, loc, radius, angle, 
				opts.get(FOPT_ATTACHED_POSITIONS), toIgnore);
		// The room filter applies only when there is a room; without one, failsFilter is false.
		boolean failsFilter = room != null  &&  !roomFilter.test(room);
		
		boolean overlapsWall = false; 
		if(room != null  &&  !opts.get(FOPT_SUPPRESS_BOUNDARIES)) 
		{
			// A null shape or a cylinder is treated as a circle of the given radius around loc.
			// Any other shape uses the vehicle's polygon.
			if(shape == null || shape.type.equals(VehicleShape.ShapeType.CYLINDER))
			{
				// The bounding sphere only narrows the candidate boundaries by their boxes; the
				// distance test below decides the overlap exactly.
				ITest<AABox> test = new BoundingSphere(loc, radius);
				List<? extends ICurve> nearBounds = RoomUtil.findBoundaries(room, test);
				for(ICurve boundarySeg : nearBounds)
				{
					Point3d nearestPt = boundarySeg.project(loc, 1e-6);
					// Strict comparison: with radius 0.25, a boundary 0.2 away overlaps, while one
					// exactly 0.25 away does not.
					if(loc.distance(nearestPt) < radius)
					{	overlapsWall = true;
						break;
					}
				}
			}
			else
			{
				Point3d[] pointsOnFace = shape.vehicleShape.getBodyPoints(loc, angle);
				// With attached positions, the outer points replace the body points, so the test
				// covers the larger footprint.
				if(opts.get(FOPT_ATTACHED_POSITIONS))
					pointsOnFace = shape.vehicleShape.getOuterPoints(loc, angle);
				ITest<AABox> test = new AABox(pointsOnFace);
				List<? extends ICurve> nearBounds = RoomUtil.findBoundaries(room, test);
				for(ICurve boundarySeg : nearBounds)
				{
					// Each boundary is tessellated with a tolerance of 1e-6 before the two polygon
					// tests.
					Mesh segments = boundarySeg.getSegments(1e-6);
					for(Point3d p : segments.vertices)
						if(Inter3D.pointInPoly(1e-6, p, pointsOnFace))
						{	overlapsWall = true;
							break;
						}
					
					// Also catches boundaries that pass through the polygon without any vertex
					// inside it, by testing each boundary segment against each polygon edge.
					LINE_SEG: for(IGeom l : segments.explode(new ArrayList<>()))
					{
						if(!(l instanceof LineSeg))
							continue;
						LineSeg lineSeg = (LineSeg)l;
						// Build a line segment out of two of the points on the face
						for(int i=0; i<pointsOnFace.length; i++)
						{
							Point3d p1 = pointsOnFace[i];
							// The modulo closes the polygon: with 4 points, index 3 is paired with
							// index 0.
							Point3d p2 = pointsOnFace[(i+1)%pointsOnFace.length];
							if(Inter3D.getLineSegLineSegIntersection(
								lineSeg.p1, lineSeg.p2, p1, p2, 
								1e-6, 1e-6) != null)
							{	overlapsWall = true;
								break LINE_SEG;
							}
						}
					}
				}
			}
		}
		
		return new OccLocation(room, overlappingOccs, overlapsWall, failsFilter, loc);
	}
	
	/**
	 * Merlin objects are judged by their entry point. Other geometry sources must be visible
	 * themselves and not removed by the display filter. Anything else is visible unless the filter
	 * removes it.
	 */
	public boolean isVisible(Object obj)
	{	if(obj instanceof IMerlinObj)
			return isVisible((IMerlinObj)obj);
		else if(obj instanceof IDisplayableGeomSrc)
		{	boolean basevis = ((IDisplayableGeomSrc)obj).isVisible();
			return basevis && !displayFilter.filter(obj);
		}
		else
			return !displayFilter.filter(obj);
	}
	
	public boolean isVisible(IMerlinObj obj)
	{	return EntryPointFactory.get(obj).isVisible(this, obj);
	}
	
	/**
	 * Sets the system without updating d_unitSystemInt and without firing UNITSYSTEM_CHANGED, so
	 * listeners are not notified.
	 */
	public void setInitialUnitSystem(UnitSystem us)
	{	d_unitSystem = us;
	}
	
	public void setUnitSystem(UnitSystem us)
	{	d_unitSystem = us;
		// Identity comparison: any system other than the SI singleton is stored as 1.
		d_unitSystemInt = (us == SIUS.getInstance()) ? 0 : 1;
		getEvents().changed(this, UNITSYSTEM_CHANGED);
	}
	
	public UnitSystem getUnitSystem()
	{	return d_unitSystem;
	}
	
	/**
	 * An empty target set is passed, so the snapshot is taken with no particular targets of
	 * interest.
	 */
	public MerlinDepSnapshot takeFullDependencySnapshot()
	{	return takeDependencySnapshot(Collections.emptySet());
	}
	
	/**
	 * The walk starts at this model and goes through getChildren in its listed order.
	 */
	public MerlinDepSnapshot takeDependencySnapshot(Collection<?> interestingTargets)
	{	MerlinDepSnapshot deps = new MerlinDepSnapshot(interestingTargets);
		deps.start(this, getChildren());
		return deps;
	}
	
	/**
	 * The snapshot targets every material in the library, and the result keeps only the materials
	 * that objects depend on directly. Objects are compared by identity, and their order is kept.
	 */
	public Set<Material> getMaterialsInUse()
	{
		DepSnapshot deps = takeDependencySnapshot(materials.flatten(Material.class));
		Set<Material> result = new LinkedIdentityHashSet<>();
		result.addAll(theUtil.filter(deps.getAllDirectDependedOn(), Material.class));
		return result;
	}
	
	/**
	 * Transient fields are not restored by default serialization, so the active unit system is
	 * rebuilt here from its stored integer: 0 gives SI, any other value gives US.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{	in.defaultReadObject();
		if(d_unitSystemInt == 0)
			d_unitSystem = SIUS.getInstance();
		else
		 d_unitSystem = EnglishUS.getInstance();
	}
	
	/**
	 * Only model reset, load, save and preference changes cause the backup settings to be
	 * reapplied; ordinary edits do not.
	 */
	private class BackupEvtListener implements IEventObserver
	{
		@Override
		public void update(Events events)
		{	IEventRecord<MerlinData> metaEvts = events.getEvents(MerlinData.class);
			if(metaEvts.hasChangedObjs(MODEL_RESET, MODEL_LOADED, MODEL_SAVED, PREFS_CHANGED))
				updateBackup();
		}
	}
	
	/**
	 * Preferences are read fresh on every call, with the autosave interval read in minutes. The
	 * custom directory is passed on only when that option is enabled.
	 */
	private void updateBackup()
	{	UnitDouble autosavePeriod = MerlinPrefs.getUnitDouble(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, 
			NonSI.MINUTE);
		backup.setAutosavePeriod(autosavePeriod);
		backup.setFilename(filename);
		boolean autosaveEnabled = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_AUTOSAVE);
		backup.setAutosaveEnabled(autosaveEnabled);
		boolean backupEnabled = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_BACKUPONOPEN);
		backup.setBackupEnabled(backupEnabled);
		boolean customBackDirEnabled = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_CUSTOMDIR);
		backup.setUseCustomBackupDir(customBackDirEnabled);
		if(customBackDirEnabled)
		{	String customBackupDir = MerlinPrefs.getString(MerlinPrefs.BACKUP_CUSTOMDIR_PATH);
			backup.setCustomBackupDir(customBackupDir);
		}
	}
}
