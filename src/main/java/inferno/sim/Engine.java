/*
 * Runs an occupant-movement simulation on its own thread: run(prefs) starts a license manager,
 * then runSingleThread opens every enabled output writer and initialises agents, nodes and density
 * fields on the first run. It then loops time steps until agents and sources are done or max time
 * passes. Each step runs occupant sources, groups, scripts and queued ops, steering, location,
 * doors, elevators and AI, then advances time and writes periodic output, with final frames and
 * summaries after the loop. Other threads control the loop through shared state: a pause depth
 * counter guarded by the engine's monitor, atomic cancel, snapshot and finished flags, and a
 * synchronized op queue drained only on the engine thread. Progress reaches observers as metadata
 * maps built by MetaUpdator, and exceptions from the engine thread are stored for
 * waitUntilFinished to rethrow.
 */
package inferno.sim;

import common.Flags;
import common.PathfinderLM;
import common.io.pfr.PFRWriter;

import inferno.InfernoPrefs;
import inferno.data2.ANode;
import inferno.data2.MeasurementRegion;
import inferno.data2.NullProps;
import inferno.data2.Occupant;
import inferno.data2.Props;
import inferno.data2.ai.IProgressNote;
import inferno.geom.IDensityField;
import inferno.io.CSVWriter;
import inferno.io.SnapshotWriter;
import inferno.sim.occsource.OccSource;
import inferno.sim.output.AttractorWriter;
import inferno.sim.output.DoorUsageWriter;
import inferno.sim.output.DtWriter;
import inferno.sim.output.GeomVisWriter;
import inferno.sim.output.GroupInfoWriter;
import inferno.sim.output.IOccDataWriter;
import inferno.sim.output.MeasurementRegionWriter;
import inferno.sim.output.OccDataCumulativeWriter;
import inferno.sim.output.OccDataWriterMultiple;
import inferno.sim.output.OccDataWriterSingle;
import inferno.sim.output.OccParamsWriter;
import inferno.sim.output.OccTargetsWriter;
import inferno.sim.output.OccVisWriter;
import inferno.sim.output.RoomUsageWriter;
import inferno.sim.output.SocialDistanceAccumulatedWriter;
import inferno.sim.output.SocialDistanceTransientWriter;
import inferno.sim.output.StuckWriter;
import inferno.sim.output.SummaryWriter;
import inferno.sim.output.json.AOccDataWriterJson;
import inferno.sim.output.json.AttractorWriterJson;
import inferno.sim.output.json.CombinedOutputWriterJson;
import inferno.sim.output.json.DoorUsageWriterJson;
import inferno.sim.output.json.GroupInfoWriterJson;
import inferno.sim.output.json.MeasurementRegionWriterJson;
import inferno.sim.output.json.OccDataCumulativeWriterJson;
import inferno.sim.output.json.OccDataWriterMultipleJson;
import inferno.sim.output.json.OccDataWriterSingleJson;
import inferno.sim.output.json.OccParamsWriterJson;
import inferno.sim.output.json.OccTargetsWriterJson;
import inferno.sim.output.json.RoomUsageWriterJson;
import inferno.sim.output.json.SocialDistanceAccumulatedWriterJson;
import inferno.sim.output.json.SocialDistanceTransientWriterJson;
import inferno.sim.profiling.TimeAccum;
import inferno.sim.scripting.ScriptHandler;
import inferno.vis.GLWindow;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.SystemProps;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.mtproc.MTProcessor;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Extends Observable so code registered through addObserver receives each metadata IPropertySet
 * that postMessage sends. Fields marked transient are rebuilt by readObject when an engine is
 * deserialized, so any new transient field must also be restored there.
 */
public class Engine extends Observable implements Serializable {
	static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(Engine.class.getName());
	public static final String THREAD_NAME = "Engine";

	public enum State {RUNNING,PAUSED,FINISHED}

	/**
	 * Keys of the metadata map that MetaUpdator.mkMetaMap fills and postMessage sends to
	 * observers.
	 */
	public static final IPropertySet.Prop<Long> META_TIME_TS = new IPropertySet.Prop<>("ts",0L);
	public static final IPropertySet.Prop<Double> META_TIME_SIM = new IPropertySet.Prop<>("simulation_time",0.0);
	public static final IPropertySet.Prop<Double> META_TIME_WALL = new IPropertySet.Prop<>("wall_clock_time",0.0);
	public static final IPropertySet.Prop<Double> META_TIME_DT = new IPropertySet.Prop<>("dt",0.0);
	public static final IPropertySet.Prop<Integer> META_OCCS_REM = new IPropertySet.Prop<>("occupants_remaining",0);
	public static final IPropertySet.Prop<Integer> META_OCCS_TOTAL = new IPropertySet.Prop<>("occupants_total",0);
	public static final IPropertySet.Prop<Double> META_DTG_MAX = new IPropertySet.Prop<>("distance_to_goal_max",0.0);
	public static final IPropertySet.Prop<Double> META_DTG_AVG = new IPropertySet.Prop<>("distance_to_goal_avg",0.0);
	public static final IPropertySet.Prop<Double> META_DTG_MIN = new IPropertySet.Prop<>("distance_to_goal_min",0.0);
	public static final IPropertySet.Prop<Boolean> META_STUCK_STATUS = new IPropertySet.Prop<>("stuck_status",false);
	public static final IPropertySet.Prop<State> META_STATE = new IPropertySet.Prop<>("state",State.RUNNING);

	/**
	 * Read once when the class loads; any value of the "dev" system property, even an empty one,
	 * turns developer mode on.
	 */
	private static final boolean isDev = System.getProperty("dev") != null;
	/** developer mode flag*/
	public static boolean isDev() {
		return isDev;
	}

	private final KB d_kb;
	/**
	 * Taken from kb.getAgents() at construction. The finish test, vis rendering, occupant history
	 * frames and the distance-to-goal metadata all read this list.
	 */
	private final List<OccAgent> d_occAgents;


	private final List<CameraAgent> d_camAgents;
	private final Param d_param;
	private final TimeAccum d_ticks;
	/** simulation time step count */
	private long d_ts;
	/** current dt */
	private BigDecimal d_dt;
	/** wall clock dt of previous time step */
	private double d_wallDt;
	/** simulation time */
	private BigDecimal d_simTime;

	/** writers for dynamic trajectory output */

	private OccVisWriter d_occHistWriter;
	private GeomVisWriter d_geomHistWriter;

	private RoomUsageWriter d_roomUsageWriter;
	private RoomUsageWriterJson d_roomUsageWriterJson;

	private DoorUsageWriter d_doorUsageWriter;
	private DoorUsageWriterJson d_doorUsageWriterJson;

	private IOccDataWriter d_occDataWriters;
	private AOccDataWriterJson d_occDataWriterJson;

	private OccDataCumulativeWriterJson d_occDataCumulativeWriterJson;

	private OccParamsWriter d_occParamsWriter;
	private OccParamsWriterJson d_occParamsWriterJson;

	private AttractorWriter d_attrWriter;
	private AttractorWriterJson d_attrWriterJson;

	private OccTargetsWriter d_occTargetsWriter;
	private OccTargetsWriterJson d_occTargetsWriterJson;

	private DtWriter d_dtWriter;

	/**
	 * Filled by agentAdded while occupant sources update during a step, consumed by the parameter
	 * and occupant data writers later in that step, then cleared before the next step.
	 */
	private transient List<OccAgent> d_addedAgents;    //agents added during simulation

	private MeasurementRegionWriter d_densityWriter;  //null if no density regions
	private MeasurementRegionWriterJson d_densityWriterJson;


	private SnapshotWriter d_snapshotWriter;

	private SocialDistanceTransientWriter d_sdTransWriter;

	private SocialDistanceTransientWriterJson d_sdTransWriterJson;

	private SocialDistanceAccumulatedWriter d_sdAccumWriter;

	private SocialDistanceAccumulatedWriterJson d_sdAccumWriterJson;


	private GroupInfoWriter d_groupInfoWriter;

	private GroupInfoWriterJson d_groupInfoWriterJson;

	private CombinedOutputWriterJson d_combinedOutputWriterJson;

	/**
	 * Set once the stuck report has been written, so it is written at most once until
	 * onPauseResume deletes the file and resets the flag.
	 */
	private AtomicBoolean d_stuckWritten;

	private transient PathfinderLM d_license;


	private transient GLWindow d_glView;
	/** depth count, paused if >0*/
	private transient int d_paused;
	/** states whether engine is in paused state */
	private transient boolean d_enginePaused;
	/**
	 * Set by cancel from any thread; the loop only acts on it at checkCancel, once per step or
	 * when a pause ends.
	 */
	private transient AtomicBoolean d_cancel;
	// flag to trigger snapshot write.
	private transient AtomicBoolean d_writeSnapshot;
	/**
	 * Set only in the finally block of the thread started by run, so waitUntilFinished and
	 * META_STATE see FINISHED however the run ended.
	 */
	private transient AtomicBoolean d_finished;

	/**allows passing of exceptions from the engine thread to the main thread */
	private Throwable[] d_caughtException = {null};//wrap it to share a local var. w/ runnables
	/**
	 * Static, so it always holds the accumulator of the most recently constructed or deserialized
	 * engine, shared by every engine in the JVM.
	 */
	public static TimeAccum TIME_ACCUM;
	/**
	 * Timed callback state: the callback runs when simulation time reaches
	 * d_timedCallbackLastInvoked + d_timedCallbackInterval, or when d_notifyCallback is set and
	 * notifyTimedCallback is reached.
	 */
	private transient Runnable d_timedCallback;
	private transient double d_timedCallbackInterval;
	private transient double  d_timedCallbackLastInvoked;
	private transient AtomicBoolean d_notifyCallback;
	/**
	 * A synchronized list; processOpQueue holds the list's own monitor while running ops, so
	 * pushOp calls from other threads block until the current batch is done.
	 */
	private List<EngineOp> d_opQueue;
	/**
	 * Simulation times at which the next vis, CSV and snapshot frames are due; a non-positive
	 * interval makes the time infinite so that output never fires.
	 */
	private double d_nextPlotTime;
	private double d_nextCSVPlotTime;
	private double d_nextSnapshotTime;
	private double d_nextCbTime;
	/**
	 * Cycle breaker period from CycleBreaker.getUpdateInterval; d_nextCbTime advances by exactly
	 * this amount each time it fires.
	 */
	private double d_cbUpdateInterval;
	/**
	 * Either a real handler when the KB has scripts or a null handler, so script calls in the loop
	 * never need a null check.
	 */
	private transient ScriptHandler d_scripting;


	/**
	 * Builds every writer and all control state but opens no files; runSingleThread opens the
	 * writers. The "STARTUP" timer started here is ended there, once the writers are open.
	 */
	public Engine(KB kb,Param p,TimeAccum ticks) throws FileNotFoundException {
		d_license = new PathfinderLM();
		d_kb = kb;
		d_param = p;
		d_ticks = ticks != null ? ticks : new TimeAccum();
		TIME_ACCUM = d_ticks;
		d_ticks.begin("STARTUP");
		d_occAgents = d_kb.getAgents();
		d_camAgents = d_kb.getCameraAgents();
		d_simTime = BigDecimal.ZERO;

		// BigDecimal.valueOf uses the double's shortest decimal text, so a dt_init of 0.1 becomes
		// exactly 0.1, and repeated additions in updateTime then stay exact.
		d_dt = BigDecimal.valueOf(d_param.dt_init);

		d_paused = 0;
		d_enginePaused = false;
		d_cancel = new AtomicBoolean(false);
		d_writeSnapshot = new AtomicBoolean(false);
		d_finished = new AtomicBoolean(false);

		d_occHistWriter = new OccVisWriter(d_param.out_occ_time_history,kb);
		d_geomHistWriter = new GeomVisWriter(d_param.out_geom_time_history);

		d_roomUsageWriter = new RoomUsageWriter(kb);

		d_doorUsageWriter = new DoorUsageWriter(kb);

		d_groupInfoWriter = new GroupInfoWriter(kb);
		d_stuckWritten = new AtomicBoolean(false);
		//TODO: Experiment on collision box value here.
		if(kb.getParams().social_distance_csv_output){
			double sd = kb.getParams().social_distance_value;
			d_kb.getMesh().shrinkInternalEdgesFromBoundary(Arrays.asList(0.1));
			d_sdTransWriter = new SocialDistanceTransientWriter(kb, 3.0);
			d_sdAccumWriter = new SocialDistanceAccumulatedWriter(kb, sd);
		}
		// A snapshot writer that fails to initialise is logged and left null, and checkSnapshot
		// then skips every snapshot request.
		try {
			d_snapshotWriter = new SnapshotWriter(d_param.out_snapshot_base+".snapshot");
		} catch (SnapshotWriter.SnapshotWriterInitException e) {
			LOGGER.log(Level.SEVERE,e.getLocalizedMessage(),e.getCause());
			d_snapshotWriter = null;
		}
		// The occupant data writer is always created, as either a single combined file or one file
		// per occupant, and runSingleThread uses it without a null check.
		d_occDataWriters = kb.getParams().occ_csv_file_as_one ?
			(new OccDataWriterSingle(kb)) : new OccDataWriterMultiple(kb);
		d_occParamsWriter = kb.getParams().write_occ_params_file ?
			new OccParamsWriter(kb) : null;

		d_attrWriter = AttractorWriter.isEnabled(kb) ?
			new AttractorWriter(kb) : null;
		d_occTargetsWriter = OccTargetsWriter.isEnabled(kb) ?
			new OccTargetsWriter(kb) : null;
		d_dtWriter = new DtWriter(kb);



		// Null when the KB has no density regions; hasDensityFields and the density-node cache in
		// runSingleThread depend on that null.
		d_densityWriter = !d_kb.getDensityRegions().isEmpty() ?
			new MeasurementRegionWriter(d_param) : null;
		// JSON writers are created only when JSON output is enabled and each writer's own
		// isWriterEnabled check passes; otherwise they stay null and every later use is guarded.
		if(d_param.enable_json_output) {
			d_attrWriterJson = AttractorWriterJson.isWriterEnabled(kb) ? new AttractorWriterJson(kb) : null;
			d_doorUsageWriterJson = DoorUsageWriterJson.isWriterEnabled(kb) ? new DoorUsageWriterJson(kb) : null;
			d_groupInfoWriterJson = GroupInfoWriterJson.isWriterEnabled(kb) ? new GroupInfoWriterJson(kb) : null;
			d_densityWriterJson = MeasurementRegionWriterJson.isWriterEnabled(kb) ? new MeasurementRegionWriterJson(kb) : null;
			d_roomUsageWriterJson = RoomUsageWriterJson.isWriterEnabled(kb) ? new RoomUsageWriterJson(kb) : null;
			d_occTargetsWriterJson = OccTargetsWriterJson.isWriterEnabled(kb) ? new OccTargetsWriterJson(kb) : null;
			d_occDataCumulativeWriterJson = OccDataCumulativeWriterJson.isWriterEnabled(kb) ?
				new OccDataCumulativeWriterJson(kb) : null;

			if(AOccDataWriterJson.isWriterEnabled (kb)) {
				d_occDataWriterJson = d_param.occ_csv_file_as_one ?
					new OccDataWriterSingleJson(kb, true) : new OccDataWriterMultipleJson(kb);
			}

			d_occParamsWriterJson = OccParamsWriterJson.isWriterEnabled(kb) ?
				new OccParamsWriterJson(kb) : null;

			d_sdAccumWriterJson = SocialDistanceAccumulatedWriterJson.isWriterEnabled(kb) ? new SocialDistanceAccumulatedWriterJson(kb, d_param.social_distance_value) : null;//set distance
			d_sdTransWriterJson = SocialDistanceTransientWriterJson.isWriterEnabled(kb) ? new SocialDistanceTransientWriterJson(kb) : null;
			d_combinedOutputWriterJson = CombinedOutputWriterJson.isWriterEnabled(kb) ? new CombinedOutputWriterJson(kb) : null;
		}

		d_addedAgents = new ArrayList<>();

		// With dt_vis of 2.0 the first vis frame would be due at t=2.0, but runSingleThread resets
		// this to 0 on the first run; a value of 0 or less means never.
		d_nextPlotTime = d_param.dt_vis > 0 ? d_param.dt_vis : Double.POSITIVE_INFINITY;
		d_nextCSVPlotTime = d_param.dt_csv_data > 0 ? d_param.dt_csv_data : Double.POSITIVE_INFINITY;
		d_nextSnapshotTime = d_param.dt_snapshot > 0 ? d_param.dt_snapshot : Double.POSITIVE_INFINITY;

		//set cycle breaker update time here
		d_cbUpdateInterval = CycleBreaker.getUpdateInterval(d_occAgents,d_kb.getOccSources());
		// A cycle breaker interval of 0 or less gives an infinite next time, so the cycle breaker
		// never runs in the loop.
		d_nextCbTime = d_cbUpdateInterval > 0 ? d_cbUpdateInterval : Double.POSITIVE_INFINITY;
		// With visualisation on, the engine starts with one pause level, so the first loop step
		// holds in checkPause until resume is called.
		if (p.show_vis) {
			createVis();
			pause();
		}

		// An infinite interval with no callback means checkTimedCallback never fires until
		// setTimedCallback supplies one.
		setTimedCallback(Double.POSITIVE_INFINITY, null);

		d_notifyCallback = new AtomicBoolean(false);
		d_opQueue = Collections.synchronizedList(new ArrayList<>());
		d_ts = 0;

		// Scripts only get a real handler when the KB lists at least one script.
		if (!d_kb.getScripts().isEmpty()) {
			d_scripting = new ScriptHandler(this,d_kb);
		} else {
			d_scripting = ScriptHandler.createNullHandler();
		}
	}

	/**
	 * Writes the results files from the KB's parameters; an IOException is logged and does not
	 * stop the simulation.
	 */
	private void writeResultsFile() {
		try {
			Param p = d_kb.getParams();
			PFRWriter.createResultsFiles(p.dir,p.input,p.out_results,p.out_occ_time_history,p.out_geom_time_history,p.imported_geom,p.views);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE,e.toString(),e);
		}
	}



	/**
	 * Restores the transient fields after deserialization. Unlike the constructor, it leaves the
	 * pause depth at 0 even when vis is shown, so a restored engine starts running at once.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		//restore fields that weren't serialized
		d_license = new PathfinderLM();

		d_paused = 0;
		d_enginePaused = false;
		d_cancel = new AtomicBoolean(false);
		d_writeSnapshot = new AtomicBoolean(false);
		d_finished = new AtomicBoolean(false);
		if (d_param.show_vis) {
			createVis();
		}
		d_notifyCallback = new AtomicBoolean(false);
		d_addedAgents = new ArrayList<>();

		d_scripting = new ScriptHandler(this,d_kb);

		// Points the shared static accumulator back at this engine's restored one.
		TIME_ACCUM = d_ticks;
	}

	/**
	 * Called by occupant sources when they add an agent during a step. The agent is kept only when
	 * it has time history output or a parameter writer exists, and the list is drained in the same
	 * step's output phase.
	 */
	public void agentAdded(OccAgent oa) {
		//TODO: check if this works with stimulus/response, just sub. all occs?
		if (0 < oa.getOcc().outputTimeHistory || d_occParamsWriter != null) {
			d_addedAgents.add(oa);
		}
	}

	/** return true if any DensityField output is to be generated */
	public boolean hasDensityFields() {
		// True also when the smooth_voronoi system property is set, because runSingleThread then
		// updates the density field of every node each step.
		return System.getProperty("smooth_voronoi") != null || d_densityWriter != null || d_densityWriterJson !=null;
	}


	/** set timed callback to invoke executable at given time interval */
	public void setTimedCallback(double dt,Runnable ex) {
		// Stores the current simulation time as the last invocation, so with dt=5 set at t=2 the
		// first timed call comes at t>=7.
		d_timedCallback = ex;
		d_timedCallbackInterval = dt;
		d_timedCallbackLastInvoked = t();
	}

	private void checkTimedCallback() {
		// Example: interval 5 and last call at 10 fire once t() reaches 15. The flag is set first
		// because notifyTimedCallback runs only when the flag is set.
		if (t() >= d_timedCallbackLastInvoked + d_timedCallbackInterval) {
			d_notifyCallback.set(true);
			notifyTimedCallback();
		}
	}

	private void notifyTimedCallback() {
		// Needs both a callback and the flag. After running it records the time and clears the
		// flag, so each request runs it at most once.
		if ((d_timedCallback != null) && d_notifyCallback.get() ) {
			d_timedCallback.run();
			d_timedCallbackLastInvoked = t();
			d_notifyCallback.set(false);
		}
	}

	/** runs the timed callback now, regardless of its interval */
	private void forceCallback() {
		// Used by run's finally block and the pause hooks so observers always get a callback at
		// those points, whatever the interval.
		d_notifyCallback.set(true);
		notifyTimedCallback();
	}

	public void scheduleSnapshot() {
		// Only sets the flag; the engine thread writes the snapshot at the next checkSnapshot,
		// either in the loop's snapshot phase or when a cancel unwinds the loop.
		d_writeSnapshot.set(true);
	}

	public GLWindow getGLView() {
		return d_glView;
	}

	/**
	 * Installs real Props on the KB, opens the window and renders the first frame. Closing the
	 * window clears d_glView under the engine lock, matching the check in updateVis, and queues an
	 * op so the KB's props are swapped on the engine thread.
	 */
	private void createVis() {
		d_kb.setProps(new Props());
		d_glView = new GLWindow("Debug",this);

		d_glView.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(final WindowEvent e) {
				synchronized (Engine.this) {
					d_glView = null;
					d_param.show_vis = false;
				}
				pushOp(new EngineOp() {
					private static final long serialVersionUID = 1061188394302413939L;
					@Override
					public void run(Engine engine) {
						//FIXME: vis code should not be calling any KB methods?
						d_kb.setProps(new NullProps());
					}
				});
			}
		});
		d_param.show_vis = true;
		updateVis();
	}

	/**
	 * No-op if vis is already shown; it is synchronized so a second window cannot be created while
	 * another thread is in createVis.
	 */
	public synchronized void showVis() {
		if (d_param.show_vis) {
			return;
		} else {
			createVis();
			d_glView.setVisible(true);
		}
	}

	public Param getParam() {
		return d_param;
	}

	/** number of Occupants still active in simulation */
	public int getAgentCount() {
		// Counts the KB's current occupants, which can differ from the agent list because finished
		// agents are pruned only on vis frames.
		return d_kb.getOccs().size();
	}

	//cancel meaning end simulation
	public void cancel() {
		// Sets the flag first so that, once a paused loop resumes, its checkCancel throws.
		d_cancel.set(true);
		// Resume frees a paused loop so it reaches checkCancel; only when paused, so the count
		// stays balanced.
		synchronized (this) {
			if (d_paused > 0)
				resume();
		}
	}

	/** if cancel flag is set, throws CanceledException,so client can unwind stack to interrupt simulation */
	public void checkCancel() throws CanceledException{
		// Writes any pending snapshot before throwing, so a snapshot requested just before cancel
		// is still saved.
		if (d_cancel.get()) {
			checkSnapshot();
			throw new CanceledException();
		}
	}

	/** pause simulation without waiting for the loop to reach the paused state */
	public void pause() { pause(false); }

	/**
	 * implementation for pause, possibly waiting for simulation loop to catch up to a pause state
	 * @param wait when set, causes this call to block until loop enters paused state
	 */
	public synchronized void pause(boolean wait) {
		// Pauses nest: each call adds one level and each resume removes one, and the loop stays
		// held until the count returns to 0.
		d_paused++;
		//wait clause won't block thread already in pause
		if (wait && d_paused > 0 && !d_enginePaused) {
			//engine has not paused yet, so will wait
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * resume from paused state.
	 * @pre is paused
	 */
	public synchronized void resume() {
		// Only decrements the count; the engine thread notices within 100 ms because checkPause
		// wakes from wait(100) to test it.
		d_paused--;
	}

	public synchronized boolean isPaused() {
		return d_paused > 0;
	}

	/** schedules the timed callback to run at its next check, without pausing */
	public void scheduleCallbackNotification() {
		// Sets the flag only. A running loop acts on it at the next due interval or pause, while a
		// paused loop runs the callback within about 100 ms.
		d_notifyCallback.set(true);
	}

	/** if paused, invokes onPause, then processes ops and callbacks until resumed, then invokes onResume */
	private synchronized void checkPause(final Runnable onPause,final Runnable onResume) {
		// Run on the engine thread once per step. The SIMULATION timer is stopped while paused so
		// pause time is left out of the performance figures.
		if (d_paused > 0) {
			LOGGER.info("paused");
			d_ticks.end("SIMULATION");
			d_enginePaused = true;
			onPause.run();
			// Wakes callers blocked in pause(true), which wait for d_enginePaused to become true.
			this.notifyAll();
			// While held here, queued ops and requested callbacks still run, so the UI can change
			// the model during a pause. wait(100) releases the engine monitor so that resume and
			// other synchronized methods can run.
			while (d_paused > 0) {
					//paused state updates
					processOpQueue();
					notifyTimedCallback();
				try {
					wait(100L);
				} catch (InterruptedException e) {
					LOGGER.log(Level.SEVERE, e.toString(), e);
				}
			}
			d_enginePaused = false;
			d_ticks.begin("SIMULATION");
			LOGGER.info("resume");
			onResume.run();
		}
	}

	/** designed to throw to caller, to unwind the stack*/
	private class CanceledException extends Exception {
		private static final long serialVersionUID = -7950819412021714212L;

	}

	/**
	 * Lets the density-update lambdas throw the ExecutionException that MTProcessor.process
	 * declares.
	 */
	private interface ThrowingRunnable<T extends Exception> {
		void run() throws T;
	}

	/**
	 * Runs every queued op on the engine thread. Path estimate workers are paused around the batch
	 * and resumed afterwards, and every waiter on an op is notified once that op has run.
	 */
	private void processOpQueue() {
		//block the sim. threads so ops can alter search structures
		getKB().getPathEstimates().pauseWorkers();
		//op is being executed immediately, lock since op may alter queue
		synchronized (d_opQueue) {
			for (EngineOp op : d_opQueue) {
				op.run(this);
				synchronized (op) {
					op.notifyAll();  //signal waiting threads
				}
			}
			d_opQueue.clear();
		}
		getKB().getPathEstimates().resumeWorkers();
	}

	/** pushes queue without blocking */
	public void pushOp(EngineOp op) {
		pushOp(op,false);
	}

	/** push op to be executed next time loop updates takes place.
	 * Useful on event dispatch thread to get op onto engine thread.
	 * @param waitForOp whether to block until op completes
	 */
	public void pushOp(EngineOp op,boolean waitForOp) {
		if (!waitForOp) {
			d_opQueue.add(op);
		} else {
			//hold the op's lock while queueing so the completion notify cannot be missed
			synchronized (op) {
				d_opQueue.add(op);
				try {
					op.wait();
				} catch (InterruptedException e) {
					//TODO: handle just w/ break maybe
				}
			}
		}
	}

	/** moves events scheduled up to the current time onto the op queue */
	private void processTimeBasedEvents() {
		// headMap(t(), true) is a live view, so clearing it removes the moved events from the KB's
		// map. Example: with events at 1.0 and 2.5 and t=2.0, only the 1.0 event is queued and 2.5
		// stays.
		NavigableMap<Double,EngineOp> events = d_kb.getEvents();
		NavigableMap<Double,EngineOp> passedEvts = events.headMap(t(),true);
		d_opQueue.addAll(passedEvts.values());
		passedEvts.clear();
	}

	/** does engine have t > t current sim time events queued */
	public boolean hasFutureTimeBasedEvents() {
		// Events due at or before the current time are removed as they are queued, so any entry
		// left belongs to a later time.
		return !d_kb.getEvents().isEmpty();
	}

	/**
	 * Makes up to attempts tries. After each failure it sleeps 150 minus nextInt(100), which is 51
	 * to 150 ms, including after the last try before returning false.
	 */
	private boolean startLicenseServerWithRetry(TeciProps prefs, int attempts) {
		for(int i = 0; i < attempts; i++) {
			if (PathfinderLM.startFromPrefs(d_license,prefs)){
				return true;
			}
			try {
				//wait to retry
				TimeUnit.MILLISECONDS.sleep(150-new Random().nextInt(100));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Starts the engine thread and returns at once; callers poll isFinished or call
	 * waitUntilFinished to learn the outcome.
	 */
	public void run(final TeciProps prefs) {
		//Run simulation within a separate thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (d_caughtException) {
					//start clean before running new engine....
					d_caughtException[0] = null;
				}
				MetaUpdator metaUpdator = new MetaUpdator();
				boolean simStarted = false;
				// A license failure throws before simStarted is set, so the RuntimeException
				// handler only logs it and waitUntilFinished returns without an error.
				try {
					boolean started = startLicenseServerWithRetry(prefs,3);
					LOGGER.config(d_license.getDescription());
					if (!started) {
						LOGGER.log(Level.WARNING, d_license.getLastError());
						throw new RuntimeException("Unable to start license manager.");
					} else if (!d_license.isAuthorized()) {
						throw new RuntimeException("Unable to authorize license manager.");
					}
					simStarted = true;
					Engine.this.runSingleThread(metaUpdator);
				} catch (CanceledException e) {
					LOGGER.log(Level.SEVERE, "canceled");
					LOGGER.log(Level.SEVERE, e.toString(), e);
				} catch (ExecutionException e) {
					synchronized (d_caughtException) {
						d_caughtException[0] = e.getCause();
					}
				} catch (RuntimeException e) {
					LOGGER.log(Level.SEVERE,e.toString(),e);
					// A refused licence is only logged; an error of the simulation itself is kept
					// for waitUntilFinished.
					if (simStarted) {
						synchronized (d_caughtException) {
							d_caughtException[0] = e;
						}
					}
				} catch ( Throwable e) {
					synchronized(d_caughtException) {
						d_caughtException[0] = e;
					}
				} finally {
					// Finished is set before the final post, so the last metadata map reports
					// State.FINISHED. Errors while posting are logged so that closeLM still runs.
					d_finished.set(true);
					//make sure last state gets posted
					try {
						forceCallback();
						metaUpdator.post(Engine.this);
					} catch (Throwable t) {
						LOGGER.log(Level.SEVERE,t.toString(),t);
					}
					
					d_license.closeLM();
				}
			}
		},THREAD_NAME).start();
	}


	public KB getKB() {
		return d_kb;
	}

	public boolean isFinished() {
		return d_finished.get();
	}

	/**
	 * Polls every pollFreq milliseconds until the engine thread sets the finished flag, then
	 * rethrows whatever that thread stored.
	 */
	public void waitUntilFinished(long pollFreq) throws ExecutionException,FileNotFoundException {
		while (!isFinished()) {
			try {
				Thread.sleep(pollFreq);
			} catch (InterruptedException e) {
				LOGGER.log(Level.SEVERE,e.toString(),e);
			}
		}
		throwCaughtExceptionIfPresent();
	}

	public void throwCaughtExceptionIfPresent() throws ExecutionException, FileNotFoundException {
		synchronized (d_caughtException) {
			Throwable t = d_caughtException[0];
			// A FileNotFoundException is rethrown unchanged, an ExecutionException as is, and any
			// other stored Throwable is wrapped in a new ExecutionException; with nothing stored
			// the method returns.
			if (t instanceof FileNotFoundException) {
				throw (FileNotFoundException)d_caughtException[0];
			}
			else if (t instanceof ExecutionException) {
				throw (ExecutionException)t;
			}
			else if (t != null) {
				throw new ExecutionException(t);
			}
		}
	}

	private void postMessage(IPropertySet engineMeta) {
		// Observable ignores notifyObservers unless setChanged was called first, so each post
		// needs both calls.
		setChanged();
		notifyObservers(engineMeta);
	}

	/**
	 * Synchronized so other threads never read d_simTime while updateTime is replacing it.
	 */
	public synchronized double t() {
		return d_simTime.doubleValue();
	}

	private synchronized void updateTime(BigDecimal dt) {
		// Adding BigDecimals keeps the time exact: ten steps of 0.1 give exactly 1.0, where double
		// addition gives 0.9999999999999999. The KB receives the double value.
		d_simTime = d_simTime.add(dt);
		d_kb.setCurrentSimTime(d_simTime.doubleValue());
	}

	public long getCurrentTimeStep() {
		return d_ts;
	}

	/** current simulation time step */
	public double getCurrentDt() {
		// Reads the KB's dt, which runSingleThread sets from d_dt at the start and after each
		// realtime adjustment.
		return d_kb.getDt();
	}

	/** returns wall clock dt of the last real time step */
	public double getPreviousWallDt() {
		return d_wallDt;
	}

	public static int getNumProcThreads() {
		// A preference of null or 0 means one thread per available processor; any other value is
		// used as it is.
		Integer nThreadsPref = (Integer) Flags.NTHREADS.getValue();

		if (nThreadsPref == null || nThreadsPref == 0) {
			return Runtime.getRuntime().availableProcessors();
		}
		return nThreadsPref;
	}


	/**
	 * Assume thread running simulation starts here
	 */
	private void runSingleThread(MetaUpdator metaUpdator) throws CanceledException, ExecutionException, IOException {
		{
			// Checked again here because runSingleThread is the only entry to the loop and must
			// not run unlicensed.
			if (!d_license.isAuthorized()) throw new RuntimeException("no license");
		}
		assert d_kb.isValid();
		// The time step is reset to dt_init on every run, including a run of a restored engine, so
		// realtime adjustments from an earlier run are dropped.
		d_dt = BigDecimal.valueOf(d_param.dt_init);
		d_kb.setDt(d_dt.doubleValue());
		double initWallTime = 0;
		// Simulation time when this run starts, which is nonzero for a restored engine; realtime
		// pacing measures elapsed simulation time from here.
		double beginTime = t();
		double realtimeError = 0;
		// Negative infinity makes the first step update door queues at once.
		double nextDoorQueueUpdate = Double.NEGATIVE_INFINITY;



		double nextWallUpdate = d_param.dt_wall_meta;

		// A max_time of 0 means no time limit.
		final double endTime = d_param.max_time == 0 ? Double.POSITIVE_INFINITY : d_param.max_time;
		// Each writer is added only after it opens. If a later open throws, the ones already
		// opened are closed and the exception is rethrown; otherwise the outer finally closes them
		// all.
		List<Closeable> ioToCleanUp = new ArrayList<>();
		try {
			// The history writers get their file names in the constructor and take no open call
			// here, but they are still closed in the finally block.
			ioToCleanUp.add(d_occHistWriter);
			ioToCleanUp.add(d_geomHistWriter);
			d_roomUsageWriter.open(d_param);
			ioToCleanUp.add(d_roomUsageWriter);
			d_doorUsageWriter.open(d_param);
			ioToCleanUp.add(d_doorUsageWriter);
			d_occDataWriters.open(d_param);
			ioToCleanUp.add(d_occDataWriters);
			d_groupInfoWriter.open(d_param);
			ioToCleanUp.add(d_groupInfoWriter);

			if(d_sdTransWriter != null) {
				d_sdTransWriter.open(d_param);
				ioToCleanUp.add(d_sdTransWriter);
			}
			if(d_sdAccumWriter != null) {
				d_sdAccumWriter.open(d_param);
				ioToCleanUp.add(d_sdAccumWriter);
			}
			if (d_occParamsWriter != null) {
				d_occParamsWriter.open(d_param);
				ioToCleanUp.add(d_occParamsWriter);
			}
			if (d_attrWriter != null) {
				d_attrWriter.open(d_param);
				ioToCleanUp.add(d_attrWriter);
			}
			if (d_occTargetsWriter != null) {
				d_occTargetsWriter.open(d_param);
				ioToCleanUp.add(d_occTargetsWriter);
			}
			d_dtWriter.open(d_param);
			ioToCleanUp.add(d_dtWriter);
			if (d_densityWriter != null) {
				d_densityWriter.open();
				ioToCleanUp.add(d_densityWriter);
			}
			if(d_param.enable_json_output) {
				if (d_attrWriterJson != null) {
					d_attrWriterJson.open(t(), d_param);
					ioToCleanUp.add(d_attrWriterJson);
				}
				if (d_doorUsageWriterJson != null) {
					d_doorUsageWriterJson.open(t(), d_param);
					ioToCleanUp.add(d_doorUsageWriterJson);
				}
				if (d_groupInfoWriterJson != null){
					d_groupInfoWriterJson.open(t(), d_param);
					ioToCleanUp.add(d_groupInfoWriterJson);
				}
				if(d_densityWriterJson != null){
					d_densityWriterJson.open(t(), d_param);
					ioToCleanUp.add(d_densityWriterJson);
				}
				if(d_roomUsageWriterJson != null){
					d_roomUsageWriterJson.open(t(), d_param);
					ioToCleanUp.add(d_roomUsageWriterJson);
				}
				if(d_occTargetsWriterJson != null) {
					d_occTargetsWriterJson.open(t(), d_param);
					ioToCleanUp.add(d_occTargetsWriterJson);
				}
				if (d_occDataCumulativeWriterJson != null) {
					d_occDataCumulativeWriterJson.open(t(), d_param);
					ioToCleanUp.add(d_occDataCumulativeWriterJson);
				}
				if (d_occDataWriterJson != null) {
					d_occDataWriterJson.open(t(), d_param);
					ioToCleanUp.add(d_occDataWriterJson);
				}

				if (d_occParamsWriterJson != null) {
					d_occParamsWriterJson.open(t(), d_param);
					ioToCleanUp.add(d_occParamsWriterJson);
				}
				if (d_sdAccumWriterJson != null) {
					d_sdAccumWriterJson.open(t(), d_param);
					ioToCleanUp.add(d_sdAccumWriterJson);
				}

				if (d_sdTransWriterJson != null) {
					d_sdTransWriterJson.open(t(), d_param);
					ioToCleanUp.add(d_sdTransWriterJson);
				}

				if (d_combinedOutputWriterJson != null) {
					d_combinedOutputWriterJson.open(t(), d_param);
					ioToCleanUp.add(d_combinedOutputWriterJson);
				}
			}
		} catch (IOException e) {
			for (Closeable stream : ioToCleanUp) {
				Output.close(stream);
			}
			throw e;
		}

		// Any stuck report left from an earlier run is removed before the simulation starts.
		StuckWriter.deleteStuck(d_kb);

		// One processor serves all the parallel phases of the loop, with the thread count from
		// getNumProcThreads.
		MTProcessor mtproc = new MTProcessor(getNumProcThreads(), MTProcessor.Schedule.GUIDED, d_kb.getThreadPool());
		LOGGER.info(String.format("using %s threads", getNumProcThreads()));


		// Filter given to the per-agent phases so that agents already done are skipped.
		Predicate<OccAgent> NOT_ISDONE = agent -> !agent.isDone();
		// Filled once below when a density writer exists; otherwise it stays empty and
		// updateDensityFields updates no nodes unless smooth_voronoi is set.
		List<ANode> dwriterNodes = new ArrayList<>();
		final boolean doAssistedPremove = d_kb.getAssistedEvacTeams() != null && !d_kb.getAssistedEvacTeams().isEmpty();
		final boolean updateAllDensityFields = System.getProperty("smooth_voronoi") != null;
		final theTimer wallTimer = new theTimer();
		try {
			// Updates the density field of every node when smooth_voronoi is set, otherwise only
			// the nodes cached for the measurement regions.
			ThrowingRunnable<ExecutionException> updateDensityFields = () -> {
				d_ticks.begin("UPDATE DENSITY FIELD");
				if (updateAllDensityFields) {
					mtproc.process(MTProcessor.Schedule.DYNAMIC, d_kb.getNodes(), node -> node.updateDensityField(d_kb));
				} else {
					mtproc.process(MTProcessor.Schedule.DYNAMIC, dwriterNodes, node -> node.updateDensityField(d_kb));
				}
				d_ticks.end("UPDATE DENSITY FIELD");
			};
			ThrowingRunnable<ExecutionException> updateDensityRegions = () -> {
				d_ticks.begin("UPDATE DENSITY REGIONS");
				mtproc.process(MTProcessor.Schedule.DYNAMIC, d_kb.getDensityRegions(), r -> r.update(d_kb));
				d_ticks.end("UPDATE DENSITY REGIONS");
			};

			d_ticks.end("STARTUP");
			d_ticks.begin("SIMULATION");
			// The identity set removes nodes shared by several regions while keeping first-seen
			// order, so each node's field is updated once per call.
			if (d_densityWriter != null) { //build node list cache for density regions
				Set<ANode> dwriterNodesSet = new LinkedIdentityHashSet();
				for (MeasurementRegion dwriter : d_kb.getDensityRegions()) {
					dwriter.getNodes(d_kb, dwriterNodesSet::add);
				}
				dwriterNodes.addAll(dwriterNodesSet);
			}

			// The initial setup runs only when no step has been taken; a restored engine with d_ts
			// above 0 goes straight to the loop with its restored state.
			if (d_ts == 0) {    //only do this the first go around
				wallTimer.reset();

				boolean abort = false;

				// Queueing doors must have zero area. A door with positive area aborts before any
				// step, and the return still passes through the finally block that closes the
				// writers and calls d_kb.cleanup().
				if (d_kb.hasQueueingDoors()) {//check for impossible doors that can't be physically part of the graph
					List<ANode> invalidNodes = new ArrayList<>();
					for (ANode node : d_kb.getQueuingDoors()) {
						if (node.getArea() > 0) {
							invalidNodes.add(node);
							abort = true;
						}
					}
					if (!invalidNodes.isEmpty()) {
						LOGGER.log(Level.WARNING, "Fatal Error - Thick Doors");
						for (ANode node : invalidNodes) {
							LOGGER.log(Level.FINER, node.name);
						}
						abort = true;
					}
				}
				if (abort) {
					LOGGER.log(Level.WARNING, "Simulation Aborted");
					return;
				} else {
					d_ticks.begin("SHRINK INTERNAL EDGES");
					// Meshes are trimmed before ops and scripts run, and updateTrimmedMeshes runs
					// after them, so script changes are part of the trimmed state.
					d_kb.trimMeshes(d_param.max_trim_error);
					d_ticks.end("SHRINK INTERNAL EDGES");

					d_ticks.begin("SCRIPT");
					// Picks up events due at t=0 and ops pushed before the run began, then
					// initialises each script.
					processTimeBasedEvents();
					processOpQueue(); //run any ops scheduled before sim begins
					for( String script: d_kb.getScripts()) {
						d_scripting.init(script);
					}
					d_ticks.end("SCRIPT");

					d_ticks.begin("UPDATE TRIMMED EDGES");
					d_kb.updateTrimmedMeshes();
					d_ticks.end("UPDATE TRIMMED EDGES");

					d_ticks.begin("INIT");
					d_kb.getPathEstimates().init();


					//update all Occupant groups
					for (OccGroup occGroup : d_kb.getOccupantGroups()) {
						occGroup.update(d_kb);
					}

					// Workers are paused while agents initialise in parallel, and the failed set
					// is synchronized because several threads may add to it at once.
					d_kb.getPathEstimates().pauseWorkers();
					Set<OccAgent> failed = Collections.synchronizedSet(new LinkedHashSet<OccAgent>());
					mtproc.process(MTProcessor.Schedule.DYNAMIC,d_kb.getAgents(),NOT_ISDONE, agent -> {
						boolean result = agent.init(d_kb,d_kb.getParams());
						if(!result) {
							failed.add(agent);
						}
					});

					d_kb.getPathEstimates().resumeWorkers();
					synchronized (this) {
						// Failed agents are invalidated while holding the engine monitor, the same
						// lock the vis render and window-close handler take.
						d_kb.invalidateAgents(failed);
					}

					for (CameraAgent camAgent : d_camAgents) {
						camAgent.init(d_kb,d_param);
					}

					// Overlap checks run only with both collision handling and reactive steering
					// on; names are logged at FINER in batches, e.g. 10 names give a line of 8 and
					// then a line of 2.
					if (d_param.handle_collisions && d_param.reactive_steering) {
						List<Occupant> invalidBoundaryOccs = d_kb.getInvalidOccs(d_kb.getOccs(),true,false);
						if (invalidBoundaryOccs.size() > 0) {
							LOGGER.warning(String.format("%d Occupants overlap boundaries%n",invalidBoundaryOccs.size()));
							List<String> names = new ArrayList<>();
							for (Occupant occ : invalidBoundaryOccs) {
								names.add(occ.name);
								if (7 < names.size()) {
									LOGGER.log(Level.FINER, names.toString());
									names.clear();
								}
							}
							LOGGER.log(Level.FINER, names.toString());
						}
						List<Occupant> overlappingOccs = d_kb.getInvalidOccs(d_kb.getOccs(),false,true);
						// Occupants already reported as crossing boundaries are removed, so the
						// overlap count lists each occupant once.
						overlappingOccs.removeAll(invalidBoundaryOccs);
						if (overlappingOccs.size() > 0) {
							LOGGER.warning(String.format("%d Overlapping Occupants%n",overlappingOccs.size()));
							List<String> names = new ArrayList<>();
							for (Occupant occ : overlappingOccs) {
								names.add(occ.name);
								if (7 < names.size()) {
									LOGGER.log(Level.FINER, names.toString());
									names.clear();
								}
							}
							LOGGER.log(Level.FINER, names.toString());
						}
					}
					d_ticks.end("INIT");
					d_ticks.begin("UPDATE NODES");
					mtproc.process(d_kb.getNodes(),(ANode n) -> n.updateOccupantCounts(d_kb));
					d_ticks.end("UPDATE NODES");

					// With vis output enabled, the next vis frame is due at once, so the first loop
					// step writes a frame as well.
					d_nextPlotTime = d_param.dt_vis > 0 ? 0 : Double.POSITIVE_INFINITY;


					writeResultsFile();

					// Density fields and regions are computed before the t=0 frame so the first
					// written values are not empty.
					updateDensityFields.run();          //init density field before any IO
					updateDensityRegions.run();

					//Write t=0 frame
					d_ticks.begin("WRITE OUTPUT");
					// Headers come before any frame for each writer, and every header is written
					// before the t=0 frames.
					d_occHistWriter.writeHeader(d_kb);
					d_geomHistWriter.writeHeader(d_kb);
					d_roomUsageWriter.writeHeader();
					d_doorUsageWriter.writeHeader();
					d_occDataWriters.writeHeader();
					d_groupInfoWriter.writeHeader();
					if (d_sdTransWriter != null) d_sdTransWriter.writeHeader();
					if (d_sdAccumWriter != null) d_sdAccumWriter.writeHeader();

					if (d_occParamsWriter != null) d_occParamsWriter.writeHeader();
					if (d_attrWriter != null) d_attrWriter.writeHeader(d_kb);
					if (d_occTargetsWriter != null) d_occTargetsWriter.writeHeader(d_kb);
					d_dtWriter.writeHeader(d_kb);
					if (d_densityWriter != null) d_densityWriter.writeHeader(d_kb);


					d_occHistWriter.writeFrame(d_kb,t(),d_occAgents);
					d_geomHistWriter.writeFrame(d_kb,t());

					d_roomUsageWriter.writeFrame(t());
					if (d_sdTransWriter != null) d_sdTransWriter.writeFrame(t());

					d_doorUsageWriter.writeFrame(t());
					d_occDataWriters.writeFrame(t(),false);
					d_groupInfoWriter.writeFrame(t());
					if (d_occParamsWriter != null) d_occParamsWriter.init(t());
					if (d_densityWriter != null) {
						d_densityWriter.writeFrame(d_kb, t());
					}
					//initialize OccEnvData
					d_kb.getOccEnvData().update(d_kb,t());
					if(d_param.enable_json_output) {
						if (d_attrWriterJson != null) {
							d_attrWriterJson.writeFrame(t());
						}
						if (d_doorUsageWriterJson != null) {
							d_doorUsageWriterJson.writeFrame(t());
						}
						if(d_groupInfoWriterJson != null) {
							d_groupInfoWriterJson.writeFrame(t());
						}
						if(d_densityWriterJson != null) {
							d_densityWriterJson.writeFrame(t());
						}
						if(d_roomUsageWriterJson != null) {
							d_roomUsageWriterJson.writeFrame(t());
						}
						if(d_occDataWriterJson != null) {
							d_occDataWriterJson.writeFrame(t(),false);
						}
						if(d_occParamsWriterJson != null){
							d_occParamsWriterJson.init(t());
						}
						if(d_sdTransWriterJson != null){
							d_sdTransWriterJson.writeFrame(t());
						}
					}
					d_ticks.end("WRITE OUTPUT");
					// Wall time spent on setup, counted into the metadata total; realtime pacing
					// subtracts it so setup does not count as lag.
					initWallTime = wallTimer.curr();
					metaUpdator.addWallTime(initWallTime);
				}
			}




			// Also covers the restored-engine path, where the setup above is skipped.
			d_kb.setCurrentSimTime(t());

			if (d_param.show_vis) {
				d_glView.setVisible(true);
			}
			updateVis();
			String printMsg = (d_ts == 0) ?
				"SIMULATION BEGIN" : String.format("SIMULATION RESUME from t=%g",t());
			LOGGER.log(Level.FINE,printMsg);

			d_ticks.begin("CALLBACK");
			checkTimedCallback();
			d_ticks.end("CALLBACK");
			// Run when a pause ends. Unless canceled, it deletes the stuck report and clears
			// d_stuckWritten, so a model edited while paused is checked for stuck occupants from
			// scratch.
			Runnable onPauseResume = () -> {
				forceCallback();
				metaUpdator.post(this);
				//cancel is tested as usual later in control flow
				if (!d_cancel.get()) {
					StuckWriter.deleteStuck(d_kb);
					d_stuckWritten.set(false);
				}
			};
			// Run when the loop enters a pause, so observers see the paused state at once.
			Runnable onPause = () -> {
				forceCallback();
				metaUpdator.post(this);
			};
			if (System.getProperty("ex_print_occupant_params") != null) {
				pushOp(new inferno.sim.EngineOp.DumpAgentsTsv());
			}
			// The loop may not run at all: with no agents and all sources finished, or when t is
			// already past endTime, the code goes straight to the final output. Emptiness stops
			// the run here even when shutdown_empty is off.
			boolean finished = (d_occAgents.isEmpty() && d_kb.checkOccSourcesFinished()) ||
				t() > endTime;
			while (!finished) {
				//step simulation by one complete time step
				d_ts++;

				checkPause(onPause,onPauseResume);    //possibly hold thread here while paused
				checkCancel();                      //throws if canceled
				// slower adds a fixed sleep of that many milliseconds per step.
				if (d_param.slower > 0) {
					try {
						Thread.sleep(d_param.slower);
					} catch (Throwable t) {
						LOGGER.log(Level.SEVERE,t.toString(),t);
					}
				}

				// The wall timer is restarted every step, so wallTimer.curr() below measures only
				// this step's wall time.
				wallTimer.reset();
				d_kb.clearPerTimeStepCaches();
				// dt is read once so every phase of this step uses the same value even if an op
				// changes the KB's dt.
				double dt = d_kb.getDt();
				//add new occs for this time step
				d_ticks.begin("UPDATE OCC SOURCES");
				// Sources may add agents here, and those arrive in d_addedAgents through
				// agentAdded.
				for (OccSource occSource : d_kb.getOccSources()) {
					occSource.update(this,dt);
				}
				d_ticks.end("UPDATE OCC SOURCES");

				d_ticks.begin("UPDATE OCC GROUPS");
				for (OccGroupType occGroupType : d_kb.getOccupantGroupTypes()) {
					occGroupType.update(d_kb);
				}
				for (OccGroup occGroup : d_kb.getOccupantGroups()) {
					occGroup.update(d_kb);
				}
				d_ticks.end("UPDATE OCC GROUPS");

				d_ticks.begin("SCRIPT");
				//invoke current events and ops here
				processTimeBasedEvents();
				processOpQueue();
				d_scripting.invokeCallbacks("onUpdate");
				d_ticks.end("SCRIPT");

				d_ticks.begin("UPDATE TRIMMED EDGES");
				d_kb.updateTrimmedMeshes();
				d_ticks.end("UPDATE TRIMMED EDGES");

				d_ticks.begin("UPDATE AE TEAMS");
				mtproc.process(MTProcessor.Schedule.DYNAMIC, d_kb.getAssistedEvacTeams(), team ->team.update(d_kb));
				d_ticks.end("UPDATE AE TEAMS");
				//reservations and attractors
				d_ticks.begin("UPDATE OCCTARGET RESERVATIONS");
				d_kb.getOccTargets().resolveReservations(d_kb);
				d_ticks.end("UPDATE OCCTARGET RESERVATIONS");

				if (d_param.handle_collisions) {
					d_ticks.begin("UPDATE OCC FINDER");
					d_kb.updateOccFinder(dt);
					d_ticks.end("UPDATE OCC FINDER");
				}

				// Door queues update once t() reaches the due time within 1e-6. The next time is
				// measured from the actual time, so with an interval of 1.0 and dt 0.3 updates
				// happen at t=0, 1.2, 2.4 and so on.
				if (theUtil.le(nextDoorQueueUpdate,t(),1e-06)) {
					// periodic door queue update
					d_kb.getPathEstimates().updateDoorQueues();
					nextDoorQueueUpdate = t() + d_param.door_queue_update_interval;
				}

				//after update of occsource, the agents, if any, that are added appear in d_addedAgents,
				int addedAgentsCount1 = d_addedAgents.size();
				if (!d_addedAgents.isEmpty() && d_occParamsWriter != null) {
					d_ticks.begin("WRITE OUTPUT");
					d_occParamsWriter.addOccs(t(),d_addedAgents);
					if(d_param.enable_json_output && d_occParamsWriterJson != null){
						d_occParamsWriterJson.addOccs(t(),d_addedAgents);
					}
					d_ticks.end("WRITE OUTPUT");
				}
				//do steering in 2 parts:

				// 1. get the desired velocities of every agent
				d_ticks.begin("STEERING CALC");
				// Desired velocities are computed for all agents before any agent moves, so every
				// agent steers from the same positions. Path workers are paused while this runs.
				d_kb.getPathEstimates().pauseWorkers();
				mtproc.process(MTProcessor.Schedule.DYNAMIC,d_kb.getAgents(),NOT_ISDONE, agent -> agent.preMove(d_kb,d_kb.getParams(),d_kb.getDt()));
				if (doAssistedPremove) mtproc.process(MTProcessor.Schedule.DYNAMIC,
					d_kb.getAgents(),NOT_ISDONE,
					agent -> agent.getAssistedEvacClientModule().ifPresent(m -> m.preMoveAssistedEvacClients(d_kb)));
				d_kb.getPathEstimates().resumeWorkers();
				for (CameraAgent camAgent : d_camAgents) {
					camAgent.preMove(d_kb,d_param,dt);
				}


				d_ticks.end("STEERING CALC");

				// 2. update the location of the occ agents to the next time step
				d_ticks.begin("UPDATE LOCATION");
				// Movement is a second pass, after every preMove has finished.
				mtproc.process(d_kb.getAgents(),NOT_ISDONE,agent -> agent.update(d_kb,d_kb.getParams(), d_kb.getDt()));
				for (CameraAgent camAgent : d_camAgents) {
					camAgent.update(d_kb,d_param,dt);
				}
				d_ticks.end("UPDATE LOCATION");

				d_ticks.begin("UPDATE NODES");
				// Node occupant counts are refreshed after movement, before doors, elevators and
				// queues read them.
				mtproc.process(d_kb.getNodes(),(ANode node) -> node.updateOccupantCounts(d_kb));
				d_ticks.end("UPDATE NODES");

				d_ticks.begin("UPDATE DOORS");
				d_kb.updateDoors(dt);
				d_ticks.end("UPDATE DOORS");

				d_ticks.begin("UPDATE ELEVATORS");
				d_kb.getElevatorModel().update(d_kb);
				d_ticks.end("UPDATE ELEVATORS");

				d_ticks.begin("UPDATE SUBUNITS");
				d_kb.updateBaseQueues(dt);    //update subunits
				d_ticks.end("UPDATE SUBUNITS");

				// The cycle breaker runs on a fixed schedule: with an interval of 5 it runs at the
				// first steps where t reaches 5, 10, 15 and so on.
				if (d_nextCbTime <= t()) {
					//run cycle breaker
					d_ticks.begin("CYCLE BREAKER");
					d_kb.getCycleBreaker().update(d_kb,dt , d_occAgents);
					d_ticks.end("CYCLE BREAKER");
					d_nextCbTime += d_cbUpdateInterval;
				}

				d_ticks.begin("UPDATE AI");
				mtproc.process(d_kb.getAgents(),NOT_ISDONE,agent -> agent.getAiCore().update(this,d_kb,agent));
				d_ticks.end("UPDATE AI");
				d_ticks.begin("UPDATE ATTRACTORS");
				d_kb.updateDynamicAttractors();
				d_ticks.end("UPDATE ATTRACTORS");


				// Time advances only after every update, so all output written below is stamped
				// with the end time of the step.
				updateTime(d_dt);

				// Inside the loop an empty model ends the run only with shutdown_empty set.
				// finished only turns true, and the rest of this step still runs and writes its
				// output.
				finished |= d_param.shutdown_empty &&
					d_occAgents.isEmpty() && d_kb.checkOccSourcesFinished();
				// Strict comparison: with max_time 10 and dt 0.025, exact BigDecimal time reaches
				// 10.000, which does not end the run, so the last step ends at 10.025.
				finished |= (endTime < t());
				d_ticks.begin("CALLBACK");
				checkTimedCallback();
				d_ticks.end("CALLBACK");

				d_kb.getOccEnvData().update(d_kb,t());


				// Done agents are removed from the occupant finder after the step, so they no
				// longer take part in collision queries.
				if (d_param.handle_collisions) {
					//remove occs exiting simulation
					d_ticks.begin("UPDATE OCC FINDER");
					for (OccAgent agent : d_occAgents) {
						if (agent.isDone()) {
							d_kb.getOccFinder().remove(agent);
						}
					}
					d_ticks.end("UPDATE OCC FINDER");
				}

				// Fields are recomputed only when a CSV frame is due, unless smooth_voronoi asks
				// for every step.
				if (updateAllDensityFields || t() >= d_nextCSVPlotTime) {
					updateDensityFields.run();
				}
				if (t() >= d_nextCSVPlotTime) {
					updateDensityRegions.run();
				}
				updateVis();
				d_ticks.begin("WRITE OUTPUT");
				//update dynamic entities if enough sim. time has passed since last time

				if (d_sdAccumWriter != null) d_sdAccumWriter.update(false);
				if (d_sdAccumWriterJson != null && d_param.enable_json_output) d_sdAccumWriterJson.update(false);
				// A finished run always writes a final vis frame, even when dt_vis is 0 and the
				// next plot time is infinite.
				if (t() >= d_nextPlotTime || finished) {
					d_occHistWriter.writeFrame(d_kb,t(),this.d_occAgents);
					d_nextPlotTime += d_param.dt_vis;
					// Finished agents are pruned only after a vis frame is written, under the
					// engine monitor that rendering also holds.
					synchronized (this) {
						d_kb.pruneFinishedAgents();
					}


					d_geomHistWriter.writeFrame(d_kb,t());

				}
				// CSV frames advance on a fixed grid from dt_csv_data, so with 0.5 they come at
				// the first steps reaching 0.5, 1.0, 1.5 and so on; a non-positive interval leaves
				// the time infinite.
				if (t() >= d_nextCSVPlotTime) {
					d_roomUsageWriter.writeFrame(t());
					d_doorUsageWriter.writeFrame(t());
					if (d_sdTransWriter != null) d_sdTransWriter.writeFrame(t());

					d_occDataWriters.writeFrame(t(),true);
					d_groupInfoWriter.writeFrame(t());
					if (d_densityWriter != null) {
						d_densityWriter.writeFrame(d_kb, t());
					}
					if (d_attrWriter != null) {
						d_attrWriter.writeFrame(d_kb, t());
					}
					if (d_occTargetsWriter != null) {
						d_occTargetsWriter.writeFrame(d_kb,t());
					}
					d_dtWriter.writeFrame(d_kb, t());
					d_nextCSVPlotTime += d_param.dt_csv_data;
					if(d_param.enable_json_output) {
						if(d_attrWriterJson != null){
							d_attrWriterJson.writeFrame(t());
						}
						if(d_doorUsageWriterJson != null){
							d_doorUsageWriterJson.writeFrame(t());
						}
						if(d_groupInfoWriterJson != null) {
							d_groupInfoWriterJson.writeFrame(t());
						}
						if(d_densityWriterJson != null) {
							d_densityWriterJson.writeFrame(t());
						}
						if(d_roomUsageWriterJson !=null) {
							d_roomUsageWriterJson.writeFrame(t());
						}
						if (d_occTargetsWriterJson != null) {
							d_occTargetsWriterJson.writeFrame(t());
						}
						if(d_occDataWriterJson != null){
							d_occDataWriterJson.writeFrame(t(), true);
						}
						if(d_sdTransWriterJson != null){
							d_sdTransWriterJson.writeFrame(t());
						}
					}

				}
				// Added agents go to the JSON and CSV occupant data writers every step, not just
				// on frames.
				if(d_param.enable_json_output && d_occDataWriterJson != null){
					//Write adds to json file every step
					d_occDataWriterJson.addAgents(t(),d_addedAgents);
				}
				d_occDataWriters.addAgents(t(),d_addedAgents);
				int addedAgentsCount2 = d_addedAgents.size();
				assert addedAgentsCount2 == addedAgentsCount1;
				// With assertions off, a change in the count is reported as a warning naming how
				// many added agents are missing from the parameters file.
				if (addedAgentsCount2 != addedAgentsCount1) {
					LOGGER.log(Level.WARNING, () ->
						String.format("%d agents were added after recording parameters and will be missing from params file.",
						addedAgentsCount2 - addedAgentsCount1));
				}
				d_addedAgents.clear();
				d_ticks.end("WRITE OUTPUT");
				// Snapshots are written only when the INCLUDE_SNAPSHOT preference is on; this also
				// covers requests made through scheduleSnapshot.
				if ((boolean) SystemProps.get(InfernoPrefs.INCLUDE_SNAPSHOT)) {
					d_ticks.begin("WRITE SNAPSHOT");
					boolean doSnapshot = t() >= d_nextSnapshotTime;
					if (doSnapshot) {
						d_writeSnapshot.set(true);
						// Moves the next due time past the current time, so one late step cannot
						// trigger several snapshots: with dt_snapshot 5, next 10 and t 12, the
						// next becomes 15.
						do {
							d_nextSnapshotTime += d_param.dt_snapshot;
						} while (d_nextSnapshotTime < t());
					}
					checkSnapshot();
					d_ticks.end("WRITE SNAPSHOT");
				}

				// Total wall time is the finished steps plus this one, so metadata is posted about
				// every dt_wall_meta seconds of wall time, and always on the finishing step.
				double totWallTime = metaUpdator.totTime[0] + wallTimer.curr();
				if (totWallTime >= nextWallUpdate || finished) {
					IPropertySet metaMap = metaUpdator.mkMetaMap(this,wallTimer.curr());
					// The stuck report is printed only once while d_stuckWritten stays set.
					if (metaMap.get(META_STUCK_STATUS) && !d_stuckWritten.getAndSet(true)) {
						d_ticks.begin("WRITE STUCK");
						StuckWriter.printStuck(d_kb);
						d_ticks.end("WRITE STUCK");
					}

					postMessage(metaMap);
					nextWallUpdate = totWallTime + d_param.dt_wall_meta;
				}
				// Realtime mode keeps elapsed simulation time in step with elapsed wall time;
				// realtimeError adds the simulation time that steps took beyond their dt.
				if (d_param.realtime) {
					double thisRunSimTime = t()-beginTime + realtimeError;
					double wallDT = wallTimer.curr() ;
					d_wallDt = wallDT;

					double thisRunWallTime = metaUpdator.totTime[0]-initWallTime + wallDT;
					// Negative means simulation time is early
					// Positive means wall time is early
					int comp = theUtil.compare(thisRunWallTime,thisRunSimTime,1e-06);
					// Simulation ahead of wall time: the engine thread sleeps the difference (sim
					// 2.0 s vs wall 1.5 s sleeps 0.5 s), and the next dt becomes this step's wall
					// time, never less than dt_init.
					if (comp < 0) {
						double waitTimeSec = thisRunSimTime - thisRunWallTime;
						WaitTime waitTime = split(waitTimeSec);
						d_ticks.begin("REALTIME CORRECTION");
						synchronized (this) {
							try {
								this.wait(waitTime.millis,waitTime.nanos);
							} catch (InterruptedException e) {
								LOGGER.log(Level.SEVERE, e.toString(), e);
							}
						}
						d_ticks.end("REALTIME CORRECTION");
						double newdt = Math.max(d_param.dt_init, wallDT);
						d_dt = BigDecimal.valueOf(newdt);
					} else if (comp > 0) {
						double newdt = Math.min(0.2,wallDT);
						if (wallDT > d_dt.doubleValue()) {
							realtimeError += (wallDT - d_dt.doubleValue());
						}
						d_dt = BigDecimal.valueOf(newdt);
					}    //else leave d_dt as is

					d_kb.setDt(d_dt.doubleValue());
				}
				// Taken after any realtime wait, so the wall total includes the time spent
				// waiting.
				metaUpdator.addWallTime(wallTimer.curr());
			} // end of simulation main loop
			LOGGER.fine("SIMULATION END");
			d_ticks.begin("SCRIPT");
			// Reached only when the loop ends normally, because a cancel leaves it by exception
			// and skips the exit scripts and final output.
			d_scripting.invokeCallbacks("onExit");
			d_ticks.end("SCRIPT");
			//update density regions at end
			updateDensityRegions.run();

			d_ticks.begin("WRITE OUTPUT");
			//final frame
			d_roomUsageWriter.writeFrame(t());
			d_doorUsageWriter.writeFrame(t());
			d_groupInfoWriter.writeFrame(t());
			if (d_sdTransWriter != null) d_sdTransWriter.writeFrame(t());
			if (d_sdAccumWriter != null) {
				d_sdAccumWriter.update(true);
				d_sdAccumWriter.writeOuptut();
			}
			if (d_attrWriter != null) {
				d_attrWriter.writeFrame(d_kb, t());
			}
			if (d_occTargetsWriter != null) {
				d_occTargetsWriter.writeFrame(d_kb,t());
			}
			d_dtWriter.writeFrame(d_kb, t());
			d_occDataWriters.writeFrame(t(),false);
			if (d_densityWriter != null) {
				d_densityWriter.writeFrame(d_kb, t());
			}

			// File errors from the summary writers are collected so each later writer still runs;
			// all but the last are logged, and the last is thrown.
			List<FileNotFoundException> fileWriteErrors = new ArrayList<>();

			if(d_param.enable_json_output) {
				if(d_attrWriterJson != null){
					d_attrWriterJson.writeFrame(t());
				}
				// Consolidation is skipped when cancel was requested after the loop's last cancel
				// check, leaving the per-frame JSON data as written.
				if(d_attrWriterJson != null && !d_cancel.get()){
					d_attrWriterJson.consolidate();
				}
				if(d_doorUsageWriterJson != null){
					d_doorUsageWriterJson.writeFrame(t());
				}
				if(d_doorUsageWriterJson != null && !d_cancel.get()){
					d_doorUsageWriterJson.consolidate();
				}
				if(d_groupInfoWriterJson != null) {
					d_groupInfoWriterJson.writeFrame(t());
				}
				if(d_groupInfoWriterJson != null && !d_cancel.get()){
					d_groupInfoWriterJson.consolidate();
				}
				if(d_densityWriterJson != null) {
					d_densityWriterJson.writeFrame(t());
				}
				if(d_densityWriterJson != null && !d_cancel.get()) {
					d_densityWriterJson.consolidate();
				}
				if(d_roomUsageWriterJson !=null) {
					d_roomUsageWriterJson.writeFrame(t());
				}
				if(d_roomUsageWriterJson !=null && !d_cancel.get()) {
					d_roomUsageWriterJson.consolidate();
				}

				if (d_occTargetsWriterJson != null) {
					d_occTargetsWriterJson.writeFrame(t());
				}
				if (d_occTargetsWriterJson != null && !d_cancel.get()) {
					d_occTargetsWriterJson.consolidate();
				}
				if (d_occDataCumulativeWriterJson != null) {
					d_occDataCumulativeWriterJson.writeFrame(t());
				}
				if(d_occDataWriterJson != null){
					d_occDataWriterJson.writeFrame(t(), false);
				}
				if(d_occDataWriterJson != null && !d_cancel.get()){
					d_occDataWriterJson.consolidate();
				}
				if( d_occParamsWriterJson != null && !d_cancel.get()){
					d_occParamsWriterJson.consolidate();
				}
				if (d_sdAccumWriterJson != null) {
					d_sdAccumWriterJson.update(true);
					d_sdAccumWriterJson.writeFrame(t());
				}
				if (d_sdTransWriterJson != null) {
					d_sdTransWriterJson.writeFrame(t());
				}
				if (d_sdTransWriterJson != null && !d_cancel.get()) {
					d_sdTransWriterJson.consolidate();
				}
				if (d_combinedOutputWriterJson != null) {
					d_combinedOutputWriterJson.consolidate();
				}
			}

			try {
				SummaryWriter.printSummary(d_kb,d_ticks);
			} catch (FileNotFoundException e) {
				fileWriteErrors.add(e);
			}
			try {
				SummaryWriter.logSummary(LOGGER,d_kb,d_ticks);
			} catch (FileNotFoundException e) {
				fileWriteErrors.add(e);
			}
			try {
				SummaryWriter.printSummaryJson(d_kb, d_ticks);
			} catch (FileNotFoundException e) {
				fileWriteErrors.add(e);
			}
			// try-with-resources closes the cumulative CSV even when writing fails.
			try (CSVWriter writerOccDataCumulative = OccDataCumulativeWriter.open(d_param)) {
				OccDataCumulativeWriter.write(writerOccDataCumulative, d_kb, d_kb.getOccStats());
			} catch (FileNotFoundException e) {
				fileWriteErrors.add(e);
			}

			d_ticks.end("WRITE OUTPUT");
			d_ticks.end("SIMULATION");

			// Performance output is written only when the INCLUDE_POUT preference is on.
			if ((boolean) SystemProps.get(InfernoPrefs.INCLUDE_POUT)) {
				try (PrintStream stream = Output.openTxtStream(d_param.out_performance)) {
					printPerformance(stream);
				} catch (FileNotFoundException e) {
					fileWriteErrors.add(e);
				}
			}
			// This isStuck call also updates the checker, so a run that is not stuck at the end
			// leaves no stuck report.
			if (!metaUpdator.stuckChecker.isStuck(this)) {
				StuckWriter.deleteStuck(d_kb);
			}

			if (!fileWriteErrors.isEmpty()) {
				// The output stream is flushed before the errors are logged and thrown.
				d_param.out.flush();
				for (int i = 0; i < fileWriteErrors.size() - 1; i++) {
					Exception e = fileWriteErrors.get(i);
					LOGGER.log(Level.SEVERE, e.toString(), e);
				}
				throw fileWriteErrors.get(fileWriteErrors.size() - 1);
			}
		} catch (CanceledException e ) {
			throw e;
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE,e.toString(),e);
		} finally {
			for (Closeable stream : ioToCleanUp) {
				Output.close(stream);
			}
			ioToCleanUp.clear();
			d_kb.cleanup();
		}
	}

	/**
	 * Split form needed by Object.wait(long, int), whose nanos argument must stay within 0 to
	 * 999999.
	 */
	private static class WaitTime {
		public final long millis;
		public final int nanos;

		public WaitTime(long millis,int nanos) {
			this.millis = millis;
			this.nanos = nanos;
		}
	}

	/**
	 * Converts seconds to whole milliseconds plus leftover nanoseconds: 0.0025 s gives 2500000 ns,
	 * which is 2 ms and 500000 ns. Any amount below 1 ms is returned as nanoseconds alone.
	 */
	private WaitTime split(double time) {
		long nanos = (long)(time * 1e9);
		if (nanos > 999999L) {
			long millis = nanos / 1000000L;
			nanos = nanos - (millis * 1000000L);
			return new WaitTime(millis,(int)nanos);
		} else {
			return new WaitTime(0,(int)nanos);
		}
	}

	/** prints performance data */
	private void printPerformance(PrintStream stream) {
		d_ticks.printSummary(stream,"SIMULATION");
	}

	/**
	 * getAndSet consumes the request, so each flag setting writes at most one snapshot. A failed
	 * write is reported and logged but does not stop the run.
	 */
	private void checkSnapshot() {
		if (!d_writeSnapshot.getAndSet(false)) {
			return;
		}
		if (d_snapshotWriter == null) {
			return;
		}

		KB kb = d_kb;
		Param param = kb.getParams();
		String filename = d_snapshotWriter.getFilename();
		param.out.printf("Writing snapshot, %s...%n",new File(filename).getName());
		try {
			d_snapshotWriter.write(this);
			param.out.println("Snapshot written.");
		} catch (IOException e) {
			param.err.println(String.format("Error writing snapshot: %s->%s%n",e,e.getLocalizedMessage()));
			LOGGER.log(Level.SEVERE,e.toString(),e);
		}
	}

	/**
	 * Carries state across metadata posts: the running wall time total, which the loop adds to
	 * after each step, and the stuck checker that keeps progress history between calls.
	 */
	private static class MetaUpdator {


		/**
		 * A one-element array holding the accumulated wall time of setup and finished steps.
		 */
		private final double[] totTime = {0.0};

		private final StuckChecker stuckChecker = new StuckChecker();

		public void post(Engine engine) {
			post(engine,0);
		}

		public void post(Engine engine,double partialWallTime) {
			engine.postMessage(mkMetaMap(engine,partialWallTime));
		}

		/**
		 * Each value is read through safeSet or its own try block, so a failing getter leaves out
		 * only that key. The state is FINISHED before PAUSED before RUNNING.
		 */
		public IPropertySet mkMetaMap(Engine engine,double partialWallTime) {
			IPropertySet meta = new PropertySet();
			//each value is set independently so one failure does not prevent posting the rest

			safeSet(meta,META_STATE,() ->engine.isFinished() ? State.FINISHED : engine.isPaused() ? State.PAUSED : State.RUNNING); //TODO: more states?
			meta.set(META_TIME_TS,engine.d_ts);
			safeSet(meta,META_TIME_SIM,() -> engine.t());
			meta.set(META_TIME_WALL,totTime[0] + partialWallTime);

			safeSet(meta,META_TIME_DT,() -> engine.d_dt.doubleValue());

			safeSet(meta,META_OCCS_REM,() -> engine.d_kb.getActiveAgents().size());
			safeSet(meta,META_OCCS_TOTAL,() -> engine.d_kb.getAllAgentsEver().size());
			try {
				double[] DTGs = getAllDTGs(engine.d_occAgents);
				meta.set(META_DTG_MIN,DTGs[0]);
				meta.set(META_DTG_MAX,DTGs[1]);
				meta.set(META_DTG_AVG,DTGs[2]);
			} catch (Throwable t) {
				LOGGER.log(Level.SEVERE,t.toString(),t);
			}

			safeSet(meta,META_STUCK_STATUS,() -> stuckChecker.isStuck(engine));
			return meta;
		}

		/**
		 * Logs any Throwable from the getter and leaves the key unset.
		 */
		private static <T> void safeSet(IPropertySet meta, IPropertySet.Prop<T> prop, Supplier<T> getter) {
			try {
				meta.set(prop,getter.get());
			} catch (Throwable t) {
				LOGGER.log(Level.SEVERE,t.toString(),t);
			}
		}

		public void addWallTime(double time) {
			totTime[0] += time;
		}

		/**
		 * Returns {min, max, avg} of remaining distance over agents with a path follower, and {0,
		 * 0, 0} when the list is empty or no agent has one. Example: distances 4 and 8 give {4, 8,
		 * 6}.
		 */
		private static double[] getAllDTGs(List<OccAgent> oas) {
			if (oas.isEmpty()) {
				return new double[] {0,0,0};
			}
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;
			double avg = 0;
			int count = 0;

			for (OccAgent oa : oas) {
				if (oa.getPathFollow() == null) {
					continue;
				}
				count++;
				double d = oa.getRemainingDistance();
				if (!Double.isFinite(d)) {
					continue;
				}
				min = Math.min(d,min);
				max = Math.max(d,max);
				avg += d;
			}
			if (count == 0) {
				return new double[] {0,0,0};
			}

			avg /= count;
			return new double[] {min,max,avg};
		}


	}

	@Override
	public synchronized void addObserver(Observer o) {
		super.addObserver(o);
	}

	/**
	 * Decides stuck status by comparing per-agent and per-source progress notes taken more than
	 * T_STUCK_CHECK simulation seconds apart; between checks it returns the last verdict.
	 */
	private static class StuckChecker {
		private static final double T_STUCK_CHECK = 10.0;

		private Map<Object,IProgressNote> d_progress = null;     //lazy init
		private double d_lastCheckTime = Double.NaN;
		private boolean d_stuck = false;

		/**
		 * The first call only records a baseline, so the earliest stuck verdict comes after more
		 * than 10 simulation seconds; later calls replace the baseline each time a check runs.
		 */
		private void update(Engine engine) {
			if (d_progress == null) {
				d_progress = getCurrentProgress(engine.getKB());
			}

			double simTime = engine.t();
			if (Double.isNaN(d_lastCheckTime)) {
				d_lastCheckTime = simTime;
			}
			if (simTime - d_lastCheckTime > T_STUCK_CHECK) {
				Map<Object,IProgressNote> currProgress = getCurrentProgress(engine.getKB());
				d_stuck = checkStuck(engine,simTime,currProgress);
				d_lastCheckTime = simTime;
				d_progress = currProgress;
			}
		}

		private Map<Object,IProgressNote> getCurrentProgress(KB kb) {
			// Keyed by identity, so agents and sources that compare equal are still tracked
			// separately.
			Map<Object,IProgressNote> currProgress = new IdentityHashMap<>();
			for (OccAgent occ : kb.getActiveAgents()) {
				currProgress.put(occ,occ.getProgress(kb));
			}
			for (OccSource source : kb.getActiveOccSources()) {
				currProgress.put(source,source.getProgress(kb));
			}
			return currProgress;
		}

		private boolean checkStuck(Engine engine,double simTime,Map<Object,IProgressNote> currProgress) {
			// A change in the number of active agents or sources counts as progress, and so does
			// having nothing active.
			if (currProgress.size() == 0 || d_progress.size() != currProgress.size()) {
				return false;
			}

			boolean makingProgress = true;
			Set<Object> allSources = new HashSet<>(currProgress.keySet());
			allSources.addAll(d_progress.keySet());
			// Any entry that is new or still making progress ends the check as not stuck; entries
			// that have disappeared are ignored. Only when every remaining entry shows no progress
			// is the model stuck.
			for (Object src : allSources) {
				IProgressNote oldProgress = d_progress.get(src);
				IProgressNote newProgress = currProgress.get(src);
				if (oldProgress == null) {
					return false;
				} else if (newProgress == null) {
					//ignore
				} else if (newProgress.isMakingProgress(engine.getKB(),src,oldProgress)) {
					return false;
				} else {
					makingProgress = false;
				}
			}

			return !makingProgress;
		}

		/**
		 * Every call may run a check, so calls from the loop's metadata posts and from the end of
		 * the run share one history.
		 */
		public boolean isStuck(Engine engine) {
			update(engine);
			return d_stuck;
		}
	}

	/**
	 * Gathers every renderable object on the engine thread, then renders on the event dispatch
	 * thread with invokeAndWait, so the engine waits until the frame is drawn. The render step
	 * rechecks d_glView under the engine lock because the window may close meanwhile.
	 */
	private void updateVis() {
		d_ticks.begin("RENDERER");
		if (d_param.show_vis) {
			List<Object> allRender = new ArrayList<>();
			allRender.addAll(Arrays.asList(d_kb.getMesh().getVerts()));
			allRender.addAll(Arrays.asList(d_kb.getMesh().getEdges()));
			allRender.addAll(Arrays.asList(d_kb.getMesh().getTris()));
			allRender.addAll(d_kb.getAllAttractors(attr -> attr.type.isPlaced));
			allRender.addAll(d_kb.getAllOccTargets());
			allRender.addAll(d_kb.getNodes());
			allRender.addAll(d_kb.getOccSources());
			allRender.addAll(d_occAgents);

			for (ANode node : d_kb.getNodes()) {
				IDensityField df = node.getDensityField();
				allRender.add(df);
			}
			try {
				Consumer<GLWindow> render = (glView) -> {
					synchronized (this) { //FIXME: Move synchronization to GLWindow?
						if (d_glView != null) { // window may have been closed
							d_glView.render(allRender);
						}
					}
				};
				//render on the event dispatch thread
				if (!EventQueue.isDispatchThread()) {
					EventQueue.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							render.accept(d_glView);
						}
					});
				} else {
					render.accept(d_glView);
				}
			} catch (InvocationTargetException e1) {
				LOGGER.log(Level.SEVERE,e1.toString(),e1);
			} catch (InterruptedException e2) {
				LOGGER.log(Level.SEVERE,e2.toString(),e2);
			}
		}
		d_ticks.end("RENDERER");
	}

}
