/*
 * Builds evacuation components (rooms, stairs and doors) from imported building geometry whose
 * import type marks it as a floor-like surface. run checks that such geometry exists and asks for
 * settings in a dialog. It then runs extract as a long read task. In that task, generateFloor
 * collects near-horizontal faces into a non-manifold Model and cuts away overhead obstructions,
 * removeInvalidRooms closes gaps and drops small regions, generateStairs and generateDoors carve
 * out stair and door components, and what remains is split into named EgressRoom objects with
 * capacities. applyResult then adds everything to MerlinData under write locks bracketed by one
 * Undo.begin/Undo.end pair, with occupant generation run between the two locked blocks. Face and
 * edge group ids link model pieces back to source geometry: per-geometry ids come from
 * ExtractInfo.nextId starting at 100, group 1 marks boundary edges, and Integer.MAX_VALUE marks
 * wall edges left by obstructions.
 */
package merlin.actions.floorextract;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CloseGapsAction;
import merlin.actions.OccGenerator;
import merlin.actions.SelectionObserver;
import merlin.actions.SubtractAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.builders.NewCompUtil;
import merlin.data.IMerlinObj;
import merlin.data.INameGenerator;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.RestorableProperties;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.value.ConstVariant;
import merlin.geom.Geometry;
import merlin.geom.StrutUtil;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AEventRec;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.QuadConsumer;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TieBreaker;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.mtproc.MTListProcessorPool;
import thunderheadeng.util.mtproc.MTProcessor;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

public class GenerateModelFromBIM extends AMerlinOp implements IEventObserver {
	/**
	 * The context hook is built with true, so its enabled state and its input both follow the
	 * current selection.
	 */
	public static UIHook UI_HOOK_CONTEXT =
		new UIHook(new GenerateModelFromBIM(true), Intl.intl("Generate Model from BIM Selection..."));

	/**
	 * The global hook is built with false, so it considers every ImportedGeom in the scene and
	 * listens to all data events.
	 */
	public static UIHook UI_HOOK_GLOBAL =
		new UIHook(new GenerateModelFromBIM(false), Intl.intl("Generate Model from BIM..."));

	static {
		UI_HOOK_CONTEXT.setShortDesc(
			Intl.intl("Generates model elements from selected BIM objects (e.g. rooms, doors, stairs)")
		);
		UI_HOOK_GLOBAL.setShortDesc(
			Intl.intl("Generates model elements from all imported BIM objects (e.g. rooms, doors, stairs)")
		);
	}

	/**
	 * Snapshot of the extraction settings. Lengths are converted once into native length units, so
	 * the geometry code reads plain doubles; the wrapped property set stays reachable through get
	 * for flags that are not cached here.
	 */
	public static class ExtractProps {
		public final IPropertySet props;

		public final double maxSlopeRad;
		public final boolean slopeInclusive;
		public final int searchOptions;
		public final double headHeight;
		public final double minCompWidth;
		public final double closeGapSize;
		public final boolean nameFromImportedGeom;

		public final double maxStairRiser;
		public final double maxStairTreadGap;
		public final double minRoomArea;

		ExtractProps(IPropertySet props) {
			this.props = props;

			this.maxSlopeRad = get(MAX_SLOPE).get(SI.RADIAN);
			this.slopeInclusive = get(SLOPE_INCLUSIVE);
			this.searchOptions = get(SEARCH_OPTIONS);
			this.headHeight = get(HEAD_HEIGHT).get(results.nativebuffered.Geometry.LU);
			this.minCompWidth = get(MIN_COMP_WIDTH).get(results.nativebuffered.Geometry.LU);
			this.closeGapSize = get(CLOSE_GAP_TOLERANCE).get(results.nativebuffered.Geometry.LU);
			this.nameFromImportedGeom = get(NAME_FROM_IMPORTED_GEOM);

			this.maxStairRiser = get(MAX_STAIR_RISER).get(results.nativebuffered.Geometry.LU);
			this.maxStairTreadGap = get(MAX_STAIR_TREAD_GAP).get(results.nativebuffered.Geometry.LU);
			// Area threshold in native length units squared, compared against summed face areas in
			// removeSmallRooms.
			this.minRoomArea = get(MIN_ROOM_AREA).get(results.nativebuffered.Geometry.LU.pow(2));
		}

		/**
		 * Reads a property straight from the wrapped set; used for boolean switches such as
		 * CLOSE_GAPS that have no field.
		 */
		public <T> T get(IPropertySet.Prop<T> prop) {
			return props.get(prop);
		}
	}

	public static final IPropertySet.Prop<UnitDouble> MAX_SLOPE =
		new IPropertySet.Prop<>("MAX_SLOPE", new UnitDouble(45, NonSI.DEGREE_ANGLE));

	public static final IPropertySet.Prop<Boolean> SLOPE_INCLUSIVE =
		new IPropertySet.Prop<>("SLOPE_INCLUSIVE", false);

	/**
	 * Passed unchanged as the options argument of every locator find call in this class.
	 */
	public static final IPropertySet.Prop<Integer> SEARCH_OPTIONS =
		new IPropertySet.Prop<>("SEARCH_OPTIONS", 3);

	public static final IPropertySet.Prop<UnitDouble> HEAD_HEIGHT =
		new IPropertySet.Prop<>("HEAD_HEIGHT", new UnitDouble(1.8, SI.METER));

	public static final IPropertySet.Prop<UnitDouble> MIN_COMP_WIDTH =
		new IPropertySet.Prop<>("MIN_COMP_WIDTH", new UnitDouble(0.5, SI.METER));

	public static final IPropertySet.Prop<Boolean> CLOSE_GAPS =
		new IPropertySet.Prop<>("CLOSE_GAPS", true);

	public static final IPropertySet.Prop<UnitDouble> CLOSE_GAP_TOLERANCE =
		new IPropertySet.Prop<>("CLOSE_GAP_TOLERANCE", new UnitDouble(0.15, SI.METER));

	public static final IPropertySet.Prop<Boolean> NAME_FROM_IMPORTED_GEOM =
		new IPropertySet.Prop<>("NAME_FROM_IMPORTED_GEOM", true);

	public static final IPropertySet.Prop<Boolean> EXTRACT_STAIRS =
		new IPropertySet.Prop<>("EXTRACT_STAIRS", true);

	public static final IPropertySet.Prop<UnitDouble> MAX_STAIR_RISER =
		new IPropertySet.Prop<>("MAX_STAIR_RISER", new UnitDouble(0.4, SI.METER));

	public static final IPropertySet.Prop<UnitDouble> MAX_STAIR_TREAD_GAP =
		new IPropertySet.Prop<>("MAX_STAIR_TREAD_GAP", new UnitDouble(0.1, SI.METER));

	public static final IPropertySet.Prop<Boolean> EXTRACT_DOORS =
		new IPropertySet.Prop<>("EXTRACT_DOORS", true);

	public static final IPropertySet.Prop<Boolean> DEL_SMALL_ROOMS =
		new IPropertySet.Prop<>("DEL_SMALL_ROOMS", true);

	public static final IPropertySet.Prop<Boolean> DEL_ROOMS_IN_SOLIDS =
		new IPropertySet.Prop<>("DEL_ROOMS_IN_SOLIDS", true);

	/**
	 * The default is the square of the default gap tolerance: 0.15 m × 0.15 m = 0.0225 m², so
	 * regions no larger than that are dropped by default.
	 */
	public static final IPropertySet.Prop<UnitDouble> MIN_ROOM_AREA =
		new IPropertySet.Prop<>("MIN_ROOM_AREA", CLOSE_GAP_TOLERANCE.defVal.multiply(CLOSE_GAP_TOLERANCE.defVal));

	public static final IPropertySet.Prop<Boolean> EXTRACT_ONLY_TOPS_OF_SOLIDS =
		new IPropertySet.Prop<>("EXTRACT_ONLY_TOPS_OF_SOLIDS", true);

	public static final IPropertySet.Prop<Boolean> GENERATE_OCCUPANTS =
		new IPropertySet.Prop<>("GENERATE_OCCUPANTS", true);

	public static final IPropertySet.Prop<Boolean> GENERATE_PROFILES =
		new IPropertySet.Prop<>("GENERATE_PROFILES", true);

	/**
	 * Chooses between selection scope and whole-scene scope, both for enabling the action and for
	 * picking the input objects.
	 */
	private final boolean d_context;
	/**
	 * Shared by the extraction and occupant tasks; each task resets it before it starts, and its
	 * step counter drives the "Step n/7" messages.
	 */
	private final Progress d_progress = new Progress();
	/**
	 * Collects warnings during one run. They are shown after applyResult, and the report is
	 * replaced in run's finally block so the next run starts with an empty report.
	 */
	private WarningReport<Warning> d_warnings =
		new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);

	public GenerateModelFromBIM(boolean context) {
		d_context = context;

		// The context variant observes only ImportedGeom selection changes; the global variant
		// observes every data event and filters them in update.
		if (d_context)
			SelectionObserver.add(this, ImportedGeom.class);
		else
			MerlinApp.getApp().getData().getEvents().addObserver(this);

		sync();
	}

	@Override
	public void update(Events events) {
		// Selection events always resync. Data events resync only when some ImportedGeom channel
		// reports a modification, which avoids rescanning the scene for unrelated edits.
		if (d_context)
			sync();
		else if (events.getAffectedChannels(ImportedGeom.class).stream().anyMatch(AEventRec::isModified))
			sync();
	}

	/**
	 * Enables the action when any ImportedGeom is in scope. This check is looser than the
	 * floor-type check in run, so an enabled action can still end with the "Cannot Generate Model"
	 * message.
	 */
	private void sync() {
		var md = MerlinApp.getApp().getData();
		if (!d_context)
			setEnabled(!md.sceneGeom.flatten(ImportedGeom.class).isEmpty());
		else
			setEnabled(!md.selection.flatten(ImportedGeom.class).isEmpty());
	}

	/**
	 * Import types treated as walkable surfaces. ROOM is included here, and findFloorFaces
	 * reverses its top-of-solid test for room geometry.
	 */
	private static Predicate<ImportType> getFloorTypeFilter() {
		return
			ig -> {
				switch (ig) {
				case STAIR:
				case ESCALATOR:
				case FLOOR:
				case RAMP:
				case MOVING_WALKWAY:
				case ROOM:
					return true;

				default:
					return false;
				}
			};
	}

	private static Predicate<ImportedGeom> getFloorFilter() {
		var typeFilter = getFloorTypeFilter();
		return ig -> typeFilter.test(ig.getImportedType());
	}

	protected TaskProgress getProgress() {
		return d_progress.d_progress;
	}

	protected void checkCancelled() throws CancellationException {
		d_progress.d_progress.check();
	}

	/**
	 * Runs in two phases. The first validates the input and collects settings through a modal
	 * dialog; a CancellationException there means the user backed out, and the method returns
	 * quietly. The second phase runs extraction as a long read task and then applies the results.
	 */
	@Override
	public void run(MerlinApp app, MerlinData md) {
		Collection<? extends ImportedGeom> pickGeom = Collections.emptyList();
		final RestorableProperties newProps;
		try {
			var objFilter = getFloorFilter();
			boolean valid;
			if (!d_context)
				valid = !md.sceneGeom.flatten(ImportedGeom.class, objFilter).isEmpty();
			else
				valid = !md.selection.flatten(ImportedGeom.class, objFilter).isEmpty();
			// No floor-type object in scope: the message lists the valid type names, sorted
			// case-insensitively, each indented by eight non-breaking spaces and joined with HTML
			// line breaks.
			if (!valid) {
				String validTypes =
					String.join(
						"<br>",
						Stream.of(ImportType.values())
							.filter(getFloorTypeFilter())
							.sorted((t1, t2) -> t1.name.compareToIgnoreCase(t2.name))
							.map(t -> "&nbsp;".repeat(8) + t.name)
							.toArray(String[]::new)
					);
				assert !validTypes.isEmpty();
				String msg;
				if (!d_context)
					msg =
						String.format(
							"<html>" + Intl.intl("Cannot generate model elements. There must be imported objects with<br><b>Import Type</b> set to any of the following:<br>%s"),
							validTypes
						);
				else
					msg =
						String.format(
							"<html>" + Intl.intl("Cannot generate model elements. The selected objects must have<br><b>Import Type</b> set to any of the following:<br>%s"),
							validTypes
						);

				md.ui(() -> {
					JOptionPane.showMessageDialog(
						app.getActiveFrame(),
						msg,
						Intl.intl("Cannot Generate Model"),
						JOptionPane.WARNING_MESSAGE
					);
				});
				return;
			}
			// The pick set is widened to doors, rooms and buildings so that door boxes, occupancy
			// data and building-level profiles reach extract. extract applies the floor filter
			// again before building the floor model.
			objFilter =
				Predicates.or(
					objFilter,
					ig -> ig.isA(ImportType.DOOR) || ig.isA(ImportType.ROOM) || ig.isA(ImportType.BUILDING)
				);
			if (!d_context)
				pickGeom = md.sceneGeom.flatten(ImportedGeom.class, objFilter);
			else
				pickGeom = new ArrayList<ImportedGeom>(md.selection.flatten(ImportedGeom.class, objFilter));
			// The occupant section of the dialog is shown only when a room or building object is
			// among the picked objects, since only those carry occupancy and profile data.
			var occupantFilter = (Predicate<ImportedGeom>)ig -> ig.isA(ImportType.ROOM) || ig.isA(ImportType.BUILDING);
			final boolean showOccSection = !theUtil.filter(pickGeom, occupantFilter).isEmpty();
			// The dialog is run through md.ui and writes into a clone of actionProps. The stored
			// settings are replaced only in applyResult after a successful run, so a cancelled or
			// failed run leaves them untouched.
			newProps =
				md.ui(() -> {
					var dlg = new GenerateModelPropsDlg(app.getActiveFrame(), showOccSection);
					dlg.load(md.actionProps);
					if (dlg.doModal() != 1) {
						throw new CancellationException();
					}
					var result = md.actionProps.clone();
					dlg.save(result);
					return result;
				});
			if (pickGeom.isEmpty())
				return;
		} catch (CancellationException exc) {
			return;
		}

		// Times the whole extraction and apply sequence; the elapsed time is printed in the
		// finally block whatever the outcome.
		theTimer timer = new theTimer();
		try {
			d_progress.reset();
			var geoms = pickGeom;
			var extractResults =
				execLongReadTask(
					app.getMainFrame(),
					md,
					Intl.intl("Generating Model"),
					d_progress.d_progress,
					() -> {
						// ExtractProps is built inside the task, so the unit conversions read the
						// settings the dialog just saved.
						final var props = new ExtractProps(newProps);
						return extract(md, geoms, props);
					}
				);

			// Called after the read task has returned; applyResult takes its own write locks.
			applyResult(app, md, newProps, extractResults);

			if (!d_warnings.isEmpty()) {
				md.ui(
					() ->
						new WarningDlg(
							app.getActiveFrame(),
							Intl.intl("Model Generation Warnings"),
							Intl.intl("Problem generating model."),
							d_warnings
						).doModal()
				);
			}
		} catch (CancellationException e) {
			// ignore
		} catch (ExecutionException e) {
			// An ExtractException (for example, no valid faces) is an expected failure and is
			// shown as an error dialog. Any other cause is rethrown wrapped in a RuntimeException.
			if (e.getCause() instanceof ExtractException) {
				md.ui(() -> {
					JOptionPane
						.showMessageDialog(
							app.getActiveFrame(),
							e.getCause().getLocalizedMessage(),
							Intl.intl("Error Generating Model"),
							JOptionPane.ERROR_MESSAGE
						);
				});
				return;
			}
			throw new RuntimeException(e.getCause());
		} finally {
			// The warning report is replaced on success, cancellation and failure alike, so
			// warnings never carry over to the next run.
			d_warnings =
				new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);

			System.out.println("Elapsed: " + timer.curr());
		}
	}

	/**
	 * Applies extraction output in three stages. The first write lock adds the components,
	 * subtracts overlapping rooms and adds profiles. Occupants are then generated in a separate
	 * read task with no write lock held. The second write lock adds the behavior and agents, sets
	 * the selection and stores the settings. Undo.begin in the first block and Undo.end in the
	 * second bracket both blocks.
	 */
	public void applyResult(MerlinApp app, MerlinData md, RestorableProperties eprops, ExtractResults extractResults) {
		// Identity-based set, seeded with every new object; later stages swap or add entries
		// before it becomes the selection.
		Set<IMerlinObj> toSelect = new LinkedIdentityHashSet<>(extractResults.newObjs);
		try (MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Generate Model"));

			// Gives each new component of the given class whose name is empty the generator's
			// current name, then advances the generator. Components already named from imported
			// geometry keep their names.
			BiConsumer<Class<? extends IEgressComp>, INameGenerator> generateNames =
				(clazz, nameGen) -> {
					for (var comp : MerlinUtil.flatten(extractResults.newObjs, clazz)) {
						if (comp.getName().isEmpty()) {
							comp.setName(nameGen.getCurrentName());
							nameGen.nextName();
						}
					}
				};
			generateNames.accept(EgressRoom.class, md.roomNameGen);
			generateNames.accept(EgressStair.class, md.stairNameGen);
			generateNames.accept(EgressCorridor.class, md.rampNameGen);
			generateNames.accept(EgressDoor.class, md.doorNameGen);

			List<EgressRoom> toClean = new ArrayList<>();
			Set<EgressRoom> newRoomSet = new IdentityHashSet<>(MerlinUtil.flatten(extractResults.newObjs, EgressRoom.class));
			// Replacement only happens when the original room is one of this run's new rooms;
			// subtraction results for rooms that already existed do not touch the selection.
			BiConsumer<EgressRoom, EgressRoom> selectFunc =
				(originalRoom, child) -> {
					// overlapping rooms will be created--select the new created part of the room, not necessarily the original room
					if (newRoomSet.contains(originalRoom)) {
						toSelect.remove(originalRoom);
						toSelect.add(child);
					}
				};
			// The components are added first; subtract then runs on the new rooms, reports rooms
			// needing cleanup into toClean, and reports replacement parts through selectFunc.
			NewCompUtil.addEgressComps(md, false, extractResults.newObjs);
			SubtractAction.subtract(app, md, 0, toClean::add, selectFunc, MerlinUtil.flatten(extractResults.newObjs, EgressRoom.class));

			if (eprops.get(GENERATE_PROFILES)) {
				// The delete-on-undo entry is recorded before the profiles are added, so undoing
				// removes them again.
				Undo.insertUndoEntry_delete(md, md.profiles, extractResults.requestedProfiles);
				md.profiles.addAll(extractResults.requestedProfiles);
				toSelect.addAll(extractResults.requestedProfiles);
			}

			// Cleanup runs only after subtract has collected every affected room.
			EgressRoom.cleanup(md, toClean);
		}

		// Stays empty when occupants are disabled or the task yields no value, so the later loop
		// adds nothing.
		var occResults = new GenerateOccupantsResults();
		if (eprops.get(GENERATE_OCCUPANTS)) {
			d_progress.reset();
			var or =
				execLongReadTaskNoThrowOpt(
					app.getMainFrame(),
					md,
					Intl.intl("Generating Occupants"),
					d_progress.d_progress,
					() -> generateOccupants(extractResults, md)
				);
			if (or.isPresent())
				occResults = or.get().val;
		}

		try (MerlinData.WriteLock lock = md.lockWrite()) {
			if (eprops.get(GENERATE_OCCUPANTS)) {
				// generatedBehavior is null when generateOccupants returned early (no requested
				// occupants and no pre-evacuation time) or when the task produced nothing.
				if (occResults.generatedBehavior != null) {
					occResults.generatedBehavior.setName(md.behaviorNameGen.nextName());
					Undo.insertUndoEntry_delete(md, md.behaviors, occResults.generatedBehavior);
					md.behaviors.add(occResults.generatedBehavior);
					toSelect.add(occResults.generatedBehavior);
				}
				// Each occupant group is named after its first room's name. The empty-prefix
				// generator makes repeated room names unique within this run, for example "Lobby"
				// twice yields two distinct group names.
				NameGenerator groupNames = new NameGenerator("");
				for (var occs : occResults.generatedOccs) {
					var agents = occs.v1.finalizeData();

					String name = groupNames.generateValidName(occs.v2);
					groupNames.registerName(name);
					OccGenerator.distributeAgents(md, agents, name);

					toSelect.addAll(agents);
				}
			}

			// The selection-restore entry is recorded before the selection changes, so undo brings
			// back the previous selection.
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.set(toSelect);
			// The dialog settings are persisted only here, at the end of a completed apply.
			md.actionProps.replace(eprops);

			Undo.end(md);
		}
	}

	/**
	 * Returns empty results when there is nothing to do. Otherwise it builds one profile urn and
	 * one default behavior, carrying the pre-evacuation delay when one was given, shared by all
	 * groups. It runs one OccGenerator per requested room group. Groups whose requested count
	 * cannot be placed produce a warning instead of agents.
	 */
	private GenerateOccupantsResults generateOccupants(ExtractResults extractResults, MerlinData md) {
		if (extractResults.requestedOccs.isEmpty() && extractResults.preEvacTime == null)
			return new GenerateOccupantsResults();

		Urn<OccProfile> profileDist;
		// Profile priority: profiles parsed from building data; otherwise the data's DEFAULT
		// profile when it is among the existing profiles; otherwise the first existing profile.
		if (!extractResults.requestedProfiles.isEmpty()) {
			profileDist = new Urn<>(extractResults.requestedProfiles);
		} else {
			var profiles = md.profiles.flatten(OccProfile.class);
			if (profiles.stream().anyMatch(p -> p == md.profiles.DEFAULT))
				profileDist = new Urn<>(md.profiles.DEFAULT);
			else
				profileDist = new Urn<>(profiles.iterator().next());
		}

		BehaviorRoot root = new BehaviorRoot();
		root.addDefault();
		Behavior defaultBehavior = root.DEFAULT;
		if (extractResults.preEvacTime != null) {
			defaultBehavior.setInitialDelay(extractResults.preEvacTime);
		}
		Urn<Behavior> behaviorDist = new Urn<>(defaultBehavior);
		List<Pair<OccGenerator, String>> generatedOccs = new ArrayList<>();
		// A fixed seed, shared across all groups in one call, makes placement repeat identically
		// for identical input.
		Random random = new Random(0);
		for (var pair : extractResults.requestedOccs) {
			var rooms = pair.v1;
			// Rooms of one group all came from one imported room; the first one supplies the name
			// used for the group and for warnings.
			var firstRoom = rooms.stream().findFirst().get();
			var count = pair.v2;
			var models = rooms.stream().map(EgressRoom::getModel).collect(Collectors.toList());
			var occGenerator =
				new OccGenerator(
					md,
					random,
					models,
					OccGenerator.getMaxDiam(profileDist),
					new UnitDouble(0.125, SI.SECOND),
					400,
					profileDist,
					behaviorDist
				);
			// clamp max number of occupants to an int
			long numOccs = Math.min(count.getNumOccs(() -> new UnitDouble(occGenerator.getTotalArea(), Geometry.AREA_UNIT)), Integer.MAX_VALUE);
			// A false result is treated as the rooms being unable to hold the requested density;
			// the group is dropped and a warning is added.
			if (occGenerator.generate((int)numOccs, 1, 0))
				generatedOccs.add(new Pair<>(occGenerator, firstRoom.getName()));
			else
				d_warnings
					.addWarning(
						new Warning(
							String.format(Intl.intl("%s cannot support the requested occupant density."), firstRoom.getName()),
							String.format(Intl.intl("Did not add occupants to %s."), firstRoom.getName())
						)
					);
		}

		var occResults = new GenerateOccupantsResults();
		occResults.generatedOccs = generatedOccs;
		occResults.generatedBehavior = defaultBehavior;
		return occResults;
	}

	/**
	 * Wall-group edges count as boundary while any face still uses them. Other edges count only
	 * when exactly one face uses them, so an edge shared by two floor faces is interior.
	 */
	private static boolean isBoundaryEdge(Edge edge) {
		return
			(edge.partOfGroup(Integer.MAX_VALUE) && !edge.faces.isEmpty())
				|| (!edge.partOfGroup(Integer.MAX_VALUE) && edge.faces.size() == 1);
	}

	/**
	 * For each geometry, keeps faces whose normal lies within maxSlopeRad of straight up or
	 * straight down; a downward face has slope near π, so π − slope is near 0. For solid geometry
	 * (when tops-only is set) and for room geometry, each candidate face is probed with
	 * polyTouchingTopOfSolid. Solids keep faces where the probe is true, rooms keep faces where it
	 * is false, and both keep faces where the probe is undecided (null).
	 */
	private static Collection<GeomFace> findFloorFaces(ExtractInfo einfo, Collection<? extends ImportedGeom> geoms) {
		if (!einfo.getProp(EXTRACT_STAIRS))
			geoms = theUtil.filter(geoms, g -> !isAStair(g));

		boolean topsOfSolids = einfo.getProp(EXTRACT_ONLY_TOPS_OF_SOLIDS);
		List<GeomFace> result = new ArrayList<>();
		for (var geom : geoms) {
			var faces = einfo.faceCache.getFaces(geom);
			RTree<IPolygon> solidSearch = null;
			if ((topsOfSolids && isSolid(geom)) || geom.isA(ImportType.ROOM)) {
				solidSearch = new RTree<>();
				for (var face : faces) {
					solidSearch.insert(face.v1.getBoundingBox(new AABox()), face.v1);
				}
			}
			var fit = faces.iterator();
			// Counts only the accepted faces of the current geometry; together with the geometry
			// it forms GeomFace's identity.
			int ix = 0;
			while (fit.hasNext()) {
				var face = fit.next();
				// The plane is oriented by the stored winding, so a face wound clockwise reports
				// the opposite normal and hence a slope of π minus the other.
				var plane = face.v1.getPlane(face.v2 == Elements.Orient.CCW);
				double slope = getSlopeRad(plane.getNormal());
				// Example with the 45° default: a normal tilted 30° from +Z gives slope 30° and is
				// kept; a downward normal tilted 10° gives slope 170°, π − slope = 10°, and is
				// also kept.
				if (slope < einfo.eprops.maxSlopeRad || Math.PI - slope < einfo.eprops.maxSlopeRad) {
					if (solidSearch != null) {
						Boolean onTop = polyTouchingTopOfSolid(face.v1, solidSearch);
						if (onTop != null && onTop == geom.isA(ImportType.ROOM))
							continue;
					}

					result.add(new GeomFace(geom, face.v1, face.v2, ix));
					++ix;
				}
			}
		}
		System.out.println("Floor face count: " + result.size());
		return result;
	}

	/**
	 * Runs the whole extraction pipeline inside the read task: floor model, group tagging, gap
	 * closing and small-room removal, stairs, doors, room separation, naming, capacity split,
	 * occupancy requests and building-level data. It returns everything in an ExtractResults
	 * without touching MerlinData.
	 */
	private ExtractResults extract(MerlinData md,
		Collection<? extends ImportedGeom> pickGeom,
		ExtractProps eprops) throws ExtractException, CancellationException {

		final var einfo = new ExtractInfo(md, eprops);

		// Only floor-type geometry builds the floor model; doors and buildings are read from the
		// full pickGeom later.
		var floorGeom = theUtil.filter(pickGeom, getFloorFilter());
		var result = generateFloor(einfo, floorGeom);

		NameGenerator roomNames = new NameGenerator("");
		NameGenerator doorNames = new NameGenerator("");

		// One shared single-element array is assigned as the group list of every vertex, and later
		// of edges and faces, instead of allocating one array per element.
		final int[] nonBoundGroup = {0};
		var resultModel = result.v1;
		// Every face gets group 0 alongside its geometry id. Every edge is tagged 1 when it is a
		// boundary and 0 otherwise. The group-1 tag is what isConnected, getConnectedFaces,
		// findStairStep and the door code test to find room borders.
		for (var face : resultModel.getFaces())
			face.addGroup(0);
		for (var edge : resultModel.getEdges())
			edge.addGroup(isBoundaryEdge(edge) ? 1 : 0);
		for (var vert : resultModel.getVerts())
			vert.groups = nonBoundGroup;

		resultModel = removeInvalidRooms(einfo, resultModel);

		var newObjs = new ArrayList<IEgressComp>();
		// The used-edge sink does nothing, and keepEdges rejects every edge; both are passed
		// through to the stair, door and cleanup steps.
		Consumer<Edge> addUsedEdge = e -> {};
		Predicate<Edge> keepEdges = Predicates.alwaysFalse();

		// Stairs run before doors and take the id-to-geometry map, so stair faces are found by
		// their geometry id.
		resultModel = generateStairs(einfo, doorNames, resultModel, result.v2, newObjs, addUsedEdge, Predicates.alwaysFalse());
		resultModel = generateDoors(einfo, doorNames, pickGeom, resultModel, newObjs, addUsedEdge, keepEdges);

		d_progress.nextStep(Intl.intl("Finishing up"), -1);

		// After stairs and doors, edge groups collapse to exactly {1} for boundaries or {0}
		// otherwise, dropping the geometry ids before the model becomes rooms.
		final int[] boundary = {1};
		for (var edge : resultModel.getEdges()) {
			if (edge.partOfGroup(1)) {
				edge.groups = boundary;
			} else {
				edge.groups = nonBoundGroup;
			}
		}

		// A single room wraps the whole model; separate splits it into the individual rooms kept
		// in insertion order.
		final var room = new EgressRoom("", resultModel);
		checkCancelled();
		Set<EgressRoom> newRooms = new LinkedIdentityHashSet<>(room.separate());

		var importedRoomGeom = new LinkedIdentityHashMap<ImportedGeom, Collection<EgressRoom>>();
		for (var newRoom : newRooms) {
			checkCancelled();
			// Sums each source geometry's face area within this room by mapping face group ids
			// through result.v2. Ids missing from that map, such as 0 and 1, return null and are
			// ignored.
			var geomAreas = new IdentityHashMap<ImportedGeom, Double>();
			for (var face : newRoom.getModel().getFaces()) {
				for (var gid : face.groups) {
					var ig = result.v2.get(gid);
					if (ig != null)
						geomAreas.merge(ig, face.getArea(), (v1, v2) -> v1 + v2);
				}
			}
			// A ROOM geometry beats any non-room geometry regardless of area; between two of the
			// same kind, the larger area wins. Example: 5 m² from a floor slab and 3 m² from a
			// room object gives the room object.
			Optional<ImportedGeom> prioritisedGeom =
				geomAreas
					.entrySet()
					.stream()
					.max(
						(e1, e2) -> {
							if (e1.getKey().isA(ImportType.ROOM) != e2.getKey().isA(ImportType.ROOM))
								return e1.getKey().isA(ImportType.ROOM) ? 1 : -1;
							else
								return Double.compare(e1.getValue(), e2.getValue());
						}
					)
					.map(e -> e.getKey());
			// Only ROOM winners are recorded; that mapping later drives capacity splitting and
			// occupant requests.
			if (prioritisedGeom.isPresent() && prioritisedGeom.get().isA(ImportType.ROOM)) {
				var ig = prioritisedGeom.get();
				if (!importedRoomGeom.containsKey(ig))
					importedRoomGeom.put(ig, new ArrayList<>());
				importedRoomGeom.get(ig).add(newRoom);
			}

			final String name;
			// Names come from the winning geometry when enabled; roomNames makes repeats unique,
			// and an empty name is left for applyResult to fill.
			if (prioritisedGeom.isPresent() && eprops.nameFromImportedGeom) {
				String n = roomNames.generateValidName(prioritisedGeom.get().getName());
				roomNames.registerName(n);
				name = n;
			} else
				name = "";

			// Face groups are reset to {0} so no geometry ids remain in the final room models.
			for (Face face : newRoom.getModel().getFaces())
				face.groups = nonBoundGroup;
			newRoom.setName(name);
			newRoom.setColor(theUtil.newRandomColor());
		}

		checkCancelled();
		// Cleanup runs per room only after all rooms have been named and their source geometry
		// recorded, since it replaces each room's model.
		for (var newRoom : newRooms)
			newRoom.setModel(cleanup(newRoom.getModel(), keepEdges));

		checkCancelled();
		// Splits a room object's peak occupancy over the rooms derived from it in proportion to
		// area, rounding each share. Example: capacity 10 over 30 m² and 20 m² gives 6 and 4.
		// Three equal parts give round(3.33) = 3 each, 9 in total. A single derived room gets the
		// full capacity; negative or missing capacities are skipped.
		for (var entry : importedRoomGeom.entrySet()) {
			var capacity = entry.getKey().get(ImportedGeom.PROP_SPACE_OCCUPANCY_NUMBER_PEAK);
			if (capacity != null && capacity >= 0) {
				if (entry.getValue().size() > 1) {
					UnitDouble totalArea = new UnitDouble(0, SIUS.unit(UnitSystem.AREA));
					for (var igRoom : entry.getValue())
						totalArea = totalArea.add(igRoom.getArea());
					// With zero total area, no proportion can be formed and the rooms get no
					// capacity.
					if (totalArea.gt(new UnitDouble(0, SIUS.unit(UnitSystem.AREA)), 0))
						for (var igRoom : entry.getValue()) {
							double proportion = igRoom.getArea().divide(totalArea).getValueNoUnit();
							int proportionalCapacity = (int)Math.round(capacity * proportion);
							igRoom.setCapacityEnabled(true);
							igRoom.setCapacity(new ConstOccCount(proportionalCapacity));
						}
				} else {
					for (var igRoom : entry.getValue()) {
						igRoom.setCapacityEnabled(true);
						igRoom.setCapacity(new ConstOccCount(capacity));
					}
				}
			}
		}

		checkCancelled();

		newObjs.addAll(newRooms);

		checkCancelled();
		// An explicit occupancy number greater than zero takes precedence over area per occupant;
		// room objects with neither value request no occupants.
		List<Pair<Collection<EgressRoom>, IOccCount>> requestedOccs = new ArrayList<>();
		for (var entry : importedRoomGeom.entrySet()) {
			var ig = entry.getKey();
			Integer occupancyNumber = ig.get(ImportedGeom.PROP_SPACE_OCCUPANCY_NUMBER);
			UnitDouble areaPerOccupant = ig.get(ImportedGeom.PROP_SPACE_AREA_PER_OCCUPANT);
			if (occupancyNumber != null && occupancyNumber > 0) {
				requestedOccs.add(new Pair<>(entry.getValue(), new ConstOccCount(occupancyNumber)));
			} else if (areaPerOccupant != null && areaPerOccupant.getValueNoUnit() > 0) {
				requestedOccs.add(new Pair<>(entry.getValue(), new OccArea(areaPerOccupant)));
			}
		}
		checkCancelled();

		// Building objects supply profiles and a pre-evacuation time. "-1" means unset. When
		// several buildings give a valid time, the last one processed wins. Parse failures become
		// warnings instead of aborting the run.
		var requestedProfiles = new ArrayList<OccProfile>();
		IDistributedVal<UnitDouble> preEvacTime = null;
		var buildingGeom = theUtil.filter(pickGeom, ig -> ig.isA(ImportType.BUILDING));
		for (var building : buildingGeom) {
			if (eprops.get(GENERATE_PROFILES))
				try {
					requestedProfiles.addAll(Evac4BIMParseUtil.parseProfiles(building.get(ImportedGeom.PROP_BUILDING_OCC_PROFILES_LIST), md));
				} catch (IllegalArgumentException exc) {
					d_warnings
						.addWarning(
							new Warning(
								String.format(Intl.intl("Invalid occupant profile description from %s."), building.getName()),
								Intl.intl("Skipped generating profiles.")
							)
						);
				}

			String buildingPreEvacTime = building.get(ImportedGeom.PROP_BUILDING_PRE_EVACUATION_TIME);
			if (buildingPreEvacTime != null && !buildingPreEvacTime.equals("-1"))
				try {
					preEvacTime = Evac4BIMParseUtil.parseDist(buildingPreEvacTime, SIUS.unit(UnitSystem.TIME), 0);
				} catch (IllegalArgumentException exc) {
					d_warnings
						.addWarning(
							new Warning(Intl.intl("Invalid specification of pre-evacuation time."), Intl.intl("Skipped setting initial delay."))
						);
				}
		}

		var results = new ExtractResults();
		results.newObjs = newObjs;
		results.requestedProfiles = requestedProfiles;
		results.requestedOccs = requestedOccs;
		results.preEvacTime = preEvacTime;
		return results;
	}

	/**
	 * Closes gaps, when enabled, and returns the resulting model in place of the input. It then
	 * drops small regions again, this time on the gap-closed model, after the first pass in
	 * generateFloor.
	 */
	private Model removeInvalidRooms(ExtractInfo einfo, Model floorModel) {
		d_progress.nextStep(Intl.intl("Closing gaps and removing invalid rooms"), -1);
		ExtractProps eprops = einfo.eprops;
		if (eprops.get(CLOSE_GAPS)) {
			theTimer timer = new theTimer();
			floorModel = CloseGapsAction.closeGaps(d_progress.d_progress.validateOnly(), floorModel, eprops.closeGapSize);
			System.out.printf("gaps closed: %g%n", timer.curr());
		}

		checkCancelled();
		if (eprops.get(DEL_SMALL_ROOMS))
			removeSmallRooms(einfo, floorModel);

		return floorModel;
	}

	/**
	 * Groups faces into regions connected across non-boundary edges and deletes each region whose
	 * total area is at most minRoomArea. Equality deletes: a 0.0225 m² region is removed under the
	 * default. The closed set ensures each region is measured once.
	 */
	private void removeSmallRooms(ExtractInfo einfo, Model floorModel) {
		final ExtractProps eprops = einfo.eprops;
		List<Face> toDelete = new ArrayList<>();
		Set<Face> closed = new IdentityHashSet<>();
		for (var face : floorModel.getFaces()) {
			checkCancelled();
			if (closed.contains(face))
				continue;
			List<Face> connected = new ArrayList<>();
			getConnectedFaces(face, connected::add);
			double totArea = 0;
			for (var cface : connected)
				totArea += cface.getArea();
			if (totArea <= eprops.minRoomArea) {
				toDelete.addAll(connected);
			}
			closed.addAll(connected);
		}

		for (var face : toDelete) {
			checkCancelled();
			floorModel.deleteFace(face, true, true);
		}
	}

	/**
	 * A node whose local geometry is a shell with primitives is not solid; otherwise every child
	 * must be solid. A node with no shell primitives and no children counts as solid, because
	 * allMatch over an empty stream is true.
	 */
	private static boolean isSolid(IGeomNode node) {
		IGeom geom = node.getLocalGeom();
		if (geom.getNumPrims(1) > 0 && geom.isShell()) {
			// shell geometry is not treated as solid
			return false;
		}

		// all children must also be solid
		return node.getChildren().stream().allMatch(GenerateModelFromBIM::isSolid);
	}

	/**
	 * The top-level node must itself have primitives, so an empty import never counts as solid.
	 */
	private static boolean isSolid(ImportedGeom ig) {
		IGeomNode node = ig.getGeom();
		return node.getNumPrims(1) > 0 && isSolid(node);
	}

	/**
	 * Deletes floor faces lying inside solid obstacle geometry. It finds solid, non-flat obstacles
	 * and pairs floor faces with candidate solids by bounding box. It builds an RTree of each
	 * candidate's polygons in parallel, then tests the pairs in parallel and deletes the marked
	 * faces afterwards.
	 */
	private void removeFacesInSolids(ExtractInfo einfo, Model floorModel) throws CancellationException {
		checkCancelled();
		final var solidObjs = new LinkedIdentityHashSet<ImportedGeom>();
		Predicate<ImportedGeom> obstFilter = getObstFilter(einfo);
		for (var ig : einfo.md.sceneGeom.flatten(ImportedGeom.class, obstFilter)) {
			IGeomNode node = ig.getGeom();
			if (isSolid(ig)) {
				AABox bounds = node.getBoundingBox(new AABox());
				// ignore planar elements, since they cannot be solids
				if (bounds.getWidth() < 3.0e-6 || bounds.getDepth() < 3.0e-6 || bounds.getHeight() < 3.0e-6)
					continue;
				solidObjs.add(ig);
			}
		}
		if (solidObjs.isEmpty())
			return;

		List<Pair<Face, ImportedGeom>> facesToTest = new ArrayList<>();
		BiConsumer<Face, ImportedGeom> addFace = (face, ig) -> facesToTest.add(new Pair<>(face, ig));
		// The query runs from whichever side is smaller. With fewer solids than faces, the model
		// is searched per solid. Otherwise the scene locator is searched per face, and that path
		// admits any object passing obstFilter.
		if (solidObjs.size() < floorModel.getFaces().size()) {
			for (var ig : solidObjs) {
				AABox bounds = ig.getBounds();
				for (var f : floorModel.findFaces(bounds))
					addFace.accept(f, ig);
			}
		} else {
			for (var face : floorModel.getFaces()) {
				AABox bounds = face.getBounds();
				IResult<IDisplayableGeomSrc> result =
					(disp, ctmt) -> {
						if (!(disp instanceof ImportedGeom))
							return;
						ImportedGeom ig = (ImportedGeom)disp;
						if (!obstFilter.test(ig))
							return;

						addFace.accept(face, ig);
					};
				einfo.md.geomLocation.getLocator().find(new AABoxTest(bounds, 1e-06), result, einfo.eprops.searchOptions);
			}
		}

		var foundGeomsSet =
			facesToTest.stream().map(l -> l.v2).collect(Collectors.toCollection(LinkedIdentityHashSet<ImportedGeom>::new));
		List<ImportedGeom> foundGeomsList = new ArrayList<>(foundGeomsSet);
		// Synchronized because worker threads insert into it concurrently.
		Map<ImportedGeom, RTree<IPolygon>> igSearches = Collections.synchronizedMap(new IdentityHashMap<>());

		MTProcessor mtproc =
			new MTProcessor(Runtime.getRuntime().availableProcessors(), MTProcessor.Schedule.GUIDED, new MTListProcessorPool());
		mtproc(
			mtproc,
			foundGeomsList,
			(ig, tix, ix) -> {
				RTree<IPolygon> search = new RTree<>();
				for (var face : einfo.faceCache.getFaces(ig)) {
					search.insert(face.v1.getBoundingBox(new AABox()), face.v1);
				}
				igSearches.put(ig, search);
			}
		);

		Set<Face> facesToRemove = Collections.synchronizedSet(new LinkedIdentityHashSet<>());
		// The fixed seed keeps the shuffled test order identical across runs.
		Collections.shuffle(facesToTest, new Random(0xAFA983));
		mtproc(
			mtproc,
			facesToTest,
			(pair, tix, ix) -> {
				checkCancelled();
				var face = pair.v1;
				// A face already marked by another solid needs no further testing.
				if (facesToRemove.contains(face))
					return;
				var ig = pair.v2;
				RTree<IPolygon> solidPolys = igSearches.get(ig);
				if (faceInSolidNotTouchingTop(floorModel, face, solidPolys)) {
					facesToRemove.add(face);
				}
			}
		);
		// Deletion waits until all workers finish, so the model is not changed while they read it.
		for (var face : facesToRemove)
			floorModel.deleteFace(face, true, true);
	}

	/**
	 * Samples up to 10 points on the polygon and casts a downward ray into the solid. A point
	 * outside the solid's bounds returns false at once; an inconclusive ray tries another point.
	 * Returns null when no point can be generated or every ray is inconclusive, so callers must
	 * handle three outcomes.
	 */
	private static Boolean polyTouchingTopOfSolid(IPolygon poly, RTree<IPolygon> solid) {
		// Seeding per call makes the sampled points the same for the same polygon on every run.
		Random rand = new Random(0xAFA983);
		var pointGen = poly.getPointGenerator(rand, false, 1e-06);
		final int nattempts = 10;
		for (int m = 0; m < nattempts; ++m) {
			var p = pointGen.get();
			if (p == null) {
				System.err.printf(GenerateModelFromBIM.class.getSimpleName() + ".polyInSolidNotTouchingTop failed to find a point in face%n");
				return null;
			}

			AABox solidBounds = solid.getBoundingBox();
			if (!solidBounds.contains(p, 1e-06))
				return false;
			var pc = Inter3D.testPointInSolid(solid, true, p, GeomConstants.VEC3D_ZNEG, 1e-06);
			if (pc != null)
				return pc.positive;
		}

		System.err
			.printf(
				GenerateModelFromBIM.class.getSimpleName() + ".polyInSolidNotTouchingTop failed to find valid intersection ray after %d attempts%n",
				nattempts
			);
		/* we have no idea which side we are on. abort */
		return null;
	}

	/**
	 * Same sampling scheme as polyTouchingTopOfSolid, but with an upward ray and points taken from
	 * the model face. Every failure path returns false, so an undecidable face is kept.
	 */
	private static boolean faceInSolidNotTouchingTop(Model model, Face face, RTree<IPolygon> solid) {
		Random rand = new Random(0xAFA983);
		final int nattempts = 10;
		for (int m = 0; m < nattempts; ++m) {
			var p = model.findRandomPointInFace(face, rand);
			if (p == null) {
				System.err.printf(GenerateModelFromBIM.class.getSimpleName() + ".faceInSolidNotTouchingTop failed to find a point in face%n");
				// assume face is not in solid
				return false;
			}

			AABox solidBounds = solid.getBoundingBox();
			if (!solidBounds.contains(p, 1e-06))
				return false;
			var pc = Inter3D.testPointInSolid(solid, true, p, GeomConstants.VEC3D_ZPOS, 1e-06);
			if (pc != null)
				return pc.positive;
		}

		System.err
			.printf(
				GenerateModelFromBIM.class.getSimpleName() + ".faceInSolidNotTouchingTop failed to find valid intersection ray after %d attempts%n",
				nattempts
			);
		/* assume face is not in solid */
		return false;
	}

	/**
	 * Horizontal unit vector perpendicular to the edge within its first face: tangent × face
	 * normal for out, and the reverse product otherwise. Example: tangent (1,0,0) and normal
	 * (0,0,1) give (0,−1,0) for out and (0,1,0) otherwise. Returns null when zeroing z leaves no
	 * length, as for a vertical edge.
	 */
	private static Vector3d getEdgeNormal(EdgeUse eu, boolean out) {
		var eudir = eu.getTangent(0);
		var fnormal = eu.edge.faces.get(0).plane.getNormal();
		final Vector3d stairDir;
		if (out)
			stairDir = Util3D.cross(eudir, fnormal);
		else
			stairDir = Util3D.cross(fnormal, eudir);

		stairDir.z = 0.0;
		if (Util3D.safeNormalize(stairDir, 1e-09) == 0)
			return null;
		return stairDir;
	}

	/**
	 * Only an edge bordered by exactly one face, which uses it exactly once, has a defined side;
	 * any other edge yields null.
	 */
	private static Vector3d getEdgeNormal(Edge edge, boolean out) {
		if (edge.faces.size() != 1)
			return null;
		Face face = edge.faces.get(0);
		List<EdgeUse> eus = face.getUses(edge);
		if (eus.size() != 1)
			return null;
		return getEdgeNormal(eus.get(0), out);
	}

	/**
	 * The result is a fraction of e1's parameter range, not a length. Example: e2 lying over half
	 * of e1 gives 0.5.
	 */
	private static double getOverlapAmount2d(Edge e1, Edge e2) {
		double[] overlap = getOverlap2dE1(e1, 0.0, 1.0, e2, 0.0, 1.0);
		return Math.abs(overlap[0] - overlap[1]);
	}

	/**
	 * The first interval is e2 projected onto e1. The second projects that e1 interval back onto
	 * e2, so both intervals describe the same shared stretch.
	 */
	private static double[][] getOverlap2d(Edge e1, double e1t1, double e1t2, Edge e2, double e2t1, double e2t2) {
		double[] e1t = getOverlap2dE1(e1, e1t1, e1t2, e2, e2t1, e2t2);
		double[] e2t = getOverlap2dE1(e2, e2t1, e2t2, e1, e1t[0], e1t[1]);
		return new double[][] { e1t, e2t };
	}

	/**
	 * Projects e2's points at e2t1 and e2t2 onto e1's line in the xy plane and clamps them into
	 * e1's range. Order follows e2's direction, so the pair may be decreasing. Example: e1
	 * (0,0)-(10,0) and e2 (−5,1)-(3,1) give [0, 0.3].
	 */
	private static double[] getOverlap2dE1(Edge e1, double e1t1, double e1t2, Edge e2, double e2t1, double e2t2) {
		double[] e1range = Util.rectify(new double[] { e1t1, e1t2 });

		// find closest points
		Point3d e2p1 = e2.curve.get(e2t1);
		Point3d e2p2 = e2.curve.get(e2t2);
		e1t1 = Inter2D.nearestTOnLineSeg(e2p1.x, e2p1.y, e1.v1.loc.x, e1.v1.loc.y, e1.v2.loc.x, e1.v2.loc.y);
		e1t1 = Util.clampT(e1t1, e1range[0], e1range[1]);
		e1t2 = Inter2D.nearestTOnLineSeg(e2p2.x, e2p2.y, e1.v1.loc.x, e1.v1.loc.y, e1.v2.loc.x, e1.v2.loc.y);
		e1t2 = Util.clampT(e1t2, e1range[0], e1range[1]);
		return new double[] { e1t1, e1t2 };
	}

	/**
	 * Depth-first search from f1 across edges not tagged as boundary (group 1), stopping as soon
	 * as f2 is reached.
	 */
	private static boolean isConnected(Face f1, Face f2) {
		if (f1 == f2)
			return true;

		Deque<Face> open = new ArrayDeque<>();
		open.push(f1);
		Set<Face> closed = new IdentityHashSet<>();
		closed.add(f1);
		while (!open.isEmpty()) {
			Face f = open.pop();
			for (FaceLoop loop : f.edgeLoops) {
				for (EdgeUse eu : loop.edges) {
					if (eu.edge.partOfGroup(1))
						continue;
					for (Face aface : eu.edge.faces) {
						if (aface == f)
							continue;
						if (!closed.add(aface))
							continue;
						if (aface == f2)
							return true;
						open.push(aface);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Reports the seed first and then every face reachable without crossing a group-1 boundary
	 * edge, each exactly once.
	 */
	private static void getConnectedFaces(Face seed, Consumer<Face> result) {
		Deque<Face> open = new ArrayDeque<>();
		open.push(seed);
		Set<Face> closed = new IdentityHashSet<>();
		closed.add(seed);
		while (!open.isEmpty()) {
			Face f = open.pop();
			result.accept(f);
			for (FaceLoop loop : f.edgeLoops) {
				for (EdgeUse eu : loop.edges) {
					if (eu.edge.partOfGroup(1))
						continue;
					for (Face aface : eu.edge.faces) {
						if (!closed.add(aface))
							continue;
						open.push(aface);
					}
				}
			}
		}
	}

	/**
	 * Greedily groups edges parallel to the first unclaimed edge within 1e-6. Zero-length edges
	 * are claimed but never placed in any set.
	 */
	private static List<List<Edge>> getParallelSets(List<Edge> edges) {
		List<List<Edge>> result = new ArrayList<>();
		BitSet closed = new BitSet();
		for (int m = 0; m < edges.size(); ++m) {
			if (closed.get(m))
				continue;
			closed.set(m);
			Edge e1 = edges.get(m);
			Vector3d e1dir = e1.curve.getTangent(0);
			if (Util3D.safeNormalize(e1dir, 1e-09) == 0)
				continue;

			List<Edge> edgeSet = new ArrayList<>();
			edgeSet.add(e1);
			for (int n = m + 1; n < edges.size(); ++n) {
				if (closed.get(n))
					continue;
				Edge e2 = edges.get(n);
				Vector3d e2dir = e2.curve.getTangent(0);
				if (Util3D.safeNormalize(e2dir, 1e-09) == 0) {
					closed.set(n);
					continue;
				}
				if (Util3D.testParallel(e1dir, e2dir, 1e-06)) {
					edgeSet.add(e2);
					closed.set(n);
				}
			}
			result.add(edgeSet);
		}
		return result;
	}

	/**
	 * Mean height of the edge's two endpoints; for a sloped edge this is its midpoint height.
	 */
	private static double getZ(Edge edge) {
		return (edge.v1.loc.z + edge.v2.loc.z) * 0.5;
	}

	/**
	 * Within the parallel set holding the seed edge, buckets edges by position along stairDir,
	 * merging positions within 0.001. It then alternates two searches. One jumps to an edge on the
	 * next step: different face, height change above 0.001 and up to maxStairRiser, inward normal
	 * along stairDir, largest overlap. The other moves on to an edge further along the same step:
	 * a connected face with outward normal along stairDir. An empty list means the seed could not
	 * start a run.
	 */
	private static List<Edge> findNextStairEnd(
		ExtractProps eprops,
		List<List<Edge>> edgeSets,
		EdgeUse seedEdgeUse,
		Vector3d stairDir,
		boolean posDir) {
		var oedgeSet = edgeSets.stream().filter(eset -> eset.contains(seedEdgeUse.edge)).findFirst();
		if (!oedgeSet.isPresent())
			return Collections.emptyList(); // return empty

		Edge seedEdge = seedEdgeUse.edge;

		// Position along the stair direction, measured at each edge's first vertex.
		final ToDoubleFunction<Edge> getT = e -> Util3D.dot(stairDir, e.v1.loc);

		NavigableMap<Double, List<Edge>> sortedEdges = new TreeMap<>((e1, e2) -> theUtil.compare(e1, e2, 0.001));
		for (var edge : oedgeSet.get()) {
			sortedEdges.computeIfAbsent(getT.applyAsDouble(edge), e -> new ArrayList<>()).add(edge);
		}

		List<Map.Entry<Double, List<Edge>>> edgeSet = new ArrayList<>(sortedEdges.entrySet());

		final Set<Edge> visitedEdges = new IdentityHashSet<>();
		Function<Pair<Edge, Integer>, Pair<Edge, Integer>> findEdgeOnNextStep =
			fromInfo -> {
				Edge fromEdge = fromInfo.v1;
				double fromZ = getZ(fromEdge);
				int fromIx = fromInfo.v2;
				double fromT = edgeSet.get(fromIx).getKey();
				Face fromFace = fromEdge.faces.get(0);
				for (int m = fromIx; m < edgeSet.size(); ++m) {
					var eentry = edgeSet.get(m);
					double t = eentry.getKey();
					// Buckets are sorted ascending, so once the gap exceeds the tread gap, every
					// later bucket is farther still and the search gives up.
					if (Math.abs(t - fromT) > eprops.maxStairTreadGap)
						return fromInfo;

					final Edge bestEdge;
					{
						Edge bestEdge_ = null;
						double bestEdgeOverlap = 0.0;
						for (Edge e : eentry.getValue()) {
							if (e == fromEdge)
								continue;
							if (visitedEdges.contains(e))
								continue;
							if (e.faces.get(0) == fromFace)
								continue;
							double z = getZ(e);
							// A height change within 0.001 is the same level, and one above
							// maxStairRiser is too tall a step; both are rejected.
							if (theUtil.eq(fromZ, z, 0.001) || Math.abs(z - fromZ) > eprops.maxStairRiser)
								continue;
							List<EdgeUse> eus = e.faces.get(0).getUses(e);
							if (eus.size() != 1)
								continue;
							EdgeUse eeu = eus.get(0);
							Vector3d inDir = getEdgeNormal(eeu, false);
							if (inDir == null || inDir.dot(stairDir) <= 0.0)
								continue;
							double overlapAmount = getOverlapAmount2d(fromEdge, e);
							if (theUtil.le0(overlapAmount, 1e-06)
								|| (bestEdge_ != null && !(overlapAmount > bestEdgeOverlap)))
								continue;
							bestEdge_ = e;
							bestEdgeOverlap = overlapAmount;
						}
						bestEdge = bestEdge_;
					}

					if (bestEdge != null)
						return new Pair<>(bestEdge, m);
				}
				return fromInfo;
			};

		Function<Pair<Edge, Integer>, Pair<Edge, Integer>> findNextEdgeOnCurrStep =
			fromInfo -> {
				int fromIx = fromInfo.v2;
				Edge fromEdge = fromInfo.v1;
				Face fromFace = fromEdge.faces.get(0);
				for (int m = fromIx + 1; m < edgeSet.size(); ++m) {
					var eentry = edgeSet.get(m);
					final Edge bestEdge;
					{
						Edge bestEdge_ = null;
						double bestEdgeOverlap = 0.0;
						for (Edge e : eentry.getValue()) {
							assert e != fromEdge;
							if (visitedEdges.contains(e))
								continue;
							Face f = e.faces.get(0);
							if (!isConnected(fromFace, f))
								continue;
							List<EdgeUse> eus = f.getUses(e);
							if (eus.size() != 1)
								continue;
							final EdgeUse eeu = eus.get(0);
							Vector3d outDir = getEdgeNormal(eeu, true);
							if (outDir == null || outDir.dot(stairDir) <= 0.0)
								continue;
							double overlapAmount = getOverlapAmount2d(fromEdge, e);
							if (theUtil.le0(overlapAmount, 1e-06)
								|| (bestEdge_ != null && !(overlapAmount > bestEdgeOverlap)))
								continue;
							bestEdge_ = e;
							bestEdgeOverlap = overlapAmount;
						}
						bestEdge = bestEdge_;
					}

					if (bestEdge != null) {
						return new Pair<>(bestEdge, m);
					}
				}
				return fromInfo;
			};

		List<Edge> result = new ArrayList<>();
		Consumer<Pair<Edge, Integer>> addEdge =
			e -> {
				result.add(e.v1);
				visitedEdges.add(e.v1);
			};

		// The seed's bucket index is needed because both searches scan forward from a bucket
		// index.
		int seedListIx = -1;
		for (int m = 0; m < edgeSet.size(); ++m) {
			if (edgeSet.get(m).getValue().contains(seedEdge)) {
				seedListIx = m;
				break;
			}
		}

		if (seedListIx == -1)
			return Collections.emptyList();

		var seedIx = new Pair<>(seedEdge, seedListIx);
		if (posDir) {
			addEdge.accept(seedIx);
			var nextStepEdgeIx = findEdgeOnNextStep.apply(seedIx);
			// The searches return their input pair unchanged when nothing is found, so reference
			// equality detects failure.
			if (nextStepEdgeIx == seedIx) {
				result.clear();
				return result;
			}
			seedIx = nextStepEdgeIx;
			addEdge.accept(seedIx);
		}

		var edgeIx = seedIx;
		while (true) {
			var nextStepEdgeIx = findNextEdgeOnCurrStep.apply(edgeIx);
			if (nextStepEdgeIx == edgeIx)
				break;
			edgeIx = nextStepEdgeIx;
			addEdge.accept(edgeIx);

			nextStepEdgeIx = findEdgeOnNextStep.apply(edgeIx);
			if (nextStepEdgeIx == edgeIx) {
				assert result.size() > 0;
				// An edge on the current step with no matching next-step edge ends the run, so it
				// is dropped from the result.
				result.remove(result.size() - 1);
				return result;
			}
			edgeIx = nextStepEdgeIx;
			addEdge.accept(edgeIx);
		}

		return result;
	}

	/**
	 * Measures the horizontal gap along fromEdge's outward normal, then delegates the obstruction
	 * test.
	 */
	private boolean canReach(ExtractInfo einfo, Edge fromEdge, Edge toEdge, Predicate<? super ImportedGeom> obstFilter) {
		// from and to are parallel based on caller

		Vector3d normal = getEdgeNormal(fromEdge, true);
		final ToDoubleFunction<Edge> getT = e -> Util3D.dot(normal, e.v1.loc);
		double t1 = getT.applyAsDouble(fromEdge);
		double t2 = getT.applyAsDouble(toEdge);

		return canReach(einfo, fromEdge, toEdge, Math.abs(t2 - t1), obstFilter);
	}

	/**
	 * Builds the volume between the overlapping parts of two edges, from a clearance height above
	 * each edge up to head height. It returns false when any obstacle face intersects that volume.
	 * With zero gap it tests a single vertical quad above the higher edge against the obstacles'
	 * triangles instead.
	 */
	private boolean canReach(ExtractInfo einfo, Edge fromEdge, Edge toEdge, double tdist, Predicate<? super ImportedGeom> obstFilter) {
		ExtractProps eprops = einfo.eprops;
		double[][] overlap = getOverlap2d(fromEdge, 0, 1, toEdge, 0, 1);

		// The overlap intervals are shrunk by 0.1 in length so that obstacles merely touching the
		// ends do not block. Example: a 2 m edge over [0,1] becomes [0.025, 0.975]. A width that
		// would fall below 0.001 of the parameter is held at 0.001, or left as-is when already
		// narrower.
		double maxShrinkDist = 0.1;
		BiFunction<Edge, double[], double[]> shrinkEdge =
			(edge, ts) -> {
				double length = edge.curve.length();
				double tlength = Math.abs(ts[0] - ts[1]);
				double edgeShrinkT = maxShrinkDist / length;
				double middleT = (ts[0] + ts[1]) * 0.5;
				double newWidthT = tlength - edgeShrinkT;
				if (newWidthT < 0.001) {
					newWidthT = 0.001;
					if (newWidthT > tlength)
						return ts;
				}
				double halfWidthT = newWidthT * 0.5;
				return new double[] { middleT - halfWidthT, middleT + halfWidthT };
			};
		overlap[0] = shrinkEdge.apply(fromEdge, overlap[0]);
		overlap[1] = shrinkEdge.apply(toEdge, overlap[1]);

		double fromz = getZ(fromEdge);
		double toz = getZ(toEdge);
		// Clearance starts above the riser height still unused by the step itself. Example:
		// maxStairRiser 0.4 and a 0.15 height difference give 0.25, clamped into [0.001,
		// headHeight].
		double offsetz = Util.clampT(eprops.maxStairRiser - Math.abs(fromz - toz), 0.001, eprops.headHeight);

		BiFunction<Point3d, Double, Point3d> offsetUp = (p, z) -> new Point3d(p.x, p.y, p.z + z);

		BiFunction<Point3d, Point3d, Point3d[]> extrudeEdgeUp =
			(p1, p2) -> {
				Point3d p1up = offsetUp.apply(p1, offsetz);
				Point3d p2up = offsetUp.apply(p2, offsetz);
				Point3d p2up2 = offsetUp.apply(p2, eprops.headHeight);
				Point3d p1up2 = offsetUp.apply(p1, eprops.headHeight);
				return new Point3d[] { p1up, p2up, p2up2, p1up2 };
			};

		if (theUtil.eq0(tdist, 1e-06)) {
			Edge higherEdge = fromz > toz ? fromEdge : toEdge;
			double[] higherOverlap = fromz > toz ? overlap[0] : overlap[1];
			Point3d p1 = higherEdge.curve.get(higherOverlap[0]);
			Point3d p2 = higherEdge.curve.get(higherOverlap[1]);

			Point3d[] quad = extrudeEdgeUp.apply(p1, p2);
			Plane3d quadPlane = Util3D.simplePolygonPlane(Arrays.asList(quad), true);
			// A degenerate quad encloses nothing, so the edges count as reachable.
			if (quadPlane == null)
				return true;
			AABox searchBox = new AABox(quad);

			CollResult<IDisplayableGeomSrc, ImportedGeom> foundObjs =
				new CollResult<>(ImportedGeom.class, (Predicate<ImportedGeom>)obstFilter);
			einfo.md.geomLocation.getLocator().find(searchBox, foundObjs, eprops.searchOptions);

			Point3d[] tempPointBuffer = new Point3d[3];
			List<Point3d> tempPointList = Arrays.asList(tempPointBuffer);
			for (var ig : foundObjs.coll) {
				checkCancelled();
				var tris = einfo.faceCache.getTris(einfo.md, ig);
				for (var tri : tris) {
					checkCancelled();
					tempPointBuffer[0] = tri.v1.p1;
					tempPointBuffer[1] = tri.v1.p2;
					tempPointBuffer[2] = tri.v1.p3;
					Plane3d triPlane = Util3D.simplePolygonPlane(tempPointList, true);
					if (triPlane == null)
						continue;
					if (Inter3D.testConvexPolyConvexPoly(quad, quadPlane, tempPointBuffer, triPlane, 1e-06))
						return false;
				}
			}
			return true;
		}

		Point3d e1p1 = fromEdge.curve.get(overlap[0][0]);
		Point3d e1p2 = fromEdge.curve.get(overlap[0][1]);
		Point3d e2p1 = toEdge.curve.get(overlap[1][0]);
		Point3d e2p2 = toEdge.curve.get(overlap[1][1]);

		Vector3d fromDir = Util3D.vector(e1p1, e1p2);
		Vector3d cross = Util3D.cross(fromDir, Util3D.vector(e1p1, e2p1));
		// Flipping so the cross product has positive z gives both quads a consistent winding. Edge
		// 2 is then reversed to run opposite edge 1, so the corner indices below join matching
		// ends.
		if (cross.z < 0) {
			// flip fromEdge direction for consistent z-cross products
			Point3d t = e1p1;
			e1p1 = e1p2;
			e1p2 = t;
			fromDir.negate();
		}

		Vector3d toDir = Util3D.vector(e2p1, e2p2);
		if (toDir.dot(fromDir) > 0) {
			// flip edge 2
			Point3d t = e2p1;
			e2p1 = e2p2;
			e2p2 = t;
		}

		Point3d[] fromQuad = extrudeEdgeUp.apply(e1p1, e1p2);
		Point3d[] toQuad = extrudeEdgeUp.apply(e2p1, e2p2);

		List<Point3d[]> quads = new ArrayList<>();
		quads.add(fromQuad);
		quads.add(toQuad);
		QuadConsumer<Point3d, Point3d, Point3d, Point3d> addQuad =
			(p1, p2, p3, p4) -> {
				quads.add(new Point3d[] { p1, p2, p3, p4 });
			};

		// The four joining quads close the box: two ends, the bottom and the top. Together with
		// the two edge quads they give the six planes of the convex hull; degenerate quads are
		// skipped.
		addQuad.accept(fromQuad[0], fromQuad[3], toQuad[2], toQuad[1]);
		addQuad.accept(fromQuad[1], toQuad[0], toQuad[3], fromQuad[2]);
		addQuad.accept(fromQuad[0], toQuad[1], toQuad[0], fromQuad[1]);
		addQuad.accept(fromQuad[3], fromQuad[2], toQuad[3], toQuad[2]);

		List<Plane3d> planes = new ArrayList<>(6);
		for (var quad : quads) {
			Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(quad), true);
			if (plane == null)
				continue;
			planes.add(plane);
		}

		ConvexHull ch = new ConvexHull(planes);
		AABox searchBox = new AABox();
		searchBox.add(fromQuad);
		searchBox.add(toQuad);
		CollResult<IDisplayableGeomSrc, ImportedGeom> foundObjs =
			new CollResult<>(ImportedGeom.class, (Predicate<ImportedGeom>)obstFilter);
		// Boxes outside the axis-aligned search box are rejected before the more costly hull test.
		ITest<AABox> test =
			box -> {
				Containment c = searchBox.test(box, 1e-06);
				if (c == Containment.OUTSIDE)
					return c;
				return ch.test(box, 1e-06);
			};
		einfo.md.geomLocation.getLocator().find(test, foundObjs, eprops.searchOptions);

		DefaultFilter pickFilter = new DefaultFilter(GeomType.FACE);
		boolean[] intersected = { false };
		for (var ig : foundObjs.coll) {
			checkCancelled();
			IBoxCollector pickResult =
				new IBoxCollector() {
					public void addNonFace(Object obj, int primIx, IPrimElements primElements) throws CancelObjectPicking {
						// ignore
					}

					@Override
					public void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal, IPrimElements faceElements,
						IPrimProps faceProps)
						throws CancelObjectPicking {
						// The first face found sets the flag and aborts picking for this object,
						// which is enough to return false.
						intersected[0] = true;
						throw new CancelObjectPicking();
					}
				};
			ig.pickBox(pickResult, pickFilter, ch);
			if (intersected[0]) // found object face inside the convex hull
				return false;
		}

		return true;
	}

	/**
	 * Everything except ignored, room and door objects can block movement or cover a floor.
	 */
	private static Predicate<ImportedGeom> getObstFilter(ExtractInfo einfo) {
		Predicate<ImportedGeom> obstFilter = o -> !o.isA(ImportType.IGNORED) && !o.isA(ImportType.ROOM) && !o.isA(ImportType.DOOR);
		return obstFilter;
	}

	/**
	 * For a boundary edge of one step, finds edges that can act as the facing edge of the next
	 * step. A candidate must be parallel, overlap by more than minCompWidth, lie ahead along the
	 * outward normal by at most maxStairTreadGap, differ in height by a nonzero amount up to
	 * maxStairRiser, not face away, and be reachable without obstruction. Among overlapping
	 * candidates, only the nearest survives.
	 */
	private List<Edge> getExtraStairEdges(ExtractInfo einfo, Model floorModel, Edge stairEdge, Predicate<Edge> edgeFilter) {
		if (stairEdge.faces.size() != 1)
			return Collections.emptyList();

		ExtractProps eprops = einfo.eprops;

		Face f = stairEdge.faces.get(0);
		List<EdgeUse> eus = f.getUses(stairEdge);
		if (eus.size() != 1)
			return Collections.emptyList();
		EdgeUse eu = eus.get(0);
		Vector3d normal = getEdgeNormal(eu, true);
		if (normal == null)
			return Collections.emptyList();
		Vector3d e1dir = stairEdge.curve.getTangent(0);
		double e1len = Util3D.safeNormalize(e1dir, 1e-09);
		if (e1len == 0)
			return Collections.emptyList();

		double xydist = eprops.maxStairTreadGap;
		double zdist = eprops.maxStairRiser;
		LineSeg ls = toLineSeg(stairEdge);
		// The search box covers the edge and copies shifted ahead by the tread gap and up and down
		// by the riser, so it spans every admissible candidate position.
		LineSeg lsa = ls.transform(TransformUtil.translate(normal.x * xydist, normal.y * xydist, zdist).getInfo(), 0);
		LineSeg lsb = ls.transform(TransformUtil.translate(normal.x * xydist, normal.y * xydist, -zdist).getInfo(), 0);
		AABox searchBox = new AABox();
		ls.getBoundingBox(searchBox);
		lsa.getBoundingBox(searchBox);
		lsb.getBoundingBox(searchBox);
		List<Edge> nearEdges = floorModel.findEdges(searchBox);
		if (nearEdges.isEmpty())
			return Collections.emptyList();

		final ToDoubleFunction<Edge> getT = e -> Util3D.dot(normal, e.v1.loc);
		double stairEdgeT = getT.applyAsDouble(stairEdge);
		double stairEdgeZ = getZ(stairEdge);

		// Turns the minimum width into a fraction of stairEdge's parameter by dividing by the
		// tangent length; with a tangent length of 2, 0.5 becomes 0.25.
		double overlapTol = eprops.minCompWidth / e1len;
		List<Edge> nearestEdges = new ArrayList<>();
		var obstFilter = getObstFilter(einfo);
		// A candidate loses to any kept edge it overlaps that is nearer by more than 0.001.
		// Otherwise it replaces the overlapping kept edges, but only after passing the
		// reachability test.
		TriConsumer<Edge, Double, Double> tryAdd =
			(edge, edget, tdist) -> {
				double[] edgeOverlap = null;
				List<Edge> toRemove = new ArrayList<>();
				for (var nearestEdge : nearestEdges) {
					if (edgeOverlap == null) {
						edgeOverlap = getOverlap2dE1(stairEdge, 0.0, 1.0, edge, 0.0, 1.0);
						edgeOverlap = Util.rectify(edgeOverlap);
					}
					double[] nearestOverlap = getOverlap2dE1(stairEdge, 0.0, 1.0, nearestEdge, 0.0, 1.0);
					nearestOverlap = Util.rectify(nearestOverlap);

					// test overlap
					if (theUtil.lt(edgeOverlap[0], nearestOverlap[1], 0.001) && theUtil.gt(edgeOverlap[1], nearestOverlap[0], 0.001)) {
						// if new edge is farther than an edge that it overlaps, reject it
						double nearestT = getT.applyAsDouble(nearestEdge);
						if (theUtil.gt(edget, nearestT, 0.001))
							return;
						toRemove.add(nearestEdge);
					}
				}

				if (!canReach(einfo, stairEdge, edge, tdist, obstFilter))
					return;

				nearestEdges.removeAll(toRemove);
				nearestEdges.add(edge);
			};

		for (var edge : nearEdges) {
			if (edge == stairEdge)
				continue;
			if (!edgeFilter.test(edge))
				continue;
			Vector3d e2dir = edge.curve.getTangent(0);
			if (Util3D.safeNormalize(e2dir, 1e-09) == 0)
				continue;

			if (!Util3D.testParallel(e1dir, e2dir, 1e-06))
				continue;
			double overlap = getOverlapAmount2d(stairEdge, edge);
			if (overlap <= overlapTol)
				continue;
			double edget = getT.applyAsDouble(edge);
			// Edges behind stairEdge, relative to its outward normal, cannot be the next step.
			if (theUtil.lt(edget, stairEdgeT, 0.001))
				continue;

			double tdist = Math.abs(edget - stairEdgeT);
			if (tdist > eprops.maxStairTreadGap) {
				continue;
			}
			double edgez = getZ(edge);
			if (theUtil.eq(edgez, stairEdgeZ, 1e-06) || Math.abs(edgez - stairEdgeZ) > eprops.maxStairRiser)
				continue;

			Face f2 = edge.faces.get(0);
			List<EdgeUse> eus2 = f2.getUses(edge);
			if (eus2.size() != 1)
				continue;
			EdgeUse eu2 = eus2.get(0);
			Vector3d normal2 = getEdgeNormal(eu2, false);
			// The candidate's inward normal must not oppose stairEdge's outward normal, so that
			// the two edges face each other across the tread gap.
			if (normal2 == null || normal2.dot(normal) < 0.0)
				continue;

			tryAdd.accept(edge, edget, tdist);
		}

		return nearestEdges;
	}

	/**
	 * Squared horizontal length, which avoids a square root when comparing against the squared
	 * minimum width.
	 */
	private static double getWidthSq(Edge edge) {
		return Util2D.distanceSq(edge.v1.loc.x, edge.v1.loc.y, edge.v2.loc.x, edge.v2.loc.y);
	}

	private static double getWidth(Edge edge) {
		return Math.sqrt(getWidthSq(edge));
	}

	private static boolean testParallel(Edge e1, Edge e2) {
		Vector3d dir1 = e1.curve.getTangent(0);
		Vector3d dir2 = e2.curve.getTangent(0);
		return Util3D.testParallel(dir1, dir2, 1e-09);
	}

	/**
	 * Builds the graph of stair steps reachable from the seed face. A step is a connected face
	 * region; regions are linked wherever getExtraStairEdges finds a facing edge pair. Only faces
	 * of this stair's geometry are scanned for edges. Regions reached outside it, such as
	 * landings, are linked but not expanded. Returns the seed's step.
	 */
	private StairStep findStairStep(ExtractInfo einfo, Model floorModel, int stairid, Face seedFace) {
		Map<Face, Set<Face>> connectedFaces = new IdentityHashMap<>();
		// Caches one set per region and stores it under every member face, so the set's identity
		// identifies the region in closed and steps.
		Function<Face, Set<Face>> getConnected =
			f -> {
				Set<Face> faces = connectedFaces.get(f);
				if (faces == null) {
					faces = new LinkedIdentityHashSet<>();
					getConnectedFaces(f, faces::add);
					for (var face : faces)
						connectedFaces.put(face, faces);
				}
				return faces;
			};

		Deque<Set<Face>> open = new ArrayDeque<>();
		var seedFaces = getConnected.apply(seedFace);
		open.push(seedFaces);
		Set<Set<Face>> closed = new IdentityHashSet<>();
		closed.add(seedFaces);

		double widthTolSq = einfo.eprops.minCompWidth * einfo.eprops.minCompWidth;
		Predicate<Edge> tooSmall = edge -> getWidthSq(edge) < widthTolSq;
		Predicate<Edge> sameZ = edge -> theUtil.eq(edge.v1.loc.z, edge.v2.loc.z, 0.01);

		// Candidate step edges: boundary, single face used once, at least minCompWidth long in
		// plan, and level within 0.01 between their endpoints.
		Predicate<Edge> edgeFilter =
			e ->
				e.partOfGroup(1)
					&& e.faces.size() == 1
					&& e.faces.get(0).getUses(e).size() == 1
					&& !tooSmall.test(e)
					&& sameZ.test(e);

		Map<Set<Face>, StairStep> steps = new IdentityHashMap<>();
		Function<Set<Face>, StairStep> getStep = f -> steps.computeIfAbsent(f, face -> new StairStep(face));
		while (!open.isEmpty()) {
			var faces = open.pop();
			var step = getStep.apply(faces);
			for (Face face : faces) {
				if (!face.partOfGroup(stairid))
					continue;
				for (FaceLoop loop : face.edgeLoops) {
					for (EdgeUse eu : loop.edges) {
						if (!edgeFilter.test(eu.edge))
							continue;

						var extraEdges = getExtraStairEdges(einfo, floorModel, eu.edge, edgeFilter);
						for (var extraEdge : extraEdges) {
							var adjFaces = getConnected.apply(extraEdge.faces.get(0));
							var adjStep = getStep.apply(adjFaces);
							var conn = new StairStepConnection(step, adjStep, eu.edge, extraEdge);
							var revConn = conn.reverse();
							// The forward and reverse connections are stored on the two steps, so
							// each side can walk the graph toward the other.
							if (step.canConnect(conn) && adjStep.canConnect(revConn)) {
								step.connect(conn);
								adjStep.connect(revConn);

								if (closed.add(adjFaces) && extraEdge.partOfGroup(stairid))
									open.push(adjFaces);
							}
						}
					}
				}
			}
		}

		return steps.get(seedFaces);
	}

	private static boolean isAStair(ImportedGeom ig) {
		switch (ig.getImportedType()) {
		case STAIR:
		case ESCALATOR:
			return true;

		default:
			return false;
		}
	}

	/**
	 * For each stair geometry, seeds step graphs from its faces and turns each graph into
	 * EgressStairs. Faces consumed by a created stair are closed so they are not reseeded.
	 * Afterwards it deletes each face that no non-stair geometry claims and that was not kept as a
	 * landing.
	 */
	private Model generateStairs(ExtractInfo einfo,
		NameGenerator stairNames,
		Model floorModel,
		LinkedHashMap<Integer, ImportedGeom> idGeomMap,
		List<? super EgressStair> resultStairs,
		Consumer<Edge> usedEdges,
		Predicate<Edge> keepEdges) {
		d_progress.nextStep(Intl.intl("Adding stairs"), -1);
		if (!einfo.getProp(EXTRACT_STAIRS)) {
			d_progress.skipStep();
			return floorModel;
		}

		List<Map.Entry<Integer, ImportedGeom>> stairs = idGeomMap.entrySet().stream().filter(e -> isAStair(e.getValue())).collect(Collectors.toList());
		if (stairs.isEmpty()) {
			d_progress.skipStep();
			return floorModel;
		}

		// Cleanup runs before the step search, and its result replaces the model passed in.
		floorModel = cleanup(floorModel, keepEdges);

		d_progress.resetStep(stairs.size());
		Set<Face> stairKeepFaces = new LinkedIdentityHashSet<>();
		for (var entry : stairs) {
			d_progress.increment();

			var stair = entry.getValue();
			int stairid = entry.getKey();

			List<Face> stairFaces =
				floorModel.getFaces(stairid)
					.stream()
					.collect(Collectors.toCollection(ArrayList<Face>::new));
			Deque<Face> openFaces = new ArrayDeque<>(stairFaces);
			Set<Face> closedFaces = new IdentityHashSet<>();
			while (!openFaces.isEmpty()) {
				var seedFace = openFaces.pop();
				if (!closedFaces.add(seedFace))
					continue;

				var step = findStairStep(einfo, floorModel, stairid, seedFace);
				if (step.connections.isEmpty()) /* no valid connections */
					continue;

				// A name is drawn only when a stair is actually created, so seeds that yield
				// nothing do not consume names.
				Supplier<String> generateName =
					() -> {
						String name = stairNames.generateValidName(stair.getName());
						stairNames.registerName(name);
						return name;
					};
				step.createStairs(einfo.eprops, generateName, resultStairs::add, stairKeepFaces::add, closedFaces::add, usedEdges);
			}
		}

		Predicate<Face> isDelFace =
			f -> {
				// Group ids absent from idGeomMap, such as 0, count as stair-only, so only a group
				// mapped to a non-stair geometry protects a face.
				var stairOnly = IntStream.of(f.groups).allMatch(g -> {
					var ig = idGeomMap.get(g);
					return ig == null || isAStair(ig);
				});
				if (!stairOnly) /* is shared with another group */
					return false;

				return !stairKeepFaces.contains(f);
			};
		List<Face> delFaces = floorModel.getFaces().stream().filter(isDelFace).collect(Collectors.toList());
		for (var face : delFaces)
			floorModel.deleteFace(face, true, true);

		return floorModel;
	}

	private static LineSeg toLineSeg(Edge e) {
		return new LineSeg(e.v1.loc, e.v2.loc);
	}

	/**
	 * Per-door record carried from box insertion to door creation: the temporary group id, whether
	 * floor faces were cut, and whether the box came from the void geometry.
	 */
	private static class DoorInfo {
		public final int edgeId;
		public final boolean facesFound;
		public final boolean geomFromOpening;

		public DoorInfo(int edgeId, boolean facesFound, boolean geomFromOpening) {
			this.edgeId = edgeId;
			this.facesFound = facesFound;
			this.geomFromOpening = geomFromOpening;
		}
	}

	/**
	 * Stage one, per door: project its points (void opening preferred) to plan and take the
	 * minimum bounding rectangle. Extrude it into a box from 0.1 below to just above the door's
	 * bounds and merge it into the floor model. Keep only its floor-level edges as boundaries and
	 * delete the floor faces inside. Stage two, after cleanup: choose the door's edges least
	 * aligned with the door direction, pair facing edges, prefer unobstructed and longest-overlap
	 * pairs, and build an EgressDoor spanning the pair or lying on a single edge.
	 */
	private Model generateDoors(ExtractInfo einfo,
		NameGenerator doorNames,
		Collection<? extends ImportedGeom> pickGeom,
		Model floorModel,
		List<? super EgressDoor> resultDoors,
		Consumer<Edge> usedEdges,
		Predicate<Edge> keepEdges) {
		d_progress.nextStep(Intl.intl("Adding doors"), -1);
		if (!einfo.getProp(EXTRACT_DOORS)) {
			d_progress.skipStep();
			return floorModel;
		}

		Predicate<ImportedGeom> doorFilter = ig -> ig.isA(ImportType.DOOR);

		MerlinData md = einfo.md;

		Collection<ImportedGeom> doors = theUtil.filter(pickGeom, doorFilter);
		if (doors.isEmpty()) {
			d_progress.skipStep();
			return floorModel;
		}

		d_progress.resetStep(doors.size());
		Map<ImportedGeom, DoorInfo> doorInfo = new IdentityHashMap<>();
		Function<ImportedGeom, Pair<IGeom, Boolean>> getDoorGeom =
			door -> {
				// The void geometry is used only when it has primitives; the flag recorded with it
				// later exempts the door from width clamping.
				IGeomNode openingGeom = door.get(ImportedGeom.PROP_DOOR_VOID);
				if (openingGeom != null) {
					IGeom fgeom = openingGeom.flatten().getLocalGeom();
					if (fgeom.getNumPrims(1) != 0) {
						return new Pair<>(fgeom, true);
					}
				}
				return new Pair<>(door.getGeom().flatten().getLocalGeom(), false);
			};
		for (var door : doors) {
			d_progress.increment();

			Set<Point2d> projectedPoints = new LinkedHashSet<>();
			Consumer<Point3d> addPoint = p -> projectedPoints.add(new Point2d(p.x, p.y));
			Consumer<Point3d[]> addPoints =
				points -> {
					for (var p : points)
						addPoint.accept(p);
				};
			var fgeom = getDoorGeom.apply(door); /* <IGeom, Boolean> */
			for (IPrimitive prim : (List<IPrimitive>)(List)GeomUtil.explode(fgeom.v1, IPrimitive.class)) {
				if (prim instanceof IFace) {
					Mesh mesh = ((IFace)prim).triangulate(md.simParams.faceError);
					addPoints.accept(mesh.vertices);
				} else if (prim instanceof ICurve) {
					Mesh mesh = ((ICurve)prim).getSegments(md.simParams.edgeError);
					addPoints.accept(mesh.vertices);
				} else if (prim instanceof Point) {
					addPoint.accept(((Point)prim).loc);
				}
			}

			// compute minimum bounding box
			if (projectedPoints.size() <= 1)
				continue;
			Point2d[] mbb = Util2D.getMinimumBoundingBox(projectedPoints);
			assert mbb.length == 4;
			if (mbb.length != 4)
				continue;
			AABox bounds = door.getBounds();
			double zmin = bounds.getMinZ() - 0.1;
			double zmax = bounds.getMaxZ() + 1e-06;

			int doorEdgeId = einfo.nextId();
			List<Plane3d> sides = new ArrayList<>(6);
			BiConsumer<IPolygon, Boolean> addFace =
				(poly, ccw) -> {
					Vector3d normal = poly.getNormal(ccw);
					// A zero-normal polygon is neither added to the model nor used as a hull
					// plane.
					if (normal.lengthSquared() == 0.0)
						return;
					addFaceToModel(md, poly, ccw, floorModel, doorEdgeId);
					sides.add(new Plane3d(normal, poly.getPoint(0, 0)));
				};

			// add sides
			Point2d prev = mbb[3];
			for (int m = 0; m < 4; ++m) {
				Point2d curr = mbb[m];
				IPolygon poly = newPoly(prev.x, prev.y, zmin, curr.x, curr.y, zmin, curr.x, curr.y, zmax, prev.x, prev.y, zmax);
				addFace.accept(poly, true);
				prev = curr;
			}

			// add top and bottom
			IPolygon top = newPoly(mbb[0].x, mbb[0].y, zmax, mbb[1].x, mbb[1].y, zmax, mbb[2].x, mbb[2].y, zmax, mbb[3].x, mbb[3].y, zmax);
			addFace.accept(top, true);
			IPolygon bottom = newPoly(mbb[0].x, mbb[0].y, zmin, mbb[1].x, mbb[1].y, zmin, mbb[2].x, mbb[2].y, zmin, mbb[3].x, mbb[3].y, zmin);
			addFace.accept(bottom, false);

			// delete faces that belong only to the door box
			for (Face face : new ArrayList<>(floorModel.getFaces(doorEdgeId))) {
				if (face.groups.length == 1) {
					floorModel.deleteFace(face, true, true);
				}
			}

			boolean modelModified = false;
			// Door edges left on the floor are marked as boundaries. If no edge or face carries
			// the door id, the box never met the floor and the door is skipped.
			for (var edge : floorModel.getEdges(doorEdgeId)) {
				modelModified = true;
				edge.addGroup(1);
			}
			int[] remGroups = { doorEdgeId };
			for (var face : floorModel.getFaces(doorEdgeId)) {
				modelModified = true;
				face.removeGroups(remGroups);
			}
			if (!modelModified)
				continue;

			// delete faces
			ConvexHull ch = new ConvexHull(sides);
			// Floor faces whose interior point lies inside the box hull are deleted, cutting the
			// opening between the rooms on either side.
			List<Face> testFaces = floorModel.findFaces(box -> ch.test(box, 1e-06));
			checkCancelled();
			boolean facesFound = false;
			for (var face : testFaces) {
				var testpoint = floorModel.findPointInFace(face);
				if (testpoint == null || ch.classify(testpoint, 1e-06) != ConvexHull.PointClassify.INSIDE)
					continue;
				facesFound = true;
				floorModel.deleteFace(face, true, true);
			}

			doorInfo.put(door, new DoorInfo(doorEdgeId, facesFound, fgeom.v2));
		}

		Model resultModel = cleanup(floorModel, keepEdges);
		Function<Edge, Vector3d> getEdgeDir =
			edge -> {
				Vector3d edir = Util3D.vector(edge.v1.loc, edge.v2.loc);
				edir.z = 0.0;
				if (Util3D.safeNormalize(edir, 0.0) == 0.0)
					return null;
				return edir;
			};

		BiConsumer<EgressDoor, ImportedGeom> setEvacDoorProps =
			(door, geom) -> {
				UnitDouble flowrate = geom.get(ImportedGeom.PROP_DOOR_FLOWRATE);
				if (flowrate != null && flowrate.getRawValue() >= 0)
					door.setFlowrate(new IEgressFlowrate.Limited(flowrate));
				Boolean isAccesssible = geom.get(ImportedGeom.PROP_DOOR_IS_ACCESSIBLE);
				if (isAccesssible != null && !isAccesssible)
					door.setState(new ConstVariant<>(EgressDoorDir.NONE));
			};

		for (var door : doors) {
			checkCancelled();

			DoorInfo di = doorInfo.get(door);
			if (di == null)
				continue;

			int doorid = di.edgeId;

			List<Edge> edges = new ArrayList<>(theUtil.filter(resultModel.getEdges(doorid), edge -> getEdgeDir.apply(edge) != null));
			if (edges.isEmpty())
				continue;

			Consumer<Edge> addExitDoor =
				edge -> {
					String name = doorNames.generateValidName(door.getName());
					doorNames.registerName(name);
					final var line = new LineSeg3D(edge.v1.loc, edge.v2.loc);
					usedEdges.accept(edge);
					var createdDoor = new EgressDoor(name, false, null, null, line, line, new Point3d[] { edge.v1.loc, edge.v2.loc });
					setEvacDoorProps.accept(createdDoor, door);
					resultDoors.add(createdDoor);
				};

			Vector3d doorDir = door.get(ImportedGeom.PROP_DOOR_DIR);
			// Alignment is |doorDir · edgeDir|, 0 for perpendicular edges. Without a door
			// direction every edge scores 0, and ordering falls to length.
			ToDoubleFunction<Edge> getDirAlign;
			if (doorDir != null)
				getDirAlign = e -> Math.abs(doorDir.dot(getEdgeDir.apply(e)));
			else
				getDirAlign = e -> 0.0;

			// Least aligned first; alignment ties within 1e-6 put longer edges first.
			Comparator<Edge> edgeCompare =
				(e1, e2) -> {
					int comp = theUtil.compare(getDirAlign.applyAsDouble(e1), getDirAlign.applyAsDouble(e2), 1e-06);
					if (comp != 0)
						return comp;

					return Double.compare(e2.curve.length(), e1.curve.length());
				};
			Collections.sort(edges, edgeCompare);

			// Keeps edges within 0.001 of the best alignment that have one face, are not internal
			// and have an outward normal. Example: door direction (1,0,0) keeps edges running
			// along y and drops those along x.
			double minDot = getDirAlign.applyAsDouble(edges.get(0));
			edges =
				edges
					.stream()
					.filter(
						e -> e.faces.size() == 1
							&& !e.faces.get(0).isInternalEdge(e)
							&& getEdgeNormal(e, true) != null
							&& theUtil.le(getDirAlign.applyAsDouble(e), minDot, 0.001)
					)
					.collect(Collectors.toCollection(ArrayList<Edge>::new));

			if (edges.isEmpty())
				continue;
			else if (edges.size() == 1) {
				addExitDoor.accept(edges.get(0));
				continue;
			}

			// Pairs each unpaired edge with the edge whose inward normal matches its outward
			// normal within 0.001, taking the largest overlap. An edge without a partner becomes a
			// single-edge candidate.
			List<Edge[]> edgePairs = new ArrayList<>();
			{
				Set<Edge> closedEdges = new IdentityHashSet<>();
				for (var e1 : edges) {
					if (!closedEdges.add(e1))
						continue;
					Vector3d enormal = getEdgeNormal(e1, true);
					assert enormal != null;

					{
						Edge bestE2 = null;
						double bestE2Overlap = -Double.MAX_VALUE;
						for (int m = 1; m < edges.size(); ++m) {
							var e2 = edges.get(m);
							var e2normal = getEdgeNormal(e2, false);
							assert e2normal != null;
							if (theUtil.eq(enormal.dot(e2normal), 1.0, 0.001)) {
								double overlap = getOverlapAmount2d(e1, e2);
								if (theUtil.le0(overlap, 0.001) || !(overlap > bestE2Overlap))
									continue;
								bestE2 = e2;
								bestE2Overlap = overlap;
							}
						}
						if (bestE2 != null) {
							closedEdges.add(bestE2);
							edgePairs.add(new Edge[] { e1, bestE2 });
						} else
							edgePairs.add(new Edge[] { e1 });
					}
				}
			}

			Predicate<ImportedGeom> obstFilter = getObstFilter(einfo);
			Predicate<Edge[]> isObstructed =
				epair -> {
					Edge e1 = epair[0];
					Edge e2 = epair.length > 1 ? epair[1] : e1;
					return !canReach(einfo, e1, e2, obstFilter);
				};
			// Shared length of a pair: parameter overlap times the first edge's length; a single
			// edge scores its full length.
			ToDoubleFunction<Edge[]> getOverlapLength =
				epair -> {
					double e1len = epair[0].v1.loc.distance(epair[0].v2.loc);
					if (epair.length == 1)
						return e1len;

					double overlap = getOverlapAmount2d(epair[0], epair[1]);
					return overlap * e1len;
				};

			// Unobstructed candidates come first, then longer shared length. There is always a
			// candidate, since edges is not empty here.
			Edge[] bestEdges = edgePairs.stream().min((epair1, epair2) -> {
				boolean obstructed1 = isObstructed.test(epair1);
				boolean obstructed2 = isObstructed.test(epair2);
				if (obstructed1 != obstructed2)
					return obstructed1 ? 1 : -1;

				double overlap1 = getOverlapLength.applyAsDouble(epair1);
				double overlap2 = getOverlapLength.applyAsDouble(epair2);
				return Double.compare(overlap2, overlap1);
			}).get();

			if (bestEdges.length == 1) {
				addExitDoor.accept(bestEdges[0]);
				continue;
			}

			Edge e1 = bestEdges[0];
			Edge e2 = bestEdges[1];

			double[][] overlap = getOverlap2d(e1, 0.0, 1.0, e2, 0.0, 1.0);

			// Box geometry taken from the door object may be wider than the door, so the interval
			// is narrowed about its middle to the declared width. Example: width 0.9 on a 3 m edge
			// gives maxWidthT 0.3, so [0,1] becomes [0.35, 0.65].
			if (!di.geomFromOpening) {
				UnitDouble doorWidth = door.get(ImportedGeom.PROP_DOOR_WIDTH);
				if (doorWidth != null) {
					double maxWidth = doorWidth.get(results.nativebuffered.Geometry.LU);
					BiConsumer<Edge, double[]> shrinkToWidth =
						(edge, ts) -> {
							double ewidth = edge.v1.loc.distance(edge.v2.loc);
							double maxWidthT = maxWidth / ewidth;
							if (Math.abs(ts[1] - ts[0]) > maxWidthT) {
								double midt = (ts[1] + ts[0]) * 0.5;
								ts[0] = midt - (maxWidthT * 0.5);
								ts[1] = midt + (maxWidthT * 0.5);
							}
						};
					shrinkToWidth.accept(e1, overlap[0]);
					shrinkToWidth.accept(e2, overlap[1]);
				}
			}

			Point3d[] boundary =
				StrutUtil
					.calcStrutBoundaryFull(
						new LineSeg(e1.v1.loc, e1.v2.loc),
						new LineSeg(e2.v1.loc, e2.v2.loc),
						overlap[0][0],
						overlap[0][1],
						overlap[1][0],
						overlap[1][1]
					);

			// No valid boundary between the two trimmed edges means no door is created for this
			// object.
			if (boundary == null) {
				continue;
			}

			String name = doorNames.generateValidName(door.getName());
			doorNames.registerName(name);
			usedEdges.accept(e1);
			usedEdges.accept(e2);
			EgressDoor createdDoor = new EgressDoor(
				name,
				false,
				null,
				null,
				new LineSeg3D(e1.v1.loc, e1.v2.loc),
				new LineSeg3D(e2.v1.loc, e2.v2.loc),
				boundary
			);
			setEvacDoorProps.accept(createdDoor, door);
			resultDoors.add(createdDoor);
		}
		return resultModel;
	}

	/**
	 * Runs the room cleanup, prints its duration, and returns the new model, which callers must
	 * use in place of the old one.
	 */
	private static Model cleanup(Model floorModel, Predicate<Edge> usedEdges) {
		theTimer timer = new theTimer();
		Model resultModel = RoomUtil.cleanup(floorModel, 63, usedEdges, true);
		System.out.printf("room cleanup complete: %g s%n", timer.curr());
		return resultModel;
	}

	/**
	 * Consumes the values three at a time as x, y, z; for example 12 values give a four-point
	 * polygon.
	 */
	private static IPolygon newPoly(double... vals) {
		int count = vals.length / 3;
		Point3d[] points = new Point3d[count];
		int pix = 0;
		for (int m = 0; m < vals.length;) {
			double x = vals[m++];
			double y = vals[m++];
			double z = vals[m++];
			points[pix] = new Point3d(x, y, z);
			++pix;
		}
		return PolyUtil.newPoly(points);
	}

	/**
	 * Gathers floor faces, assigns each source geometry an id the first time it appears, and adds
	 * each face under that id. It then subtracts overhead obstructions and optionally removes
	 * small regions and faces inside solids. The id map keeps insertion order. Throws
	 * NO_VALID_FACES when no face qualifies.
	 */
	private Pair<Model, LinkedHashMap<Integer, ImportedGeom>> generateFloor(ExtractInfo einfo, Collection<? extends ImportedGeom> geom)
		throws ExtractException, CancellationException {
		ExtractProps eprops = einfo.eprops;
		double headHeight = eprops.headHeight;

		Collection<GeomFace> pickFaces = findFloorFaces(einfo, geom);
		if (pickFaces.isEmpty()) {
			throw new ExtractException(ExtractException.Type.NO_VALID_FACES);
		}

		// Obstructions are searched from each floor face up to head height.
		final Vector3d extrudeDir = new Vector3d(0.0, 0.0, headHeight);
		final int wallGroup = Integer.MAX_VALUE;

		Map<ImportedGeom, Integer> geomIds = new IdentityHashMap<>();
		LinkedHashMap<Integer, ImportedGeom> idGeoms = new LinkedHashMap<>();

		d_progress.nextStep(Intl.intl("Adding floor faces"), pickFaces.size());
		Model floorModel = new Model();
		for (var face : pickFaces) {
			d_progress.increment();

			Integer id = geomIds.computeIfAbsent(face.geom, g -> { int result = einfo.nextId(); idGeoms.put(result, g); return result; });
			addFaceToModel(einfo.md, face.face, face.orient == Elements.Orient.CCW, floorModel, id);
		}

		subtractObstructions(einfo, floorModel, extrudeDir, wallGroup);

		if (eprops.get(DEL_SMALL_ROOMS))
			removeSmallRooms(einfo, floorModel);
		if (eprops.get(DEL_ROOMS_IN_SOLIDS))
			removeFacesInSolids(einfo, floorModel);

		return new Pair<>(floorModel, idGeoms);
	}

	/**
	 * Angle between a normal and +Z, in [0, π]. Examples: (0,0,1) gives 0, (1,0,0) gives π/2,
	 * (0,0,−1) gives π.
	 */
	private static double getSlopeRad(Vector3d normal) {
		double slope = Math.PI / 2 - Math.atan2(normal.z, Math.sqrt(normal.x * normal.x + normal.y * normal.y));
		return slope;
	}

	/**
	 * Unwraps worker failures so a cancellation surfaces as CancellationException; any other cause
	 * becomes a RuntimeException.
	 */
	private <T> void mtproc(MTProcessor mtproc, List<T> items, MTProcessor.IProc<T> proc) throws CancellationException {
		try {
			mtproc.process(items, proc);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof CancellationException)
				throw (CancellationException)e.getCause();
			throw new RuntimeException(e.getCause());
		}
	}

	/**
	 * Phase one, in parallel: for each floor face, finds obstacles in its bounds extruded to head
	 * height and orders them by plan footprint, largest first. Phase two, in parallel: projects
	 * obstacle faces lying between the floor plane and the head-height plane onto the floor and
	 * subtracts them from a per-face model, stopping once the face is consumed. Deletions and
	 * additions to floorModel happen only after both phases end.
	 */
	private void subtractObstructions(ExtractInfo einfo, Model floorModel, Vector3d extrudeDir, int wallGroup) throws CancellationException {
		d_progress.nextStep(Intl.intl("Finding overhead obstructions"), floorModel.getFaces().size());
		MTProcessor mtproc =
			new MTProcessor(Runtime.getRuntime().availableProcessors(), MTProcessor.Schedule.GUIDED, new MTListProcessorPool());

		MerlinData md = einfo.md;
		FaceCache faceCache = einfo.faceCache;
		int options = einfo.eprops.searchOptions;

		md.geomLocation.updateDirty();
		var obstFilter = getObstFilter(einfo);
		@SuppressWarnings("unchecked")
		Locator<ImportedGeom>[] geomFinders = new Locator[mtproc.getNumThreads()];
		for (int m = 0; m < mtproc.getNumThreads(); ++m)
			geomFinders[m] = new Locator<>(ImportedGeom.class, obstFilter);

		List<Pair<Pair<Face, AABox>, Collection<Pair<ImportedGeom, AABox>>>> obstructions = new ArrayList<>();
		mtproc(
			mtproc,
			new ArrayList<>(floorModel.getFaces()),
			(face, tix, ix) -> {
				d_progress.increment();

				AABox extrudedBounds = face.getBounds();
				extrudedBounds = new AABox(extrudedBounds.getMin(), Util3D.add(extrudedBounds.getMax(), extrudeDir));
				Locator<ImportedGeom> geomFinder = geomFinders[tix];
				geomFinder.reset(extrudedBounds);
				md.geomLocation.getLocator().find(geomFinder.test, geomFinder.result, options);
				if (geomFinder.getResult().isEmpty())
					return;

				// Keyed by footprint area and then reversed, so the largest obstacles are
				// subtracted first and the early exit fires sooner.
				NavigableMap<Double, Pair<ImportedGeom, AABox>> overhangFaces = new TreeMap<>(s_areaComp);
				for (var potGeom : geomFinder.getResult()) {
					checkCancelled();
					AABox bb = potGeom.getBounds();
					double area = bb.getWidth() * bb.getDepth();
					overhangFaces.put(area, new Pair<>(potGeom, bb));
				}
				overhangFaces = overhangFaces.descendingMap();

				synchronized (obstructions) {
					obstructions.add(new Pair<>(new Pair<>(face, extrudedBounds), overhangFaces.values()));
				}
			}
		);

		int totalFacePairs = 0;
		for (var entry : obstructions) {
			for (var obstruction : entry.v2) {
				totalFacePairs += faceCache.getFaces(obstruction.v1).size();
			}
		}

		d_progress.nextStep(Intl.intl("Subtractring obstructions"), totalFacePairs);
		List<Face> toDelete = new ArrayList<>();
		List<Collection<Face>> toAdd = new ArrayList<>();
		mtproc(
			mtproc,
			obstructions,
			(entry, tix, ix) -> {
				checkCancelled();

				Face face = entry.v1.v1;
				AABox extrudedBounds = entry.v1.v2;
				Collection<Pair<ImportedGeom, AABox>> overhangFaces = entry.v2;

				Plane3d bplane = face.plane;
				// The base plane is oriented upward, so "above" means above the floor; tplane is
				// the same plane raised by head height.
				if (bplane.z < 0) {
					bplane = bplane.negate();
				}
				Matrix4d xform = Util.translateMat(extrudeDir.x, extrudeDir.y, extrudeDir.z);
				Plane3d tplane = bplane.transformBy(xform);

				// Subtraction works on this per-face model; floorModel is changed only after all
				// workers finish.
				Model newFaceModel = new Model();
				newFaceModel.addFace(face);

				Plane3d floorPlane = face.plane;
				double iz = 1.0 / floorPlane.z;
				// Maps (x, y, z) to (x, y, −(a·x + b·y + w)/c), the point on the floor plane
				// straight above or below. Example: a floor plane z = 2 (a = b = 0, c = 1, w = −2)
				// sends every point to z = 2.
				Matrix4d projectionXform =
					new Matrix4d(
						1,
						0,
						0,
						0,
						0,
						1,
						0,
						0,
						-(floorPlane.x * iz),
						-(floorPlane.y * iz),
						0,
						-(floorPlane.w * iz),
						0,
						0,
						0,
						1
					);

				boolean modified = false;

				AABox facebb = new AABox();
				var potGeomIt = overhangFaces.iterator();
				while (potGeomIt.hasNext()) {
					var potGeom = potGeomIt.next();
					checkCancelled();
					AABox bb = potGeom.v2;

					Point3d[] points = bb.getVerts();
					PlaneCat bcat = categorizePointsForSubtract(bplane, points);
					// An obstacle box wholly below or on the floor, or wholly above or on the head
					// plane, cannot cover the face.
					if (bcat.equals(PlaneCat.PLANE_BELOW) || bcat.equals(PlaneCat.PLANE_ALIGNED)) {
						continue;
					}
					PlaneCat tcat = categorizePointsForSubtract(tplane, points);
					if (tcat.equals(PlaneCat.PLANE_ABOVE) || tcat.equals(PlaneCat.PLANE_ALIGNED)) {
						continue;
					}

					Collection<Pair<IPolygon, Elements.Orient>> gfaces = faceCache.getFaces(potGeom.v1);
					// When the box lies strictly between the two planes, every face is subtracted
					// unclipped; otherwise each face is categorized and clipped to the slab
					// between them.
					if (bcat.equals(PlaneCat.PLANE_ABOVE) && tcat.equals(PlaneCat.PLANE_BELOW)) {
						int fix = 0;
						for (var gfaceInfo : gfaces) {
							d_progress.increment();

							IPolygon gface = gfaceInfo.v1;
							facebb.reset();
							gface.getBoundingBox(facebb);
							if (!extrudedBounds.intersects(facebb, 1e-06))
								continue;

							Point3d[] verts = getVerts(gface, false);
							modified |= projectAndSubtract(newFaceModel, verts, gface.getPlane(true), face.plane, projectionXform, wallGroup);
							// Once the face is consumed, progress is advanced past the faces not
							// processed.
							if (newFaceModel.getFaces().isEmpty()) {
								d_progress.increment(gfaces.size() - fix - 1);
								break;
							}
							++fix;
						}
					} else {
						List<IPolygon> activeFaces = new ArrayList<>(2);
						List<IPolygon> clipFaces = new ArrayList<>(2);
						int fix = 0;
						for (var gfaceInfo : gfaces) {
							d_progress.increment();

							IPolygon gface = gfaceInfo.v1;
							facebb.reset();
							gface.getBoundingBox(facebb);
							if (!extrudedBounds.intersects(facebb, 1e-06))
								continue;

							Point3d[] verts = getVerts(gface, false);
							PlaneCat fbcat = categorizePointsForSubtract(bplane, verts);
							if (fbcat.equals(PlaneCat.PLANE_BELOW) || fbcat.equals(PlaneCat.PLANE_ALIGNED)) {
								continue;
							}

							PlaneCat ftcat = categorizePointsForSubtract(tplane, verts);
							if (ftcat.equals(PlaneCat.PLANE_ABOVE) || ftcat.equals(PlaneCat.PLANE_ALIGNED)) {
								continue;
							}

							activeFaces.clear();
							activeFaces.add(gface);
							if (fbcat.equals(PlaneCat.PLANE_INTERSECTING)) {
								clipFaces.clear();
								for (var poly : activeFaces) {
									clipFace(poly, bplane, true, clipFaces);
								}
								List<IPolygon> temp = activeFaces;
								activeFaces = clipFaces;
								clipFaces = temp;
							}
							if (ftcat.equals(PlaneCat.PLANE_INTERSECTING)) {
								clipFaces.clear();
								for (var poly : activeFaces) {
									clipFace(poly, tplane, false, clipFaces);
								}
								List<IPolygon> temp = activeFaces;
								activeFaces = clipFaces;
								clipFaces = temp;
							}

							Plane3d gfacePlane = gface.getPlane(true);
							for (var poly : activeFaces) {
								modified |=
									projectAndSubtract(newFaceModel, getVerts(poly, false), gfacePlane, face.plane, projectionXform, wallGroup);
							}
							if (newFaceModel.getFaces().isEmpty()) {
								d_progress.increment(gfaces.size() - fix - 1);
								break;
							}
							++fix;
						}
					}
					if (newFaceModel.getFaces().isEmpty()) {
						// early termination
						int skipCount = 0;
						while (potGeomIt.hasNext())
							skipCount += faceCache.getFaces(potGeomIt.next().v1).size();
						d_progress.increment(skipCount);
						break;
					}
				}

				// Only faces actually reduced are swapped for their remaining pieces.
				if (modified) {
					synchronized (toDelete) {
						toDelete.add(face);
					}
					synchronized (toAdd) {
						toAdd.add(newFaceModel.getFaces());
					}
				}
			}
		);

		for (var face : toDelete)
			floorModel.deleteFace(face, true, true);
		for (var newFaces : toAdd)
			floorModel.add(newFaces, Collections.emptyList(), Collections.emptyList());
	}

	/**
	 * Returns the start vertex of each edge use in the outer loop, or an empty array when the face
	 * has none.
	 */
	private static Point3d[] getOuterVerts(Face face) {
		var outerLoop = face.outerLoop();
		if (outerLoop == null)
			return new Point3d[0];

		List<Point3d> verts = new ArrayList<>(outerLoop.edges.size());
		for (var eu : outerLoop.edges) {
			verts.add(eu.v1().loc);
		}

		return verts.toArray(new Point3d[verts.size()]);
	}

	private static Point3d[] getVerts(IPolygon face, boolean copy) {
		return PolyUtil.getAllVerts(face, copy);
	}

	/**
	 * Clips a polygon against one plane. keepAbove keeps the side where the plane's dot product is
	 * at least −1e-6. Non-convex or multi-loop polygons are triangulated and each triangle is
	 * clipped. Pieces left with fewer than three points are dropped.
	 */
	private static void clipFace(IPolygon poly, Plane3d plane, boolean keepAbove, Collection<IPolygon> resultPolys) {
		if (!isConvex(poly)) {
			var tris = GeomUtil.convertToTriangles(0.0, poly);
			for (var tri : tris) {
				clipFace(tri, plane, keepAbove, resultPolys);
			}
			return;
		}
		assert poly.getNumLoops() == 1;
		int numPoints = poly.getNumPoints(0);
		List<Point3d> tempList = new ArrayList<>(numPoints);
		for (int m = 0; m < numPoints; ++m) {
			Point3d p1 = poly.getPoint(0, m);
			Point3d p2 = poly.getPoint(0, (m + 1) % numPoints);

			boolean p1Pos = theUtil.ge0(plane.dot(p1), 1e-06);
			boolean p2Pos = theUtil.ge0(plane.dot(p2), 1e-06);
			if (p1Pos == keepAbove) {
				tempList.add(p1);
			}
			if (p1Pos != p2Pos) {
				Point3d intersection = Inter3D.lineSegPlaneIntersection(p1, p2, plane, 0);
				if (intersection != null) {
					tempList.add(intersection);
				}
			}
		}

		if (tempList.size() > 2) {
			resultPolys.add(PolyUtil.newPoly(tempList.toArray(new Point3d[tempList.size()])));
		}
	}

	/**
	 * Any multi-loop polygon is non-convex here; a triangle is convex without testing.
	 */
	private static boolean isConvex(IPolygon poly) {
		if (poly.getNumLoops() > 1)
			return false;

		Point3d[] verts = PolyUtil.getAllVerts(poly, false);
		return verts.length == 3 || Util3D.isConvex(1e-06, verts);
	}

	// CAUTION: if plane is reversed, aboveCount/belowCount will be flipped
	private static enum PlaneCat { PLANE_ABOVE, PLANE_BELOW, PLANE_INTERSECTING, PLANE_ALIGNED }

	/**
	 * All points strictly above gives ABOVE; all on the plane within 1e-6 gives ALIGNED; no point
	 * above gives BELOW, even with some on the plane; anything else gives INTERSECTING. Example:
	 * two points on the plane and two below give BELOW, while one above and one on give
	 * INTERSECTING.
	 */
	private static PlaneCat categorizePointsForSubtract(Plane3d plane, Point3d... points) {
		int count = points.length;
		int aboveCount = 0;
		int belowCount = 0;
		int onCount = 0;
		for (var p : points) {
			double dot = plane.dot(p);
			if (theUtil.eq0(dot, 1e-06))
				++onCount;
			else if (dot > 0)
				++aboveCount;
			else
				++belowCount;
		}

		if (aboveCount == count)
			return PlaneCat.PLANE_ABOVE;
		if (onCount == count)
			return PlaneCat.PLANE_ALIGNED;
		if (belowCount + onCount == count)
			return PlaneCat.PLANE_BELOW;
		return PlaneCat.PLANE_INTERSECTING;
	}

	/**
	 * Projects a polygon's outline onto the floor plane. A non-vertical polygon that projects to a
	 * face with area is added under a temporary id: pieces also carrying another group mark
	 * covered floor, and all temporary pieces are deleted along with that floor. Returns true when
	 * more than 1e-6 of area was covered. Otherwise the projected edges are added alone; those
	 * landing on faces become wall edges, and the rest are deleted.
	 */
	private static boolean projectAndSubtract(
		Model floorModel,
		Point3d[] projectionFace,
		Plane3d projectionFacePlane,
		Plane3d projectionPlane,
		Matrix4d projectToPlaneXform,
		int wallGroup) {
		List<IParametric3D> curves = new ArrayList<>();
		for (int m = 0; m < projectionFace.length; ++m) {
			Point3d p1 = projectionFace[m];
			Point3d p2 = projectionFace[(m + 1) % projectionFace.length];
			var ls = new LineSeg3D(Util3D.xform(projectToPlaneXform, p1), Util3D.xform(projectToPlaneXform, p2));
			curves.add(ls);
		}

		// projection face is not vertical
		if (!theUtil.eq0(projectionFacePlane.z, 1e-06)) {
			// use a ridiculously high value to avoid geometry collision
			int id = Integer.MAX_VALUE - 1;
			// The temporary id sits near the top of the int range so it stays clear of the
			// geometry ids counted up from 100.
			boolean hasArea = addFaceToModel(floorModel, id, projectionPlane, curves);
			if (hasArea) {
				double areaSubtracted = 0.0;
				List<Face> wallGroupa = new ArrayList<>(floorModel.getFaces(id));
				for (Face subFace : wallGroupa) {
					if (subFace.groups.length > 1) {
						areaSubtracted += subFace.getArea();
					}
					floorModel.deleteFace(subFace, true, true);
				}
				return theUtil.gt0(areaSubtracted, 1e-06);
			}
		}

		// orphan projectionFace edges
		Integer id = Integer.MAX_VALUE - 2;
		addEdgesToModel(floorModel, id, curves);
		boolean modified = false;
		List<Edge> delEdges = new ArrayList<>();
		for (var e : floorModel.getEdges(id)) {
			if (!e.faces.isEmpty()) {
				e.removeGroup(id);
				e.addGroup(wallGroup);
				modified = true;
			} else {
				delEdges.add(e);
			}
		}
		for (Edge e : delEdges) {
			floorModel.deleteEdge(e, true);
		}

		return modified;
	}

	/**
	 * Adds a face using the data's edge and face tessellation tolerances.
	 */
	private static boolean addFaceToModel(MerlinData md, IFace face, boolean ccw, Model model, int groupid) {
		return merlin.geom.GeomUtil.addFaceToModel(face, ccw, model, groupid, md.simParams.edgeError, md.simParams.faceError);
	}

	private static boolean addFaceToModel(Model model, int groupid, Plane3d plane, Collection<? extends IParametric3D> curves) {
		return merlin.geom.GeomUtil.addFaceToModel(model, groupid, plane, curves);
	}

	private static void addEdgesToModel(Model model, int groupid, Collection<? extends IParametric3D> curves) {
		model.addEdges(groupid, curves);
	}

	/**
	 * Expected extraction failure whose message is shown to the user by run.
	 */
	private static class ExtractException extends Exception {
		private static final long serialVersionUID = 7371118916953033117L;

		public static enum Type {
			NO_VALID_FACES(Intl.intl("There was no geometry matching the specified criteria."));

			public final String msg;

			Type(String msg) {
				this.msg = msg;
			}
		}

		public final Type type;

		public ExtractException(Type type) {
			super(type.msg);
			this.type = type;
		}
	}

	/**
	 * Defaults are empty collections and null, so consumers never meet a null collection.
	 */
	private static class ExtractResults {
		public Collection<? extends IEgressComp> newObjs = Collections.emptyList();
		public Collection<OccProfile> requestedProfiles = Collections.emptyList();
		public List<Pair<Collection<EgressRoom>, IOccCount>> requestedOccs = Collections.emptyList();
		public IDistributedVal<UnitDouble> preEvacTime = null;
	}

	private static class GenerateOccupantsResults {
		public List<Pair<OccGenerator, String>> generatedOccs = Collections.emptyList();
		public Behavior generatedBehavior = null;
	}

	/**
	 * Reusable per-thread search state; reset replaces the test box and clears previous results
	 * before each query.
	 */
	private static class Locator<T extends IDisplayableGeomSrc> {
		public AABoxTest test = new AABoxTest(new AABox(), 1e-06);
		public final CollResult<IDisplayableGeomSrc, T> result;

		public Locator(Class<T> clazz, Predicate<T> filter) {
			this.result = new CollResult<>(clazz, filter);
		}

		private void reset(AABox testBox) {
			this.test = new AABoxTest(testBox, 1e-06);
			this.result.coll.clear();
		}

		public Collection<T> getResult() {
			return result.coll;
		}
	}

	/**
	 * Caches each geometry's faces as polygons paired with an orientation read from the node's
	 * ORIENT elements; non-polygon faces are split into triangles. The methods are synchronized
	 * because worker threads in subtractObstructions and removeFacesInSolids share one cache.
	 * getTris calls getFaces while holding the same monitor, which is reentrant.
	 */
	private static class FaceCache {
		private final MerlinData md;
		private final Map<ImportedGeom, Collection<Pair<IPolygon, Elements.Orient>>> cache;
		private final Map<ImportedGeom, Collection<Pair<Triangle, Elements.Orient>>> triCache;

		public FaceCache(MerlinData md) {
			this.md = md;
			this.cache = new IdentityHashMap<>();
			this.triCache = new IdentityHashMap<>();
		}

		public synchronized Collection<Pair<IPolygon, Elements.Orient>> getFaces(ImportedGeom ig) {
			return cache.computeIfAbsent(
				ig,
				geom -> {
					IGeomNode fnode = geom.getGeom().flatten();
					IElemSource<Elements.Orient> orients = fnode.getLocalElements().get(Elements.ORIENT);
					List<IFace> faces = GeomUtil.explode(fnode.getLocalGeom(), IFace.class);
					List<Pair<IPolygon, Elements.Orient>> polys = new ArrayList<>(faces.size());
					int ix = 0;
					for (var face : faces) {
						var orient = orients.getPrimElement(ix);
						if (face instanceof IPolygon)
							polys.add(new Pair<>((IPolygon)face, orient));
						else
							for (var tri : GeomUtil.convertToTriangles(md.simParams.faceError, face))
								polys.add(new Pair<>(tri, orient));
					}
					return polys;
				}
			);
		}

		public synchronized Collection<Pair<Triangle, Elements.Orient>> getTris(MerlinData md, ImportedGeom ig) {
			return triCache.computeIfAbsent(
				ig,
				geom -> {
					Collection<Pair<IPolygon, Elements.Orient>> polys = getFaces(geom);
					if (polys.isEmpty())
						return Collections.emptyList();
					List<Pair<Triangle, Elements.Orient>> tris = new ArrayList<>();
					for (var poly : polys) {
						Mesh mesh = poly.v1.triangulate(md.simParams.faceError);
						for (int m = 0; m < mesh.indices.length; ) {
							Point3d p1 = mesh.vertices[mesh.indices[m++]];
							Point3d p2 = mesh.vertices[mesh.indices[m++]];
							Point3d p3 = mesh.vertices[mesh.indices[m++]];
							tris.add(new Pair<>(new Triangle(p1, p2, p3), poly.v2));
						}
					}
					return tris;
				}
			);
		}
	}

	/**
	 * Equality and hash use the geometry's identity plus the face index, not the polygon itself.
	 */
	private static class GeomFace {
		public final ImportedGeom geom;
		public final int faceix;
		public final IPolygon face;
		public final Elements.Orient orient;

		public GeomFace(ImportedGeom geom, IPolygon face, Elements.Orient orient, int faceix) {
			this.geom = geom;
			this.face = face;
			this.orient = orient;
			this.faceix = faceix;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(geom) + faceix;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof GeomFace))
				return false;

			GeomFace gf = (GeomFace)obj;
			return geom == gf.geom && faceix == gf.faceix;
		}
	}

	/**
	 * Per-run shared state. Ids start at 100 so they stay clear of the fixed groups 0 and 1.
	 */
	private static class ExtractInfo {
		public final MerlinData md;
		public final ExtractProps eprops;
		public final FaceCache faceCache;
		public int nextid = 100;

		public ExtractInfo(MerlinData md, ExtractProps eprops) {
			this.md = md;
			this.eprops = eprops;
			this.faceCache = new FaceCache(md);
		}

		public int nextId() {
			return nextid++;
		}

		public <T> T getProp(IPropertySet.Prop<T> prop) {
			return eprops.get(prop);
		}
	}

	/**
	 * A directed link between two steps through a facing edge pair. Equality treats a connection
	 * and its reverse as equal, and the hash sums both sides, so they collide as required. A hash
	 * set therefore holds at most one of the pair, which createStairs relies on to close both
	 * directions at once.
	 */
	private static class StairStepConnection {
		public final StairStep from;
		public final StairStep to;
		public final Edge fromEdge;
		public final Edge toEdge;

		public StairStepConnection(StairStep from, StairStep to, Edge fromEdge, Edge toEdge) {
			this.from = from;
			this.to = to;
			this.fromEdge = fromEdge;
			this.toEdge = toEdge;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (!(obj instanceof StairStepConnection))
				return false;

			StairStepConnection conn = (StairStepConnection)obj;
			return
				(conn.from == from && conn.to == to && conn.fromEdge == fromEdge && conn.toEdge == toEdge)
					|| (conn.from == to && conn.to == from && conn.fromEdge == toEdge && conn.toEdge == fromEdge);
		}

		@Override
		public int hashCode() {
			return
				/* symmetrically hash to and from StairSteps */
				0xAFA983 ^ (from.hashCode() + to.hashCode()) + System.identityHashCode(fromEdge) + System.identityHashCode(toEdge);
		}

		public StairStepConnection reverse() {
			return new StairStepConnection(to, from, toEdge, fromEdge);
		}
	}

	/**
	 * One connected face region of a stair together with its links; its height is computed once
	 * and cached.
	 */
	private static class StairStep {
		public final Set<Face> faces;
		public final Set<StairStepConnection> connections = new LinkedHashSet<>();
		private Double d_z = null;

		public StairStep(Set<Face> faces) {
			this.faces = faces;
		}

		/**
		 * Accepts every connection.
		 */
		public boolean canConnect(StairStepConnection conn) {
			return true;
		}

		public void connect(StairStepConnection conn) {
			connections.add(conn);
		}

		private Collection<StairStepConnection> getConnections() {
			return connections;
		}

		public double getZLoc() {
			if (d_z == null)
				d_z = calcZLoc();

			return d_z;
		}

		/**
		 * Uses the highest horizontal face's height when there is one. Otherwise it takes the
		 * area-weighted centroid height of each face's first loop: 2 m² at z 1.0 and 1 m² at z 1.3
		 * give 1.1. With no area it falls back to the first vertex found, and 0 with no vertices.
		 */
		private double calcZLoc() {
			var z =
				faces
					.stream()
					.filter(f -> theUtil.eq(Math.abs(f.plane.getNormal().z), 1.0, 1e-06))
					.mapToDouble(f -> f.plane.getPointOnPlane().z)
					.max();
			if (z.isPresent())
				return z.getAsDouble();

			double totalArea = 0.0;
			double totalWeightedZ = 0.0;
			List<Point2d> vertsList = new ArrayList<>();
			List<Point3d> vertsList3d = new ArrayList<>();
			for (var face : faces) {
				if (face.edgeLoops.isEmpty())
					continue;

				var verts = face.edgeLoops.get(0).getVerts();
				if (verts.isEmpty())
					continue;

				vertsList.clear();
				vertsList3d.clear();
				for (var vert : verts) {
					vertsList.add(new Point2d(vert.loc.x, vert.loc.y));
					vertsList3d.add(vert.loc);
				}

				var centroid = Util3D.simplePolygonCentroid(theUtil.toArray(vertsList3d));
				if (centroid == null)
					continue;

				double area = Math.abs(Util2D.simplePolygonArea(theUtil.toArray(vertsList)));
				totalArea += area;
				totalWeightedZ += area * centroid.z;
			}
			if (totalArea != 0.0)
				return totalWeightedZ / totalArea;

			// fall back on the first vertex found
			for (var face : faces) {
				for (var loop : face.edgeLoops) {
					for (var eu : loop.edges) {
						return eu.v1().loc.z;
					}
				}
			}
			return 0;
		}

		/**
		 * Starts from the highest step's connections and walks each unvisited one. A run continues
		 * while the next step has exactly two connections (one in, one out), its edge stays
		 * parallel and overlaps the trimmed first edge by more than minCompWidth, and its rise and
		 * run stay within 25% of the first ones. Each run becomes one stair; branches continue
		 * from the run's end.
		 */
		public void createStairs(ExtractProps eprops,
			Supplier<String> generateName,
			Consumer<EgressStair> stairs,
			Consumer<Face> keepFaces,
			Consumer<Face> closedFaces,
			Consumer<Edge> usedEdges) {
			StairStep seedStep = findTopStep();
			Deque<StairStepConnection> open = new ArrayDeque<>(seedStep.getConnections());
			Set<StairStepConnection> closed = new HashSet<>();
			double overlapLenTol = eprops.minCompWidth;
			List<StairStep> stairSteps = new ArrayList<>(); /* buffer */
			List<Edge> stairEdges = new ArrayList<>(); /* buffer */
			while (!open.isEmpty()) {
				var step = open.pop();
				if (!closed.add(step))
					continue;
				stairSteps.clear();
				stairSteps.add(step.from);
				stairEdges.clear();
				stairEdges.add(step.fromEdge);
				stairEdges.add(step.toEdge);

				var stairDir = getEdgeNormal(step.toEdge, true);
				final ToDoubleFunction<Edge> getT = e -> Util3D.dot(stairDir, e.v1.loc);

				double treadDepth = Double.NaN;
				double riser = getZ(step.toEdge) - getZ(step.fromEdge);

				final Edge firstEdge = step.fromEdge;
				double[] firstEdgeTrim = new double[] { 0.0, 1.0 };
				double overlapTol = overlapLenTol / getWidth(firstEdge);
				while (step.to.connections.size() == 2) {
					Iterator<StairStepConnection> connit = step.to.getConnections().iterator();
					var child1 = connit.next();
					var child2 = connit.next();
					// The step's own reverse connection is one of the two, so the other is the way
					// forward.
					var child = child1.equals(step) ? child2 : child1;
					if (closed.contains(child) || !testParallel(stairEdges.get(0), child.fromEdge))
						break;
					var prevEdge = stairEdges.get(stairEdges.size() - 1);
					double[] overlap = getOverlap2dE1(firstEdge, firstEdgeTrim[0], firstEdgeTrim[1], child.fromEdge, 0.0, 1.0);
					if (Math.abs(overlap[0] - overlap[1]) <= overlapTol)
						break;
					double rise = getZ(child.toEdge) - getZ(child.fromEdge);
					// The tolerance is 25% of the smaller value. Example: a first riser of 0.18
					// gives tolerance 0.045, so 0.20 passes and 0.25 stops the run.
					if (!theUtil.eq(rise, riser, Math.abs(Math.min(rise, riser)) * 0.25))
						break;
					double prevT = getT.applyAsDouble(prevEdge);
					double currT = getT.applyAsDouble(child.fromEdge);
					double run = currT - prevT;
					if (!Double.isNaN(treadDepth) && !theUtil.eq(run, treadDepth, Math.abs(Math.min(run, treadDepth)) * 0.25))
						break;
					firstEdgeTrim = overlap;
					if (Double.isNaN(treadDepth)) {
						treadDepth = run;
					}
					closed.add(child);
					stairSteps.add(child.from);
					stairEdges.add(child.fromEdge);
					stairEdges.add(child.toEdge);
					step = child;
				}

				stairSteps.add(step.to);
				createStair(stairSteps, stairEdges, stairs, keepFaces, closedFaces, generateName, usedEdges);

				for (var child : step.to.getConnections()) {
					if (closed.contains(child))
						continue;
					open.push(child);
				}
			}
		}

		/**
		 * Depth-first walk over all linked steps, returning the one with the highest area-weighted
		 * height. A horizontal face contributes its plane height; any other face contributes the
		 * mean of its loop vertices.
		 */
		private StairStep findTopStep() {
			final ToDoubleFunction<Face> getFaceZ =
				f -> {
					if (theUtil.eq(Math.abs(f.plane.getNormal().dot(GeomConstants.VEC3D_ZPOS)), 1.0, 1e-09))
						return f.plane.getPointOnPlane().z;
					else {
						int totVerts = 0;
						double z1 = 0.0;
						for (var loop : f.edgeLoops) {
							for (var eu : loop.edges) {
								z1 += eu.v1().loc.z;
								totVerts++;
							}
						}
						return z1 / totVerts;
					}
				};

			final ToDoubleFunction<StairStep> getStepZ =
				step -> {
					double zsum = 0.0;
					double weightsum = 0.0;
					for (var face : step.faces) {
						double weight = face.getArea();
						weightsum += weight;
						zsum += getFaceZ.applyAsDouble(face) * weight;
					}
					if (weightsum == 0.0)
						return zsum;
					return zsum / weightsum;
				};

			Deque<StairStep> open = new ArrayDeque<>();
			open.push(this);
			Set<StairStep> closed = new IdentityHashSet<>();
			closed.add(this);

			double topz = -Double.MAX_VALUE;
			StairStep topStep = null;
			while (!open.isEmpty()) {
				StairStep step = open.pop();
				double z = getStepZ.applyAsDouble(step);
				if (z > topz) {
					topz = z;
					topStep = step;
				}

				for (var conn : step.getConnections()) {
					if (closed.add(conn.to))
						open.push(conn.to);
				}
			}

			return topStep;
		}

		/**
		 * Collects distinct heights (within 0.001) from the first edge, the last edge and the
		 * intermediate steps, and the extent along the stair direction over all edges. It narrows
		 * the first edge to the part every edge overlaps and builds an EgressStair between the
		 * first and last edges. Fewer than two heights or no valid boundary means no stair.
		 */
		private void createStair(List<StairStep> steps,
			List<Edge> edges,
			Consumer<EgressStair> stairs,
			Consumer<Face> keepFaces,
			Consumer<Face> closedFaces,
			Supplier<String> generateName,
			Consumer<Edge> usedEdges) {
			final double[] zrange = { Double.MAX_VALUE, -Double.MAX_VALUE };
			final double[] trange = { Double.MAX_VALUE, -Double.MAX_VALUE };
			final List<Double> zlocs = new ArrayList<>(); // only add unique Z locs
			DoubleConsumer addZ =
				z -> {
					if (z < zrange[0])
						zrange[0] = z;
					if (z > zrange[1])
						zrange[1] = z;

					for (Double zloc : zlocs) {
						if (theUtil.eq(z, zloc, 0.001))
							return;
					}
					zlocs.add(z);
				};
			final Edge firstEdge = edges.get(0);
			double[] e1trim = { 0.0, 1.0 };
			addZ.accept(getZ(firstEdge));
			addZ.accept(getZ(edges.get(edges.size() - 1)));
			for (int m = 1; m < steps.size() - 1; ++m)
				addZ.accept(steps.get(m).getZLoc());

			var stairDir = getEdgeNormal(edges.get(0), true);
			final ToDoubleFunction<Edge> getT = e -> Util3D.dot(stairDir, e.v1.loc);
			for (var e : edges) {
				if (e != firstEdge)
					e1trim = getOverlap2dE1(firstEdge, e1trim[0], e1trim[1], e, 0.0, 1.0);

				double t = getT.applyAsDouble(e);
				if (t < trange[0])
					trange[0] = t;
				if (t > trange[1])
					trange[1] = t;
			}
			if (zlocs.size() <= 1)
				return;

			double totalRun = trange[1] - trange[0];
			double totalRise = zrange[1] - zrange[0];

			// Example: heights 0, 0.2, 0.4 and 0.6 over a 0.5 extent give three rises of 0.2 and a
			// run of 0.5/2 = 0.25. With two heights and a rise of 0.2, the run becomes 0.2 × 1.6 =
			// 0.32.
			int nrises = zlocs.size() - 1;
			double rise = nrises == 0 ? 0 : (totalRise / nrises);
			// with a single rise, estimate the run from the rise
			double run = nrises <= 1 ? rise * 1.6 : (totalRun / (nrises - 1));

			Edge stairEdge1 = edges.get(0);
			Edge stairEdge2 = edges.get(edges.size() - 1);
			double[] e2trim = getOverlap2dE1(stairEdge2, 0.0, 1.0, stairEdge1, e1trim[0], e1trim[1]);
			LineSeg e1ls = toLineSeg(stairEdge1);
			LineSeg e2ls = toLineSeg(stairEdge2);
			Point3d[] boundary = StrutUtil.calcStrutBoundaryFull(e1ls, e2ls, e1trim[0], e1trim[1], e2trim[0], e2trim[1]);
			if (boundary == null) {
				return;
			}

			// The first and last steps' faces are kept as landings; every step's faces are closed
			// so generateStairs does not reseed them.
			steps.get(0).faces.forEach(keepFaces);
			steps.get(steps.size() - 1).faces.forEach(keepFaces);
			steps.stream().flatMap(step -> step.faces.stream()).forEach(closedFaces);

			String name = generateName.get();
			var estair =
				new EgressStair(
					name,
					null,
					null,
					e1ls,
					e2ls,
					new UnitDouble(rise, results.nativebuffered.Geometry.LU),
					new UnitDouble(run, results.nativebuffered.Geometry.LU),
					boundary
				);
			stairs.accept(estair);
			usedEdges.accept(stairEdge1);
			usedEdges.accept(stairEdge2);
		}
	}

	/**
	 * Wraps the task progress with step-numbered messages. The 7 steps are floor faces,
	 * obstruction search, obstruction subtraction, gap closing, stairs, doors and finishing up.
	 * skipStep shows a full bar without counting as a step.
	 */
	private static class Progress {
		private final TaskProgress d_progress;
		private final int d_totalSteps = 7;
		private int d_step = 0;
		private int d_progressIx = 0;

		public Progress() {
			d_progress = new TaskProgress();
		}

		public void reset() {
			d_step = 0;
			d_progress.reset();
		}

		/**
		 * A maximum of −1 switches to indeterminate mode; any other maximum resets the bar to that
		 * range.
		 */
		public void resetStep(int max) {
			d_progress.setIndeterminate(max == -1);
			if (max != -1)
				d_progress.reset(max);
			d_progressIx = 0;
		}

		public void skipStep() {
			d_progress.setIndeterminate(false);
			d_progress.reset(100);
			d_progress.setProgress(100);
		}

		public void nextStep(String msg, int max) {
			synchronized (d_progress) {
				++d_step;
				d_progress.setMessage(String.format(Intl.intl("Step %d/%d: %s"), d_step, d_totalSteps, msg));
				resetStep(max);
			}
		}

		public void increment() throws CancellationException {
			increment(1);
		}

		public void increment(int count) throws CancellationException {
			synchronized (d_progress) {
				d_progressIx += count;
				set(d_progressIx);
			}
		}

		/**
		 * Checks for cancellation on every determinate update, so increments from worker threads
		 * can raise CancellationException and stop the run.
		 */
		public void set(int progress) throws CancellationException {
			synchronized (d_progress) {
				if (progress == -1)
					d_progress.setIndeterminate(true);
				else {
					d_progress.setIndeterminate(false);
					d_progress.setProgress(progress);
					d_progress.check();
				}
			}
		}
	}

	/**
	 * Orders footprint areas for the per-face obstacle map in subtractObstructions.
	 */
	private static final Comparator<Double> s_areaComp = new TieBreaker<>(Double::compare);

	static {
		timer = new theTimer();
		time = 0;
	}

	static theTimer timer;
	static double time;
}
