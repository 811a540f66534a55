/*
 * Translates the editor's egress model into the simulator's knowledge base (KB). mkInfernoParam
 * copies the run settings into a Param, and mkInfernoKB builds the KB through a fixed sequence of
 * conversion steps. The mesh, nodes and elevators come first, followed by attractors, queues,
 * teams, occupant targets, behaviors, profiles and occupants. Behavior goals, team assist orders,
 * groups, sources and JSON objects come last, because they look up simulator objects created
 * earlier through maps keyed by editor objects. One TagGenerator hands out a single simulator Tag
 * per name across all steps, and problems are appended to a shared SimError list as the steps run.
 */
package merlin.actions;

import common.data.SpeedInSmoke;
import common.data.WaitMode;
import common.io.FileUtil;

import inferno.data2.ANode;
import inferno.data2.AnimatedGeom;
import inferno.data2.AttractorSim;
import inferno.data2.Blockage;
import inferno.data2.IOccFilter;
import inferno.data2.Material;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.QBaseQueue;
import inferno.data2.QMetaQueue;
import inferno.data2.QPath;
import inferno.data2.QServicePoint;
import inferno.data2.SpeedInSmokeSim;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.AbandonOccTargetsGoal;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.ChangeProfileGoal;
import inferno.data2.ai.ChangeTagGoal;
import inferno.data2.ai.CreateAttractorGoal;
import inferno.data2.ai.DestroyAttractorGoal;
import inferno.data2.ai.DetachGoal;
import inferno.data2.ai.DynamicTargetGoal;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.FillRoomGoal;
import inferno.data2.ai.IEventTime;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.ITargetPtSupplier;
import inferno.data2.ai.LookAheadGoal;
import inferno.data2.ai.LookAtGoal;
import inferno.data2.ai.OccTargetGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.QueueGoal;
import inferno.data2.ai.RemoveSelfGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.SetOccPropGoal;
import inferno.data2.ai.SetOccPropToProfileGoal;
import inferno.data2.ai.SetTagGoal;
import inferno.data2.ai.WaitForAssistanceGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitUntilEndGoal;
import inferno.data2.ai.WaitUntilGoal;
import inferno.elevator.ElevatorGoal;
import inferno.elevator.ElevatorLevel;
import inferno.elevator.ITimeEstimate;
import inferno.geom.Inter;
import inferno.parse2.SimpleParser;
import inferno.sim.BehaviorSim;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.OccAdder;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.sim.Param;
import inferno.sim.VehicleBody;
import inferno.sim.occsource.IOccSourceFlowrate;
import inferno.sim.occsource.OccSource;
import inferno.sim.path.PathGen;

import java.awt.Color;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.vecmath.Color4f;
import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.ICompElement;
import merlin.data.IGetJson;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.ImportedGeom;
import merlin.data.JsonObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.PredefTags;
import merlin.data.Proxy;
import merlin.data.SimParams;
import merlin.data.camera.Camera;
import merlin.data.egress.Floor;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.ShapeAvatar;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorGroup;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.GotoCurrentAttractor;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IWaitAction;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.LookAhead;
import merlin.data.egress.scripting.LookAt;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.data.egress.scripting.RemoveOcc;
import merlin.data.egress.scripting.ResumePrior;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.egress.scripting.WaitUntilEnd;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.property.Function1dProp;
import merlin.data.scripting.ScriptObj;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IFunction1d;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.mv.MerlinColors;
import merlin.mv.displays.MerlinDispProps;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PlanarCoordMapper;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTaskProgress;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.MutableInt;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.SplitProgress;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.mtproc.MTListProcessor;
import thunderheadeng.util.mtproc.MTProcessor;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

public class InfernoUtil {
	/**
	 * Units used when converting editor values into the plain doubles the simulator reads: metres,
	 * seconds, metres per second and a count per square metre.
	 */
	public static final Unit LENGTH_UNIT = SI.METER;
	public static final Unit TIME_UNIT = SI.SECOND;
	public static final Unit VEL_UNIT = SI.METER.divide(SI.SECOND);
	public static final Unit OCC_DENSITY_UNIT = Unit.ONE.divide(SI.METER.pow(2));
	
	private static final Logger LOGGER = Logger.getLogger(InfernoUtil.class.getName());
	
	/**
	 * Reduces a path or file name to its root name by cutting off everything before the last
	 * forward or back slash and then stripping extensions.
	 */
	public static String rootFn(String pthFn) {
		int ixSlash = Math.max(pthFn.lastIndexOf('\\'), pthFn.lastIndexOf('/'));
		// Keeps the separator (substring from the index), so the result starts with it.
		if (ixSlash > -1) pthFn = pthFn.substring(ixSlash);
		// The loop strips stacked extensions case-insensitively, one four-character suffix per
		// pass: "C:\runs\model.txt.PTH" becomes "\model.txt.PTH", then "\model.txt", then
		// "\model".
		while (pthFn.toLowerCase().endsWith(".pth") || pthFn.toLowerCase().endsWith(".txt")) {
			pthFn = pthFn.substring(0, pthFn.length()-4);
		}
		
		return pthFn;
	}
	
	/**
	 * Builds the simulator's run parameters from the model's SimParams, converting each
	 * unit-bearing value to seconds, metres or the matching SIUS unit. Output file locations for
	 * imported geometry and views are derived from dir and rootFn through FileUtil.
	 */
	public static Param mkInfernoParam(MerlinApp app, MerlinData md, File dir, String rootFn, boolean debug) {
		SimParams sp = md.simParams;
		Param p = new Param(rootFn, dir.getAbsolutePath());
		Unit invOccDensityu = SIUS.unit(UnitSystem.OCC_DENSITY);
		
		// When the run-time limit flag is off, 0.0 is written instead of the configured limit.
		p.max_time = sp.runTimeMaxFlag ? sp.runTimeMax.getValue(SI.SECOND) : 0.0;
		p.show_vis = sp.showVis;
		p.reactive_steering = sp.reactiveSteering;
		
		// Inertia and density-driven speed are tied to the steering mode in opposite ways, so
		// exactly one of the two is on for any run.
		p.inertia = sp.reactiveSteering;
		p.vel_from_density = !sp.reactiveSteering;
		
		// Three cases set the flow cap. Without reactive steering it is a fixed 1.32. With
		// steering and door queues it is the user's steering specific flow. With steering but no
		// door queues there is no cap (positive infinity).
		if (!sp.reactiveSteering)         p.specific_flowrate_max = 1.32;
		else if (sp.useDoorQueues)        p.specific_flowrate_max = sp.specificFlowSteering.getValue(SIUS.unit(UnitSystem.SPECIFIC_FLOW));
		else                              p.specific_flowrate_max = Double.POSITIVE_INFINITY;
		
		p.door_flow_from_density = sp.doorFlowDensityFlag;
		
		// Density limit read in the SIUS occupant-density unit, matching the unit used elsewhere
		// in the model.
		p.density_max = sp.densityMax.getValue(invOccDensityu);
		p.handle_collisions = sp.handleCollisions;
		p.force_separation = sp.forceSeparation;
		p.boundary_layer = sp.doorBoundaryLayer.getValue(SI.METER);
		
		p.dt_csv_data = sp.dtCSV.getValue(SI.SECOND);
		p.dt_init = sp.dtSim.getValue(SI.SECOND);
		p.dt_vis = sp.dtVis.getValue(SI.SECOND);
		p.dt_wall_meta = sp.dtStatus.getValue(SI.SECOND);
		p.dt_snapshot = sp.dtSnapshot.getValue(SI.SECOND);
		p.social_distance_csv_output = sp.socialDistanceEnable;
		p.social_distance_value = sp.socialDistance.get(SI.METER);
		p.min_flowrate_factor = sp.minFlowrateFactor;
		
		// Both paths come from FileUtil's naming rules for the given directory and root name, so
		// the simulator and the writer of those files agree on the names.
		p.imported_geom = FileUtil.getVisFn(dir, rootFn).getPath();
		p.views = FileUtil.getViewsFn(dir, rootFn).getPath();
		p.max_trim_error = sp.maxTrimError.getValue(SI.METER);
		
		// Overrides the showVis value copied earlier, so only the debug argument decides
		// visualisation in the returned Param.
		p.show_vis = debug;

		p.low_speed_threshold = sp.lowSpeedThreshold.getValue(SI.METER.divide(SI.SECOND));
		p.low_speed_averaging_time = sp.lowSpeedAveragingTime.getValue(SI.SECOND);
		p.occ_csv_file_as_one = sp.occCSVFileAsOne;
		p.write_occ_params_file = sp.writeOccParamsFile;
		p.measurement_region_seekspeed = sp.measurementRegionSeekSpeed;
		
		p.smvDataEnable = sp.smvDataEnable;
		// Path and timestamp are cleared first and filled only when smoke data is enabled.
		// File.lastModified gives 0 for a file that does not exist, so a bad path shows up as a
		// zero timestamp rather than an exception.
		p.smvDataFilePath = null;
		p.smvDataLastModified = 0L;
		if (sp.smvDataEnable) {
			p.smvDataFilePath = sp.smvDataFileName;
			File f = new File(sp.smvDataFileName);
			p.smvDataLastModified = f.lastModified();
			p.smvHypoxiaLimit = sp.hypoxiaLimit.get(Unit.ONE);
		}
		
		p.attr_default_idle_time = sp.attractorDefaultIdleTime.get(SI.SECOND);
		p.occtarget_conflict_resolve_time = sp.occTargetConflictResolveTime.get(SI.SECOND);
		p.dynamictarget_search_dt = sp.dynamicTargetSearchDt.get(SI.SECOND);
		
		p.enable_json_output = sp.writeJsonFiles;
		
		return p;
	}
	
	/**
	 * Bundle returned by mkInfernoKB: the finished KB plus the editor-to-node map, collected
	 * geometry, and the editor's queue and attractor lists, so callers can relate simulator
	 * objects back to editor objects.
	 */
	public static class KBInfo {
		public final KB kb;
		public final Map<IEgressComp,ANode> nodeMap;
		public final InfernoGeomInfo igeoms;
		public final Collection<QueueObject> queueList;
		public final Collection<Attractor> attractorList;
		
		public KBInfo(
				KB kb,
				Map<IEgressComp,ANode> nodeMap,
				InfernoGeomInfo igeoms,
				Collection<QueueObject> queueList,
				Collection<Attractor> attractorList)
		{
			this.kb = kb;
			this.nodeMap = nodeMap;
			this.igeoms = igeoms;
			this.queueList = queueList;
			this.attractorList = attractorList;
		}
	}
	
	/**
	 * Types whose references the dependency snapshot records. The profile, behavior and team usage
	 * queries below read those references back.
	 */
	private static final Class<?>[] REFERENCED_TYPES = {
			Behavior.class,
			AssistedEvacTeam.class,
			OccProfile.class,
	};
	
	private static final double PROJECTED_DIST_TOL = 0.5;
	
	/**
	 * Builds a complete KB from the model. Order matters. The mesh is built first because
	 * findMeshLoc reads it back from the KB. Behaviors are created as empty shells before
	 * attractors, profiles and occupants refer to them, and their goals are filled only after
	 * occupants exist. Team assist orders need the occupant map, and tags are committed last so
	 * every tag created along the way reaches the KB.
	 */
	public static KBInfo mkInfernoKB(MerlinData md, Param p, List<SimError> errors, ITaskProgress progress) {
		progress.setMessage(Intl.intl("Preparing simulator"));
		
		KB kb = new KB(p);
		
		// The snapshot records, across the whole model, which objects refer to behaviors, teams
		// and profiles. Several later steps query it instead of walking the model again.
		MerlinDepSnapshot deps = new MerlinDepSnapshot(new TypeFilter(REFERENCED_TYPES));
		deps.start(md, md.getChildren());
		progress.check();
		
		// Created before the mesh because addNodes already resolves component tag names into
		// simulator tags.
		TagGenerator tags = new TagGenerator(kb);
		
		Map<IEgressComp,ANode> nodeMap = new LinkedIdentityHashMap<>();
				
		Map<Elevator,inferno.elevator.Elevator> elevatorMap = new HashMap<>();
		Map<Floor,Integer> floorIDMap = new HashMap<>();
		// buildMesh fills nodeMap, elevatorMap and floorIDMap in place. All later steps read these
		// maps, so they are declared here and passed in.
		InfernoGeomInfo igeoms = buildMesh(progress, md, kb, tags, errors, nodeMap, elevatorMap, floorIDMap);
		progress.check();
		
		addAnimatedGeoms(md, kb);
		progress.check();
		
		// Must run before addBehaviors, because attractors that wait at themselves get a newly
		// built Behavior that also needs a BehaviorSim.
		Map<Attractor,Behavior> attractors = finalizeAttractors(md);
		Collection<Attractor> attractorList = md.attractorsRoot.flatten(Attractor.class);
		
		Map<QueueObject,QBaseQueue> qMap = addQueueSubUnits(md, kb, errors);
		Collection<QueueObject> qList = md.queues.flatten(QueueObject.class);
		progress.check();
		
		Map<AssistedEvacTeam,inferno.data2.ai.AssistedEvacTeam> aeTeams = addAssistedEvacTeams(md, kb, deps);
		progress.check();
		
		Map<OccTarget,inferno.data2.OccTarget> occTargets = addOccTargets(md, kb, errors);
		progress.check();
		
		Map<OccGroupObj,OccGroup> occGroups = new LinkedIdentityHashMap<>();
		Map<OccGroupObj,OccGroupType> occGroupTypes = new LinkedIdentityHashMap<>();
		
		Map<Behavior,BehaviorSim> behaviorMap = addBehaviors(md, deps, kb, errors, tags, attractors);
		progress.check();
		
		Map<Attractor,AttractorSim> attrMap = addAttractors(md, kb, attractors, behaviorMap, nodeMap, tags, errors);
		progress.check();
		
		// determine which profiles get used so we don't have to generate unnecessary profiles
		Set<OccProfile> profilesInUse = getProfilesInUse(md, deps, behaviorMap);
		
		Set<Behavior> behaviorsInUse = behaviorMap.keySet();
		// Only enabled agents take part in restrictions, component restrictions and occupant
		// creation below.
		Collection<EgressAgent> occsInUse = md.agents.flatten(EgressAgent.class, a -> a.isEnabled());
		
		// Needs attrMap, so it follows addAttractors. The resulting predicates are consumed by
		// profile conversion and by ChangeProfileProp goals.
		Map<ObjsFilter<Attractor>,Predicate<AttractorSim>> attrSuscp = addAttrRestrictions(
				md, attrMap, occsInUse, profilesInUse, behaviorsInUse);
		progress.check();
		
		Map<VehicleShape,VehicleBody> vehicleMap = addVehicleBodies(md, kb, profilesInUse, behaviorMap.keySet());
		progress.check();
		
		// Must run before any profile conversion, because converting a restricted-components
		// property looks its value up in this map.
		Map<OccProfile.CompRestrictions,OccProfileSim.CompRestrictions> compRestrictionsMap = addCompRestrictions(
				md, nodeMap, igeoms, elevatorMap,
				occsInUse, behaviorsInUse, profilesInUse);
		progress.check();
		
		// Profiles are converted only after vehicle bodies, component restrictions and attractor
		// predicates exist, because those properties are translated through the maps built just
		// above.
		Map<OccProfile,OccProfileSim> profMap = addProfiles(
				profilesInUse, md, kb,
				vehicleMap, compRestrictionsMap, attrSuscp,
				tags);
		progress.check();
		
		// add regular occupants
		Map<EgressAgent,Occupant> occMap = addOccs(
				md, kb,
				nodeMap, occsInUse, errors, vehicleMap,
				elevatorMap, profMap, behaviorMap,
				compRestrictionsMap, attrSuscp,
				tags);
		progress.check();
		
		// finish behaviors (with goals that may need occupants)
		finishBehaviors(md, kb, errors, tags, behaviorMap, new GoalObjMaps(
				nodeMap, elevatorMap, floorIDMap,
				aeTeams, qMap, occTargets,
				attrMap, vehicleMap, compRestrictionsMap, attrSuscp,
				behaviorMap, profMap));
		progress.check();
		
		// and the AE teams
		finishAETeams(aeTeams, occMap);
		progress.check();
		
		// and the occ groups
		addOccGroups(md, kb, occGroups, occGroupTypes, profMap, occMap);
		progress.check();
		
		// Runs after addOccGroups because sources map their group templates through occGroupTypes,
		// which that step fills.
		addOccSources(md, kb, profMap, behaviorMap, nodeMap, occGroupTypes);
		progress.check();
		
		addJson(md, kb);
		progress.check();
		
		// Final commit, so tags created by goal generation and JSON parsing steps also reach the
		// KB.
		tags.commitToKb(kb);
		progress.check();
		
		return new KBInfo(
				kb, nodeMap, igeoms,
				qList, attractorList);
	}
	
	/**
	 * Maps each enabled or template attractor to the behavior its occupants run. The
	 * WAIT_AT_ATTRACTOR_BEHAVIOR choice is replaced by a fresh two-step behavior: go to the
	 * current attractor within its wait radius (waiting if it is unreachable), then wait for its
	 * wait time. Each such attractor gets its own new Behavior object.
	 */
	private static Map<Attractor,Behavior> finalizeAttractors(MerlinData md) {
		Map<Attractor,Behavior> result = new LinkedIdentityHashMap<>();
		
		for (Attractor attr : md.attractorsRoot.flatten(Attractor.class, attr -> attr.isEnabled() || attr.isTemplate())) {
			Behavior behavior = attr.get(Attractor.BEHAVIOR);
			
			if (behavior == Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR) {
				behavior = new Behavior(String.format(Intl.intl("Goto %s"), attr.getName()));
				behavior.add(new GotoCurrentAttractor(null, attr.get(Attractor.WAIT_RADIUS), GotoCurrentAttractor.TargetUnreachable.WAIT));
				behavior.add(new Wait(attr.get(Attractor.WAIT_TIME)));
			}
			
			result.put(attr, behavior);
		}
		
		return result;
	}
	
	/**
	 * Places a point on the navigation mesh in two tries. It first looks for a triangle containing
	 * the point. If none is found, it projects from slightly above the point. If projection also
	 * fails, a moderate error is reported and null is returned. A projected point more than 0.5 m
	 * away is still returned but produces a warning.
	 */
	private static TriPoint findMeshLoc(KB kb, Consumer<? super SimError> errors,
			IMerlinObj sourceObj,
			String objectTypeName, String objectName, Point3d location)
	{
		Tri tri = kb.getMesh().getTri(location);
		if (tri != null) return new TriPoint(tri, location);
		
		// next, try projecting the point to the mesh
		TriPoint result = kb.getMesh().projectToMesh(Util3D.add(location, new Vector3d(0, 0, 0.125)));
		if (result == null) {
			errors.accept(new SimError(SimError.Level.MODERATE,
					String.format(Intl.intl("The %1$s, \"%2$s\", could not be found on the navigation mesh at %3$s."),
							objectTypeName, objectName, format(location, 1)),
					
					String.format(Intl.intl("Adjust the location of the %s or ignore to exclude the object from the simulation."), objectTypeName),
					sourceObj));
			return null;
		}
		
		// warn if the adjustment is large
		if (result.p.distanceSquared(location) > 0.5*0.5) {
			errors.accept(new SimError(SimError.Level.MODERATE,
					String.format(Intl.intl("The location for \"%1$s\" was adjusted %2$.1f m to %3$s."),
							MerlinUtil.getName(sourceObj), result.p.distance(location), format(result.p, 1)),
					
					Intl.intl("Check that the adjusted location makes sense."),
					sourceObj));
		}
		
		return result;
	}
	
	/**
	 * Turns each attractor from finalizeAttractors into an AttractorSim and registers it in the
	 * KB. An attractor is skipped when it needs a location that cannot be placed on the mesh, or
	 * when it uses room awareness and none of its rooms is enabled with a node. Skipped attractors
	 * have no entry in the result.
	 */
	private static Map<Attractor,AttractorSim> addAttractors(MerlinData md, KB kb,
			Map<Attractor,Behavior> attractors,
			Map<Behavior,BehaviorSim> behaviors,
			Map<IEgressComp,ANode> nodeMap,
			TagGenerator tags, List<SimError> errors)
	{
		Map<Attractor,AttractorSim> result = new LinkedIdentityHashMap<>();
		
		for (Map.Entry<Attractor,Behavior> attrEntry : attractors.entrySet()) {
			Attractor attr = attrEntry.getKey();
			
			TriPoint tloc = null;
			// Attractors that do not require a location keep a null TriPoint.
			if (attr.requiresLocation()) {
				Point3d location = attr.get(Attractor.LOCATION);
				tloc = findMeshLoc(kb, errors::add, attr, Intl.intl("Trigger"), attr.getName(), location);
				if (tloc == null) continue;
			}
			
			Set<ANode> rooms = Collections.emptySet();
			if (attr.get(Attractor.AWARENESS) == Attractor.Awareness.ROOMS) {
				rooms = new LinkedIdentityHashSet<>();
				
				for (IEgressOccupiable room : attr.get(Attractor.ROOMS)) {
					if (!room.isEnabled()) continue;
					
					ANode node = nodeMap.get(room);
					if (node == null) continue;
					
					rooms.add(node);
				}
				
				// An empty set at this point means every listed room was disabled or produced no
				// node.
				if (rooms.isEmpty()) continue; // deleted all the rooms
			}
			
			BehaviorSim behavior = behaviors.get(attrEntry.getValue());
			// Every attractor behavior was added to the used set in addBehaviors, so a BehaviorSim
			// should always exist here.
			assert behavior != null;
			
			// Editor enums are converted by ordinal, so each pair of enums must declare its
			// constants in the same order.
			AttractorSim.PlaceType type = AttractorSim.PlaceType.values()[attr.get(Attractor.TYPE).ordinal()];
			AttractorSim.Awareness awareness = AttractorSim.Awareness.values()[attr.get(Attractor.AWARENESS).ordinal()];
			
			AttractorSim.InfluenceFrom influenceFrom = AttractorSim.InfluenceFrom.values()[attr.get(Attractor.ATTR_INFLUENCE_FROM).ordinal()];
			IVariant<UnitDouble> influence = attr.get(Attractor.ATTR_INFLUENCE);
			
			// The influence variant becomes a list of (time in seconds, unitless influence) pairs.
			// The initial value is passed separately below.
			List<Pair<Double,Double>> influenceCurve = influence.getDiscreteValues(true).stream()
					.map(entry -> new Pair<>(
							entry.t.getValue(SI.SECOND),
							entry.val.getValue(Unit.ONE)))
					.collect(Collectors.toList());
			
			// Tag names in the occupant filter are resolved through the shared TagGenerator, so
			// the attractor and the occupants refer to the same Tag objects.
			ObjsFilter<Tag> tagFilter = attr.get(Attractor.OCC_TAG_FILTER).mapTo(tagName -> tags.getTag(tagName));
			Predicate<Occupant> occFilter = filterOccsByTag(tagFilter);
			
			AttractorSim attrSim = new AttractorSim(
					new AttractorSim.Props(
							attr.getResultsId(),
							attr.getName(),
							type,
							attr.get(Attractor.RANK),
							behavior,
							attr.get(Attractor.REQUIRES_COMPLETION),
							awareness,
							attr.get(Attractor.AWARENESS_COUNT),
							attr.get(Attractor.AWARENESS_TIME).get(SI.SECOND),
							attr.get(Attractor.REMEMBER_OUTSIDE_AWARENESS),
							
							attr.get(Attractor.INFLUENCE_RADIUS).get(Geometry.LENGTH_UNIT),
							influence.getInitialValue().getValue(Unit.ONE),
							influenceCurve,
							influenceFrom,
							attr.get(Attractor.IGNORE_OCC_SUSC),
							rooms,
							attr.get(Attractor.OCC_REACT_TIME).toSim(),
							
							occFilter
					),
					tloc);
			kb.addAttractor(attrSim);
			result.put(attr, attrSim);
		}
		
		return result;
	}
	
	/**
	 * Converts a tag filter into an occupant predicate. ALL accepts every occupant and NONE
	 * accepts none. A list filter becomes a ByTag test, using NONE logic when the list is marked
	 * rejected and ANY logic otherwise.
	 */
	private static Predicate<Occupant> filterOccsByTag(ObjsFilter<Tag> tagFilter) {
		switch (tagFilter.mode) {
		case ALL:
			return Predicates.alwaysTrue();
		case NONE:
			return Predicates.alwaysFalse();
		case FROM_LIST: {
			IOccFilter.ByTag.Logic logic = tagFilter.rejected ? IOccFilter.ByTag.Logic.NONE : IOccFilter.ByTag.Logic.ANY;
			return new IOccFilter.ByTag(logic, tagFilter.objects);
		}
		default:
			assert false;
			return Predicates.alwaysTrue();
		}
	}
	
	/**
	 * Creates a simulator target for each enabled occupant target that can be placed on the mesh.
	 * Ids count only placed targets: if the second of three fails, the others get ids 0 and 1.
	 */
	private static Map<OccTarget,inferno.data2.OccTarget> addOccTargets(
			MerlinData md, KB kb,
			List<SimError> errors) {
		int locid = 0;
		Map<OccTarget,inferno.data2.OccTarget> result = new LinkedIdentityHashMap<>();
		
		for (OccTarget target : md.occTargets.flatten(OccTarget.class, OccTarget::isEnabled)) {
			Point3d location = target.get(OccTarget.LOCATION);
			
			TriPoint meshLoc = findMeshLoc(
					kb, errors::add,
					target, Intl.intl("Occupant Target"), target.getName(),
					location);
			if (meshLoc == null) continue;
			
			UnitDouble angle = target.get(OccTarget.ORIENT);
			// A set angle rotates +X about +Z by that angle to give the facing direction. With no
			// angle, the orientation stays null.
			Vector3d orient = (angle != null) ?
					Util3D.rotate(GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_ZPOS, angle.get(Geometry.ANGLE_UNIT)) : null;
			
			inferno.data2.OccTarget targetSim = new inferno.data2.OccTarget(locid++,
					target.getName(), meshLoc, orient, target.get(OccTarget.PRIORITY));
			kb.getOccTargets().add(targetSim);
			result.put(target, targetSim);
		}
		
		// Called once, after every target is in the KB, so initialisation sees the full set.
		kb.getOccTargets().initTargets();
		
		return result;
	}
	
	/**
	 * Gathers the profiles to convert. It counts every profile referenced in the snapshot, except
	 * references from disabled agents or occupant sources. It also counts every profile that a
	 * ChangeProfile action in a used behavior can switch to.
	 */
	private static Set<OccProfile> getProfilesInUse(MerlinData md, MerlinDepSnapshot deps, Map<Behavior,BehaviorSim> behaviorMap) {
		Set<OccProfile> inUseProfs = new LinkedHashSet<>();
		deps.getObjReferences(IMerlinObj.class, OccProfile.class, Filters.acceptAll(), (source, target) -> {
			if (source instanceof EgressAgent && !((EgressAgent)source).isEnabled()) return;
			if (source instanceof OccSourceObj && !((OccSourceObj)source).isEnabled()) return;
			
			inUseProfs.add(target);
		});
		
		// behaviorMap also holds behaviors reached only through other behaviors, so their profile
		// changes are counted as well.
		for (Behavior behavior : behaviorMap.keySet()) {
			Collection<ChangeProfile> changeProfileActions = behavior.flatten(ChangeProfile.class);
			changeProfileActions.forEach(a -> inUseProfs.addAll(a.getAllTargetProfiles()));
		}
		
		return inUseProfs;
	}
	
	/**
	 * Display settings with fixed choices, used to resolve component geometry colors and materials
	 * for the simulator, independent of the current view's settings.
	 */
	private static MerlinDispProps getDisplayProps(MerlinData md) {
		MerlinDispProps props = new MerlinDispProps(
				md,
				new MerlinColors(),
				Predicates.alwaysFalse()); // filter doesn't matter here
		props.setColorRoomsBy(MerlinDispProps.ColorRoomsBy.SET_COLOR);
		props.setColorOccTargetsBy(MerlinDispProps.ColorOccTargetsBy.DEFAULT);
		props.setDoorDrawOptions(-1, false);
		props.setStairDrawOptions(-1, false);
		return props;
	}
	
	/**
	 * Builds the navigation mesh and everything attached to it. The work is split into nine
	 * progress steps, and each incrementParent call below closes one. Nodes are created from the
	 * collected geometry, then materials, node data and cameras are added. The triangulated mesh
	 * is then built and stored in the KB, elevators are attached to its nodes, and elevator
	 * searches are given the triangle connections.
	 */
	private static InfernoGeomInfo buildMesh(
			ITaskProgress progress,
			MerlinData md, KB kb, TagGenerator tags,
			List<SimError> errors,
			Map<IEgressComp,ANode> nodeMap,
			Map<Elevator,inferno.elevator.Elevator> elevatorMap,
			Map<Floor,Integer> floorIDMap)
	{
		try (SplitProgress sprog = progress.split(9)) {
			IMerlinDispProps dispProps = getDisplayProps(md);
			InfernoGeomInfo infernoGeom = collectInfernoGeom(sprog, dispProps, collectEnabledComps(md));
			sprog.incrementParent();
			
			List<InfernoGeom> igeoms = infernoGeom.igeoms;
			
			nodeMap.putAll(mkNodeMap(sprog, md, igeoms));
			sprog.incrementParent();
			
			Map<IMaterial, Material> matMap = mkMatMap(sprog, md, kb, igeoms);
			sprog.incrementParent();
			
			// Node data such as door queues and capacities is attached before the mesh exists,
			// because createInfernoMesh reads node materials and colors when it assigns texture
			// coordinates.
			addNodes(sprog, md, kb, infernoGeom, nodeMap, matMap, tags);
			sprog.incrementParent();
			
			// cameras
			Map<Camera,Integer> camIdMap = new HashMap<>();
			addSecurityCameras(md, kb, camIdMap);
			sprog.incrementParent();
			
			InfernoGeomBuilder[] meshes = constructMeshes(sprog, md, igeoms, errors);
			sprog.incrementParent();
			
			// Only the first builder returned by constructMeshes feeds the simulator mesh.
			Mesh mesh = createInfernoMesh(sprog, kb, igeoms, dispProps, nodeMap, matMap, meshes[0], errors);
			sprog.incrementParent();
			
			// Later calls such as findMeshLoc read the mesh back through kb.getMesh(), so it must
			// be stored before any of them run.
			kb.setMesh(mesh);
			
			// add elevators here (since they are connected to nodes in the mesh)
			addElevators(sprog, md, kb, nodeMap, elevatorMap, floorIDMap);
			sprog.incrementParent();
			
			// init triangle connections for elevator path searches
			sprog.setMessage(Intl.intl("Initializing triangle connections"));
			kb.getElevatorModel().initTriSearchConnections(mesh.getTris());
			sprog.incrementParent();
			
			return infernoGeom;
		}
	}
	
	/**
	 * Converts each distinct component-restriction value into a simulator restriction. Values come
	 * from in-use profiles, agents that override the property locally, and ChangeProfileProp
	 * actions that set it. Values are keyed by identity, so the same object is converted once.
	 */
	private static Map<OccProfile.CompRestrictions,OccProfileSim.CompRestrictions> addCompRestrictions(
			MerlinData md,
			Map<IEgressComp,ANode> nodeMap,
			InfernoGeomInfo igeoms,
			Map<Elevator,inferno.elevator.Elevator> elevatorMap,
			Collection<EgressAgent> occsInUse,
			Collection<Behavior> behaviorsInUse,
			Collection<OccProfile> profilesInUse)
	{
		Map<OccProfile.CompRestrictions,OccProfileSim.CompRestrictions> map = new LinkedIdentityHashMap<>();
		
		Function<OccProfile.CompRestrictions,OccProfileSim.CompRestrictions> mapRestrictions = merlinComps -> {
			Set<ANode> restrictedNodes = new LinkedHashSet<>();
			
			// A component counts only if it produced simulator geometry or is an enabled elevator.
			// Components dropped from the model are ignored on both lists.
			Predicate<IMerlinObj> filter = comp -> igeoms.finalComps.containsKey(comp) || (comp instanceof Elevator && ((Elevator)comp).isEnabled());
			Set<IMerlinObj> rejectedComps = theUtil.filter(merlinComps.getAllRejected(md), filter);
			// Accepted components are replaced by the source objects of their collected geometry.
			// Components without such geometry, such as elevators, stay as they are.
			Set<?> acceptedComps = new LinkedIdentityHashSet<>(theUtil.flatMap(theUtil.filter(merlinComps.getAllAccepted(md), filter), obj -> {
				List<InfernoGeom> objIGeoms = igeoms.finalComps.get(obj);
				if (objIGeoms == null) return Collections.singletonList(obj);
				else return theUtil.map(objIGeoms, igeom -> igeom.source);
			}));
			
			// Stores whichever list is shorter, with a flag saying how to read it. For 2 rejected
			// and 40 accepted components, it keeps the 2 nodes with reject=true. For 5 rejected
			// and 3 accepted, it keeps the 3 with reject=false. A tie keeps the rejected list.
			boolean reject = rejectedComps.size() <= acceptedComps.size();
			Collection<?> comps = reject ? rejectedComps : acceptedComps;
			for (Object comp : comps) {
				// An elevator is represented by the pickup node of each of its levels rather than
				// by a single node.
				if (comp instanceof Elevator) {
					inferno.elevator.Elevator elevator = elevatorMap.get(comp);
					for (ElevatorLevel level : elevator.getLevels()) {
						restrictedNodes.add(level.pickupNode);
					}
				} else {
					ANode node = nodeMap.get(comp);
					if (node != null) restrictedNodes.add(node);
				}
			}
			
			// The last argument is true only when the elevator setting is taken from the behavior.
			return new OccProfileSim.CompRestrictions(
					restrictedNodes,
					reject,
					OccProfile.CompRestrictions.Mode.FROM_BEHAVIOR.equals(merlinComps.elevatorInfo.mode));
		};
		
		// computeIfAbsent converts each distinct restriction object only once, even when many
		// profiles or agents share it.
		Consumer<OccProfile.CompRestrictions> add = cr -> map.computeIfAbsent(cr, mapRestrictions);
		
		for (OccProfile prof : profilesInUse) {
			add.accept(prof.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS));
		}
		
		for (EgressAgent a : occsInUse) {
			if (a.getProfile().isDefinedLocally(OccProfile.PROP_RESTRICTED_COMPONENTS)) {
				add.accept((OccProfile.CompRestrictions)a.getProfileProp(OccProfile.PROP_RESTRICTED_COMPONENTS));
			}
		}
		
		for (ChangeProfileProp<?> changeProp : MerlinUtil.flatten(behaviorsInUse, ChangeProfileProp.class)) {
			IPropertySet.Prop<?> prop = changeProp.get(ChangeProfileProp.PROFILE_PROP);
			if (prop == OccProfile.PROP_RESTRICTED_COMPONENTS) add.accept((OccProfile.CompRestrictions)changeProp.get(ChangeProfileProp.VALUE));
		}
		
		return map;
	}
	
	/**
	 * Maps each attractor filter that can apply to an occupant to a predicate over AttractorSim,
	 * built by mapping the filter's attractors through attrMap. Filters come from in-use profiles,
	 * locally overriding agents and ChangeProfileProp actions. The map is equality-based, so equal
	 * filters share one predicate.
	 */
	private static Map<ObjsFilter<Attractor>,Predicate<AttractorSim>> addAttrRestrictions(MerlinData md,
			Map<Attractor,AttractorSim> attrMap,
			Collection<EgressAgent> occsInUse,
			Collection<OccProfile> profilesInUse,
			Collection<Behavior> behaviorsInUse)
	{
		Map<ObjsFilter<Attractor>,Predicate<AttractorSim>> map = new LinkedHashMap<>();
		
		// The predicate works on simulator attractors, so the filter is mapped to the AttractorSim
		// objects created by addAttractors before its test is taken.
		Function<ObjsFilter<Attractor>,Predicate<AttractorSim>> mapRestrictions = restr ->
			restr.mapTo(attrMap::get).getFilter();
		
		Consumer<ObjsFilter<Attractor>> mapFilter = filter -> {
			map.computeIfAbsent(filter, mapRestrictions);
		};
		
		Consumer<OccProfile> mapProfile = prof -> {
			mapFilter.accept(prof.getProperty(OccProfile.PROP_ATTRACTOR_RESTRICTIONS));
		};
		
		for (OccProfile prof : profilesInUse) {
			mapProfile.accept(prof);
		}
		
		for (EgressAgent a : occsInUse) {
			OccProfile prof = a.getProfile();
			if (prof.isDefinedLocally(OccProfile.PROP_ATTRACTOR_RESTRICTIONS)) {
				mapProfile.accept(prof);
			}
		}
		
		for (Behavior behavior : behaviorsInUse) {
			for (ChangeProfileProp change : behavior.flatten(ChangeProfileProp.class)) {
				if (change.get(ChangeProfileProp.PROFILE_PROP) == OccProfile.PROP_ATTRACTOR_RESTRICTIONS) {
					ObjsFilter<Attractor> filter = (ObjsFilter<Attractor>)change.get(ChangeProfileProp.VALUE);
					mapFilter.accept(filter);
				}
			}
		}
		
		return map;
	}
	
	/**
	 * Decides which behaviors need simulator counterparts. These are behaviors referenced by
	 * enabled agents or sources or by other referencing objects, plus every attractor behavior,
	 * plus what getReferencedBehaviors reports for each of them. Each gets a BehaviorSim with an
	 * empty goal list, and finishBehaviors fills the goals later.
	 */
	private static Map<Behavior,BehaviorSim> addBehaviors(MerlinData md, MerlinDepSnapshot deps,
			KB kb,
			List<SimError> errors,
			TagGenerator tags,
			Map<Attractor,Behavior> attractors) {
		
		final Set<Behavior> usedBehaviors = new LinkedHashSet<>();
		deps.getObjReferences(IMerlinObj.class, Behavior.class, Predicates.alwaysTrue(), (source, target) -> {
			if (source instanceof EgressAgent && !((EgressAgent)source).isEnabled()) return;
			if (source instanceof OccSourceObj && !((OccSourceObj)source).isEnabled()) return;
			
			usedBehaviors.add(target);
		});
		
		usedBehaviors.addAll(attractors.values());
		
		Set<Behavior> allUsedBehaviors = new LinkedHashSet<>(usedBehaviors);
		// Iterates usedBehaviors while adding to the separate copy, so the set being extended is
		// never the one being iterated.
		usedBehaviors.forEach(b -> b.getReferencedBehaviors(allUsedBehaviors));
		
		Map<Behavior,BehaviorSim> result = new LinkedIdentityHashMap<>();
		
		Consumer<Behavior> createBehavior = behavior -> {
			result.put(behavior, new BehaviorSim(
					behavior.getName(), behavior.getColor(), Collections.emptyList()));
		};
		
		allUsedBehaviors.forEach(createBehavior::accept);
		
		return result;
	}
	
	/**
	 * Fills every BehaviorSim with its goal list. One GoalBuilder is shared across all behaviors,
	 * so an equal goal produced for different behaviors is the same object. Each list is wrapped
	 * unmodifiable before initGoals.
	 */
	private static void finishBehaviors(MerlinData md, KB kb, List<SimError> errors, TagGenerator tags,
			Map<Behavior,BehaviorSim> behaviors,
			GoalObjMaps maps)
	{
		GoalBuilder goals = new GoalBuilder();
		
		for (Map.Entry<Behavior,BehaviorSim> entry : behaviors.entrySet()) {
			List<IGoal> goalList = generateGoals(md, kb, errors, tags, entry.getKey(), goals, maps);
			goalList = Collections.unmodifiableList(goalList);
			
			entry.getValue().initGoals(goalList);
		}
	}
	
	// this makes OccProfiles contain only resolved data (that's easier for the simulator to use)
	private static Map<OccProfile,OccProfileSim> addProfiles(
			Set<OccProfile> inUseProfs,
			MerlinData md, KB kb,
			Map<VehicleShape,VehicleBody> vehicleMap,
			Map<OccProfile.CompRestrictions,OccProfileSim.CompRestrictions> compRestrictionsMap,
			Map<ObjsFilter<Attractor>,Predicate<AttractorSim>> attrRestrMap,
			TagGenerator tags) {
		Map<OccProfile,OccProfileSim> profMap = new LinkedIdentityHashMap<>();
		
		// One override profile is reused for every profile. Reparenting it before each conversion
		// makes convertProfile read the override's settings layered over that profile.
		OccProfile advancedOverride = getAdvancedOverrideProfile(md);
		
		for (OccProfile prof : inUseProfs) {
			advancedOverride.setProfParent(prof);
			
			OccProfileSim simProf = convertProfile(md, advancedOverride,
					vehicleMap,
					compRestrictionsMap,
					attrRestrMap,
					tags);
			profMap.put(prof, simProf);
		}
		
		return profMap;
	}
	
	// special "override" profile that coordinates mesh data, UI settings, and profiles
	// to optionally provide advanced controls
	private static OccProfile getAdvancedOverrideProfile(MerlinData md) {
		// Builds the override layer. Without reactive steering, the fundamental speed-density
		// curve is forced to the SFPE curve unless the profile's own curve is requested. Ramp and
		// stair speeds and curves are also reset to their defaults unless advanced speeds are
		// enabled. With reactive steering the override sets nothing.
		OccProfile advancedOverride = new OccProfile();
		
		if (!md.simParams.reactiveSteering && !md.simParams.useProfileFundamental) {
			advancedOverride.setProperty(OccProfile.PROP_FUNDAMENTAL, OccProfile.getSFPEFundamentalCurve(md.simParams.minSFPEVelFrac));
		}
		
		if (!md.simParams.reactiveSteering && !md.simParams.useAdvancedProfileSpeeds) {
			setToDefault(advancedOverride, OccProfile.PROP_RAMP_SPEED_DOWN);
			setToDefault(advancedOverride, OccProfile.PROP_RAMP_SPEED_UP);
			setToDefault(advancedOverride, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN);
			setToDefault(advancedOverride, OccProfile.PROP_RAMP_FUNDAMENTAL_UP);
			
			setToDefault(advancedOverride, OccProfile.PROP_STAIR_SPEED_DOWN);
			setToDefault(advancedOverride, OccProfile.PROP_STAIR_SPEED_UP);
			setToDefault(advancedOverride, OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN);
			setToDefault(advancedOverride, OccProfile.PROP_STAIR_FUNDAMENTAL_UP);
		}
		
		return advancedOverride;
	}
	
	/**
	 * Creates a simulator team for every team referenced anywhere in the model, numbered 0, 1, 2…
	 * in snapshot order. Member ids start empty, because occupants do not exist yet. finishAETeams
	 * sets the real assist order later.
	 */
	private static Map<AssistedEvacTeam,inferno.data2.ai.AssistedEvacTeam> addAssistedEvacTeams(
			MerlinData md, KB kb,
			MerlinDepSnapshot deps)
	{
		Set<AssistedEvacTeam> usedTeams = deps.getTargets(IMerlinObj.class,
				Filters.acceptAll(), AssistedEvacTeam.class, Filters.acceptAll());
		Map<AssistedEvacTeam,inferno.data2.ai.AssistedEvacTeam> result = new LinkedIdentityHashMap<>();
		
		int ix = 0;
		for (AssistedEvacTeam team : usedTeams) {
			List<Integer> occIDs = Collections.emptyList();
			String teamName = team.getName();
			
			inferno.data2.ai.AssistedEvacTeam iteam = new inferno.data2.ai.AssistedEvacTeam(teamName, occIDs, ix++);
			result.put(team, iteam);
		}
		
		kb.setAssistedEvacTeams(result.values());
		
		return result;
	}
	
	/**
	 * Rebuilds each team's assist order from simulator occupant ids. Agents that are disabled or
	 * have no occupant are dropped and the rest keep their order. For example, [A disabled, B, C
	 * not placed, D] gives [id(B), id(D)].
	 */
	private static void finishAETeams(
			Map<AssistedEvacTeam,inferno.data2.ai.AssistedEvacTeam> teams,
			Map<EgressAgent,Occupant> occMap) {
		for (Map.Entry<AssistedEvacTeam,inferno.data2.ai.AssistedEvacTeam> entry : teams.entrySet()) {
			List<EgressAgent> assistOrder = (List<EgressAgent>) entry.getKey().getProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER);
			
			ArrayList<Integer> occIDs = new ArrayList<>();
			assistOrder.forEach(a -> {
				if (a.isEnabled() && occMap.get(a) != null) occIDs.add(occMap.get(a).id);
			});
			
			entry.getValue().setAssistOrder(occIDs);
		}
	}
	
	/**
	 * Converts occupant groups and group types. Concrete groups become OccGroup objects built from
	 * their enabled members; a group with no such members is skipped. Types, including the
	 * built-in no-group type, become OccGroupType objects and are always created. Separate
	 * counters number groups and types independently.
	 */
	private static void addOccGroups(
			MerlinData md, KB kb,
			Map<OccGroupObj,OccGroup> occGroups,
			Map<OccGroupObj,OccGroupType> occGroupTypes,
			Map<OccProfile,OccProfileSim> profMap,
			Map<EgressAgent,Occupant> occMap) {
		// A two-slot array holds the counters because the lambda can only capture effectively
		// final variables: slot 0 for groups, slot 1 for types.
		final int[] groupIDs = { 0, 0 };
		
		Consumer<OccGroupObj> processGroup = group -> {
			double maxDistance = group.getProperty(OccGroupObj.PROP_MAX_DISTANCE).get(LENGTH_UNIT);
			double slowdownTime = group.getProperty(OccGroupObj.PROP_SLOWDOWN_TIME).get(SI.SECOND);
			boolean requiresLeader = group.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER);
			boolean respectSocialDist = group.getProperty(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP);
			Collection<Proxy> proxies = group.flatten(Proxy.class);
			List<Occupant> members = new ArrayList<>();
			for (Proxy<?> proxy : proxies) {
				
				Object enabled = proxy.getProperty(MerlinData.ENABLED);
				// A proxy counts only if its ENABLED property is a Boolean true. Its target must
				// also be an enabled agent that produced an occupant.
				if (!(enabled instanceof Boolean) || !(boolean)enabled)
					continue;
				
				ICompElement obj = proxy.getObj();
				if (obj instanceof EgressAgent && ((EgressAgent)obj).isEnabled() && occMap.get(obj) != null) {
					members.add(occMap.get(obj));
				}
			}
			
			if (group instanceof OccGroupTypeObj) {
				ICurve minNumMembers = group.getProperty(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS);
				ICurve prefNumMembers = group.getProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS);
				boolean allowSmallerGroups = group.getProperty(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS);
				boolean useExactCalc = group.getProperty(OccGroupTypeObj.PROP_USE_EXACT_DIST_CALCULATION);
				double heightMultiplier = group.getProperty(OccGroupTypeObj.PROP_HEIGHT_MULTIPLIER).getValue(Unit.ONE);
				
				Map<OccProfileSim,OccGroupType.GroupCreationData> infernoProfMap = null;
				OccProfileSim leaderProfile = null;
				
				if (group.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES)) {
					Map<OccProfile,OccGroupTypeObj.GroupCreationDataObj> merlinProfMap = group.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA);
					infernoProfMap = new LinkedHashMap<>();
					
					for (Map.Entry<OccProfile,OccGroupTypeObj.GroupCreationDataObj> entry : merlinProfMap.entrySet()) {
						OccProfile prof = entry.getKey();
						OccGroupTypeObj.GroupCreationDataObj merlinGroupData = entry.getValue();
						// A profile enters the group-creation map only if its preferred or minimum
						// member count can exceed zero. Profiles whose counts are all zero or
						// absent are left out.
						if ((merlinGroupData.prefNumberOfMembers != null && merlinGroupData.prefNumberOfMembers.getMax().get(Unit.ONE) > 0)
								|| (merlinGroupData.minNumberOfMembers != null && merlinGroupData.minNumberOfMembers.getMax().get(Unit.ONE) > 0)) {
							infernoProfMap.put(profMap.get(prof),
									new OccGroupType.GroupCreationData(merlinGroupData.prefNumberOfMembers, merlinGroupData.allowSmallerGroups, merlinGroupData.minNumberOfMembers));
						}
					}
					
					OccProfile leaderProf = group.getProperty(OccGroupTypeObj.PROP_LEADER_PROFILE);
					if (leaderProf != null) leaderProfile = profMap.get(leaderProf);
				}
				
				Color c = group.getProperty(OccGroupObj.PROP_COLOR);
				OccGroupType groupType = new OccGroupType(groupIDs[1]++, group.getName(), maxDistance, slowdownTime, requiresLeader,
						minNumMembers, prefNumMembers, allowSmallerGroups, useExactCalc, heightMultiplier, group.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES),
						infernoProfMap, leaderProfile, false, c,
						group == md.occGroupTypes.NO_GROUP_TYPE,
						respectSocialDist);
				occGroupTypes.put((OccGroupTypeObj)group, groupType);
			} else {
				// Concrete groups with no members are skipped; group types continue even when
				// empty.
				if (members.isEmpty()) return;
				
				Color c = group.getProperty(OccGroupObj.PROP_COLOR);
				Color tc = group.getProperty(OccGroupObj.PROP_TEMPLATE_COLOR);
				OccGroup igroup = new OccGroup(groupIDs[0]++, group.getName(), maxDistance, slowdownTime, requiresLeader,
						respectSocialDist,
						c, tc);
				
				for (Occupant occ : members) igroup.addOccOnInit(occ);
				// The leader is looked up in occMap, so a leader who did not become an occupant
				// yields a null lookup here.
				if (requiresLeader) {
					EgressAgent leader = group.getProperty(OccGroupObj.PROP_GROUP_LEADER);
					igroup.addLeaderOnInit(occMap.get(leader));
				}
				
				occGroups.put(group, igroup);
			}
		};
		
		for (OccGroupObj group : md.occGroups.flatten(OccGroupObj.class)) {
			processGroup.accept(group);
		}
		for (OccGroupObj groupType : md.occGroupTypes.flatten(OccGroupTypeObj.class)) {
			processGroup.accept(groupType);
		}
		processGroup.accept(md.occGroupTypes.NO_GROUP_TYPE);
		
		// Only concrete groups go to the KB here. Group types reach it through addOccSources,
		// which keeps just the types that sources use.
		kb.addOccupantGroups(occGroups.values());
	}
	
	/**
	 * Creates a simulator occupant source for each enabled source. Weighted urns of editor
	 * profiles, behaviors and group templates are rebuilt with the matching simulator objects and
	 * the same weights. Every group type used by any source is collected, and the KB receives them
	 * sorted by id.
	 */
	private static void addOccSources(MerlinData md, KB kb,
			Map<OccProfile,OccProfileSim> profMap,
			Map<Behavior,BehaviorSim> behaviorMap,
			Map<IEgressComp,ANode> nodeMap,
			Map<OccGroupObj,OccGroupType> occGroupTypesMap)
	{
		Set<OccGroupType> usedGroupTypes = new LinkedIdentityHashSet<>();
		
		for (OccSourceObj merlinOccSource : md.occSources.flatten(OccSourceObj.class)) {
			if (!merlinOccSource.isEnabled()) continue;
			
			long sourceSeed = merlinOccSource.getSeed();
			
			// The flow-rate function is built with the source's own seed, so its output follows
			// that seed.
			IOccSourceFlowrate flowRate = ((IFunction1d)merlinOccSource.get(OccSourceObj.PROP_FLOW_RATE)).toInfernoOccSourceFlowrate(
					sourceSeed);
			// These two flags are sampled once here with a fresh unseeded Random, unlike the flow
			// rate, which uses the source seed.
			boolean enforceFlowrate = ((IUrn<Boolean>)merlinOccSource.get(OccSourceObj.PROP_ENFORCE_FLOWRATE)).getValue(new Random());
			boolean emitMaxVel = ((IUrn<Boolean>)merlinOccSource.get(OccSourceObj.PROP_EMIT_AT_MAX_VEL)).getValue(new Random());
			// The initial orientation is passed only when the source overrides it. Otherwise null
			// is passed, and the profile's own value applies.
			ICurve initialOrient = merlinOccSource.isOccProfilePropOverridden(OccProfile.PROP_INIT_ORIENT) ?
					merlinOccSource.get(OccProfile.PROP_INIT_ORIENT) : null;
		
			IUrn<OccProfile> profUrn = merlinOccSource.get(OccSourceObj.PROP_PROFILE_DIST);
			Map<OccProfile,Double> profWeights = profUrn.getWeights();
			Map<OccProfileSim,Double> simProfWeights = new LinkedIdentityHashMap<>();
			for (OccProfile prof : profWeights.keySet()) {
				simProfWeights.put(profMap.get(prof), profWeights.get(prof));
			}
			
			IUrn<Behavior> behaviorUrn = merlinOccSource.get(OccSourceObj.PROP_BEHAVIOR_DIST);
			Map<Behavior,Double> behaviorWeights = behaviorUrn.getWeights();
			Map<BehaviorSim,Double> simBehaviorWeights = new LinkedIdentityHashMap<>();
			for (Behavior behavior : behaviorWeights.keySet()) {
				simBehaviorWeights.put(behaviorMap.get(behavior), behaviorWeights.get(behavior));
			}
			
			Map<OccGroupType,Double> simGroupTemplateWeights = null;
			IUrn<OccGroupTypeObj> groupTemplateUrn = merlinOccSource.get(OccSourceObj.PROP_GROUP_TEMPLATE_DIST);
			Map<OccGroupTypeObj,Double> groupTemplateWeights = groupTemplateUrn.getWeights();
			simGroupTemplateWeights = new LinkedIdentityHashMap<>();
			for (OccGroupTypeObj groupTemplate : groupTemplateWeights.keySet()) {
				simGroupTemplateWeights.put(occGroupTypesMap.get(groupTemplate), groupTemplateWeights.get(groupTemplate));
				usedGroupTypes.add(occGroupTypesMap.get(groupTemplate));
			}
			
			// The node stays null when the source names no component or the component has no node.
			IEgressComp component = merlinOccSource.get(OccSourceObj.PROP_COMPONENT);
			ANode comp = null;
			if (component != null) {
				comp = nodeMap.get(component);
			}
			
			List<Point3d> spawnLocs = merlinOccSource.get(OccSourceObj.PROP_SPAWN_LOCS);
			
			OccSource occSource = new OccSource(
					kb,
					merlinOccSource.getName(),
					merlinOccSource.getBounds(),
					flowRate,
					
					UrnUtil.newUrn(simProfWeights),
					UrnUtil.newUrn(simBehaviorWeights),
					sourceSeed,
					enforceFlowrate,
					initialOrient,
					emitMaxVel,
					
					comp,
					simGroupTemplateWeights != null ? UrnUtil.newUrn(simGroupTemplateWeights) : null,
					spawnLocs);
			
			kb.addOccSource(occSource);
		}
		
		List<OccGroupType> usedGroupTypesList = new ArrayList<OccGroupType>(usedGroupTypes);
		// Sorts ascending by id, e.g. types with ids 3, 0, 2 end up as 0, 2, 3.
		Collections.sort(usedGroupTypesList, (OccGroupType g1, OccGroupType g2) -> {return g1.getID() - g2.getID();});
		kb.setOccupantGroupTypes(usedGroupTypesList);
	}
	
	/**
	 * Feeds every JSON object, enabled measurement region and custom script into the KB through
	 * SimpleParser. A failure in one object is logged at SEVERE with its class name and the loop
	 * moves on. No SimError is recorded, so the failure does not reach the error list.
	 */
	private static void addJson(MerlinData md, KB kb) {
		Collection<IGetJson> stuffToWriteAsJson = new ArrayList<>();
		stuffToWriteAsJson.addAll(md.json.flatten(JsonObj.class));
		stuffToWriteAsJson.addAll(md.regions.flatten(MeasurementRegionObj.class, r -> r.isEnabled()));
		stuffToWriteAsJson.addAll(md.customScripts.flatten(ScriptObj.class));
		
		for (IGetJson obj : stuffToWriteAsJson) {
			String str = obj.getJson();
			
			try {
				SimpleParser.parseJSON(kb, str);
			} catch (Throwable e) {
				String name = obj.getClass().getName();
				LOGGER.log(Level.SEVERE, "Error adding JSON object type=" + name);
				LOGGER.log(Level.SEVERE, e.toString(), e);
			}
		}
	}
	
	/**
	 * Converts each editor queue into a base queue holding the services and paths that could be
	 * placed on the mesh. A queue is created and added to the KB even when none of its services
	 * could be placed; that case only adds a moderate error.
	 */
	private static Map<QueueObject,QBaseQueue> addQueueSubUnits(MerlinData md, KB kb, List<SimError> errors) {
		Map<QueueObject,QBaseQueue> qMap = new LinkedHashMap<>();
		
		for (QueueObject qo : md.queues.flatten(QueueObject.class)) {
			List<QServicePoint> infernoServs = new ArrayList<>();
			Collection<QueueService> services = qo.flatten(QueueService.class);
			for (QueueService serv : services) {
				QServicePoint servSim = convertQueueService(serv, kb, errors::add);
				if (servSim == null) continue;
				
				infernoServs.add(servSim);
			}
			
			// Reported only when services exist but none were placed; a queue with no services at
			// all is not an error.
			if (infernoServs.isEmpty() && !services.isEmpty()) {
				errors.add(new SimError(SimError.Level.MODERATE,
						String.format(Intl.intl("Could not find a location for any services in %s."), qo.getName()),
						Intl.intl("Adjust the locations of the services."),
						qo));
			}
			
			List<QPath> infernoPaths = new ArrayList<>();
			for (QueuePath path : qo.flatten(QueuePath.class)) {
				QPath simPath = convertQueuePath(path, kb, errors);
				if (simPath != null) infernoPaths.add(simPath);
			}
			
			QBaseQueue sub = new QBaseQueue(qo.getName(),
					qo.getColor() != null ? qo.getColor() : MerlinDispProps.QUEUE_COLOR,
					qo.getRestrictedProfiles_Strings(),
					infernoServs, infernoPaths,
					null, QMetaQueue.QBalancingType.TIME, null
			);
			sub.setResultsID(qo.getResultsId());
	
			qMap.put(qo, sub);
			kb.addBaseQueue(sub);
		}
		
		return qMap;
	}
	
	/**
	 * Places one service on the mesh through findMeshLoc. On failure it returns null, and
	 * findMeshLoc has already reported the error.
	 */
	private static QServicePoint convertQueueService(QueueService service, KB kb, Consumer<SimError> errors) {
		Point3d serviceP3d = service.getLocation();
		TriPoint serviceTri = findMeshLoc(
				kb, errors,
				service, Intl.intl("Queue Service"), service.getName(),
				serviceP3d);
		if (serviceTri == null) return null;
		
		return new QServicePoint(service.getName(), serviceTri, service.getServiceTime());
	}
	
	/**
	 * Converts an editor path into a simulator path from the points that could be placed. Unplaced
	 * points are skipped. If no point is placed, a critical error is added and null is returned.
	 */
	private static QPath convertQueuePath(QueuePath path, KB kb, List<SimError> errors) {
		List<TriPoint> nodes = new ArrayList<>();
		List<String> pointNames = new ArrayList<>();
		
		for (QueuePathNode node : path.getMembers(QueuePathNode.class)) {
			Point3d loc = node.getLocation();
			
			TriPoint meshLoc = findMeshLoc(
					kb, errors::add,
					node, Intl.intl("Path point"), Integer.toString(nodes.size()+1),
					loc);
			if (meshLoc == null) continue;
			
			nodes.add(meshLoc);
			pointNames.add(node.getName());
		}
		
		if (nodes.isEmpty()) {
			errors.add(new SimError(SimError.Level.CRITICAL,
					Intl.intl("None of the path's points could be found on the navigation mesh."),
					Intl.intl("Adjust the path so it lies on the navigation mesh."),
					Collections.singleton(path)));
			return null;
		}
		
		// Placed points are handed to QPath in reverse of the editor's order.
		Collections.reverse(nodes);
		QPath simPath = new QPath(path.getName(), kb, nodes, pointNames);
		simPath.setForceFollowPath(path.isForceFollowPath());
		simPath.setCustomSpacing(path.getCustomSpacing());
		simPath.setRestrictedProfiles(path.getRestrictedProfiles_Strings());
		return simPath;
	}
	
	/**
	 * Gathers the components that become simulator geometry. Elevator rooms and enabled doors come
	 * first, for elevators that have at least one enabled door; elevators without one contribute
	 * nothing. Enabled floor components follow. The identity-based linked set keeps this order and
	 * drops repeats.
	 */
	public static Set<IEgressComp> collectEnabledComps(MerlinData md) {
		Set<IEgressComp> enabledComps = new LinkedIdentityHashSet<>();
		
		Collection<Elevator> elevators = md.elevators.getDeepMembers(Elevator.class);
		Collection<IEgressComp> elevatorComps = new LinkedHashSet<>();
		for (Elevator el : elevators) {
			Collection<ElevatorDoor> elDoors = el.getDeepMembers(ElevatorDoor.class);
			Collection<ElevatorDoor> enabledDoors = theUtil.filter(elDoors, c -> c.isEnabled());
			
			// Skip elevators with no enabled doors
			if (!enabledDoors.isEmpty()) {
				elevatorComps.addAll(el.getDeepMembers(ElevatorRoom.class));
				elevatorComps.addAll(enabledDoors);
			}
		}
		enabledComps.addAll(elevatorComps);
		
		// rest of geometry is from floors
		collectAllComponents(md, md.floors.getDeepMembers(IEgressComp.class), enabledComps);
		return enabledComps;
	}
	
	/**
	 * Geometry collected from components. igeoms is the flat list of all pieces; finalComps maps
	 * each component that produced geometry to its own pieces. Later code uses finalComps both to
	 * find a component's geometry and to test whether it produced any.
	 */
	public static class InfernoGeomInfo {
		public final List<InfernoGeom> igeoms = new ArrayList<>();
		public final Map<IEgressComp,List<InfernoGeom>> finalComps = new LinkedIdentityHashMap<>();
	}
	/**
	 * Asks each component to append its geometry pieces. Components that add nothing get no entry
	 * in finalComps, so they count as absent downstream.
	 */
	private static InfernoGeomInfo collectInfernoGeom(ITaskProgress progress, IMerlinDispProps dprops, Set<IEgressComp> comps) {
		progress.setMessage(Intl.intl("Collecting geometry"));
		
		InfernoGeomInfo result = new InfernoGeomInfo();
		
		progress.reset(0, comps.size());
		for (IEgressComp comp : comps) {
			progress.incrementAndCheck();
			List<InfernoGeom> compGeoms = new ArrayList<>(3);
			comp.getInfernoGeom(compGeoms, dprops);
			if (!compGeoms.isEmpty()) {
				result.igeoms.addAll(compGeoms);
				result.finalComps.put(comp, compGeoms);
			}
		}
		
		return result;
	}
	/**
	 * Same collection with the standard display settings and the model's enabled components, for
	 * callers outside the KB build.
	 */
	public static InfernoGeomInfo collectInfernoGeom(ITaskProgress progress, MerlinData md) {
		return collectInfernoGeom(progress, getDisplayProps(md), collectEnabledComps(md));
	}
	
	private static void collectAllComponents(MerlinData md, Collection<? extends IEgressComp> objs, Set<IEgressComp> result) {
		objs = MerlinUtil.getEnabledMembers(md, objs, IEgressComp.class);
		for (IEgressComp obj : objs) result.add(obj);
	}
	
	/**
	 * Width of an agent's footprint. Normally this is a sampled diameter from the profile. If the
	 * profile has a vehicle shape, the width is twice the radius of the body points around the
	 * pivot; a radius of 0.8 m gives 1.6 m.
	 */
	private static UnitDouble getOccWidth(EgressAgent occ, Random rnd) {
		UnitDouble width = occ.calcDistributedProfileVal(OccProfile.PROP_DIAMETER, rnd);
		VehicleShape vehicleShape = occ.getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
		
		if (vehicleShape != null) {
			Point3d pivot = vehicleShape.getProperty(VehicleShape.PROP_PIVOT);
			Point3d[] points = vehicleShape.getBodyPoints();
			double widthD = 2 * VehicleBody.computeRadius(pivot, points);
			width = new UnitDouble(widthD, Geometry.LENGTH_UNIT);
		}
		
		return width;
	}
	
	/**
	 * Numbers floors and adds every enabled elevator to the elevator model, then links elevators
	 * in groups. Floor ids follow floor order, 0, 1, 2…, and are reused for levels and floor
	 * priorities.
	 */
	private static void addElevators(ITaskProgress progress,
			MerlinData md, KB kb,
			Map<IEgressComp,ANode> nodeMap,
			Map<Elevator,inferno.elevator.Elevator> elevatorMap,
			Map<Floor,Integer> floorIDMap) {
		progress.setMessage(Intl.intl("Adding elevators"));
		
		for (Floor floor : md.floors.getMembers(Floor.class)) {
			floorIDMap.put(floor, floorIDMap.size());
		}
		
		Collection<Elevator> elevators = MerlinUtil.getEnabledMembers(md, md.elevators, Elevator.class, true);
		progress.reset(0, elevators.size());
		for (Elevator elevator : elevators) {
			progress.incrementAndCheck();
			
			ANode discharge = nodeMap.get(elevator.getDischargeRoom());
			
			UnitDouble area = elevator.getDischargeRoom().getArea();
			double pers = elevator.getNominalLoad().getValue(SIUS.unit(UnitSystem.OCCS));
			double szFactor = Elevator.getSizeFactorFromLoad(area, pers);
			// Maximum density is rated load over discharge-room area. For example, 20 occupants in
			// 10 area units gives 2 per unit area.
			double maxDensity = pers / area.getValue(SIUS.unit(UnitSystem.AREA));
			
			ANode initRoom = nodeMap.get(elevator.getInitRoom());
			
			boolean isDoubleDeck = elevator.isDoubleDeck();
			double callDistance = elevator.getCallDistance().getValue(LENGTH_UNIT);
			
			List<ElevatorLevel> levels = new ArrayList<>();
			for (ElevatorRoom ev : elevator.getDeepMembers(ElevatorRoom.class)) {
				Floor floor = ElevatorUtil.getFloor(md, ev, false); // try looking in its own floor first
				// enabled records whether the level's floor was found on the first, enabled-only
				// lookup. A level found only among disabled floors is still added, but marked
				// disabled.
				boolean enabled = (floor != null);
				
				if (!enabled) {
					floor = ElevatorUtil.getFloor(md, ev, true); // next try disabled floors
				}
				
				if (floor == null) {
					// elevator is sitting all by its lonesome
					continue;
				}
				
				int floorid = floorIDMap.get(floor);
				
				ANode node = nodeMap.get(ev);
				
				Elevator.LevelData ld = elevator.getLevelData(ev);
				
				ElevatorLevel ilevel = new ElevatorLevel(floorid, node,
						ld.openTime.getValue(SI.SECOND), ld.closeTime.getValue(SI.SECOND), ld.delay.getValue(SI.SECOND),
						enabled);
				levels.add(ilevel);
			}
			
			List<Floor> floorPriority = elevator.getFloorPriority();
			List<Integer> ifloorPriority = new ArrayList<>(floorPriority.size());
			if (!floorPriority.isEmpty()) {
				for (Floor floor : floorPriority) {
					ifloorPriority.add(floorIDMap.get(floor));
				}
			}
			
			inferno.elevator.Elevator ielevator = kb.getElevatorModel().addElevator(
					elevator.getName(), elevator.getType(), Optional.ofNullable(discharge), levels, ifloorPriority,
					elevator.getOpenDelay().getValue(SI.SECOND), elevator.getCloseDelay().getValue(SI.SECOND), szFactor, maxDensity,
					initRoom, callDistance, isDoubleDeck, elevator.getTimingModel());
			elevatorMap.put(elevator, ielevator);
		}
		
		progress.reset();
		
		// grab all the linked elevators
		for (ElevatorGroup eg : MerlinUtil.getEnabledMembers(md, md.elevators, ElevatorGroup.class, false)) {
			List<inferno.elevator.Elevator> linkedElevators = new ArrayList<inferno.elevator.Elevator>();
			
			for (Elevator elevator : MerlinUtil.getEnabledMembers(md, eg, Elevator.class, true)) {
				linkedElevators.add(getNonNull(elevatorMap, elevator));
			}
			
			if (linkedElevators.size() > 1)
				kb.getElevatorModel().linkElevators(linkedElevators);
		}
	}
	
	/**
	 * Map lookup that asserts the value exists, for keys that earlier steps are expected to have
	 * filled.
	 */
	private static <K,V> V getNonNull(Map<K,V> map, K key) {
		V result = map.get(key);
		assert result != null;
		return result;
	}
	
	/**
	 * Creates one ANode per distinct geometry source that is a component. A component with several
	 * geometry pieces appears several times in igeoms, and the closed set keeps only its first.
	 * Each node gets the component's plain name and an arrow-joined path name, both taken relative
	 * to its stop parent.
	 */
	private static Map<IEgressComp,ANode> mkNodeMap(ITaskProgress progress, MerlinData md, List<InfernoGeom> igeoms) {
		progress.setMessage(Intl.intl("Creating nodes"));
		
		// create nodes for each component
		Set<IEgressObj> closed = new IdentityHashSet<>();
		Map<IEgressComp,ANode> nodeMap = new LinkedIdentityHashMap<>();
		progress.reset(0, igeoms.size());
		for (InfernoGeom ig : igeoms) {
			progress.incrementAndCheck();
			if (!closed.add(ig.source) || !(ig.source instanceof IEgressComp)) continue;
			IEgressComp node = (IEgressComp)ig.source;
			String name = getPathName(md, getStopParent(md, node), node, false);
			String annotatedName = getPathName(md, getStopParent(md, node), node, true);
			ANode anode = new ANode(name, annotatedName);
			anode.setResultsID(node.getResultsId());
			nodeMap.put(node, anode);
		}
		
		return nodeMap;
	}
	
	/**
	 * Chooses where path names stop: the floors root for floor content, the elevators root for
	 * elevator content, and the model itself otherwise.
	 */
	private static Object getStopParent(MerlinData md, IEgressComp obj) {
		if (md.hierarchy.isDescendent(md.floors, obj)) return md.floors;
		if (md.hierarchy.isDescendent(md.elevators, obj)) return md.elevators;
		return md;
	}
	
	/**
	 * Only a limited flow rate produces a simulator rate: an infinite limit becomes UNLIMITED, and
	 * a finite one becomes a fixed rate in the SIUS flow unit. Any other setting returns null.
	 */
	private static IDoorFlowrate getFlowrate(MerlinData md, IEgressConnector door) {
		IEgressFlowrate flowrate = door.getFlowrate();
		if (flowrate != null && flowrate instanceof IEgressFlowrate.Limited) {
			IEgressFlowrate.Limited lflow = (IEgressFlowrate.Limited)flowrate;
			
			double flowVal = lflow.maxVal.getValue(SIUS.unit(UnitSystem.FLOW));
			if (Double.isInfinite(flowVal)) return IDoorFlowrate.UNLIMITED;
			return new IDoorFlowrate.Fixed(flowVal);
		}
		
		return null;
	}
	
	/**
	 * Adds every node to the KB and attaches per-component data: door queues for connectors, tread
	 * sizes for stairs, animation ids, capacities, occupant tags, elevator restrictions, and
	 * display color and material. Animation ids are handed out in node-map order to discharge
	 * rooms, top decks of double-deck discharges, and doors that close or touch an elevator room.
	 */
	private static void addNodes(ITaskProgress progress,
			MerlinData md, KB kb,
			InfernoGeomInfo igeoms, Map<IEgressComp,ANode> nodeMap,
			Map<IMaterial,Material> materials,
			TagGenerator tags) {
		progress.setMessage(Intl.intl("Adding nodes"));
		
		SimParams merP = md.simParams;
		Param params = kb.getParams();
		int animId = 0;
		
		Map<Set<String>,List<Tag>> tagsCache = new HashMap<>();
		
		progress.reset(0, nodeMap.size());
		for (Map.Entry<IEgressComp,ANode> entry : nodeMap.entrySet()) {
			progress.incrementAndCheck();
			
			IEgressComp comp = entry.getKey();
			ANode node = entry.getValue();
			
			kb.addNode(node);
			
			if (comp instanceof IEgressConnector) {
				IEgressConnector connector = (IEgressConnector)comp;
				IEgressComp[] conns = connector.getConnectedComps();
				UnitDouble wid = connector.getUDWidth();
				
				double dWid = wid.getValue(LENGTH_UNIT);
				
				double boundaryLayer = 0.0;
				if (merP.useDoorQueues) {
					// Accounting for geometry shrinking caused by boundary layer.
					boundaryLayer = merP.doorBoundaryLayer.getValue(LENGTH_UNIT);
				}
				// With door queues the usable width loses the boundary layer on both sides,
				// clamped at zero. For example, a 0.9 m door with a 0.15 m layer gives 0.6 m,
				// while a 0.2 m door gives -0.1 m, clamped to 0.
				dWid -= 2 * boundaryLayer;
				if (dWid < 0.0) {
					dWid = 0.0;
				}
				
				IDoorFlowrate flowrate = getFlowrate(md, connector);
				IDistributedVal<UnitDouble> waitTime = connector.getWaitTime();
				// A constant wait within 1e-6 of zero is treated as no wait, so null is passed
				// instead of a zero-length wait.
				if (waitTime instanceof ConstantCurve && theUtil.eq0(((ConstantCurve)waitTime).getAvg().getValueNoUnit(), 1e-6)) {
					waitTime = null;
				}
				
				// A connector's first two connected components become its two neighbour nodes.
				ANode connNode1 = nodeMap.get(conns[0]);
				ANode connNode2 = nodeMap.get(conns[1]);
				node.createDoorQueueData(kb, params, connNode1, connNode2, flowrate, dWid, waitTime);
			}
			
			if (comp instanceof EgressStair) {
				EgressStair stair = (EgressStair)comp;
				node.createStairData(kb, stair.getTreadRise().getValue(LENGTH_UNIT), stair.getTreadRun().getValue(LENGTH_UNIT));
			}
			
			if (comp instanceof ElevatorRoom) {
				Elevator parent = (Elevator)md.hierarchy.getParent(comp);
				
				// For a double-deck elevator both the discharge room and the room right after it
				// receive animation ids.
				if (parent != null && parent.getDischargeRoom() == comp) {
					// is first discharge room
					node.setAnimationId(animId++);
				} else if (parent != null && parent.isDoubleDeck() && findDoubleDeckTopDischargeRoom(parent) == comp) {
					node.setAnimationId(animId++);
				}
			}
			
			if (comp instanceof EgressDoor) {
				EgressDoor door = (EgressDoor)comp;
				IVariant<EgressDoorDir> state = door.getState();
				
				boolean willClose = false;
				// A door counts as closing if any entry in its state table is NONE, no matter when
				// it occurs.
				List<DiscreteVariant.Entry<EgressDoorDir>> vals = VariantUtil.getDiscreteValues(state, true);
				for (DiscreteVariant.Entry<EgressDoorDir> entryVal : vals) {
					if (entryVal.val == EgressDoorDir.NONE) {
						willClose = true;
						break;
					}
				}
				
				// if the door will close or if it is an elevator door, assign an id
				if (willClose || door.getRoom1() instanceof ElevatorRoom || door.getRoom2() instanceof ElevatorRoom) {
					node.setAnimationId(animId++);
				}
			}
			
			if (comp instanceof IEgressOccupiable) {
				IEgressOccupiable room = (IEgressOccupiable)comp;
				
				if (room.getCapacityEnabled()) {
					IOccCount occCount = room.getCapacity();
					ANode.Capacity capacity = null;
					// A count capacity is used as is. An area capacity becomes a density of
					// 1/area-per-occupant; for example, 0.5 area units per occupant gives 2
					// occupants per unit area.
					if (occCount instanceof ConstOccCount) {
						capacity = new ANode.Count(((ConstOccCount)occCount).count);
					} else if (occCount instanceof IOccArea) {
						capacity = new ANode.Density(1 / ((IOccArea)occCount).getArea().getValue(SIUS.unit(UnitSystem.AREA_PER_OCC)), node);
					} else {
						assert false;
					}
					
					node.setCapacity(capacity);
				}
			}
			
			Set<String> occTagNames = comp.getOccTags();
			// Components with the same set of tag names share one cached tag list. An empty name
			// set maps to the shared empty list.
			List<Tag> occTags = tagsCache.computeIfAbsent(occTagNames, names -> {
				Set<Tag> tagsSet = names.stream()
						.map(name -> tags.getTag(name))
						.collect(Collectors.toCollection(() -> new LinkedIdentityHashSet<>()));
				
				return tagsSet.isEmpty() ? Collections.emptyList() : new ArrayList<>(tagsSet);
			});
			node.setOccTags(occTags);
			
			node.calcElevatorRestrictions(kb.getElevatorModel());
			
			List<InfernoGeom> geoms = igeoms.finalComps.getOrDefault(comp, Collections.emptyList());
			Predicate<InfernoGeom> igtest;
			// Door nodes take color and material from their door geometry and other nodes from
			// their face geometry, using the first match. Nodes with neither keep their defaults.
			if (node.isDoor()) igtest = ig -> ig.type.door;
			else               igtest = ig -> ig.type.face;
			
			Optional<InfernoGeom> nodeGeom = geoms.stream().filter(igtest).findFirst();
			if (nodeGeom.isPresent()) {
				IPrimProps dprops = nodeGeom.get().displayProps;
				node.setColor(dprops.getColor());
				node.setMaterial(materials.get(dprops.getMaterial()));
			}
		}
	}
	
	/**
	 * Returns the room listed right after the discharge room among the elevator's rooms. This is
	 * the upper deck's discharge room, so the discharge room must not be the last room in the
	 * list.
	 */
	private static IEgressComp findDoubleDeckTopDischargeRoom(Elevator elevator) {
		List<ElevatorRoom> elevatorRooms = new ArrayList<>(elevator.getDeepMembers(ElevatorRoom.class));
		int dischargeIndex = elevatorRooms.indexOf(elevator.getDischargeRoom());
		assert dischargeIndex < elevatorRooms.size() - 1;
		
		return elevatorRooms.get(dischargeIndex + 1);
	}
	
	/**
	 * Creates one simulator material per distinct display material used by blockages or collected
	 * geometry, with nulls skipped. Each material's images are saved into the results directory.
	 * Its world size defaults to 1 × 1 unless the material is the editor's own Material type,
	 * which supplies width and height.
	 */
	private static Map<IMaterial,Material> mkMatMap(ITaskProgress progress, MerlinData md, KB kb, List<InfernoGeom> components) {
		progress.setMessage(Intl.intl("Creating materials"));
		
		// Images go next to the results output, in the parent directory of out_results.
		File outDir = new File(kb.getParams().out_results).getParentFile();
		
		Map<IMaterial,Material> mats = new LinkedIdentityHashMap<>();
		Consumer<IMaterial> createMat = mat -> {
			if (mat == null) return;
			mats.computeIfAbsent(mat, m -> {
				double width = 1;
				double height = 1;
				
				if (m instanceof merlin.data.material.Material) {
					merlin.data.material.Material pmat = (merlin.data.material.Material)m;
					width = pmat.getWidth().get(LENGTH_UNIT);
					height = pmat.getHeight().get(LENGTH_UNIT);
				}
				
				IMatAttrs newAttrs = m.getAttributes().saveImagesTo(outDir);
				return new Material(newAttrs, width, height);
			});
		};
		
		Collection<EgressBlockage> blockages = MerlinUtil.flatten(md.floors.getMembers(), EgressBlockage.class);
		progress.reset(0, blockages.size() + components.size());
		for (EgressBlockage blkg : blockages) {
			progress.incrementAndCheck();
			createMat.accept(blkg.getSimpleDisplayMaterial());
		}
		
		for (InfernoGeom obj : components) {
			progress.incrementAndCheck();
			createMat.accept(obj.displayProps.getMaterial());
		}
		
		return mats;
	}
	
	/**
	 * Builds the simulator mesh from the triangulated geometry. Triangles are added with their
	 * node, terrain and optional texture coordinates; door, exit and boundary edges follow, and
	 * then the mesh is finished. Door and speed events and timed blockages are added next.
	 * Mesh-builder errors are translated into model errors, and a final pass reports components
	 * without a node and doors whose connections differ from their logical neighbours.
	 */
	private static Mesh createInfernoMesh(ITaskProgress progress,
			KB kb, List<InfernoGeom> igeoms, IMerlinDispProps dispProps,
			Map<IEgressComp,ANode> nodeMap, Map<IMaterial, Material> matMap, InfernoGeomBuilder triMesh,
			List<SimError> errors)
	{
		progress.setMessage(Intl.intl("Constructing global mesh"));
		
		// create the overall mesh (calulates all the neighboring triangles)
		List<Point3d> allPoints = triMesh.getPoints();
		MeshBuilder mb = new MeshBuilder(allPoints);
		Map<MeshBuilder.MTri,InfernoGeomBuilder.NavTriangle> triMap = new LinkedIdentityHashMap<>();
		Map<MeshBuilder.MEdge,InfernoGeomBuilder.MarkedEdge> edgeMap = new LinkedIdentityHashMap<>();
		Map<EgressBlockage,List<MeshBuilder.MTri>> blockageMap = new LinkedIdentityHashMap<>();
		
		// generate mesh texture coordinates (we will store the UVs at the mesh level)
		PlanarCoordMapper texMapper = new PlanarCoordMapper(mat -> {
			Material imat = (Material)mat;
			return new Point2d(imat.worldWidth, imat.worldHeight);
		}, GeomConstants.PNT3D_ORIGIN);
		Map<Material,Boolean> matHasTex = new IdentityHashMap<>();
		// matHasTex caches the texture check per material, so each material is checked once
		// however many triangles use it.
		Function<Material,Boolean> getMatHasTex = mat -> mat.attrs.hasTexture();
		
		for (InfernoGeomBuilder.NavTriangle tri : triMesh.getTriangles()) {
			progress.check();
			InfernoGeom ig = tri.getBestSource();
			// Triangles whose best source is not a component, or that have no source, are left out
			// of the simulator mesh.
			if (ig == null || !(ig.source instanceof IEgressComp)) continue;
			ANode triNode = getNode(nodeMap, (IEgressComp)ig.source);
			
			Point2f[] uv;
			// Only triangles whose node material has a texture get texture coordinates. The mapper
			// reports one coordinate per vertex, three in all, which uvix writes into uv in order.
			if (triNode.getMaterial() != null && matHasTex.computeIfAbsent(triNode.getMaterial(), getMatHasTex)) {
				Triangle gtri = new Triangle(allPoints.get(tri.i1), allPoints.get(tri.i2), allPoints.get(tri.i3));
				uv = new Point2f[3];
				MutableInt uvix = new MutableInt();
				texMapper.generate(Point2d.class,
						gtri,
						Elements.Orient.CCW,
						new IPrimProps.Face(triNode.getColor(), triNode.getMaterial(), 0),
						vuv -> uv[uvix.postInc()] = new Point2f((float)vuv.x, (float)vuv.y));
			} else {
				uv = null;
			}
			
			MeshBuilder.MTri t = mb.addTri(triNode, mkTerrain((IEgressComp)ig.source), tri.i1, tri.i2, tri.i3, uv);
			// addTri can reject a triangle; a rejected triangle is skipped here and not tracked
			// for blockages.
			if (t == null) continue;
			triMap.put(t, tri);
			
			// we need to keep track of each tri associated with an eblockage
			// as they will be added later
			for (InfernoGeom igeom : tri.igeoms) {
				if (igeom.type == InfernoType.REMOVABLE) {
					assert igeom.source instanceof EgressBlockage;
					EgressBlockage eb = (EgressBlockage)igeom.source;
					
					List<MeshBuilder.MTri> tris = blockageMap.get(eb);
					if (tris == null) {
						tris = new ArrayList<>();
						blockageMap.put(eb, tris);
					}
					
					tris.add(t);
				}
			}
		}
		
		// Each marked edge is added according to its geometry type. Other types add nothing, so
		// they cannot be traced back when errors are reported.
		for (InfernoGeomBuilder.MarkedEdge bedge : triMesh.getMarkedEdges()) {
			progress.check();
			ANode node = getNode(nodeMap, bedge.igeom.source);
			
			MeshBuilder.MEdge medge = null;
			switch (bedge.igeom.type) {
			case EXIT_DOOR: medge = mb.addExitDoorEdge(node, bedge.i1, bedge.i2); break;
			case INTERNAL_DOOR: medge = mb.addDoorEdge(node, bedge.i1, bedge.i2); break;
			case BOUNDARY: medge = mb.addBoundaryEdge(bedge.i1, bedge.i2); break;
			default: medge = null; break;
			}
			if (medge != null) edgeMap.put(medge, bedge);
		}
		
		List<MeshBuilder.Error> mbErrors = new ArrayList<>();
		Mesh mesh = mb.finish(kb.getParams(), mbErrors, UnitSystem.getType(0, false));
		
		for (Map.Entry<IEgressComp,ANode> entry : nodeMap.entrySet()) {
			progress.check();
			IEgressComp comp = entry.getKey();
			
			addEvents(kb, comp, entry.getValue());
		}
		
		// add blockages
		ToIntFunction<MeshBuilder.MTri> getTriIx = mb.getTriIndexes();
		for (Map.Entry<EgressBlockage,List<MeshBuilder.MTri>> entry : blockageMap.entrySet()) {
			progress.check();
			addBlockages(kb, mb, matMap, dispProps, getTriIx, entry.getKey(), entry.getValue());
		}
		
		// convert all errors to the simulator errors
		for (MeshBuilder.Error error : mbErrors) {
			// LIGHT errors only go to the log and never reach the model's error list.
			if (error.level == MeshBuilder.ErrorLevel.LIGHT) {
				LOGGER.log(Level.WARNING, "Error: " + error.msg);
				LOGGER.log(Level.WARNING, "Fix:   " + error.fix);
				continue;
			}
			
			Set<IMerlinObj> offendingObjs = new LinkedIdentityHashSet<>();
			// Tracks each offending mesh object back to an editor object. An edge without a marked
			// edge is replaced by its adjacent triangles, pushed to the front so they are handled
			// next.
			Deque<MeshBuilder.MObj> mbObjs = new ArrayDeque<>(error.offendingObjs);
			
			while (!mbObjs.isEmpty()) {
				progress.check();
				MeshBuilder.MObj mobj = mbObjs.removeFirst();
				
				if (mobj instanceof MeshBuilder.MEdge) {
					MeshBuilder.MEdge iedge = (MeshBuilder.MEdge)mobj;
					
					InfernoGeomBuilder.MarkedEdge se = edgeMap.get(iedge);
					if (se != null) {
						if (se.igeom.source instanceof IMerlinObj)
							offendingObjs.add((IMerlinObj)se.igeom.source);
						continue;
					}
					
					// if we can't find the edge, add the triangles (at the front!) so we can find
					// a marked edge on them
					for (MeshBuilder.MTri mtri : mb.getAdjTris(iedge)) {
						mbObjs.addFirst(mtri);
					}
				} else if (mobj instanceof MeshBuilder.MTri) {
					MeshBuilder.MTri mtri = (MeshBuilder.MTri)mobj;
					
					InfernoGeomBuilder.NavTriangle nt = triMap.get(mtri);
					InfernoGeom igeom = nt.getBestSource();
					if (igeom.source instanceof IMerlinObj) {
						offendingObjs.add((IMerlinObj)igeom.source);
					}
				}
			}
			
			// if we have offending objs, add the error
			if (!offendingObjs.isEmpty()) {
				SimError.Level level;
				switch (error.level) {
				case CRITICAL: level = SimError.Level.CRITICAL; break;
				default: level = SimError.Level.MODERATE; break;
				}
				
				errors.add(new SimError(level, error.msg, error.fix, offendingObjs));
			}
		}
		
		// check that all components connected
		Map<ANode,IEgressComp> compMap = new IdentityHashMap<>();
		for (Map.Entry<IEgressComp,ANode> entry : nodeMap.entrySet()) {
			compMap.put(entry.getValue(), entry.getKey());
		}
		
		// Any geometry source that ended up without a node is reported as unrepresentable, once
		// per geometry piece.
		for (InfernoGeom ig : igeoms) {
			progress.check();
			if (!(ig.source instanceof IEgressComp)) continue;
			
			ANode node = nodeMap.get(ig.source);
			if (node == null) {
				String name = ig.source instanceof INamed ? ((INamed)ig.source).getName() : ig.source.getClass().getSimpleName();
				String err = String.format(Intl.intl("Component, \"%s\", could not be represented in the simulation."), name);
				String fix = Intl.intl("Check the geometry of the component.");
				
				errors.add(new SimError(SimError.Level.MODERATE,
						err, fix, ig.source));
			}
		}
		
		// finally check that connections are ok
		for (InfernoGeom ig : igeoms) {
			if (!(ig.source instanceof IEgressComp)) continue;
			IEgressComp comp = (IEgressComp)ig.source;
			
			progress.check();
			ANode node = nodeMap.get(ig.source);
			if (node == null || !node.isDoor()) continue;
			
			Set<ANode> logicallyAdjNodes = new LinkedIdentityHashSet<>(node.getAdjacentNodes());
			Set<ANode> physicallyAdjNodes = new LinkedIdentityHashSet<>();
			for (WingedEdge we : node.getDoorEdges()) {
				ANode node1 = we.getNode1();
				ANode node2 = we.getNode2();
				
				if (node2 != null) physicallyAdjNodes.add(node2);
				if (node1 != null) physicallyAdjNodes.add(node1);
			}
			
			@SuppressWarnings("unchecked")
			Set<ANode> missingLogical = new LinkedIdentityHashSet<>(logicallyAdjNodes);
			@SuppressWarnings("unchecked")
			Set<ANode> unexpectedPhysical = new LinkedIdentityHashSet<>(physicallyAdjNodes);
			
			missingLogical.removeAll(physicallyAdjNodes);
			unexpectedPhysical.removeAll(logicallyAdjNodes);
			
			for (ANode lanode : missingLogical) {
				IEgressComp adjComp = compMap.get(lanode);
				assert adjComp != null;
				if (adjComp == null) continue;
				
				String err = String.format(
						Intl.intl("Component, \"%1$s\", did not connect to \"%2$s\"."),
						comp.getName(), adjComp.getName());
				String fix = Intl.intl("Check the geometry of the two components where they connect and adjust if necessary.");
				
				errors.add(new SimError(SimError.Level.MODERATE, err, fix, Arrays.asList(comp, adjComp)));
			}
			
			for (ANode panode : unexpectedPhysical) {
				IEgressComp adjComp = compMap.get(panode);
				assert adjComp != null;
				if (adjComp == null) continue;
				
				String err = String.format(
						Intl.intl("Component, \"%1$s\", unexpectedly connected to \"%2$s\"."),
						comp.getName(), adjComp.getName());
				String fix = Intl.intl("Check the geometry of the two components where they connect and adjust if necessary.");
				
				errors.add(new SimError(SimError.Level.MODERATE, err, fix, Arrays.asList(comp, adjComp)));
			}
		}
		
		return mesh;
	}
	
	/**
	 * Turns each enabled agent into a simulator occupant. The agent is placed through OccAdder
	 * using its parent profile, then the agent's full profile, including local overrides, is
	 * converted and applied. Agents that cannot be added produce a moderate error and get no entry
	 * in the returned map.
	 */
	private static Map<EgressAgent,Occupant> addOccs(MerlinData md, KB kb,
			Map<IEgressComp,ANode> nodeMap,
			Collection<EgressAgent> occsInUse,
			List<SimError> errors,
			Map<VehicleShape,VehicleBody> vehicleMap,
			Map<Elevator,inferno.elevator.Elevator> elevatorMap,
			Map<OccProfile,OccProfileSim> profMap,
			Map<Behavior,BehaviorSim> behaviorMap,
			Map<OccProfile.CompRestrictions,OccProfileSim.CompRestrictions> compRestrictionsMap,
			Map<ObjsFilter<Attractor>,Predicate<AttractorSim>> attrSuscpMap,
			TagGenerator tags)
	{
		Map<EgressAgent,Occupant> occMap = new LinkedIdentityHashMap<>();
		
		OccAdder adder = new OccAdder(kb.getMesh());
		Random rnd = new Random();
		
		theTimer timer = new theTimer();
		
		OccProfile advancedOverride = getAdvancedOverrideProfile(md);
		
		for (EgressAgent a : occsInUse) {
			BehaviorSim behavior = behaviorMap.get(a.getBehavior());
			
			// Reparenting the shared override to the agent's profile lets both getShiftedLoc and
			// convertProfile read the override layered over this agent's profile.
			advancedOverride.setProfParent(a.getProfile());
			
			PropGetter props = new PropGetter(a, rnd);
			Point3d shiftedLoc = getShiftedLoc(advancedOverride, props, a);
			
			// The occupant is created with the simulator version of the parent of the agent's
			// profile; the agent's own converted profile is applied further down.
			OccProfileSim parentProfile = profMap.get(a.getProfile().getProfParent());
			assert parentProfile != null;
			Occupant occ = adder.add(
					a.getName(), a.getProfileSeed(), a.getOrientSeed(),
					parentProfile, behavior, shiftedLoc, kb);
			
			if (occ == null) {
				String error = String.format(Intl.intl("Invalid occupant, \"%1$s\", being added to simulation at%nlocation %2$s."),
						a.getName(), format(a.getLocation()));
				String fix = Intl.intl("The navigation mesh may not have triangulated correctly or\nthe occupant may need to be moved.");
				errors.add(new SimError(SimError.Level.MODERATE, error, fix, a));
				continue;
			}
			
			// Converted per agent instead of reused from profMap, so locally overridden values
			// such as restrictions and shapes take effect.
			OccProfileSim profile = convertProfile(md, advancedOverride,
					vehicleMap,
					compRestrictionsMap,
					attrSuscpMap,
					tags);
			
			// Committed right after conversion, so any tag the conversion created is in the KB
			// before applyToOcc runs.
			tags.commitToKb(kb);
			
			// All properties are applied with the occupant's profile seed, then the initial
			// orientation is applied again with its separate orientation seed.
			profile.applyToOcc(occ, rnd, occ.rseed, Filters.acceptAll(), kb);
			profile.applyToOcc(occ, rnd, occ.orientSeed, OccProfileSim.PROP_INIT_ORIENT, kb);
			
			occ.name = a.getName();
			
			occMap.put(a, occ);
		}
		
		// Called once after every occupant has been added, so the adder completes its work with
		// the full set.
		adder.finish(kb);
		
		LOGGER.log(Level.FINE, String.format("Convert occs: %g%n", timer.curr()));
		
		return occMap;
	}
	
	/**
	 * Creates a VehicleBody for every polygon-shaped vehicle that enabled agents, in-use profiles
	 * or ChangeProfileProp actions can give an occupant. Body points, attached-agent positions and
	 * the avatar offset are shifted so the pivot sits at the origin. For example, pivot (1,2,0)
	 * and point (3,2,0) become (2,0,0).
	 */
	private static Map<VehicleShape,VehicleBody> addVehicleBodies(
			MerlinData md, KB kb,
			Set<OccProfile> profilesInUse,
			Set<Behavior> behaviorsInUse)
	{
		Map<VehicleShape,VehicleBody> vehicleMap = new LinkedIdentityHashMap<>();
		
		Set<VehicleShape> usedVehicles = new IdentityHashSet<>();
		Consumer<OccProfile.OccShape> addVehicle = shape -> {
			if (shape != null && shape.type.equals(VehicleShape.ShapeType.POLYGON)) usedVehicles.add(shape.vehicleShape);
		};
		
		// go through agents/profiles/behaviors
		for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
			if (!agent.isEnabled()) continue;

			OccProfile.OccShape shape = (OccProfile.OccShape) agent.getProfileProp(OccProfile.PROP_SHAPE);
			addVehicle.accept(shape);
		}
		
		for (OccProfile profile : profilesInUse) {
			addVehicle.accept(profile.getProperty(OccProfile.PROP_SHAPE));
		}
		
		for (ChangeProfileProp<?> changeProp : MerlinUtil.flatten(behaviorsInUse, ChangeProfileProp.class)) {
			IPropertySet.Prop<?> prop = changeProp.get(ChangeProfileProp.PROFILE_PROP);
			if (prop == OccProfile.PROP_SHAPE) addVehicle.accept((OccProfile.OccShape)changeProp.get(ChangeProfileProp.VALUE));
		}
		
		for (VehicleShape vehicleShape : usedVehicles) {
			Point3d[] bodyShapePoints  = PolyUtil.getLoop(vehicleShape.getProperty(VehicleShape.PROP_POINTS), 0, false);
			UnitDouble height          = vehicleShape.getProperty(VehicleShape.PROP_HEIGHT);
			
			Point3d[] attachedAgentsPositions = (Point3d[])vehicleShape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS);
			Point3d pivot = vehicleShape.getProperty(VehicleShape.PROP_PIVOT);
			Set<String> iAnimTags = vehicleShape.getProperty(VehicleShape.PROP_ANIM_TAGS);
			
			IAvatar model = vehicleShape.getProperty(VehicleShape.PROP_MODEL);
			String modelFile = getAvatarId(model);
			
			Point3d avatarOffset = vehicleShape.getProperty(VehicleShape.PROP_OCCAVATAR_OFFSET)
					.getPoint3dValue(Geometry.LENGTH_UNIT);
			
			Point3d origin = new Point3d(-pivot.x, -pivot.y, -pivot.z);
			VehicleBody vehicleBody = new VehicleBody(
					vehicleShape.getName(),
					origin,
					translatePoints(bodyShapePoints, origin),
					height.get(LENGTH_UNIT),
					md.simParams.enableVehicleLateralMovementVis && vehicleShape.getProperty(
							VehicleShape.PROP_ALLOW_LATERAL),
					attachedAgentsPositions != null
					? Arrays.asList(translatePoints(attachedAgentsPositions, origin))
					: Collections.emptyList(),
					iAnimTags,
					Util3D.add(avatarOffset, origin),
					modelFile
			);
			vehicleMap.put(vehicleShape, vehicleBody);
		}
		
		return vehicleMap;
	}
	
	/**
	 * Returns new points, each shifted by offset; the input array is left untouched.
	 */
	private static Point3d[] translatePoints(Point3d[] points, Point3d offset) {
		Point3d[] translated = new Point3d[points.length];
		for (int i = 0; i < points.length; i++) {
			translated[i] = Util3D.add(points[i], offset);
		}
		return translated;
	}
	
	/**
	 * Sets the property explicitly to its declared default, so the override hides any value from
	 * the profile underneath.
	 */
	private static<T> void setToDefault(OccProfile profile, IPropertySet.Prop<T> prop) {
		profile.setProperty(prop, prop.defVal);
	}
	
	/**
	 * Gives the avatar id the simulator uses: the resource path for resource avatars, an empty
	 * string for shape avatars, and null for anything else.
	 */
	public static String getAvatarId(IAvatar avatar) {
		if (avatar instanceof ResourceAvatar) {
			return ((ResourceAvatar)avatar).path;
		}
		if (avatar instanceof ShapeAvatar) {
			return "";
		}
		return null;
	}
	
	/**
	 * Start position for an occupant. Without a vehicle it is the agent's location. With a
	 * vehicle, the pivot offset is rotated in the XY plane by a sampled initial orientation and
	 * added; for example, pivot (1,0,0) with angle π gives location + (-1,0,0). Sampling draws
	 * from the shared Random.
	 */
	private static Point3d getShiftedLoc(OccProfile prof, PropGetter props, EgressAgent a) {
		VehicleShape vehicleShape = prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
		if (vehicleShape == VehicleShape.NONE) return a.getLocation();
		else {
			Point3d pivot = vehicleShape.getProperty(VehicleShape.PROP_PIVOT);
			
			double angleRad = props.getCurved(OccProfile.PROP_INIT_ORIENT, SI.RADIAN);
			Vector3d rotatedPivot = new Vector3d(pivot);
			Inter.rotateTuple2D(rotatedPivot, angleRad, new Point3d(0, 0, 0));
			
			Point3d loc = new Point3d(a.getLocation());
			loc.add(rotatedPivot);
			return loc;
		}
	}
	
	/**
	 * Converts a layered editor profile into a simulator profile. Each UI property is matched to a
	 * simulator property by its simKey (or plain key), converted by convertProfileProp, and set.
	 * Properties without a counterpart, or whose conversion is empty, are skipped. The reaction
	 * time is then set from the steering update step, in seconds as a float.
	 */
	private static OccProfileSim convertProfile(
			MerlinData md, 
			OccProfile profile,
			/* The following params are used to convert properties whose value is another class */
			Map<VehicleShape,VehicleBody> vehicleMap,
			Map<OccProfile.CompRestrictions,OccProfileSim.CompRestrictions> compRestrictionsMap,
			Map<ObjsFilter<Attractor>,Predicate<AttractorSim>> attrSuscpMap,
			TagGenerator tags)
	{
		OccProfileSim simProf = new OccProfileSim();
		Predicate<IPropertySet.Prop<?>> propFilter = Filters.acceptAll();
		Map<Object,IPropertySet.Prop<?>> simPropsMap = OccProfileSim.PROFILE_PROPS_MAP;
		for (IPropertySet.Prop<?> uiProp : theUtil.filter(OccProfile.PROFILE_PROPS, propFilter)) {
			Object uiVal = profile.getProperty(uiProp);
			Object simKey = (uiProp instanceof OccProfile.Prop)
					? ((OccProfile.Prop<?>)uiProp).simKey
					: uiProp.key;
			IPropertySet.Prop<?> simProp = simPropsMap.get(simKey);
			if (simProp == null) continue;
			
			Optional<Nullable<?>> simVal = convertProfileProp(
				vehicleMap, compRestrictionsMap, attrSuscpMap, tags,
				(IPropertySet.Prop) uiProp, simProp, uiVal
			);
			if (simVal.isEmpty()) continue;
			
			simProf.setProperty((IPropertySet.Prop)simProp, simVal.get().val);
		}
		
		simProf.setProperty(OccProfileSim.PROP_REAC_TIME, (float)md.simParams.dtSteerUpdate.getValue(TIME_UNIT));
		return simProf;
	}
	
	/**
	 * Converts one property value. The first matching branch wins: some branches match on the
	 * simulator property, others on the value's type, and anything unmatched passes through
	 * unchanged. An empty result means "skip this property". The Nullable wrapper lets a present
	 * null value be set instead of being taken as a skip.
	 */
	private static <UiT, SimT> Optional<Nullable<SimT>> convertProfileProp(
		Map<VehicleShape,VehicleBody> vehicleMap,
		Map<OccProfile.CompRestrictions,OccProfileSim.CompRestrictions> compRestrictionsMap,
		Map<ObjsFilter<Attractor>,Predicate<AttractorSim>> attrSuscpMap,
		TagGenerator tags,
		IPropertySet.Prop<UiT> uiProp, IPropertySet.Prop<SimT> simProp, UiT uiVal
	) {
		Object simVal;
		if (simProp == OccProfileSim.PROP_ATTRACTOR_RESTRICTIONS) {
			assert uiProp == null || ObjsFilter.class.isInstance(uiVal);
			ObjsFilter<Attractor> restr = (ObjsFilter<Attractor>)uiVal;
			simVal = attrSuscpMap.get(restr);
			
			// if we couldn't get the restrictions, just skip it
			if (simVal == null) return Optional.empty();
		}
		else if (simProp == OccProfileSim.PROP_SOCIAL_DIST_FILTER) {
			assert uiVal instanceof ObjsFilter<?>;
			ObjsFilter<String> stringFilter = (ObjsFilter<String>)uiVal;
			ObjsFilter<Tag> tagFilter = stringFilter.mapTo(tags::getTag);
			simVal = filterOccsByTag(tagFilter);
		}
		else if (uiVal instanceof IFunction1d) {
			assert uiProp instanceof Function1dProp;
			Function1dProp fop = (Function1dProp)uiProp;
			// Function values are converted using the x and y unit types declared on the property.
			simVal = ((IFunction1d)uiVal).toInfernoFunction(
				SIUS.unit(fop.x.unitType),
				SIUS.unit(fop.y.unitType)
			);
		}
		else if (uiVal instanceof OccProfile.FromLevelFundamental) {
			simVal = OccProfileSim.FromLevelFundamental.INSTANCE;
		}
		else if (uiVal instanceof OccProfile.ConstProfileFunction) {
			assert uiProp instanceof OccProfile.ProfileFunctionProp;
			OccProfile.ProfileFunctionProp pfp = (OccProfile.ProfileFunctionProp)uiProp;
			
			IFunction1d func = ((OccProfile.ConstProfileFunction)uiVal).function;
			simVal = new OccProfileSim.ConstProfileFunction(
				func.toInfernoFunction(
					SIUS.unit(pfp.fprop.x.unitType),
					SIUS.unit(pfp.fprop.y.unitType)
				)
			);
		}
		else if (uiVal instanceof OccProfile.Spacing) {
			OccProfile.SpacingType type = ((OccProfile.Spacing)uiVal).type;
			// Spacing types are mapped by name case by case, and the numeric value is copied
			// unchanged.
			OccProfileSim.SpacingType newType = null; 
			switch (type) {
				case AREA: newType = OccProfileSim.SpacingType.AREA; break;
				case COMFORT_DIST: newType = OccProfileSim.SpacingType.COMFORT_DIST; break;
				case DENSITY: newType = OccProfileSim.SpacingType.DENSITY; break;
			}
			
			simVal = new OccProfileSim.Spacing(newType, ((OccProfile.Spacing)uiVal).val);
		}
		else if (uiVal instanceof OccProfile.SpeedInSmokeConfig) {
			OccProfile.SpeedInSmokeConfig uiData = (OccProfile.SpeedInSmokeConfig)uiVal;
			Unit customFuncX = LENGTH_UNIT;
			// The custom visibility function takes distance on x; y is speed when given as is, and
			// a unitless factor otherwise.
			Unit customFuncY = (uiData.customFuncVisType == SpeedInSmoke.FuncType.AS_GIVEN) ? VEL_UNIT : Unit.ONE;
			
			simVal = new SpeedInSmokeSim(
				uiData.mode,
				uiData.customFuncVisThreshold,
				uiData.customFuncVisType,
				(uiData.customFuncVis != null ? uiData.customFuncVis.toInfernoFunction(customFuncX, customFuncY) : null)
			);
		}
		else if (simProp == OccProfileSim.PROP_OCCMODEL) {
			// Avatars become id strings, keeping their weights. Ids come from getAvatarId, so
			// avatars that map to the same id share one key, and the later one's weight replaces
			// the earlier.
			Map<IAvatar,Double> map = ((IUrn<IAvatar>)uiVal).getWeights();
			Map<String,Double> stringMap = new LinkedHashMap<>();
			for (Map.Entry<IAvatar,Double> entry : map.entrySet()) {
				stringMap.put(getAvatarId(entry.getKey()), entry.getValue());
			}
			simVal = UrnUtil.newUrn(stringMap);
		}
		else if (simProp == OccProfileSim.PROP_RESTRICTED_COMPONENTS) {
			// Restriction values are translated through the map built by addCompRestrictions,
			// which scans the same profiles, agents and actions so that a match is expected.
			simVal = compRestrictionsMap.get(uiVal);
			assert simVal != null;
		}
		else if (simProp == OccProfileSim.PROP_SHAPE) {
			OccProfile.OccShape shape = (OccProfile.OccShape) uiVal;
			switch(shape.type) {
			case CYLINDER:
				simVal = new OccProfileSim.CylShapeGen(shape.shoulderWidth, shape.geomShoulderWidth, shape.height);
				break;
			case POLYGON:
				simVal = new OccProfileSim.PolyShapeGen(vehicleMap.get(shape.vehicleShape));
				break;
			default:
				assert false;
				return Optional.empty();
			}
		}
		else if (simProp == OccProfileSim.PROP_TAGS) {
			final Set<merlin.data.tag.Tag> uiTagSet = (Set<merlin.data.tag.Tag>)uiVal;
			// Map from data.tag.Tag to data2.Tag
			Set<Tag> tagSet;
			if (uiTagSet.isEmpty()) {
				tagSet = Collections.emptySet();
			} else if (uiTagSet.size() == 1) {
				tagSet = Collections.singleton(tags.getTag(uiTagSet.iterator().next()));
			} else {
				tagSet = new LinkedIdentityHashSet<>(uiTagSet.size());
				
				uiTagSet.forEach(s -> tagSet.add(tags.getTag(s)));
			}
			simVal = new Urn(Collections.singleton(tagSet));
		}
		else {
			simVal = uiVal;
		}
		
		return Optional.of(Nullable.of((SimT)simVal));
	}
	
	/**
	 * Pairs an agent with the shared Random, so sampled profile values come from the same stream
	 * used for the rest of occupant creation.
	 */
	private static class PropGetter {
		public final EgressAgent agent;
		public final Random rnd;
		
		public PropGetter(EgressAgent agent, Random rnd) {
			this.agent = agent;
			this.rnd = rnd;
		}
		
		public double getCurved(OccProfile.Prop<ICurve> prop, Unit unit) {
			return ((UnitDouble)agent.calcDistributedProfileVal(prop, rnd)).getValue(unit);
		}
	}
	
	/**
	 * Names an object by its place in the hierarchy below stopParent. A null stopParent means the
	 * model root. With annotate, every name on the path is joined with "->"; for the path Floor 1
	 * → Room A this gives "Floor 1->Room A". Without annotate, only the last name, "Room A", is
	 * returned.
	 */
	public static String getPathName(MerlinData md, Object stopParent, Object obj, boolean annotate) {
		String pathName;
		Object[] path;
		
		if (stopParent == null) stopParent = md;
		
		path = md.hierarchy.getPath(obj, stopParent, false);
		pathName = "";
		
		if (annotate) {
			for (int m=0; m<path.length; m++) {
				if (m != 0) pathName += "->";
				assert path[m] instanceof INamed;
				INamed node = (INamed)path[m];
				pathName += node.getName();
			}
		} else {
			int size = path.length;
			assert path[size-1] instanceof INamed;
			INamed node = (INamed)path[size-1];
			pathName += node.getName();
		}
		
		return pathName;
	}
	
	/**
	 * Builds the pattern first, then formats the point with it. With precision 1 the pattern is
	 * "(%.1f, %.1f, %.1f)" followed by the length unit's text, so (1, 2.5, 0) prints as "(1.0,
	 * 2.5, 0.0)" plus the unit.
	 */
	private static String format(Point3d p, int precision) {
		String dblFormat = "%." + precision + "f";
		String format = String.format("(%1$s, %1$s, %1$s) %2$s", dblFormat, Geometry.LENGTH_UNIT.toString());
		return String.format(format, p.x, p.y, p.z);
	}
	
	/**
	 * Unit-less form that formats each coordinate with Global.format.
	 */
	private static String format(Point3d p) {
		return String.format("(%s, %s, %s)", Global.format(p.x), Global.format(p.y), Global.format(p.z));
	}
	
	/**
	 * Collects goals for one behavior at a time, while the equality cache spans every list. When
	 * an equal goal was seen before, the earlier instance is stored instead, so behaviors share
	 * goal objects. newList starts a fresh list but keeps the cache, and finishList trims and
	 * returns the list itself.
	 */
	private static class GoalBuilder {
		private ArrayList<IGoal> goals = new ArrayList<>();
		private final Map<IGoal,IGoal> goalCache = new LinkedHashMap<>();
		
		public void add(IGoal goal) {
			IGoal existing = goalCache.putIfAbsent(goal, goal);
			if (existing == null) existing = goal;
			
			goals.add(existing);
		}
		
		public void newList() {
			goals = new ArrayList<>();
		}
		
		public List<IGoal> finishList() {
			goals.trimToSize();
			return goals;
		}
	}
	
	/**
	 * Single source of simulator tags by name. Simulator predefined tags come from the KB. UI
	 * predefined tags are created with their description, some eagerly. Any other name becomes a
	 * clearable tag. commitToKb sends the KB only the tags it does not have yet, so it can be
	 * called repeatedly.
	 */
	private static class TagGenerator {
		public final Map<String,Tag> tags = new LinkedHashMap<>();
		private final Map<String,PredefTags> d_uiTags = new LinkedHashMap<>();
		private final Set<Tag> d_committedToKb = new IdentityHashSet<>();
		
		public TagGenerator(KB kb) {
			for (PredefTag ptag : PredefTag.values()) {
				Tag tag = kb.getPredefTag(ptag);
				add(tag);
			}
			
			for (PredefTags ptag : PredefTags.values()) {
				d_uiTags.put(ptag.name, ptag);
				if (ptag.includeIfUnused) getTag(ptag);
			}
		}
		
		public void add(Tag tag) {
			tags.put(tag.name, tag);
		}
		
		/**
		 * User tag names are used as both name and description, with the CLEARABLE option.
		 */
		private static final Function<String,Tag> s_newTag = name -> new Tag(name, name, EnumSet.of(Tag.Options.CLEARABLE));
		
		public Tag getTag(inferno.data2.PredefTag tag) {
			return tags.get(tag.name);
		}
		
		public Tag getTag(merlin.data.tag.Tag tag) {
			return getTag(tag.getName());
		}
		
		public Tag getTag(merlin.data.PredefTags tag) {
			return tags.computeIfAbsent(tag.name,
					n -> new Tag(tag.name, tag.desc, Tag.NO_OPTIONS));
		}
		
		public Tag getTag(String name) {
			// A name matching a UI predefined tag resolves to that tag, so a user-typed name and
			// the built-in entry share one Tag.
			PredefTags pre = d_uiTags.get(name);
			if (pre != null) return getTag(pre);
			
			return tags.computeIfAbsent(name, s_newTag);
		}
		
		/**
		 * Skips predefined tags and tags already sent, so calling this after each occupant and
		 * again at the end adds each tag to the KB only once.
		 */
		public void commitToKb(KB kb) {
			Collection<Tag> newTags = tags.values().stream()
					.filter(Predicates.and(
							t -> !t.isPredefined(),
							Filters.reject(d_committedToKb)))
					.collect(Collectors.toList());
			
			kb.addTags(newTags);
			d_committedToKb.addAll(newTags);
		}
	}
	
	// reference objects from Merlin to Inferno mappings
	private static class GoalObjMaps {
		public final Map<IEgressComp,ANode> nodeMap;
		public final Map<Elevator,inferno.elevator.Elevator> elevatorMap;
		public final Map<Floor,Integer> floorIDMap;
		public final Map<AssistedEvacTeam,inferno.data2.ai.AssistedEvacTeam> aeTeamMap;
		public final Map<Behavior, BehaviorSim> behaviorMap;
		public final Map<OccProfile, OccProfileSim> profilesMap;
		public final Map<QueueObject,QBaseQueue> qMap;
		/**
		 * Created empty here and filled while goals are generated. Because one GoalObjMaps serves
		 * all behaviors, the same queue set always yields the same meta queue.
		 */
		public final Map<MetaQueueHasher,QMetaQueue> metaQMap;
		public final Map<OccTarget,inferno.data2.OccTarget> occTargets;
		public final Map<Attractor,AttractorSim> attractors;
		public final Map<VehicleShape,VehicleBody> vehicles;
		public final Map<OccProfile.CompRestrictions,OccProfileSim.CompRestrictions> compRestrictions;
		public final Map<ObjsFilter<Attractor>,Predicate<AttractorSim>> attrSuscp;
		
		public GoalObjMaps(
				Map<IEgressComp,ANode> nodeMap,
				Map<Elevator,inferno.elevator.Elevator> elevatorMap,
				Map<Floor,Integer> floorIDMap,
				Map<AssistedEvacTeam,inferno.data2.ai.AssistedEvacTeam> aeTeamMap,
				Map<QueueObject,QBaseQueue> qMap,
				Map<OccTarget,inferno.data2.OccTarget> occTargets,
				Map<Attractor,AttractorSim> attractors,
				Map<VehicleShape,VehicleBody> vehicles,
				Map<OccProfile.CompRestrictions,OccProfileSim.CompRestrictions> compRestrictions,
				Map<ObjsFilter<Attractor>,Predicate<AttractorSim>> attrSuscp,
				Map<Behavior, BehaviorSim> behaviors,
				Map<OccProfile, OccProfileSim> profiles)
		{
			this.nodeMap = nodeMap;
			this.elevatorMap = elevatorMap;
			this.floorIDMap = floorIDMap;
			this.aeTeamMap = aeTeamMap;
			this.profilesMap = profiles;
			this.qMap = qMap;
			this.occTargets = occTargets;
			this.attractors = attractors;
			this.vehicles = vehicles;
			this.compRestrictions = compRestrictions;
			this.attrSuscp = attrSuscp;
			this.behaviorMap = behaviors;
			
			metaQMap = new HashMap<>();
		}
	}
	
	/**
	 * Mutable holder so the goal lambdas can share assist state. null means the teams are unknown,
	 * as at the start of a behavior, and leads to detaching everyone. An empty collection means
	 * nothing is attached.
	 */
	private static class AssistInfo {
		public Collection<inferno.data2.ai.AssistedEvacTeam> currAssistTeams = null;
	}
	/**
	 * Turns one behavior's actions into an ordered goal list. It starts with the behavior's
	 * initial delay and then maps each action to zero or more goals, in order. Detach goals are
	 * added before waiting for assistance, assisting, explicit detaching and waiting until the
	 * end. A tag marks the start of the last action unless that action changes behavior.
	 */
	private static List<IGoal> generateGoals(MerlinData md, KB kb,
			List<SimError> errors,
			TagGenerator tags,
			Behavior behavior,
			GoalBuilder goalBuilder,
			GoalObjMaps maps) {
		
		goalBuilder.newList();
		
		// gather some resources we need for the rest of goal creation
		Collection<Elevator> allElevators = MerlinUtil.getEnabledMembers(md, md.elevators, Elevator.class, true);
		
		BiConsumer<WaitMode,IDistributedVal<UnitDouble>> addWait = (mode, wait) -> {
			// Constant waits of 0 s or less add no goal; any other wait, including every
			// non-constant distribution, adds one. For example, constant 0 s adds nothing, while
			// constant 5 s adds a WaitGoal.
			if (!(wait instanceof ConstantCurve) || !(((ConstantCurve)wait).getValue().get(SI.SECOND) <= 0)) {
				goalBuilder.add(new WaitGoal(mode, wait));
			}
		};
		
		AssistInfo assistInfo = new AssistInfo();
		Runnable addDetachTeams = () -> {
			// Adds detach goals only when the attached teams are unknown or non-empty, then marks
			// them empty so repeated calls add nothing. Trace: at start (null), DETACH_ALL is
			// added; a second call adds nothing; after waiting for team T, the next call adds
			// DetachGoal(T).
			if (assistInfo.currAssistTeams == null || !assistInfo.currAssistTeams.isEmpty()) {
				goalBuilder.add(FillRoomGoal.ONLY_IF_NECESSARY);
				
				if (assistInfo.currAssistTeams == null) {
					// detach everyone
					goalBuilder.add(DetachGoal.DETACH_ALL);
				} else {
					goalBuilder.add(new DetachGoal(assistInfo.currAssistTeams));
				}
				
				assistInfo.currAssistTeams = Collections.emptyList();
			}
		};
		
		// Ending sequence: release assistants, set the reporting tag, then wait until the
		// simulation ends in the given mode.
		BiConsumer<PredefTag,WaitMode> addWaitUntilEndGoals = (reportTag, waitMode) -> {
			addDetachTeams.run();
			goalBuilder.add(ChangeTagGoal.tag(tags.getTag(reportTag)));
			goalBuilder.add(new WaitUntilEndGoal(waitMode));
		};
		
		
		// initial wait action
		addWait.accept(WaitMode.AVOID, behavior.getInitialDelay());
		
		List<IBehaviorAction> actions = new ArrayList<>(behavior.getMembers(IBehaviorAction.class));
		
		for (int m=0; m < actions.size(); m++) {
			List<Tag> tagsToAdd = new ArrayList<>();
			
			IBehaviorAction action = actions.get(m);
			
			// Only the last action gets the tag; a final ChangeBehavior hands over to another
			// behavior instead.
			if (m == actions.size()-1 && !(action instanceof ChangeBehavior)) {
				tagsToAdd.add(tags.getTag(PredefTags.LAST_GOAL_STARTED));
			}
			
			if (!tagsToAdd.isEmpty()) {
				goalBuilder.add(new ChangeTagGoal(ChangeTagGoal.Op.TAG, tagsToAdd));
			}
			
			if (action instanceof Wait) {
				Wait wait = (Wait)action;
				addWait.accept(wait.get(IWaitAction.MODE), wait.getWaitTime());
			} else if (action instanceof WaitUntil) {
				WaitUntil wu = (WaitUntil)action;
				goalBuilder.add(new WaitUntilGoal(wu.get(IWaitAction.MODE), convertWaitSrc(wu.getSource())));
			} else if (action instanceof GotoWaypoint) {
				GotoWaypoint wp = (GotoWaypoint)action;
				
				TriPoint tp = findMeshLoc(kb, errors::add,
						wp, Intl.intl("Waypoint"), wp.getName(),
						wp.getLocation());
				if (tp != null) goalBuilder.add(new PointGoal(tp,
						wp.getArriveRadius().getValue(Geometry.LENGTH_UNIT)));
			} else if (action instanceof GotoElevators) {
				GotoElevators ge = (GotoElevators)action;
				
				// if it's empty, use all available
				Collection<Elevator> occElevators = ge.getElevators().isEmpty() ? allElevators : ge.getElevators();
				List<inferno.elevator.Elevator> ielevs = new ArrayList<>();
				for (Elevator e : occElevators) {
					if (maps.elevatorMap.containsKey(e))
						ielevs.add(maps.elevatorMap.get(e));
				}
				ElevatorGoal eg = new ElevatorGoal(ge.getElevators().isEmpty(), Collections.unmodifiableList(ielevs), maps.floorIDMap.get(ge.getTargetDischarge()));
				goalBuilder.add(eg);
			} else if (action instanceof GotoOccTarget) {
				GotoOccTarget go = (GotoOccTarget)action;
				
				Set<OccTarget> targets = go.get(GotoOccTarget.PROP_TARGETS);
				List<inferno.data2.OccTarget> targetsSim = new ArrayList<>(targets.size());
				for (OccTarget target : targets) {
					inferno.data2.OccTarget targetSim = maps.occTargets.get(target);
					if (targetSim == null) continue; // skip unconnected targets
					
					targetsSim.add(targetSim);
				}
				// With no connected targets, the shared empty list is used instead of the empty
				// ArrayList.
				if (targetsSim.isEmpty()) targetsSim = Collections.emptyList();
				
				OccTargetGoal.DistancePref choice = OccTargetGoal.DistancePref.values()[go.get(GotoOccTarget.PROP_DIST_PREF).ordinal()];
				OccTargetGoal.PriorityPref priority = OccTargetGoal.PriorityPref.values()[go.get(GotoOccTarget.PROP_PRIORITY_PREF).ordinal()];
				OccTargetGoal og = new OccTargetGoal(targetsSim, choice, priority);
				goalBuilder.add(og);
			} else if (action instanceof GotoOcc) {
				GotoOcc go = (GotoOcc)action;
				
				final Set<String> tagStr = go.get(GotoOcc.PROP_TAGS);
				final Set<Tag> targetTags = tagStr.stream()
						.map(s -> tags.getTag(s))
						.collect(Collectors.toCollection(() -> new LinkedIdentityHashSet<Tag>()));
				// Editor enum values become simulator enums with the same constant names; see
				// convertEnumSameName.
				final ITargetPtSupplier occChooser = new ITargetPtSupplier.BasicTaggedOccSupplier(
						targetTags,
						convertEnumSameName(go.get(GotoOcc.PROP_TAG_LOGIC), ITargetPtSupplier.BasicTaggedOccSupplier.Logic.class),
						convertEnumSameName(go.get(GotoOcc.PROP_DIST_PREF), ITargetPtSupplier.BasicTaggedOccSupplier.DistancePref.class));
				
				final DynamicTargetGoal goal = new DynamicTargetGoal(occChooser,
						convertEnumSameName(go.get(GotoOcc.PROP_TRACKING), DynamicTargetGoal.Tracking.class),
						go.get(GotoOcc.PROP_ARRIVAL_RADIUS).get(SI.METER),
						convertEnumSameName(go.get(GotoOcc.PROP_NO_OCCUPANTS), DynamicTargetGoal.TargetNotFound.class),
						convertEnumSameName(go.get(GotoOcc.PROP_UNREACHABLE), DynamicTargetGoal.TargetUnreachable.class));
				goalBuilder.add(goal);
			} else if (action instanceof GotoCurrentAttractor) {
				GotoCurrentAttractor gca = (GotoCurrentAttractor)action;

				final DynamicTargetGoal goal = new DynamicTargetGoal(
						ITargetPtSupplier.CURRENT_ATTRACTOR_SUPPLIER,
						convertEnumSameName(gca.get(GotoCurrentAttractor.PROP_TRACKING), DynamicTargetGoal.Tracking.class),
						gca.get(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS).getValue(Geometry.LENGTH_UNIT),
						DynamicTargetGoal.TargetNotFound.SKIP,
						convertEnumSameName(gca.get(GotoCurrentAttractor.PROP_UNREACHABLE), DynamicTargetGoal.TargetUnreachable.class));
				goalBuilder.add(goal);
			} else if (action instanceof GotoRooms) {
				GotoRooms gr = (GotoRooms)action;
				
				Collection<IEgressOccupiable> rooms = gr.getRooms();
				// An empty room list with "any allowed" means every room on the floors that passes
				// the action's filter.
				if (rooms.isEmpty() && gr.getAnyAllowed()) {
					rooms = md.floors.flatten(IEgressOccupiable.class, gr.getFilter());
				}
				
				List<ANode> nodes = new ArrayList<>(rooms.size());
				for (IEgressOccupiable room : rooms) {
					if (!room.isEnabled()) continue;
					assert(maps.nodeMap.get(room) != null):"Null lookup for room=" + room;
					nodes.add(maps.nodeMap.get(room));
				}
				
				// The error is only a warning, and the RoomGoal is still added with whatever nodes
				// remain.
				if (nodes.isEmpty()) {
					errors.add(new SimError(SimError.Level.MODERATE,
							String.format(Intl.intl("\"%s\" has no destination rooms. Occupants may become stuck."), MerlinUtil.getName(action)),
							Intl.intl("Add destination rooms."),
							action));
				}
				
				goalBuilder.add(new RoomGoal(nodes));
				
				// if we say we reached refuge, the "waiting at refuge" goal starts
				if (gr.getFilter() instanceof RefugeFilter) {
					addWaitUntilEndGoals.accept(PredefTag.REPORT_REFUGE_REACHED, WaitMode.AVOID);
				}
			} else if (action instanceof WaitUntilEnd) {
				WaitUntilEnd wue = (WaitUntilEnd)action;
				
				addWaitUntilEndGoals.accept(PredefTag.REPORT_WAITING_UNTIL_END, wue.get(IWaitAction.MODE));
			} else if (action instanceof GotoExits) {
				GotoExits ge = (GotoExits)action;
				
				Set<EgressDoor> exits = ge.get(GotoExits.PROP_EXITS);
				
				Collection<ANode> exitNodes;
				// No chosen exits gives a null node list instead of an empty one.
				if (exits.isEmpty()) exitNodes = null;
				else {
					Collection<ANode> allowedExitNodes = new LinkedIdentityHashSet<>(exits.size());
					for (EgressDoor exit : exits) allowedExitNodes.add(maps.nodeMap.get(exit));
					
					exitNodes = new ArrayList<>(allowedExitNodes);
				}
				
				goalBuilder.add(new ExitGoal(exitNodes));
			} else if (action instanceof WaitForAssistance) {
				addDetachTeams.run();
				
				WaitForAssistance wfa = (WaitForAssistance)action;
				Set<AssistedEvacTeam> teams = wfa.get(WaitForAssistance.TEAMS);
				Set<inferno.data2.ai.AssistedEvacTeam> iteams;
				
				// An empty team selection waits for help from every team in the model.
				if (teams.isEmpty()) iteams = new LinkedIdentityHashSet<>(maps.aeTeamMap.values());
				else {
					iteams = new LinkedIdentityHashSet<>(teams.size());
					for (AssistedEvacTeam team : teams) {
						inferno.data2.ai.AssistedEvacTeam iteam = maps.aeTeamMap.get(team);
						assert iteam != null;
						iteams.add(iteam);
					}
				}
				
				goalBuilder.add(new WaitForAssistanceGoal(
						wfa.get(IWaitAction.MODE), iteams));
				// Remembered so the next detach releases exactly these teams.
				assistInfo.currAssistTeams = iteams;
			} else if (action instanceof DetachAssistants) {
				// break existing attachments
				addDetachTeams.run();
			} else if (action instanceof AbandonOccTargets) {
				AbandonOccTargets aol = (AbandonOccTargets) action;
				AbandonOccTargetsGoal.Which which = AbandonOccTargetsGoal.Which.values()[aol.get(AbandonOccTargets.WHICH).ordinal()];
				goalBuilder.add(new AbandonOccTargetsGoal(which));
			} else if (action instanceof AssistOccupants) {
				// break existing attachments
				addDetachTeams.run();
				
				AssistOccupants ao = (AssistOccupants)action;
				inferno.data2.ai.AssistedEvacTeam iteam = maps.aeTeamMap.get(ao.get(AssistOccupants.TEAM));
				assert(iteam != null);
				
				goalBuilder.add(new AssistOccupantsGoal(iteam));
			} else if (action instanceof ChangeBehavior) {
				ChangeBehavior changeBehavior = (ChangeBehavior)action;
				
				IUrn<Behavior> behaviorUrn = changeBehavior.get(ChangeBehavior.PROP_BEHAVIOR_DIST);
				Map<Behavior,Double> behaviorWeights = behaviorUrn.getWeights();
				Map<BehaviorSim,Double> simBehaviorWeights = new LinkedIdentityHashMap<>();
				assert behaviorWeights.entrySet().stream()
						.allMatch(e -> maps.behaviorMap.get(e.getKey()) != null);
				// Weights are carried over unchanged onto the matching BehaviorSim objects.
				behaviorWeights.forEach((k, v) -> simBehaviorWeights.put(maps.behaviorMap.get(k), v));
				
				goalBuilder.add(new ChangeBehaviorGoal(UrnUtil.newUrn(simBehaviorWeights)));
			} else if (action instanceof ChangeProfile) {
				ChangeProfile changeProfile = (ChangeProfile)action;
				Map<OccProfile,Double> weights = changeProfile.get(ChangeProfile.PROP_PROFILE_DIST).getWeights();
				Map<OccProfileSim,Double> simProfileWeights = new LinkedIdentityHashMap<>();
				assert weights.entrySet().stream()
						.allMatch(e -> maps.profilesMap.get(e.getKey()) != null);
				weights.forEach((k, v) -> simProfileWeights.put(maps.profilesMap.get(k), v));
				
				goalBuilder.add(new ChangeProfileGoal(
						ChangeProfileGoal.UI_PROP_FILTER,
						UrnUtil.newUrn(simProfileWeights)));
			} else if (action instanceof ChangeProfileProp) {
				ChangeProfileProp<?> cpp = (ChangeProfileProp<?>)action;
				IPropertySet.Prop<?> uiProp = cpp.get(ChangeProfileProp.PROFILE_PROP);
				assert uiProp != null;
				
				Map<Object,IPropertySet.Prop<?>> simPropsMap = OccProfileSim.PROFILE_PROPS_MAP;
				// The simulator property is looked up by the UI property's key and must be an
				// occupant property, because SetOccPropGoal changes one property on the occupant.
				IPropertySet.Prop<?> simProp = simPropsMap.get(uiProp.key);
				assert simProp instanceof OccProfileSim.IOccProp<?>;
				
				OccProfileSim.IOccProp<?> simOccProp = (OccProfileSim.IOccProp<?>)simProp;
				Object uiVal = cpp.get(ChangeProfileProp.VALUE);
				Optional<Nullable<Object>> simVal = convertProfileProp(
						maps.vehicles, maps.compRestrictions,
						maps.attrSuscp, tags,
						(IPropertySet.Prop) uiProp, simProp, uiVal
					);
				// If conversion says "skip", the action adds no goal at all.
				if (simVal.isPresent()) {
					goalBuilder.add(new SetOccPropGoal(simOccProp, simVal.get().val));
				}
			} else if (action instanceof CreateAttractor) {
				CreateAttractor createAttractor = (CreateAttractor)action;
				List<AttractorSim> attractors = createAttractor.getAttractors().stream()
						.map(maps.attractors::get)
						.collect(Collectors.toList());
				// Location modes map by ordinal, so both enums must list their modes in the same
				// order.
				CreateAttractorGoal.LocationMode locationMode = CreateAttractorGoal.LocationMode.values()[createAttractor.getLocation().ordinal()];
				
				TriPoint fixedLocation = null;
				if (locationMode == CreateAttractorGoal.LocationMode.FIXED_LOCATION) {
					Point3d location = createAttractor.getFixedLocation();
					Tri tri = kb.getMesh().getTri(location);
					// A fixed location not on the mesh adds a critical error.
					if (tri == null) {
						errors.add(new SimError(SimError.Level.CRITICAL,
								String.format(Intl.intl("The target location for \"%s\" could not be found on the navigation mesh."), createAttractor.getName()),
								Intl.intl("The navigation mesh may not have triangulated correctly or\nthe location may need to be moved."),
								createAttractor));
					}
					
					fixedLocation = new TriPoint(tri, location);
				}
				
				goalBuilder.add(new CreateAttractorGoal(attractors, locationMode, fixedLocation));
			} else if (action instanceof DestroyAttractor) {
				DestroyAttractor destroyAttractor = (DestroyAttractor)action;
				List<AttractorSim> attractors = destroyAttractor.getAttractors().stream()
						.map(maps.attractors::get)
						.collect(Collectors.toList());
				
				goalBuilder.add(new DestroyAttractorGoal(attractors));
			} else if (action instanceof RevertProfileProp) {
				RevertProfileProp<?> cpp = (RevertProfileProp<?>)action;
				IPropertySet.Prop<?> uiProp = cpp.get(RevertProfileProp.PROFILE_PROP);
				assert uiProp != null;
				
				Map<Object,IPropertySet.Prop<?>> simPropsMap = OccProfileSim.PROFILE_PROPS_MAP;
				IPropertySet.Prop<?> simProp = simPropsMap.get(uiProp.key);
				assert simProp instanceof OccProfileSim.IOccProp<?>;
				
				OccProfileSim.IOccProp<?> simOccProp = (OccProfileSim.IOccProp<?>)simProp;
				goalBuilder.add(new SetOccPropToProfileGoal<>(simOccProp));
			} else if (action instanceof GotoQueue) {
				GotoQueue merlinGotoAction = (GotoQueue) action;
				// A single queue is targeted directly. Several queues share one meta queue per
				// distinct set, created and added to the KB on first use. For example, two
				// behaviors that both target {Q1, Q2} get the same meta queue.
				if (merlinGotoAction.getQueues().size() == 1) {
					QueueObject merlinTargetQueue = merlinGotoAction.getQueues().iterator().next();
					QMetaQueue infernoTargetQueue = maps.qMap.get(merlinTargetQueue);
					goalBuilder.add(new QueueGoal(infernoTargetQueue));
				} else {
					QMetaQueue meta;
					Set<QBaseQueue> targetQs = new LinkedIdentityHashSet<>();
					
					for (QueueObject qo : merlinGotoAction.getQueues()) {
						targetQs.add(maps.qMap.get(qo));
					}
					
					MetaQueueHasher key = new MetaQueueHasher(targetQs);
					meta = maps.metaQMap.computeIfAbsent(key, k -> {
						QMetaQueue mq = new QMetaQueue(QMetaQueue.QBalancingType.TIME, null);
						mq.addChildren(k.queues);
						kb.addMetaQueue(mq);
						return mq;
					});
					
					goalBuilder.add(new QueueGoal(meta));
				}
			} else if (action instanceof RemoveOcc) {
				goalBuilder.add(RemoveSelfGoal.INSTANCE);
			} else if (!(action instanceof ResumePrior)) {
				if (action instanceof ChangeTags) {
					final ChangeTags ct = (ChangeTags) action;
					Set<Tag> targetTags = new LinkedIdentityHashSet<Tag>(ct.get(ChangeTags.TAGS).size());
					for (merlin.data.tag.Tag tag : ct.get(ChangeTags.TAGS)) {
						targetTags.add(tags.getTag(tag));
					}
					// ADD and REMOVE tag and untag only the listed tags, while SET replaces the
					// occupant's tags with the list.
					switch (ct.get(ChangeTags.OPERATION)) {
					case ADD:
						goalBuilder.add(new ChangeTagGoal(ChangeTagGoal.Op.TAG, targetTags));
						break;
					case REMOVE:
						goalBuilder.add(new ChangeTagGoal(ChangeTagGoal.Op.UNTAG, targetTags));
						break;
					case SET:
						goalBuilder.add(new SetTagGoal(targetTags));
						break;
					}
				} else if (action instanceof LookAt) {
					final LookAt la = (LookAt)action;

					final Set<String> tagStr = la.get(LookAt.PROP_TAGS);
					final Set<Tag> targetTags = tagStr.stream()
							.map(s -> tags.getTag(s))
							.collect(Collectors.toCollection(() -> new LinkedIdentityHashSet<Tag>()));
					final ITargetPtSupplier occChooser = new ITargetPtSupplier.BasicTaggedOccSupplier(
							targetTags,
							convertEnumSameName(la.get(LookAt.PROP_TAG_LOGIC), ITargetPtSupplier.BasicTaggedOccSupplier.Logic.class),
							convertEnumSameName(la.get(LookAt.PROP_DIST_PREF), ITargetPtSupplier.BasicTaggedOccSupplier.DistancePref.class));
	
					final LookAtGoal goal = new LookAtGoal(occChooser);
	
					goalBuilder.add(goal);
				} else if (action instanceof LookAhead) {
					goalBuilder.add(new LookAheadGoal());
				} else {
					assert false;
				}
			}
		}
		
		return goalBuilder.finishList();
	}
	
	/**
	 * Key for meta queues that compares by the contents of the queue set instead of by key object.
	 * The set passed in is identity-based, so two keys match when they hold the same queue
	 * objects.
	 */
	private static class MetaQueueHasher {
		public final Set<QBaseQueue> queues;
		
		public MetaQueueHasher(Set<QBaseQueue> queues) {
			this.queues = queues;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (obj == null) return false;
			if (!obj.getClass().equals(this.getClass())) return false;
			
			MetaQueueHasher hasher = (MetaQueueHasher)obj;
			return hasher.queues.equals(queues);
		}
		
		@Override
		public int hashCode() {
			// Combines the set's hash with a fixed constant; equal sets always give equal hashes.
			return 0xaf73298 ^ queues.hashCode();
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T1 extends Enum<T1>, T2 extends Enum<T2>> T2 convertEnumSameName(final T1 v1, Class<T2> t2) {
		assert (t2.isEnum());
		
		return Enum.valueOf(t2, v1.name());
	}
	
	/**
	 * Delegates to the source's own conversion into the simulator's event-time form.
	 */
	private static IEventTime convertWaitSrc(IWaitUntilSrc mWait) {
		return mWait.toSim();
	}
	
	/**
	 * Node lookup that asserts the component has a node.
	 */
	private static ANode getNode(Map<IEgressComp,ANode> nodeMap, IEgressObj modComp) {
		ANode node = nodeMap.get(modComp);
		assert node != null;
		return node;
	}
	
	/**
	 * Stairs get stair terrain, corridors get ramp terrain, and every other component gets open
	 * terrain.
	 */
	private static Tri.Terrain mkTerrain(IEgressComp comp) {
		if (comp instanceof EgressStair) return Tri.Terrain.STAIR;
		if (comp instanceof EgressCorridor) return Tri.Terrain.RAMP;
		return Tri.Terrain.OPEN;
	}
	
	/**
	 * Adds only cameras marked as security cameras, with ids 0, 1, 2… counted among those. An
	 * orthographic camera passes its world height in the field-of-view slot, and a perspective
	 * camera passes its field of view.
	 */
	private static void addSecurityCameras(MerlinData md, KB kb, Map<Camera,Integer> camIdMap) {
		int id = 0;
		for (Camera cam : md.cameras.getDeepMembers(Camera.class)) {
			if (!cam.get(Camera.PROP_SECURITY)) continue;
			
			inferno.data2.Camera icam = new inferno.data2.Camera(id);
			
			String name = getPathName(md, md.cameras, cam, false);
			icam.set(inferno.data2.Camera.PROP_NAME, name);
			
			CameraRecord cr = cam.getCameraState();
			
			inferno.data2.Camera.Type itype = null;
			double fov;
			if (cr.frustum instanceof OrthoCamera.FrustumRecord) {
				itype = inferno.data2.Camera.Type.ORTHO;
				fov = ((OrthoCamera.FrustumRecord)cr.frustum).worldHeight;
			} else {
				itype = inferno.data2.Camera.Type.PERSPECTIVE;
				fov = ((PerspectiveCamera.FrustumRecord)cr.frustum).fov;
			}
			 
			icam.set(inferno.data2.Camera.PROP_TYPE, itype);
			icam.set(inferno.data2.Camera.PROP_LOC, cr.loc);
			icam.set(inferno.data2.Camera.PROP_REF, cr.ref);
			icam.set(inferno.data2.Camera.PROP_UP, cr.up);
			icam.set(inferno.data2.Camera.PROP_ZOOM, cr.zoom);
			icam.set(inferno.data2.Camera.PROP_ZOOM_LOC, cr.zoomLoc);
			icam.set(inferno.data2.Camera.PROP_FOV, fov);
			
			copyProps(cam, icam, Camera.PROP_SECURITY, inferno.data2.Camera.PROP_SECURITY);
			
			copyPTZProps(cam, icam, Camera.PROP_PAN_INFO, inferno.data2.Camera.PROP_PAN_INFO);
			copyPTZProps(cam, icam, Camera.PROP_TILT_INFO, inferno.data2.Camera.PROP_TILT_INFO);
			copyPTZProps(cam, icam, Camera.PROP_ZOOM_INFO, inferno.data2.Camera.PROP_ZOOM_INFO);
			copyProps(cam, icam, Camera.PROP_PTZ_ORIENT, inferno.data2.Camera.PROP_PTZ_ORIENT);
			
			
			kb.addCamera(icam);
			camIdMap.put(cam, id);
			
			++id;
		}
	}
	
	/**
	 * Copies one property value across two property sets as is.
	 */
	private static <T> void copyProps(IPropertySet set1, IPropertySet set2, IPropertySet.Prop<T> set1Prop, IPropertySet.Prop<T> set2Prop) {
		set2.set(set2Prop, set1.get(set1Prop));
	}
	
	/**
	 * Copies pan, tilt or zoom limits into the simulator's own spec type, field by field.
	 */
	private static void copyPTZProps(IPropertySet set1, IPropertySet set2,
			IPropertySet.Prop<Camera.PTZSpec> set1Prop,
			IPropertySet.Prop<inferno.data2.Camera.PTZSpec> set2Prop)
	{
		Camera.PTZSpec spec = set1.get(set1Prop);
		set2.set(set2Prop, new inferno.data2.Camera.PTZSpec(spec.rangeMin, spec.rangeMax, spec.maxSpeed));
	}
	
	/**
	 * Adds a blockage over the given triangles, with its id equal to the number of blockages
	 * already in the KB. It then schedules events from its speed-modifier table. The blockage
	 * starts inactive, so it is added at the first impeding entry. Leaving the impeding state
	 * removes it before the new modifier is set; entering it adds it after the modifier is set.
	 */
	private static void addBlockages(KB kb, MeshBuilder mb,
			Map<IMaterial,Material> matMap,
			IMerlinDispProps dispProps,
			ToIntFunction<MeshBuilder.MTri> getTriIx,
			EgressBlockage eblockage,
			List<MeshBuilder.MTri> tris)
	{
		int[] triids = new int[tris.size()];
		for (int m = 0; m < tris.size(); m++) {
			triids[m] = getTriIx.applyAsInt(tris.get(m));
		}
		
		int id = kb.getBlockages().size();
		
		merlin.data.material.Material tex = null;
		Color color = Color.WHITE;
		long cadGeomId = -1;
		
		// CAD geometry display refers to the blockage's results id, and simple display takes color
		// and material from room-face props. Any other type keeps white with no material.
		switch (eblockage.getDisplayType()) {
		case CAD_GEOM:
			cadGeomId = eblockage.getResultsId();
			break;
		case SIMPLE: {
			IPrimProps props = eblockage.getRoomFaceProps(dispProps);
			color = props.getColor();
			tex = (merlin.data.material.Material)props.getMaterial();
			break;
		}
		default: break;
		}
		
		float[] cc = new float[4];
		color.getComponents(cc);
		Color4f color4f = new Color4f(cc[0], cc[1], cc[2], cc[3]);
		
		Material imat = (tex != null) ? matMap.get(tex) : null;
		SpeedModifier smod = eblockage.getSpeedModifier();
		
		Blockage iblockage = new Blockage(id, eblockage.getName(), eblockage.getResultsId(), triids,
				Blockage.DisplayType.values()[eblockage.getDisplayType().ordinal()],
				imat, color4f, cadGeomId);
		kb.addBlockage(iblockage);
		
		// if we start disabled, we should keep them disabled until the first modifier event that says otherwise
		boolean prevActive = false;
		
		for (DiscreteVariant.Entry<UnitDouble> ventry : VariantUtil.getDiscreteValues(smod.value, true)) {
			double t = ventry.t.getValue(SI.SECOND);
			inferno.data2.SpeedModifier imod = toSpeedModifier(smod, ventry.val);
			boolean currActive = imod.isImpeding();
			
			// Example: entries at t=0 (impeding) and t=60 (not impeding) give, at 0, set modifier
			// then add, and at 60, remove then set modifier.
			if (prevActive && !currActive) {
				kb.addEvent(t, new EngineOp.RemoveBlockage(iblockage));
			}
			
			kb.addEvent(t, new EngineOp.SetBlockageSpeedModifier(iblockage, imod));
			
			if (!prevActive && currActive) {
				kb.addEvent(t, new EngineOp.AddBlockage(iblockage));
			}
			
			prevActive = currActive;
		}
	}
	
	/**
	 * Registers imported geometry whose results visibility is not always on, and schedules an
	 * event at each change of visibility. Tracking assumes the geometry starts visible. For
	 * example, [0 s true, 30 s false, 40 s false, 50 s true] gives events at 30 s (hide) and 50 s
	 * (show).
	 */
	private static void addAnimatedGeoms(MerlinData md, KB kb) {
		Predicate<ImportedGeom> filter = ig -> (boolean)ig.getProperty(MerlinData.ENABLED) && !ig.get(ImportedGeom.PROP_RESULTS_VISIBILITY).isAlways(true);
		for (ImportedGeom ig : md.sceneGeom.flatten(ImportedGeom.class, filter)) {
			AnimatedGeom ag = new AnimatedGeom(
					ig.getName(),
					getPathName(md, md.sceneGeom, ig, false),
					ig.getResultsId());
			kb.addAnimatedGeom(ag);
			
			// events
			boolean prevVal = true;
			for (DiscreteVariant.Entry<Boolean> ventry : VariantUtil.getDiscreteValues(ig.get(ImportedGeom.PROP_RESULTS_VISIBILITY), true)) {
				if (prevVal == ventry.val) continue;
				
				double t = ventry.t.get(SI.SECOND);
				kb.addEvent(t, new EngineOp.SetAnimatedGeomVisible(ag, ventry.val));
				
				prevVal = ventry.val;
			}
		}
	}
	
	// general type of events (speed modifiers and state)
	
	private static void addEvents(KB kb, IEgressComp comp, ANode node) {
		if (comp instanceof IEgressOccupiable) addSpeedModifierEvents(kb, (IEgressOccupiable)comp, node);
		if (comp instanceof EgressDoor) addDoorStateEvents(kb, (EgressDoor)comp, node);
	}
	
	private static void addDoorStateEvents(KB kb, EgressDoor door, ANode node) {
		IVariant<EgressDoorDir> state = (IVariant)door.getProperty(IEgressConnector.STATE);
		addComponentStateEvents(kb, node, state, doorDir -> door.adjustForDoor(doorDir));
	}
	
	/**
	 * Estimates when a closed door reopens: the time of the first later entry that is not NONE, or
	 * FOREVER if there is none. For example, with [0 ALL, 10 NONE, 40 EAST], closing at index 1
	 * gives an estimate of 40 s.
	 */
	private static ITimeEstimate getComponentReopenTimeEst(List<DiscreteVariant.Entry<EgressDoorDir>> tableEntries, int from) {
		for (int i = from; i < tableEntries.size(); ++i) {
			DiscreteVariant.Entry<EgressDoorDir> ventry = tableEntries.get(i);
			if (ventry.val != EgressDoorDir.NONE) {
				return new ITimeEstimate.Specific(ventry.t.getValue(SI.SECOND));
			}
		}
		
		return ITimeEstimate.FOREVER;
	}
	
	/**
	 * Schedules door-state events from the state table. ALL opens the door, except at time 0,
	 * which adds no event. Compass directions open the door and set its direction through
	 * adjustForDoor. NONE closes it and passes the estimated reopen time.
	 */
	private static void addComponentStateEvents(KB kb, ANode node, IVariant<EgressDoorDir> state, Function<EgressDoorDir, Vector2d> adjustForDoor) {
		List<DiscreteVariant.Entry<EgressDoorDir>> tableEntries = VariantUtil.getDiscreteValues(state, true);
		
		for (int i = 0; i < tableEntries.size(); ++i) {
			DiscreteVariant.Entry<EgressDoorDir> ventry = tableEntries.get(i);
			EngineOp op = null;
			
			switch (ventry.val) {
			case ALL: {
				if (theUtil.gt0(ventry.t.get(SI.SECOND), 0.0)) op = EngineOp.SetDoorState.openDoor(node);
			} break;
			case EAST:
			case WEST:
			case NORTH:
			case SOUTH:
				op = EngineOp.SetDoorState.openAndSetDirection(node, adjustForDoor.apply(ventry.val));
				break;
			case NONE: {
				ITimeEstimate estReopen = getComponentReopenTimeEst(tableEntries, i+1);
				op = EngineOp.SetDoorState.closeDoor(node, estReopen);
			} break;
			}
			
			if (op != null) kb.addEvent(ventry.t.getValue(SI.SECOND), op);
		}
	}
	
	/**
	 * Schedules speed-modifier events for a room that has mesh triangles and a SpeedModifier
	 * value. A first entry equal to the identity modifier is skipped, since it changes nothing.
	 */
	private static void addSpeedModifierEvents(KB kb, IEgressOccupiable comp, ANode node) {
		List<Tri> mesh = node.getMesh();
		if (mesh.isEmpty()) return;
		
		Object modObj = comp.getProperty(IEgressOccupiable.SPEED_MODIFIER);
		if (!(modObj instanceof SpeedModifier)) return;
		SpeedModifier modifier = (SpeedModifier)modObj;
		
		List<DiscreteVariant.Entry<UnitDouble>> vals = VariantUtil.getDiscreteValues(modifier.value, true);
		
		for (int m=0; m < vals.size(); m++) {
			DiscreteVariant.Entry<UnitDouble> entry = vals.get(m);
			double t = entry.t.getValue(SI.SECOND);
			
			inferno.data2.SpeedModifier iModifier = toSpeedModifier(modifier, entry.val);
			
			if (m == 0 && iModifier.equals(inferno.data2.SpeedModifier.IDENTITY)) continue;
			
			kb.addEvent(t, new EngineOp.SetSpeedModifier(node, iModifier));
		}
	}
	
	/**
	 * Builds the simulator modifier from the value read in the unit that the modifier's type
	 * declares.
	 */
	private static inferno.data2.SpeedModifier toSpeedModifier(SpeedModifier smod, UnitDouble val) {
		return new inferno.data2.SpeedModifier(smod.type.itype,
				val.getValue(SIUS.unit(smod.type.valueUnitType)));
	}
	
	/**
	 * Triangulates the collected geometry with a clearance of half the widest occupant. Widths
	 * come from enabled agents and enabled occupant sources; for example, a widest footprint of
	 * 0.6 m gives 0.3 m. With no agents or sources, the clearance is 0.
	 */
	public static InfernoGeomBuilder[] constructMeshes(
			ITaskProgress progress,
			MerlinData md, List<InfernoGeom> igeoms,
			List<SimError> errors)
	{
		// find the max agent width
		Random rnd = new Random();
		UnitDouble maxWidth = new UnitDouble(0.0, SI.METER);
		
		for (EgressAgent occ : MerlinUtil.getEnabledMembers(md, md.agents, EgressAgent.class, true)) {
			progress.check();
			UnitDouble width = getOccWidth(occ, rnd);
			if (width.compareTo(maxWidth) > 0) maxWidth = width;
		}
		
		for (OccSourceObj occSource : MerlinUtil.getEnabledMembers(md, md.occSources, OccSourceObj.class, true)) {
			progress.check();
			UnitDouble occSourceWidth = occSource.getMaxWidth();
			if (occSourceWidth.compareTo(maxWidth) > 0) maxWidth = occSourceWidth;
		}
		InfernoGeomBuilder.Param refineParams = md.simParams.getMeshBuilderParams();
		
		return InfernoGeomBuilder.constructMeshes(progress, igeoms, errors, maxWidth.getValue(SI.METER) * 0.5, refineParams);
	}
	
	/**
	 * Holds a mesh-only KB for path-length queries and for parallel work on clustering data.
	 * initKBForAStar must run first, because every other method reads kb.
	 */
	public static class InfernoGetter {
		KB kb;
		
		/**
		 * Builds the mesh with no progress reporting and with throwaway error and node maps, then
		 * trims the mesh for each radius in allRadii.
		 */
		public void initKBForAStar(MerlinData md, List<Double> allRadii) {
			Param p = new Param("", "");
			kb = new KB(p);
			TagGenerator tags = new TagGenerator(kb);
			buildMesh(EmptyTaskProgress.INSTANCE, md, kb, tags, new ArrayList<>(), new LinkedIdentityHashMap<>(), new HashMap<>(), new HashMap<>());
			kb.trimMeshes(p.max_trim_error, allRadii);
		}
		
		/**
		 * Path length between two points for a body of the given radius. The result is empty when
		 * either point is off the mesh or the search fails, for example after passing abortDist.
		 */
		public Optional<Double> getPathLength(Point3d startPt, Point3d goalPt, double bodyRadius, double abortDist, MerlinData md) {
			Tri startTri = kb.getMesh().getTri(startPt);
			Tri goalTri = kb.getMesh().getTri(goalPt);
			
			if (startTri == null || goalTri == null) return Optional.empty();
			
			PathGen.PointGoal goal = new PathGen.PointGoal(new TriPoint(goalTri, goalPt));
			PathGen.IPathResult result = PathGen.getPath(
				kb.getMesh(),
				startTri, null, null,
				startPt,
				goal,
				bodyRadius, abortDist,
				Predicates.alwaysTrue(), null);
			
			if (!result.isSuccessful()) return Optional.empty();
			
			double pathLength = result.getLength();
			return Optional.of(pathLength);
		}
		
		/**
		 * Recomputes each data point's distances in parallel, using the KB's thread pool with
		 * dynamic scheduling. A cancellation is dropped silently; any other failure is logged, and
		 * the method still returns normally.
		 */
		public void updateClusteringDistancesParallel(List<CreateGroupsAction.SizeConstrainedKMeans.DataPoint> dataPoints) {
			MTListProcessor<CreateGroupsAction.SizeConstrainedKMeans.DataPoint> processor = new MTListProcessor<>(
					Engine.getNumProcThreads(),
					MTProcessor.Schedule.DYNAMIC,
					kb.getThreadPool());
			processor.setList(dataPoints);
			
			try {
				processor.process(new MTProcessor.IProc<CreateGroupsAction.SizeConstrainedKMeans.DataPoint>() {
					@Override
					public void process(CreateGroupsAction.SizeConstrainedKMeans.DataPoint dataPoint, int threadNum, int ix) {
						dataPoint.updateDistances();
					}
				});
			} catch (ExecutionException e) {
				if (!(e.getCause() instanceof CancellationException)) {
					LOGGER.log(Level.SEVERE, e.toString(), e);
				}
			}
		}
		
		/**
		 * Tests every cluster in parallel and adds those that fail to toRemove. The additions come
		 * from several threads at once, so the caller's set must accept concurrent adds.
		 * Cancellation is dropped silently; other failures are logged.
		 */
		public void verifyClusters(Collection<CreateGroupsAction.SizeConstrainedKMeans.Cluster> clusters,
				Function<CreateGroupsAction.SizeConstrainedKMeans.Cluster, Boolean> verifyCluster,
				Set<CreateGroupsAction.SizeConstrainedKMeans.Cluster> toRemove)
		{
			MTListProcessor<CreateGroupsAction.SizeConstrainedKMeans.Cluster> processor = new MTListProcessor<>(
					Engine.getNumProcThreads(),
					MTProcessor.Schedule.DYNAMIC,
					kb.getThreadPool());
			processor.setList(new ArrayList<>(clusters));
			
			try {
				processor.process(new MTProcessor.IProc<CreateGroupsAction.SizeConstrainedKMeans.Cluster>() {
					@Override
					public void process(CreateGroupsAction.SizeConstrainedKMeans.Cluster c, int threadNum, int ix) {
						if (!verifyCluster.apply(c)) {
							toRemove.add(c);
						}
					}
				});
			} catch (ExecutionException e) {
				if (!(e.getCause() instanceof CancellationException)) {
					LOGGER.log(Level.SEVERE, e.toString(), e);
				}
			}
		}
		
	}
}
