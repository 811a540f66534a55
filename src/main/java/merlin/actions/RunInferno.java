/*
 * Validates an egress model, builds a simulation engine from it and runs that engine while a run
 * dialog shows progress and log output. The menu action attaches the dialog's log handler to the
 * root logger and calls prepareEngine. That method chains quick checks, saving, an overwrite
 * prompt, a full validation, simulation data creation, input file writing and engine construction.
 * Any of these steps can cancel. The full validation runs five checks in a fixed order; the
 * destination check runs reachability tests on a thread pool and reuses one test for each repeated
 * (component, destination) pair. Problems are shown in a warning dialog that blocks on a secondary
 * event loop. During the run, an observer copies engine metadata into the dialog, and a listener
 * turns the dialog's buttons into engine calls.
 */
package merlin.actions;

import static merlin.Intl.intl;

import inferno.sim.Engine;
import inferno.sim.Param;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.OccSourceObj;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.IDestination;
import merlin.data.egress.scripting.IDestinationAction;
import merlin.data.egress.scripting.IUnreachable;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.gui.RunSimDlg;
import merlin.mv.ModelView;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.SmvParseUtil;
import thunderheadeng.util.SplitProgress;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * A menu operation; the two shared hook instances differ only in the debug flag, which
 * prepareEngine passes on to mkInfernoParam.
 */
public class RunInferno extends AMerlinOp {
	public static final Icon ICON = UIHook.loadIcon("merlin/icons/run16.png");
	public static final UIHook UI_HOOK_RUN = new UIHook(new RunInferno(false), intl("&Run Simulation...,-,Run Simulation"), ICON);
	/**
	 * The debug variant is registered without an icon.
	 */
	public static final UIHook UI_HOOK_DEBUG = new UIHook(new RunInferno(true), intl("&Debug Simulation...,-,Debug Simulation"), null);
	private static final Logger LOGGER = Logger.getLogger(RunInferno.class.getName());
	/**
	 * Incremented on entry to the static run method and decremented in its finally block, so it
	 * counts threads currently inside that method, including ones ending with an exception.
	 */
	public static AtomicInteger COUNT = new AtomicInteger(0);//number of running infernos
	/**
	 * When true, the dialog is hidden after a normal finish; it is not hidden when
	 * waitUntilFinished throws.
	 */
	public static boolean d_closeOnFinish = false;
	
	private final boolean d_debug;

	public RunInferno(boolean debug) {
		d_debug = debug;
	}
	
	/**
	 * Runs on the calling thread until the engine exists, then hands the run to a new thread so
	 * this call returns without waiting for the simulation.
	 */
	@Override
	public void run(final MerlinApp app, final MerlinData md) {
		// The dialog's log handler is attached to the root logger before any checks, so every INFO
		// message logged during preparation and the run appears in the dialog; it is removed by
		// the worker thread, or here if preparation returns early.
		final JFrame parentFrame = app.getActiveFrame();
		// The dialog is created before any checks so that prepareEngine can make it visible
		// through showDlg once the early checks pass; if the user cancels before that point it is
		// never shown.
		final RunSimDlg dlg = new RunSimDlg(parentFrame);

		// The matching endWaitCursor is in the finally block below, so the cursor is restored on
		// success, on a null result and on cancellation.
		dlg.beginWaitCursor();

		// Passed to prepareEngine as preCheckCompleted, which calls it after the overwrite prompt
		// and before the full validation.
		Runnable showDlg = new Runnable() {
			@Override
			public void run() {
				dlg.doModeless();
			}
		};

		final Handler dlgHandler = dlg.createLogHandler();
		dlgHandler.setLevel(Level.INFO);
		Logger.getLogger("").addHandler(dlgHandler);

		final InfernoData inferno;
		try {
			inferno = prepareEngine(app, md, showDlg, d_debug);
			// A null result means prepareEngine already showed an error to the user, so nothing
			// else is reported here.
			if (inferno == null) {
				Logger.getLogger("").removeHandler(dlgHandler);
				return; // there was an error, do nothing.
			}
			dlg.setTitleFromPath(inferno.filename);
		} catch (CancelledException e) {
			Logger.getLogger("").removeHandler(dlgHandler);
			dlg.setVisible(false);
			return;
		} finally {
			dlg.endWaitCursor();
		}

		// run inferno on another thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					RunInferno.run(dlg, app.getPrefs(), inferno.filename, inferno.dir, inferno.engine);
				} finally {
					// remove the handler.
					Logger.getLogger("").removeHandler(dlgHandler);
				}
			}
		}).start();
	}
	
	/**
	 * Reports the faces of the room that lie inside the box. The room model is cloned so the
	 * room's own geometry is not changed, and the box's faces are added to the clone tagged with
	 * the boxid group. The method walks every edge of that group, visits each adjacent face once,
	 * and keeps faces whose groups pass gtest and whose interior point lies in the bounds within
	 * 1e-6. If any box face cannot be added, nothing is reported. CancellationException is
	 * rethrown so a consumer can stop the search early; other failures are printed and end the
	 * search.
	 */
	private static void getRoomFaces(AABox bounds, IEgressOccupiable room, Consumer<Face> result) {
		// A one-element array so the lambdas can read it; it is the group id given to the added
		// box faces, which lets gtest tell them apart from room geometry.
		final int[] boxid = {10463731};
		final IntPredicate gtest = g -> g != boxid[0];
		try {
			// restrict this search to faces inside the box
			final Model model = room.getModel().clone();
			boolean allAdded = true;
			for (Point3d[] face : bounds.getFaces()) {
				Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(face), true);
				if (plane == null || !model.addPolygonFace(plane, new Point3d[][] {
					face
				}, boxid, Collections.nCopies(4, boxid), Collections.emptyList())) {
					// couldn't add a face to the model
					allAdded = false;
					break;
				}
			}
			if (!allAdded) {
				return; // no faces
			}
			
			// find all of the edges associated with this group,
			// then trace out the faces and check if they are inside the box
			final Set<Face> closedFaces = new IdentityHashSet<>();
			for (Edge edge : model.getEdges(boxid[0])) {
				for (Face eface : edge.faces) {
					// at least put in a check to prevent re-examining faces
					if (!closedFaces.add(eface)) {
						continue; // face was already visited
					}
					if (NmtUtil.testGroups(eface.groups, gtest)) {
						Point3d tp = model.findPointInFace(eface);
						if (tp != null && bounds.contains(tp, 1.0e-6)) {
							result.accept(eface);
						}
					}
				}
			}
		} catch (CancellationException e) {
			throw e;
		} catch (Throwable t) {
			t.printStackTrace(); // TODO: boundary bug may occur here, set a message box
			return;
		}
	}
	
	/**
	 * Like getRoomFaces, but it reports edges of the box group that pass gtest and applies no
	 * containment test. Used for boxes without area, where only crossing lines can be checked.
	 */
	private static void getRoomLineSegs(AABox bounds, IEgressOccupiable room, Consumer<Edge> result) {
		final int[] boxid = {10463731};
		try {
			final Model model = room.getModel().clone();
			// for some reason, addPolygonFace uses faces, but we want edges, so just add face for 4 wall segments
			boolean anyAdded = false;
			for (Point3d[] face : bounds.getFaces()) {
				Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(face), true);
				anyAdded |= plane != null && model.addPolygonFace(plane, new Point3d[][] {
					face
				}, boxid, Collections.nCopies(4, boxid), Collections.emptyList());
			}
			if (!anyAdded) {
				return;//no faces
			}
			
			final IntPredicate gtest = g -> g != boxid[0];
			for (Edge edge : model.getEdges(boxid[0])) {
				if (NmtUtil.testGroups(edge.groups, gtest)) {
					result.accept(edge);
				}
			}
		} catch (CancellationException e) {
			throw e;
		} catch (Throwable t) {
			t.printStackTrace(); // TODO: boundary bugs may occur here, provide gui
			return;
		}
	}
	
	/** True if the bounding box has an area (i.e. has both width and depth) above a threshold. */
	private static boolean isArea(AABox box) {
		// Example: a box 2 wide and 0 deep has no area, so validateDestinations uses the edge test
		// for it instead of the face test.
		return !theUtil.eq0(box.getWidth(), 1.0e-6) && !theUtil.eq0(box.getDepth(), 1.0e-6);
	}
	
	/** Returns whether a bounding box partially contains a room */
	private static boolean testAABoxPartiallyContainsRoom(AABox bounds, IEgressOccupiable room) {
		// A one-element array lets the lambda set the result. The first matching face throws
		// CancellationException, which getRoomFaces rethrows, so the search stops at the first hit
		// and the exception is caught here.
		boolean[] result = {false};
		try {
			getRoomFaces(bounds, room, f -> {
				result[0] = true;
				throw new CancellationException();
			});
		} catch (CancellationException e) {
			// succeeded
		}
		return result[0];
	}
	
	/** Returns whether a bounding box intersects a room */
	private static boolean testAABoxIntersectsRoom(AABox bounds, IEgressOccupiable room) {
		// Same early-exit pattern as the face test, applied to the first edge reported by
		// getRoomLineSegs.
		boolean[] result = {false};
		try {
			getRoomLineSegs(bounds, room, e-> {
				result[0] = true;
				throw new CancellationException();
			});
		} catch (CancellationException e) {
			// succeeded
		}
		return result[0];
	}
	
	/**
	 * Only reports anything when the model has no enabled exits. In that case every behavior of an
	 * individual occupant or occupant source is searched for a GotoExits node that targets any
	 * exit, and each such behavior yields one CRITICAL error that points at that node.
	 */
	private static void validateExits(MerlinData md, Consumer<SimError> addError, ITaskProgress progress) {
		final Collection<IEgressConnector> exits = theUtil.filter(md.getAllExits(),
				d -> !(d instanceof AEgressComp) || ((AEgressComp) d).isEnabled());
		progress.setMessage(intl("Validating exits"));
		if (exits.isEmpty()) {
			// no exits, creating validator
			final Set<Behavior> closedBehaviors = new IdentityHashSet<>();
			Function<Behavior, SimError> getBehaviorError = behavior -> {
				// A behavior shared by many occupants is checked once; later lookups return null,
				// which the consumer given by validate drops.
				if (closedBehaviors.add(behavior)) {
					// not visited yet, check it
					Optional<GotoExits> badExit = behavior.deepFlatten(GotoExits.class).stream()
							.filter(GotoExits::isGotoAny).findFirst();
					if (badExit.isPresent()) {
						return new SimError(SimError.Level.CRITICAL, intl("Simulation requires at least one exit door."),
								intl("Create at least one exit door."), badExit.get());
					}
				}
				return null;
			};
			
			// Individual Occupants
			for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
				progress.check();
				final Behavior behavior = agent.getBehavior();
				SimError error = getBehaviorError.apply(behavior);
				addError.accept(error);
			}
			
			// OccSources
			for (OccSourceObj os : md.occSources.flatten(OccSourceObj.class)) {
				progress.check();
				final List<Behavior> behaviors = os.get(OccSourceObj.PROP_BEHAVIOR_DIST).getUnique(ArrayList.class);
				for (Behavior behavior : behaviors) {
					progress.check();
					SimError error = getBehaviorError.apply(behavior);
					addError.accept(error);
				}
			}
		}
	}
	
	/**
	 * Only runs when forced separation is on. It collects every occupant whose profile has a
	 * social distancing filter mode other than NONE. The cause is the occupant itself when the
	 * setting is defined locally, and otherwise the parent profile. All causes go into one
	 * MODERATE error.
	 */
	private static void validateSocialDistance(MerlinData md, Consumer<SimError> addError, Param p, ITaskProgress progress) {
		if (p.force_separation) {
			progress.setMessage(intl("Validating social distance"));
			// Identity set with insertion order, so a parent profile shared by many occupants is
			// listed once, in the order it was first met.
			final Set<IMerlinObj> badObjs = new LinkedIdentityHashSet<>();
			for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
				progress.check();
			
				final OccProfile occProfile = agent.getProfile();
				if (occProfile.getProperty(OccProfile.PROP_SOCIAL_DIST_FILTER).mode != ObjsFilter.Mode.NONE) {
					// social distancing enabled
					if (occProfile.isDefinedLocally(OccProfile.PROP_SOCIAL_DIST_FILTER)) {
						// the agent overrides social distancing
						badObjs.add(agent);
					} else {
						// warn against the full profile
						badObjs.add(occProfile.getProfParent());
					}
				}
			}
			
			if (!badObjs.isEmpty()) {
				addError.accept(new SimError(SimError.Level.MODERATE,
						intl("Both Forced Separation and Social Distancing are enabled."),
						intl("Disable Forced Separation in the Simulation Parameters, or disable Social Distancing on affected Occupants."),
						badObjs));
			}
		}
	}
	
	/** Checks that queues are specified and validates each selected queue */
	private static void validateQueues(MerlinData md, Consumer<SimError> addError, ITaskProgress progress) throws CancellationException
	{
		// Collects GotoQueue nodes from the behaviors of enabled occupants and occupant sources.
		// Each node must select at least one queue, and every selected queue is then validated at
		// CRITICAL level.
		progress.setMessage(intl("Validating queues"));
		
		// Collect all GotoQueue nodes from agents and OccSources
		final Set<GotoQueue> gotosToCheck = new HashSet<>();
		
		for (EgressAgent occ : MerlinUtil.getEnabledMembers(md, md.agents, EgressAgent.class, true))
		{
			progress.check();
			gotosToCheck.addAll(occ.getBehavior().deepFlatten(GotoQueue.class));
		}
		
		for (OccSourceObj src : MerlinUtil.getEnabledMembers(md, md.occSources, OccSourceObj.class, true))
		{
			progress.check();
			
			for (Behavior behavior : src.getAllBehaviors())
			{
				progress.check();
				gotosToCheck.addAll(behavior.deepFlatten(GotoQueue.class));
			}
		}
		
		for (GotoQueue gotoQ : gotosToCheck)
		{
			progress.check();
			// An empty selection adds the error, and the loop below then has nothing to validate.
			if (gotoQ.getQueues().isEmpty()) { addError.accept(new SimError(SimError.Level.CRITICAL, intl("No queues are selected."), intl("Specify queues to go to."), gotoQ)); }
			
			final Collection<QueueObject> needToTestQueues = gotoQ.getQueues();
			
			for (QueueObject qo : needToTestQueues)
			{
				progress.check();
				qo.validate(md, SimError.Level.CRITICAL, addError);
			}
		}
	}
	
	/**
	 * Checks that destinations can be reached. For each used behavior, the exit components of each
	 * destination must reach the next destination. Each enabled occupant must reach its behavior's
	 * first destination from its room. Each enabled source must reach the first destination of
	 * each of its behaviors, from its component or from the rooms overlapping its geometry. Tests
	 * run on a fixed pool, and a non-null IUnreachable result becomes an error attributed to the
	 * object that requested the test.
	 */
	private static void validateDestinations(MerlinData md, Consumer<SimError> addError, ITaskProgress progress) throws CancellationException
	{
		progress.setMessage(intl("Validating destinations"));

		final Collection<EgressAgent> agents = md.agents.getDeepMembers(EgressAgent.class);

		final ExecutorService runner = Executors.newFixedThreadPool(Engine.getNumProcThreads());
		try
		{
            // computeIfAbsent reuses the Future of an equal key, so identical tests run once; the
            // futures list still holds one entry per requester so each requester gets its own
            // error.
            final Map<Pair<IEgressComp, IDestination>, Future<IUnreachable>> uniqueFutures = new HashMap<>();
			final List<Pair<IMerlinObj, Future<IUnreachable>>> futures = new ArrayList<>();

            // Runs on a pool thread; a null result means reachable, as the collection loop below
            // shows.
            final Function<Pair<IEgressComp, IDestination>, Future<IUnreachable>> newFuture = key -> runner.submit(() -> key.v2.getUnreachable(key.v1));

			final Consumer<Tuple3<IMerlinObj, IEgressComp, IDestination>> submitTest = t -> {
                final Pair<IEgressComp, IDestination> key = new Pair<>(t.v2, t.v3);
				Future<IUnreachable> future = uniqueFutures.computeIfAbsent(key, newFuture);
				futures.add(new Pair<>(t.v1, future));
			};

            // Occupants and sources look up their behavior's ordered destination list here by
            // identity instead of rebuilding it.
            final Map<Behavior, List<Pair<IDestinationAction, IDestination>>> behaviorDestMap = new LinkedIdentityHashMap<>();
            
            // find destinations on all used behaviors
            Set<Behavior> usedBehaviors = Dependencies.getObjReferences(md, Behavior.class, Predicates.alwaysTrue());
            for (Behavior behavior : usedBehaviors) {
            	progress.check();
                final List<Pair<IDestinationAction, IDestination>> dests = new ArrayList<>();
                for (IDestinationAction destAction : behavior.getMembers(IDestinationAction.class)) {
                    dests.add(new Pair<>(destAction, destAction.getDestination()));
                }

                // Stops one short of the end so each destination is paired with the next. Example:
                // destinations A, B, C submit A's exits→B and B's exits→C; a single destination
                // submits no pair test.
                for (int m = 0; m < dests.size() - 1; m++)
				{
					progress.check();
                    final Pair<IDestinationAction, IDestination> dest1 = dests.get(m);
                    Collection<? extends IEgressComp> exitComps;
                    try
                    {
                        // The break ends the pair checks for this behavior only; its destination
                        // list is still stored below.
                        exitComps = dest1.v2.getExitComponents();
                    } catch (Exception e) {
                        //we will get this again later, but if the behavior collecting fails we can not proceed
                        break;
                    }

                    if (exitComps.isEmpty())
					{
                        // No exit components means no way to continue to the next destination, so
                        // the behavior itself is the cause and no fix text is given.
                        addError.accept(new SimError(SimError.Level.CRITICAL, intl("Invalid destination."), "", behavior));
                    }
					else
					{
                        final Pair<IDestinationAction, IDestination> dest2 = dests.get(m + 1);
                        for (IEgressComp exitComp : exitComps)
						{
                            // Errors point at the destination action when it is a model object,
                            // otherwise at the whole behavior.
                            IMerlinObj source = dest1.v1 instanceof IMerlinObj ? (IMerlinObj)dest1.v1 : behavior;
                            submitTest.accept(new Tuple3<>(source, exitComp, dest2.v2));
                        }
                    }
                }

                behaviorDestMap.put(behavior, dests);
            }

            // Individual Occupants
            for (EgressAgent occ : agents)
			{
				progress.check();
				// Disabled occupants get no reachability test.
				if (!occ.isEnabled()) { continue; }
				
				final IEgressOccupiable room = occ.getRoom();
                final List<Pair<IDestinationAction, IDestination>> dests = behaviorDestMap.get(occ.getBehavior());

                // A behavior without destination actions has nothing to reach.
                if (dests.isEmpty()) { continue; }

                final IDestination firstDest = dests.get(0).v2;
                submitTest.accept(new Tuple3<>(occ, room, firstDest));
            }

            // OccSources
            TriConsumer<IMerlinObj, IEgressComp, Collection<Behavior>> addTests = (obj, comp, behaviors) -> {
                for (Behavior behavior : behaviors)
				{
					progress.check();
                    final List<Pair<IDestinationAction, IDestination>> dests = behaviorDestMap.get(behavior);

                    if (dests.isEmpty()) { continue; }

                    final IDestination firstDest = dests.get(0).v2;
                    submitTest.accept(new Tuple3<>(obj, comp, firstDest));
                }
            };

            for (OccSourceObj os : md.occSources.flatten(OccSourceObj.class))
			{
				progress.check();
				if (!os.isEnabled()) { continue; }
				
				// A source with a component is tested from that component; otherwise candidate
				// rooms are found from the source's geometry.
				final IEgressComp comp = os.getComponent();
				final List<Behavior> behaviors = os.get(OccSourceObj.PROP_BEHAVIOR_DIST).getUnique(ArrayList.class);

				if (comp != null)
				{
					addTests.accept(os, comp, behaviors);
				}
				else // if no component assigned, find the rooms that intersect with the bounds of the geometry
				{
                    // Candidate rooms come from the spatial locator using the bounding box with a
                    // 1e-6 tolerance. A room is accepted if it allows occupants and either the box
                    // has area and some room face lies inside it, or the box is flat and one of
                    // its edges crosses the room.
                    final AABox bounds = os.getGeom().getBoundingBox(new AABox());
					// find rooms within the bounds of the geometry
					// we assume that IUnreachable tests will cover the case where we get close enough to
					//   the room, but not in a door that could be reached
					IResult<? super IDisplayableGeomSrc> searchResult = (obj, ctmt) -> {
						progress.check();
						if (!(obj instanceof IEgressOccupiable) || !((IEgressOccupiable) obj).getOccupantsAllowed()) {
							return; // ignore non-occupiables
						}
						
						IEgressOccupiable room = (IEgressOccupiable) obj;
						boolean isArea = isArea(bounds);
						if (isArea && testAABoxPartiallyContainsRoom(bounds, room)
												|| !isArea && testAABoxIntersectsRoom(bounds, room)) {
							addTests.accept(os, room, behaviors);
						}
					};
					md.geomLocation.getLocator().find(new AABoxTest(bounds, 1.0e-6), searchResult, 1);
				}
			}

            // collect the results of the reachability tests
			for (Pair<IMerlinObj, Future<IUnreachable>> entry : futures)
			{
				progress.check();
				try
				{
					IUnreachable result = entry.v2.get();
					if (result != null) { addError.accept(result.getError(entry.v1)); }
				} catch (ExecutionException e) {
					// The cause is rethrown unchecked, which aborts the whole validation.
					throw new RuntimeException(e.getCause()); //this shouldn't fail
				} catch (InterruptedException ignored) {
					continue;
				}
			}

            //add errors from tv entry points
            for (EgressAgent occ : agents) {
				progress.check();
				EntryPoint<EgressAgent> ep = EntryPointFactory.get(occ);
				for (SimError err : ep.tvEntryPoint.getErrors(md, occ)) {
					addError.accept(err);
				}
            }
        }
		finally
		{
			// shutdownNow interrupts tests still running, for example after progress.check throws
			// on cancel; a failure while shutting down is only printed.
			try { runner.shutdownNow(); } catch (Throwable t) { t.printStackTrace(); }
		}
	}
	
	/**
	 * Two CRITICAL rules: every enabled GotoExits behavior may list only enabled exits, and every
	 * enabled occupant's behavior must have a domain.
	 */
	private static void validateBehaviors(MerlinData md, Consumer<SimError> addError, ITaskProgress progress) {
		progress.setMessage(intl("Validating behaviors"));
		
		final Set<IEgressConnector> exits = theUtil.filter(md.getAllExits(),
				d -> !(d instanceof AEgressComp) || ((AEgressComp) d).isEnabled());
		
		// validate all behaviors
		for (GotoExits b : MerlinUtil.getEnabledMembers(md, md.behaviors.flatten(), GotoExits.class)) {
			progress.check();
			// just check that all the exits are in the exits list.
			if (!exits.containsAll(b.get(GotoExits.PROP_EXITS))) {
				addError.accept(new SimError(SimError.Level.CRITICAL, intl("Invalid behavior detected in the model."),
						intl("Check behavior's exits"), b));
			}
		}

		// validate all of the agent's behaviors
		for (EgressAgent agent : MerlinUtil.getEnabledMembers(md, md.agents.flatten(), EgressAgent.class)) {
			progress.check();
			Behavior behavior = agent.getBehavior();
			if (behavior.getDomain() == null) {
				addError.accept(new SimError(SimError.Level.CRITICAL, intl("Invalid behavior detected in the model."),
						intl("Reassign agent's behavior."), agent));
			}
		}
	}
	
	/**
	 * Runs the five validators in a fixed order, each given one fifth of the split progress. The
	 * addError consumer drops nulls so validators can pass results straight through. A
	 * CancellationException from any progress check stops the remaining validators and propagates
	 * after the split progress is closed.
	 */
	private static List<SimError> validate(MerlinData md, Param p, TaskProgress progress)
			throws CancellationException
	{
		final List<SimError> errors = new ArrayList<>();
		final Consumer<SimError> addError = e -> {
			if (e != null) {
				errors.add(e);
			}
		};

		try (SplitProgress sprog = progress.split(5))
		{
			sprog.setParentMessage((curr, max) -> {
				return intl("Validating model");
			});

			// require at least one exit
			progress.check();
			validateExits(md, addError, sprog);
			sprog.incrementParent();

			validateSocialDistance(md, addError, p, sprog);
			sprog.incrementParent();

			// require all components in a destination list to be linked
			validateDestinations(md, addError, sprog);
			sprog.incrementParent();

			validateQueues(md, addError, sprog);
			sprog.incrementParent();

			// require all behaviors to be correctly configured
			validateBehaviors(md, addError, sprog);
			sprog.incrementParent();
		}

		return errors;
	}
	
	/** Quick mode only checks EntryPoint-specific problems and SMV file basics.  This method will popup warnings. */
	public static void quickCheckForErrors(MerlinApp app, MerlinData md) throws CancelledException {
		// perform model error checking
		Collection<? extends SimError> errors = EntryPointFactory.get(md).tvEntryPoint.getErrors(md, md);
		// Levels below MODERATE still trigger the warning prompt because maxLevel starts at
		// MODERATE; only a CRITICAL error blocks outright. Example: errors at MODERATE and
		// CRITICAL give CRITICAL, an error box and cancellation.
		if (!errors.isEmpty()) {
			SimError.Level maxLevel = SimError.Level.MODERATE;
			for (SimError error : errors) {
				if (error.level.severity > maxLevel.severity) {
					maxLevel = error.level;
				}
			}
			if (maxLevel == SimError.Level.CRITICAL) {
				String msg = intl("The model contains errors.  Expand the tree on the left to identify the errors.");
				JOptionPane.showMessageDialog(app.getActiveFrame(), msg, intl("Model Errors"), JOptionPane.ERROR_MESSAGE);
				throw new CancelledException();
			} else {
				String msg = intl("The model contains warnings.  Expand the tree on the left to identify the warnings.\nWould you like to ignore the warnings and continue?");
				int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, intl("Model Problems"),
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (option != JOptionPane.YES_OPTION) {
					throw new CancelledException();
				}
			}
		}
		
		// check that the SMV file exists
		if (md.simParams.smvDataEnable) {
			File f = MerlinUtil.resolveFile(md.simParams.smvDataFileName).toFile();
			if (!f.exists() || !f.canRead()) {
				if (!retryCheckingForResultsFiles(f, md.filename, md)) { 
					String msg = intl("FDS integration is enabled, but FDS output data not found:\n" + md.simParams.smvDataFileName + "\n\nDisable FDS integration to continue.");
					JOptionPane.showMessageDialog(app.getActiveFrame(), msg, intl("Model Error"), JOptionPane.ERROR_MESSAGE);
					throw new CancelledException();
				}
			} else if (!SmvParseUtil.isSmvValid(f)) {
				String msg = intl("FDS integration is enabled, but FDS results files are missing:\n"
						+ md.simParams.smvDataFileName + "\n\nDisable FDS integration to continue.");
				JOptionPane.showMessageDialog(app.getActiveFrame(), msg, intl("Model Error"), JOptionPane.ERROR_MESSAGE);
				throw new CancelledException();
			}
		}
	}
	
	// look for the results file in a folder next to the model file, named after the model
	private static boolean retryCheckingForResultsFiles(File smvFile, String pthFileName, MerlinData md) {
		// Guesses a folder beside the model file, named after the model with spaces turned into
		// underscores and cut at the first dot. Example: model /proj/My Model.pth and results file
		// case.smv give /proj/My_Model/case.smv. A valid guess rewrites the model's results path
		// so later steps use it.
		File pthFile = new File(pthFileName);
		if (pthFile.getParentFile().exists()) { // just double check...
			
			String smvFolderGuess = pthFile.getName().replace(" ", "_"); // replace spaces
			int ix = smvFolderGuess.indexOf(".");
			// A model file name without a dot gives no folder guess.
			if (ix == -1) {
				return false;
			}
			
			String smvPathGuess = pthFile.getParent() + File.separator + smvFolderGuess.substring(0, ix)
					+ File.separator
					+ smvFile.getName();
			System.out.println("smv path guess: " + smvPathGuess);
			File smvPathGuessFile = new File(smvPathGuess);
			if (SmvParseUtil.isSmvValid(smvPathGuessFile)) {
				// fix the invalid path
				LOGGER.warning(String.format("Original SMV file path invalid, replacing with %s", smvPathGuess));
				md.simParams.smvDataFileName = smvPathGuess;
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	/** Full thorough check */
	public static void thoroughCheckForErrors(Window parent, MerlinApp app, MerlinData md, Param p)
													throws CancelledException
	{
		// Runs validate as a long read task on the model. It returns quietly when nothing is
		// found; otherwise validateErrors decides whether to continue. CancellationException is
		// converted to the checked CancelledException that callers of prepareEngine expect.
		try
		{
			final TaskProgress progress = new TaskProgress();
			final List<SimError> errors = MerlinUtil.execLongReadTaskNoThrow(parent, md, intl("Validating Model"), progress, () -> {
				return validate(md, p, progress);
			});

			if (errors.isEmpty()) { return; }
			validateErrors(app, md, errors);
		} catch (CancellationException e) {
			throw new CancelledException(e);
		}
	}

	/**
	 * Shows the CRITICAL errors if any exist, otherwise the MODERATE ones; errors at other levels
	 * are never listed. The dialog is modeless, and the method waits on a secondary event loop
	 * until the user investigates or closes the dialog. It throws CancelledException unless there
	 * are no critical errors, no investigation was started, and the dialog status is 1.
	 */
	private static void validateErrors(MerlinApp app, MerlinData md, Collection<? extends SimError> errors) throws CancelledException
	{
		if (errors.isEmpty()) { return; }
		final Collection<? extends SimError> criticalErrors = theUtil.filter(errors, e -> e.level == SimError.Level.CRITICAL);
		final Collection<? extends SimError> moderateErrors = theUtil.filter(errors, e -> e.level == SimError.Level.MODERATE);

		final Collection<? extends SimError> showErrors = !criticalErrors.isEmpty() ? criticalErrors : moderateErrors;
		// Column indexes 0, 1 and 2 map to the three column titles that follow.
		final WarningReport<SimError> report = new WarningReport<>(SimError.class, new int[] { 0, 1, 2 },
				new String[] { intl("Message"), intl("How to Fix"), intl("Components") }, 0);
		for (SimError error : showErrors)
		{
			report.addWarning(error);
		}

		// Buttons are addressed by the int flags 1, 2, 8 and 16; 0x10 is the same button that
		// setBtnVisible addresses as 16. With critical errors only Investigate and button 16 are
		// offered, so continuing is impossible.
		final int investigateBtn = 2;
		final WarningDlg<SimError> dlg = new WarningDlg<>(app.getActiveFrame(),
				!criticalErrors.isEmpty() ? intl("Model Errors") : intl("Model Warnings"),
				!criticalErrors.isEmpty() ? intl("The following errors must be fixed before continuing.")
										: intl("The following issues might cause problems with the simulation. What would you like to do?"),
				report,
				!criticalErrors.isEmpty() ? (investigateBtn | 0x10) : (investigateBtn | 1 | 8 | 0x10), 
				!criticalErrors.isEmpty() ? WarningDlg.Severity.ERROR : WarningDlg.Severity.WARNING);

		JButton resetToSelectedBtn = new JButton(intl("Show Selected Objects"));
		resetToSelectedBtn.setToolTipText(intl("Reset the view to the objects that may have caused the problems."));
		// Selection changes run as a MerlinOp under the write lock with an undo entry that
		// restores the previous selection, so the change can be undone.
		final Consumer<List<IMerlinObj>> selectObjs = objs -> {
			MerlinOp selOp = new AMerlinOp() {
				@Override
				public void run(MerlinApp app, MerlinData md) {
					try (MerlinData.WriteLock lock = md.lockWrite()) {
						Undo.begin(intl("Select Warning objects"));
						Undo.insertUndoEntry_restoreSelection(md);
						md.selection.set(objs);
						Undo.end(md);
					}
				}
			};
			UIHook.run(resetToSelectedBtn, "Select Warning Objects", selOp, 0);
		};
		resetToSelectedBtn.addActionListener(e -> {
			List<SimError> warnings = dlg.getSelectedWarnings();
			if (warnings.isEmpty())
			{
					JOptionPane.showMessageDialog(dlg, intl("Select at least one row first."),
									intl("Select a Row"), JOptionPane.WARNING_MESSAGE);
					return;
			}
			List<IMerlinObj> objs = warnings.stream().flatMap(se -> se.causeObjs.stream()).collect(Collectors.toList());
			if (objs.isEmpty())
			{
				JOptionPane.showMessageDialog(dlg, intl("There are no objects associated with the selected rows."),
						intl("No Objects"), JOptionPane.WARNING_MESSAGE);
				return;
			}

			selectObjs.accept(objs);

			// reset the view to the selection
			ModelView mv = app.getModelView();
			mv.getResetViewToSelOp().run(UIHook.getComponent(e));
		});
		dlg.getActionPanel().add(resetToSelectedBtn, 0);
		// Hidden until the user chooses Investigate.
		resetToSelectedBtn.setVisible(false);

		BiConsumer<Integer, String> changeBtnText = (i, text) -> {
			JButton btn = dlg.getButton(i);
			if (btn == null) {
				return;
			}
			btn.setPreferredSize(null);// needed for size to work correctly
			btn.setText(text);
		};
		BiConsumer<Integer, Boolean> setBtnVisible = (i, vis) -> {
			JButton btn = dlg.getButton(i);
			if (btn != null) {
				btn.setVisible(vis);
			}
		};

		// Button 16 stays hidden until investigation starts.
		setBtnVisible.accept(16, false);
		if (criticalErrors.isEmpty())
		{
			dlg.getButton(1).setText(intl("Ignore"));
			dlg.getButton(1)
					.setToolTipText(intl("Ignore the errors and continue with the simulation."));
			dlg.getButton(8).setToolTipText(intl("Cancel the simulation."));
		}
		changeBtnText.accept(investigateBtn, intl("Investigate"));
		dlg.getButton(investigateBtn).setToolTipText(intl("Cancel the simulation and investigate errors."));

		// if the model is changed, then update the warnings table and remove any rows that no longer apply
		IEventObserver cancelObserver = events -> {
			IEventRecord<IMerlinObj> oevts = events.getEvents(IMerlinObj.class);
			if (oevts.hasRemovedObjs())
			{
				Set<IMerlinObj> removed = oevts.getRemovedObjs();
				dlg.removeIf(err -> {
					return err.causeObjs.stream().anyMatch(removed::contains);
				});
			}
		};
		md.getEvents().addObserver(cancelObserver);

		EventQueue eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
		// Waiting on a secondary loop keeps events dispatching while this method blocks, so the
		// modeless dialog and the model view stay usable.
		SecondaryLoop waitLoop = eq.createSecondaryLoop();
		boolean[] investigating = { false };
		// Without critical errors, investigating gives up a run that could proceed, so it asks
		// first. After that the buttons switch to investigation mode and the loop is released, but
		// the dialog stays open.
		dlg.getButton(investigateBtn).addActionListener(e -> {
			if (criticalErrors.isEmpty())
			{
				int opt = JOptionPane.showConfirmDialog(dlg, intl("Are you sure you want to cancel the simulation and investigate errors?"),
					intl("Cancel Simulation?"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

				if (opt != JOptionPane.YES_OPTION) { return; }
			}

			resetToSelectedBtn.setVisible(true);
			setBtnVisible.accept(16, true);
			setBtnVisible.accept(investigateBtn, false);
			setBtnVisible.accept(8, false);
			setBtnVisible.accept(1, false);

			dlg.setMessage(intl("Investigate the following errors:"));
			dlg.getTable().getSelectionModel().addListSelectionListener(le -> {
				// Intermediate events during a drag are skipped so each finished selection change
				// selects the cause objects once.
				if (le.getValueIsAdjusting()) { return; }
				List<IMerlinObj> objs = dlg.getSelectedWarnings().stream().flatMap(se -> se.causeObjs.stream())
						.collect(Collectors.toList());
				if (objs.isEmpty()) { return; }
				selectObjs.accept(objs);
			});

			investigating[0] = true;// investigating always cancels the simulation
			waitLoop.exit();
		});

		dlg.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e)
			{
				md.getEvents().removeObserver(cancelObserver);
				// Closing the window by any button or by the frame releases the wait and removes
				// the model observer.
				waitLoop.exit();
			}
		});

		// show the dialogue non-modal, wait on a secondary loop, then check the result
		dlg.doModeless();
		waitLoop.enter();
		int status = dlg.getStatus();
		if (investigating[0] || status != 1 || !criticalErrors.isEmpty())
		{
			throw new CancelledException();
		}
	}
	
	/**
	 * Order matters: the quick checks and save come first, then the overwrite prompt, then the
	 * call that shows the dialog, the full validation, building the simulation data, writing the
	 * input and creating the engine. Each step throws CancelledException if the user declines.
	 * Returns null only when writing the input or engine creation fails after an error was shown.
	 */
	public static InfernoData prepareEngine(MerlinApp app, MerlinData md, Runnable preCheckCompleted, boolean debug) throws CancelledException
	{
		// profileBegin logs at INFO and restarts the timer; profileEnd logs the elapsed seconds,
		// for example "Done (1.25 s)". These messages reach the run dialog through the root logger
		// handler.
		final theTimer timer = new theTimer();
		final Consumer<String> profileBegin = (message) -> { LOGGER.info(message); timer.reset(); } ;
		final Runnable profileEnd = () -> { LOGGER.info(String.format("Done (%.2f s)", timer.curr())); timer.reset(); };
		
		// perform model error checking - this is not a full check
		profileBegin.accept(intl("Checking errors..."));
		quickCheckForErrors(app, md);
		profileEnd.run();
		
		// may not have been saved yet
		String filename = md.filename;
		// An unsaved model must be saved first because the output folder and file root are derived
		// from its path.
		if (filename == null) {
			profileBegin.accept(intl("Saving model..."));
			if (!Save.saveToFile(app, md, false)) {
				throw new CancelledException();
			}
			profileEnd.run();
			filename = md.filename;
		}

		// check the output directory for existing output files
		String rootFn = InfernoUtil.rootFn(md.filename);
		File dir = new File(md.filename).getParentFile();
		Param p = InfernoUtil.mkInfernoParam(app, md, dir, rootFn, debug);
		List<File> efiles = getExistingFiles(p.getOuputFiles());
		if (!efiles.isEmpty()) {
			String msg = intl("Existing output files will be overwritten.\nWould you like to continue?");
			int option = JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(), msg, intl("Overwrite Files?"),
					JOptionPane.YES_NO_OPTION);
			if (option != JOptionPane.YES_OPTION) {
				throw new CancelledException();
			}
		}


		// tell the run dlg that pre-run checks are complete
		if (preCheckCompleted != null) {
			preCheckCompleted.run();
		}

		// full thorough check
		profileBegin.accept(intl("Validating model..."));
		thoroughCheckForErrors(app.getActiveFrame(), app, md, p);
		profileEnd.run();

		//if there are any non-critical errors from kb creation that are not caught by the error validation functions above then they will be handled here
		InfernoUtil.KBInfo kb;
		try
		{
			final List<SimError> errors = new ArrayList<>();
			final TaskProgress kbProgress = new TaskProgress();
			kb = MerlinUtil.execLongReadTaskNoThrow(app.getActiveFrame(), md, intl("Preparing Simulator"), kbProgress,
					() -> {
						profileBegin.accept(intl("Creating simulation data"));
						InfernoUtil.KBInfo kb2 = InfernoUtil.mkInfernoKB(md, p, errors, kbProgress);
						profileEnd.run();
						return kb2;
					});
			validateErrors(app, md, errors);
		} catch (CancellationException e) {
			throw new CancelledException(e);
		}

		// write the input file
		try {
			TaskProgress progress = new TaskProgress();
			MerlinUtil.execLongReadTask(app.getActiveFrame(), md, intl("Writing Input File"), progress, () -> {
				profileBegin.accept(intl("Creating results files"));
				WriteMesh.writeInputFile(md, dir, rootFn, kb, p, progress);
				profileEnd.run();
				return null;
			});
		} catch (CancellationException e) {
			throw new CancelledException(e);
		} catch (ExecutionException e) {
			// failed while writing input file
			guiUtil.showError(app, intl("File Error"), intl("Could not write input file."), e.getCause());
			return null;
		}

		// set up the engine
		try {
			TaskProgress progress = new TaskProgress();
			Engine simEngine = MerlinUtil.execLongReadTask(app.getActiveFrame(), md, intl("Finalizing simulator"), progress, () -> {
				// Progress is split in half: the knowledge base must be initialised before the
				// engine is built from it.
				try (SplitProgress sprog = progress.split(2)) {
					kb.kb.init(sprog);
					sprog.incrementParent();

					profileBegin.accept("Creating simulation engine...");
					final Engine engine = new Engine(kb.kb, p, null);
					profileEnd.run();
					sprog.incrementParent();

					return engine;
				}
			});
			return new InfernoData(dir, filename, simEngine);
		} catch (CancellationException e) {
			throw new CancelledException(e);
		} catch (ExecutionException e) {
			// The stack trace goes to the parameters' error stream before the error is shown.
			e.printStackTrace(p.err);
			guiUtil.showError(app, intl("File Error"), intl("Could not write results files."), e.getCause());
			return null;
		}
	}

	/**
	 * Keeps only the files that exist now, in the given order; an empty result means nothing would
	 * be overwritten.
	 */
	private static List<File> getExistingFiles(File[] files) {
		List<File> efiles = new ArrayList<>();
		for (File file : files) {
			if (file.exists()) {
				efiles.add(file);
			}
		}
		return efiles;
	}
	
	/**
	 * Runs on the caller's thread until the engine finishes. The Responder holds the engine so
	 * dialog buttons can pause, resume, cancel or stop it, and extra listeners are registered the
	 * same way. Results open automatically only when the dialog asks for them and the run was not
	 * cancelled.
	 */
	public static void run(RunSimDlg dlg, TeciProps prefs, final String filename, File runDir, final Engine engine,
							RunSimDlg.DlgListener... listeners)
	{
		COUNT.incrementAndGet();
		try
		{
			final Responder resp = new Responder();
			resp.filename = filename;
			dlg.addListener(resp);

			for (RunSimDlg.DlgListener list : listeners)
			{
				dlg.addListener(list);
			}

			// State 0 is set before the engine starts; RunSimDlgUpdater sets 1, 2 or 3 afterwards.
			dlg.setState(0);

			resp.inferno = engine;
			dlg.setOccsTotal(engine.getAgentCount());

			engine.addObserver(new RunSimDlgUpdater(dlg));

			dlg.printToLog("running simulation");
			engine.run(prefs);
			try
			{
				engine.waitUntilFinished(100);
				if (dlg.getResultsOnFinish() && !dlg.isCanceled()) { showResults(filename); }
				if (d_closeOnFinish) { dlg.setVisible(false); }
			}
			// an error was reported
			catch (FileNotFoundException e)
			{
				LOGGER.severe(intl("The simulation cannot continue:"));
				logExceptionChain(e);
			}
			catch (ExecutionException e)
			{
				Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
				// Without a CrashCatcher as the default handler the failure is rethrown unchecked;
				// the finally block still decrements COUNT.
				if (!(handler instanceof CrashCatcher))
					throw new RuntimeException(e.getCause());

				logExceptionChain(e);

				String title = String.format(intl("An error occurred during the simulation."));
				((CrashCatcher) handler).report(dlg, title, Thread.currentThread(), e.getCause());
			}
			
			// Cleared so cancel and stop presses after the run has ended do nothing.
			resp.inferno = null;
		}
		finally
		{
			COUNT.decrementAndGet();
		}
	}

	/** Logs an exception and each of its causes at SEVERE level */
	private static void logExceptionChain(Throwable t)
	{
		// Example: an ExecutionException caused by an IOException logs two lines,
		// "[ExecutionException] …" then "[IOException] …"; recursion ends at a null cause.
		if (t != null)
		{
			String message = String.format("[%s] %s", t.getClass().getSimpleName(), t.getMessage());
			LOGGER.severe(message);
			logExceptionChain(t.getCause());
		}
	}
	
	private static void showResults(final String filename) {
		// A separate thread keeps the simulation thread or dialog callback from waiting on the
		// results viewer.
		Thread t = new Thread() {
			@Override
			public void run() {
				Behemoth.run(filename);
			}
		};
		t.start();
	}
	
	/**
	 * Result of prepareEngine: the model's folder, the model file path and the ready engine.
	 */
	public static class InfernoData {
		public final String filename;
		public final File dir;
		public final Engine engine;
		public InfernoData(File dir, String filename, Engine engine) {
			this.dir = dir;
			this.filename = filename;
			this.engine = engine;
		}
	}
	
	/**
	 * Passes every byte to the console stream and echoes complete lines to the dialog log. Each
	 * byte is appended as one char until a newline sends the buffered text without the newline,
	 * and flush sends any partial line. A carriage return before the newline stays in the text.
	 */
	private static class RunDlgEchoStream extends FilterOutputStream {
		public final PrintStream out;
		public final RunSimDlg dlg;
		private StringBuffer d_buffer;
		public RunDlgEchoStream(PrintStream consoleOut, RunSimDlg dlg) {
			super(consoleOut);
			this.out = consoleOut;
			this.dlg = dlg;
			d_buffer = new StringBuffer();
		}

		@Override
		public synchronized void flush() throws IOException {
			super.flush();
			if (0 < d_buffer.length()) {
				dlg.printToLog(d_buffer.toString());
				d_buffer.delete(0, d_buffer.length());
			}
		}
		
		@Override
		public synchronized void write(int b) throws IOException {
			super.write(b);
			if (b == '\n') {
				dlg.printToLog(d_buffer.toString());
				d_buffer.delete(0, d_buffer.length());
			} else {
				d_buffer.append((char)b);
			}
		}
	}
	
	/**
	 * Called with the engine's metadata property set. It copies simulation time, occupant counts,
	 * distance-to-goal statistics and the stuck flag into the dialog. It maps RUNNING to 1, PAUSED
	 * to 2 and every other state to 3.
	 */
	private static class RunSimDlgUpdater implements Observer {
		private RunSimDlg d_dlg;
		public RunSimDlgUpdater(RunSimDlg dlg) {
			d_dlg = dlg;
		}
		
		@Override
		public void update(Observable o, Object arg) {
			assert o instanceof Engine;
			final IPropertySet meta = (IPropertySet)arg;
			final double t = meta.get(Engine.META_TIME_SIM);
			final int occs = meta.get(Engine.META_OCCS_REM);
			final int occsTotal = meta.get(Engine.META_OCCS_TOTAL);
			final double maxDTG = meta.get(Engine.META_DTG_MAX);
			final double avgDTG = meta.get(Engine.META_DTG_AVG);
			final double minDTG = meta.get(Engine.META_DTG_MIN);
			final boolean stuck = meta.get(Engine.META_STUCK_STATUS);
			final Engine.State state = meta.get(Engine.META_STATE);
			
			d_dlg.setSimTime(t);
			d_dlg.setOccsRem(occs);
			d_dlg.setOccsTotal(occsTotal);
			d_dlg.setDTGMax(maxDTG);
			d_dlg.setDTGAvg(avgDTG);
			d_dlg.setDTGMin(minDTG);
			d_dlg.setStuckStatus(stuck);
			
			int dlgState;
			switch(state) {
			case RUNNING:
				dlgState = 1;
				break;
			case PAUSED:
				dlgState = 2;
				break;
			default:
				dlgState = 3;
			}
			d_dlg.setState(dlgState);
		}
	}
	
	/**
	 * Fields are volatile because the run thread sets them while dialog callbacks read them from
	 * other threads.
	 */
	private static class Responder implements RunSimDlg.DlgListener {
		public volatile String filename = null;
		public volatile Engine inferno = null;
		
		@Override
		public void actionCancel(RunSimDlg dlg) {
			// Nothing to cancel before the engine is set or after it finishes.
			if (inferno == null || inferno.isFinished()) {
				return;
			}
			
			inferno.cancel();
		}
		
		@Override
		public void actionOK(RunSimDlg dlg) {
		}
		
		@Override
		public void actionShowVis(RunSimDlg dlg) {
			inferno.showVis();
		}
		
		@Override
		public void actionPause(RunSimDlg dlg) {
			inferno.pause();
		}
		
		@Override
		public void actionResults(RunSimDlg dlg) {
			RunInferno.showResults(filename);
		}
		
		@Override
		public void changeState(RunSimDlg dlg, int newState) {
		}
		
		@Override
		public void actionResume(RunSimDlg dlg) {
			inferno.resume();
		}
		
		@Override
		public void actionLog(RunSimDlg dlg) {
			// Suggests log.txt with a text filter; a null result means the user cancelled the save
			// dialog.
			guiJFXFileChooser chooser = new guiJFXFileChooser("log.txt", null, null, false, false, true,
					new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_TEXT });
			File f = chooser.showSaveDialog();
			if (f == null) {
				return;
			}
			
			// update the last working directory
			if (Application.getApp() != null) {
				Application.getApp().setWorkingDir(f.getPath());
			}
			
			try {
				// Opening the file can throw FileNotFoundException, an IOException caught below,
				// which is only printed.
				PrintStream ps = new PrintStream(f);
				dlg.writeLogText(ps);
				ps.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void actionStop(RunSimDlg dlg) {
			if (inferno == null || inferno.isFinished()) {
				return;
			}
			
			// Marking the dialog cancelled keeps results from opening automatically; the snapshot
			// is scheduled before the cancel request.
			dlg.setCancelled(true);
			inferno.scheduleSnapshot();
			inferno.cancel();
		}
	}

	/**
	 * Carries (requesting object, component to start from, destination) into the submitTest step
	 * of validateDestinations.
	 */
	private static class Tuple3<T1, T2, T3>
	{
		public final T1 v1;
		public final T2 v2;
		public final T3 v3;

		public Tuple3(T1 v1, T2 v2, T3 v3)
		{
			this.v1 = v1;
			this.v2 = v2;
			this.v3 = v3;
		}
	}
}
