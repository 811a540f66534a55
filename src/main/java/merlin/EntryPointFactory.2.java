package merlin;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.Icon;

import merlin.EntryPoint.Action;
import merlin.EntryPoint.AsyncGetter;
import merlin.EntryPoint.Getter;
import merlin.EntryPoint.Setter;
import merlin.actions.RenameAction;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.ImportedGeom;
import merlin.data.JsonObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MeasurementRegions;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.Proxy;
import merlin.data.SequentialNameGen;
import merlin.data.animation.Animation;
import merlin.data.animation.AnimationDB;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraList;
import merlin.data.camera.ICameraObj;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.blockages.EgressBlockageComp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorGroup;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.elevators.IElevatorComp;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressConnectorState;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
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
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.LookAhead;
import merlin.data.egress.scripting.LookAt;
import merlin.data.egress.scripting.RemoveOcc;
import merlin.data.egress.scripting.ResumePrior;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.egress.scripting.WaitUntilEnd;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.attractors.AttractorRootComp;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.image.RasterImage;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.data.scripting.ScriptObj;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsComp;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.ImpulseFunction1d;
import merlin.data.value.RandomizedImpulseFunction1d;
import merlin.data.value.VariantUtil;
import merlin.gui.guiUtil;
import merlin.util.MerlinUtil;
import merlin.util.StringTagsUtil;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.theUtil;

/**
 * Static table mapping (type, function) pairs to handlers. get() walks a class's supertypes so a
 * subclass inherits the nearest registration, and registerDefault supplies the fallback. All
 * registration is done once in the static initializer.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public class EntryPointFactory {

  // Insertion-ordered so the final warm-up loop visits registrations in the order they were made.
  private static final Map<Pair<Class<?>, FuncType>, EntryPoint.Func<?>> s_funcs = new LinkedHashMap<>();

  public static final Icon occupantIcon = guiUtil.loadMerlinIcon("occupant16.png", 16);
  public static final Icon occupantGroupIcon = guiUtil.loadMerlinIcon("occ_group16.png", 16);
  public static final Icon occupantProfileIcon = guiUtil.loadMerlinIcon("occ_profile16.png", 16);
  public static final Icon changeOccProfilePropIcon = guiUtil.loadMerlinIcon("change_profile_prop16.png", 16);
  public static final Icon revertOccProfilePropIcon = guiUtil.loadMerlinIcon("reset_profile_prop16.png", 16);
  public static final Icon changeTagsIcon = guiUtil.loadMerlinIcon("tag16.png", 16);
  public static final Icon lookAtIcon = guiUtil.loadMerlinIcon("lookat16.png", 16);
  public static final Icon lookAheadIcon = guiUtil.loadMerlinIcon("lookahead16.png", 16);
  public static final Icon vehicleGroupIcon = guiUtil.loadMerlinIcon("vehicleShapes_16.png", 16);
  public static final Icon assistedEvacTeamGroupIcon = guiUtil.loadMerlinIcon("ae_team16.png", 16);
  public static final Icon vehicleIcon = guiUtil.loadMerlinIcon("vehicleShapes_16.png", 16);
  public static final Icon assistedEvacTeamIcon = guiUtil.loadMerlinIcon("ae_team16.png", 16);
  public static final Icon cameraListIcon = guiUtil.loadMerlinIcon("cameras16.png", 16);
  public static final Icon cameraIcon = guiUtil.loadMerlinIcon("camera16.png", 16);
  public static final Icon floorIcon = guiUtil.loadMerlinIcon("floor16.png", 16);
  public static final Icon stairsIcon = guiUtil.loadMerlinIcon("stairs216.png", 16);
  public static final Icon exitIcon = guiUtil.loadMerlinIcon("exit16.png", 16);
  public static final Icon doorIcon = guiUtil.loadMerlinIcon("door216.png", 16);
  public static final Icon rampIcon = guiUtil.loadMerlinIcon("ramp16.png", 16);
  public static final Icon roomIcon = guiUtil.loadMerlinIcon("openrect16.png", 16);
  public static final Icon removeOccIcon = guiUtil.loadMerlinIcon("remove_occ16.png", 16);
  public static final Icon resumePriorIcon = guiUtil.loadMerlinIcon("return16.png", 16);
  public static final Icon refugeRoomIcon = guiUtil.loadMerlinIcon("refugeRoom16.png", 16);
  public static final Icon importedGeometry2DIcon = guiUtil.loadMerlinIcon("2Dgeometry16.png", 16);
  public static final Icon importedGeometry3DIcon = guiUtil.loadMerlinIcon("block16_2.gif", 16);
  public static final Icon importedGeometryGroupIcon = guiUtil.loadMerlinIcon("composite16.png", 16);
  public static final Icon floorGroupIcon = guiUtil.loadMerlinIcon("mesh16.png", 16);
  public static final Icon backgroundImageIcon = guiUtil.loadMerlinIcon("backgroundImage16.gif", 16);
  public static final Icon blankIcon = null;
  public static final Icon behaviorIcon = guiUtil.loadMerlinIcon("script16.png", 16);
  public static final Icon gotoIcon = guiUtil.loadMerlinIcon("flag16.png", 16);
  public static final Icon attractorIcon = guiUtil.loadMerlinIcon("attractor16.png", 16);
  public static final Icon attractorGroupIcon = getManagerIcon(attractorIcon);
  public static final Icon abandonOccTargetsIcon = guiUtil.loadMerlinIcon("abandon_occloc16.png", 16);
  public static final Icon occTargetIcon = guiUtil.loadMerlinIcon("occloc16.png", 16);
  // Identity-based sets and maps key warnings by object identity, not equality; entries belong to
  // cachedWarningsUpdator.
  private static final Set<AssistedEvacTeam> unassistedTeamsCache = new IdentityHashSet();

  private static final Map<IMerlinObj, List<SimError>> notEnoughAssistingCached = new IdentityHashMap<>();
  private static final Map<IMerlinObj, List<SimError>> vehicleNotFitInElevatorCache = new IdentityHashMap<>();
  private static final CachedWarningsUpdator cachedWarningsUpdator = new CachedWarningsUpdator();

  private static final Map<IMerlinObj, List<SimError>> occSourceExitDoorWarnings = new IdentityHashMap<>();
  private static final Map<IMerlinObj, List<SimError>> doubleDeckElevatorWarnings = new IdentityHashMap<>();
  private static final Map<IMerlinObj, List<SimError>> occGroupWarnings = new IdentityHashMap<>();
  private static final Map<IMerlinObj, List<SimError>> changeBehaviorWarnings = new IdentityHashMap<>();
  private static final Map<IMerlinObj, List<SimError>> refugeRoomSizeWarnings = new IdentityHashMap<>();

  static {
    /**
     * **********************************************************************************
     */
    /* DEFAULT OPERATIONS FOR EGRESS OBJECTS
     /* Most are ignored by most objects. */
    /**
     * **********************************************************************************
     */
    registerDefault(FuncType.CheckDelete, new NullAction<>(null));
    // Fallbacks used when no class in an object's hierarchy registers that function. Most allow or
    // do nothing, for example CheckDelete returns no objection and Delete reports false.
    registerDefault(FuncType.GetOtherDeleteObjs, new ConstantGetter<Collection>(Collections.EMPTY_LIST));
    registerDefault(FuncType.GetConflict, new ConstantGetter<Object>(null));

    registerDefault(FuncType.Delete, new NullAction<>(false));
    registerDefault(FuncType.IsAutoDeleteGroup, new ConstantGetter<>(false));
    registerDefault(FuncType.IsVisible, new ConstantGetter<>(true));
    registerDefault(FuncType.SetVisible, new NullSetter<Boolean>());
    registerDefault(FuncType.GetCompositeRoot, new ConstantGetter<>(null));
    registerDefault(FuncType.GetNameGenerator, new ConstantGetter<>(null));
    registerDefault(FuncType.GetUniqueNameGroup, new ConstantGetter<>(null));
    registerDefault(FuncType.IsIndexed, new ConstantGetter<>(false));
    registerDefault(FuncType.IsMovable, new ConstantGetter<>(true));
    registerDefault(FuncType.ShowBounds, new ConstantGetter<>(true));
    registerDefault(FuncType.TypeString, new ConstantGetter<>(""));
    // Defaults for TV entry points
    registerDefault(FuncType.TV_GetErrors,
            new ConstantGetter<>(Collections.EMPTY_LIST));
    registerDefault(FuncType.TV_GetName, new ConstantGetter<>(""));
    registerDefault(FuncType.TV_SetName, new NullSetter<String>());
    registerDefault(FuncType.TV_CanRename, new ConstantGetter<>(false));
    registerDefault(FuncType.TV_GetIcon, new ConstantAsyncGetter<>(null));
    // Default font is the plain style; the getters above fall back to their superclass's
    // registration for it.
    registerDefault(FuncType.TV_GetBaseFont, new ConstantGetter<>(s_plain));
    registerDefault(FuncType.TV_IsVisible, new ConstantGetter<>(true));
    registerDefault(FuncType.TV_IsEnabled, new ConstantGetter<>(true));
    registerDefault(FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(false));
    // There are defaults for hierarchy queries, but most objects should define
    // their own behaviors for the following
    registerDefault(FuncType.TV_IsLeaf, new ConstantGetter<>(true));
    // Leaf by default with no children and no parent; hierarchical types override all three
    // together.
    registerDefault(FuncType.TV_GetChildren, new ConstantGetter<>(Collections.EMPTY_LIST));
    registerDefault(FuncType.TV_GetParent, new ConstantGetter<ICompElement>(null));

    /**
     * **********************************************************************************
     */
    /* MERLIN DATA OPERATIONS */
    /**
     * **********************************************************************************
     */
    register(MerlinData.class, FuncType.TV_GetChildren, (final MerlinData md, final MerlinData obj) -> Arrays.asList(
            new Composite[]{
              md.cameras, md.tags, md.sceneGeom, md.profiles,
              md.vehicleShapes, md.assistedEvacTeams, md.behaviors, md.queues,
              md.occSources, md.agents, md.occGroups,
              md.occGroupTypes, md.occTargets, md.attractorsRoot, md.elevators,
              md.regions, md.blockages, md.floors
            }
    ));
    // Model-level errors are the union of every top-level child's tree-view errors.
    register(MerlinData.class, FuncType.TV_GetErrors, (final MerlinData md, final MerlinData obj) -> {
      List<SimError> errors = new ArrayList<>();
      for (final IMerlinObj child : md.getChildren()) {
        errors.addAll(get(child).tvEntryPoint.getErrors(md, child));
      }
      return errors;
    });

    /**
     * **********************************************************************************
     */
    /* NAMED OBJECT OPERATIONS */
    /**
     * **********************************************************************************
     */
    register(INamed.class, FuncType.TV_GetName, new Getter<INamed, String>() {
      @Override
      public String get(MerlinData md, INamed obj) {
        return obj.getName();
      }

    });
    register(INamed.class, FuncType.TV_SetName, new Setter<INamed, String>() {
      @Override
      public void set(MerlinData md, INamed obj, String arg) {
        // Renaming goes through RenameAction rather than setName on the object.
        RenameAction.rename(md, null, Arrays.asList(obj), arg);
      }

    });
    register(INamed.class, FuncType.TV_CanRename, new Getter<INamed, Boolean>() {
      @Override
      public Boolean get(MerlinData md, INamed obj) {
        return obj.isSetNameSupported();
      }

    });
    register(INamed.class, FuncType.GetNameFormatRules, new Getter<INamed, Predicate<String>>() {
      @Override
      public Predicate<String> get(MerlinData md, INamed obj) {
        return Predicates.alwaysTrue();
      }

    });

    /**
     * **********************************************************************************
     */
    /* MERLIN OBJECT OPERATIONS */
    /**
     * **********************************************************************************
     */
    register(IMerlinObj.class, FuncType.TV_GetChildren, (final MerlinData md, final IMerlinObj obj)
            -> obj.getChildren());
    register(IMerlinObj.class, FuncType.TV_GetParent, (final MerlinData md, final IMerlinObj obj)
            -> md.hierarchy.getParent(obj));
    register(IMerlinObj.class, FuncType.TV_IsLeaf, (final MerlinData md, final IMerlinObj obj)
            -> obj.getChildren().isEmpty());

    /**
     * **********************************************************************************
     */
    /* COMPOSITE OBJECT OPERATIONS */
    /**
     * **********************************************************************************
     */
    register(Animation.class, FuncType.GetCompositeRoot, (final MerlinData md, final Animation anim)
            -> md.animations);
    register(Animation.class, FuncType.GetNameGenerator, (final MerlinData md, final Animation anim)
            -> md.animNameGen);
    registerType(Animation.class, Intl.intl("Animation"));
    register(AnimationDB.class, FuncType.TV_GetParent, (final MerlinData md, final AnimationDB obj) -> null);
    registerType(AnimationDB.class, Intl.intl("Animation_Database"));
    register(OccProfile.class, FuncType.GetCompositeRoot, (final MerlinData md, final OccProfile prof)
            -> md.profiles);
    register(OccProfile.class, FuncType.GetNameGenerator, (final MerlinData md, final OccProfile prof)
            -> md.profNameGen);
    register(OccProfile.class, FuncType.GetUniqueNameGroup,
            nameGroup(md -> md.profiles.flatten(OccProfile.class))
    );
    registerIcon(OccProfile.class, occupantProfileIcon);
    registerType(OccProfile.class, Intl.intl("Profile"));
    register(OccProfile.class, FuncType.CheckDelete, new EntryPoint.Action<OccProfile, Exception, Set<? extends IMerlinObj>>() {
      @Override
      public Exception perform(MerlinData md, OccProfile obj, final Set<? extends IMerlinObj> delObjs) {
        // Refuses a deletion that would remove every profile; deletingAllOfType decides using the
        // delete set and the profile root.
        if (deletingAllOfType(md, delObjs, OccProfile.class, md.profiles)) {
          return new Exception(Intl.intl("You must have at least one profile defined at all times."));
        }
        return null;
      }
    });
    register(OccProfile.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
    register(OccProfile.class, FuncType.GetConflict, new Getter<OccProfile, OccProfile>() {
      @Override
      public OccProfile get(MerlinData md, OccProfile comparable) {
        // NO_CHANGE is a sentinel profile that matches itself and is kept out of the standard
        // conflict lookup.
        if (theUtil.equal(comparable, md.profiles.NO_CHANGE)) {
          return md.profiles.NO_CHANGE;
        }
        return (OccProfile) getStandardConflictGetter(OccProfile.class).get(
                md, comparable);
      }
    });
    register(OccProfileComp.class, FuncType.GetCompositeRoot,
            (final MerlinData md, final OccProfileComp obj) -> md.profiles
    );
    registerIcon(OccProfileComp.class, occupantProfileIcon);
    registerType(OccProfileComp.class, Intl.intl("Profile_Group"));
    register(VehicleShape.class, FuncType.GetCompositeRoot, (final MerlinData md, final VehicleShape obj)
            -> md.vehicleShapes);
    register(VehicleShape.class, FuncType.GetNameGenerator, (final MerlinData md, final VehicleShape obj)
            -> md.vehicleShapeNameGen);
    registerIcon(VehicleShape.class, vehicleIcon);
    registerType(VehicleShape.class, Intl.intl("Vehicle_Shape"));
    register(VehicleShape.class, FuncType.CheckDelete, new EntryPoint.Action<VehicleShape, Exception, Set<? extends IMerlinObj>>() {
      @Override
      public Exception perform(MerlinData md, VehicleShape obj, final Set<? extends IMerlinObj> delObjs) {
        if (deletingAllOfType(md, delObjs, VehicleShape.class, md.vehicleShapes)) {
          return new Exception(Intl.intl("You must have at least one vehicle shape defined at all times."));
        }
        return null;
      }
    });
    register(VehicleShape.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
    register(VehicleShape.class, FuncType.GetConflict, getStandardConflictGetter(VehicleShape.class));
    register(VehicleShapeComp.class, FuncType.GetCompositeRoot,
            (final MerlinData md, final VehicleShapeComp obj) -> md.vehicleShapes);
    registerIcon(VehicleShapeComp.class, vehicleGroupIcon);
    registerType(VehicleShapeComp.class, Intl.intl("Vehicle_Shape_Group"));
    register(QueueObject.class, FuncType.GetCompositeRoot, (final MerlinData md, final QueueObject queue)
            -> md.queues);
    register(QueueObject.class, FuncType.GetNameGenerator, (final MerlinData md, final QueueObject queue)
            -> md.queueObjectNameGen);
    registerIcon(QueueObject.class, queueIcon);
    registerType(QueueObject.class, Intl.intl("Queue"));
    register(QueueObject.class, FuncType.TV_GetErrors,
            new Getter<QueueObject, Collection<? extends SimError>>() {

      @Override
      public Collection<? extends SimError> get(MerlinData md, QueueObject obj) {
        List<SimError> errors = new ArrayList<>(2);
        // Takes the superclass's errors first, then adds the queue's own validation results at
        // MODERATE level.
        EntryPoint superep = EntryPointFactory.get(obj.getClass().getSuperclass());
        errors.addAll(superep.tvEntryPoint.getErrors(md, obj));
        obj.validate(md, SimError.Level.MODERATE, errors::add);
        return errors;
      }
    });

    register(QueueObject.class, FuncType.GetConflict, getStandardConflictGetter(QueueObject.class));
    
    register(IQueueElement.class, FuncType.GetCompositeRoot, (final MerlinData md, final IQueueElement elem)
            -> md.queues);
    register(IQueueElement.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
    registerType(IQueueElement.class, Intl.intl("Queue_Element"));
    
    // ----------------------- PATHS -----------------------
    register(QueuePath.class, FuncType.GetCompositeRoot, (final MerlinData md, final QueuePath elem)
            -> md.queues);
    register(QueuePath.class, FuncType.GetNameGenerator, (final MerlinData md, final QueuePath obj)
            -> md.queuePathNameGen);
    registerIcon(QueuePath.class, queuePathIcon);
    registerType(QueuePath.class, Intl.intl("Path"));

    // ----------------------- PATH NODES -----------------------
    registerIcon(QueuePathNode.class, queuePathNodeIcon);
    registerType(QueuePathNode.class, Intl.intl("Node"));
    register(QueuePathNode.class, FuncType.IsIndexed, new ConstantGetter<>(true));
    register(QueuePathNode.class, FuncType.TV_GetErrors,
            new Getter<QueuePathNode, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, QueuePathNode obj) {
        // Path nodes and services outside a room are critical errors; they have no other checks.
        if (obj.getRoom() == null) {
          return Arrays.asList(
                  new SimError(SimError.Level.CRITICAL,
                          Intl.intl("Queue Path Node is not in a room."),
                          Intl.intl("Move Queue Path Node to a room."), obj)
          );
        } else {
          return Collections.emptyList();
        }
      }
    });

    // ----------------------- SERVICES -----------------------
    register(QueueService.class, FuncType.GetNameGenerator, (final MerlinData md, final QueueService obj)
            -> md.queueServiceNameGen);
    registerIcon(QueueService.class, queueServiceIcon);
    registerType(QueueService.class, Intl.intl("Service"));
    register(QueueService.class, FuncType.TV_GetErrors,
            new Getter<QueueService, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, QueueService obj) {
        if (obj.getRoom() == null) {
          return Arrays.asList(
                  new SimError(SimError.Level.CRITICAL,
                          Intl.intl("Queue Service is not in a room."),
                          Intl.intl("Move Queue Service to a room."), obj)
          );
        } else {
          return Collections.emptyList();
        }
      }
    });
    
    // ----------------------- QUEUE GROUPS -----------------------
    register(QueueObjectComp.class, FuncType.GetCompositeRoot, (final MerlinData md, final QueueObjectComp qComp)
            -> md.queues);
    register(QueueObjectComp.class, FuncType.GetNameGenerator, (final MerlinData md, final QueueObjectComp qComp)
            -> md.queueObjectNameGen);
    registerIcon(QueueObjectComp.class, queueGroupIcon);
    registerType(QueueObjectComp.class, Intl.intl("Queue_Group"));
    
    register(OccTargetComp.class, FuncType.GetCompositeRoot, (final MerlinData md, final OccTargetComp parent)
            -> md.occTargets);
    register(OccTargetComp.class, FuncType.GetNameGenerator, (final MerlinData md, final OccTargetComp parent)
            -> md.occTargetsNameGen);
    registerIcon(OccTargetComp.class, occTargetGroupIcon);
    registerType(OccTargetComp.class, Intl.intl("Occ_Target_Group"));
    
    /**
     * **********************************************************************************
     */
    /* EGRESS OPERATIONS */
    /**
     * **********************************************************************************
     */
    register(OccTarget.class, FuncType.GetCompositeRoot, (final MerlinData md, final OccTarget obj)
            -> md.occTargets);
    register(OccTarget.class, FuncType.GetNameGenerator, (final MerlinData md, final OccTarget obj)
            -> md.occTargetsNameGen);
    registerIcon(OccTarget.class, occTargetIcon);
    registerType(OccTarget.class, Intl.intl("Occ_Target"));
    register(OccTarget.class, FuncType.GetConflict, getStandardConflictGetter(OccTarget.class));
    register(OccTarget.class, FuncType.TV_GetErrors,
            new Getter<OccTarget, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, OccTarget obj) {
        // Disabled targets and triggers report nothing.
        if (!obj.isEnabled()) {
          return Collections.emptyList();
        }
        List<SimError> errors = new ArrayList<>();
        if (obj.getRoom() == null) {
          errors.add(new SimError(
                  SimError.Level.CRITICAL,
                  Intl.intl("Occupant target is not in a room."),
                  Intl.intl("Move occupant target to a room."), obj));
        }
        return errors;
      }
    });
    
    register(AttractorRootComp.class, FuncType.GetCompositeRoot, (final MerlinData md, final AttractorRootComp overseer)
            -> md.attractorsRoot);
    register(AttractorRootComp.class, FuncType.GetNameGenerator, (final MerlinData md, final AttractorRootComp overseer)
            -> md.attractorsNameGen);
    registerIcon(AttractorRootComp.class, attractorGroupIcon);
    registerType(AttractorRootComp.class, Intl.intl("Triggers"));
    
    register(AttractorComp.class, FuncType.GetCompositeRoot, (final MerlinData md, final AttractorComp parent)
            -> md.attractors);
    register(AttractorComp.class, FuncType.GetNameGenerator, (final MerlinData md, final AttractorComp parent)
            -> md.attractorsNameGen);
    registerIcon(AttractorComp.class, attractorGroupIcon);
    registerType(AttractorComp.class, Intl.intl("Trigger_Group"));
    
    register(AttractorTemplateComp.class, FuncType.GetCompositeRoot, (final MerlinData md, final AttractorTemplateComp parent)
            -> md.attractorTemplates);
    register(AttractorTemplateComp.class, FuncType.GetNameGenerator, (final MerlinData md, final AttractorTemplateComp parent)
            -> md.attractorsNameGen);
    registerIcon(AttractorTemplateComp.class, attractorGroupIcon);
    registerType(AttractorTemplateComp.class, Intl.intl("Trigger_Template_Group"));
    
    register(Attractor.class, FuncType.GetCompositeRoot, (final MerlinData md, final Attractor obj)
            -> md.attractorsRoot);
    register(Attractor.class, FuncType.GetNameGenerator, (final MerlinData md, final Attractor obj)
            -> md.attractorsNameGen);
    registerIcon(Attractor.class, attractorIcon);
    registerType(Attractor.class, Intl.intl("Trigger"));
    register(Attractor.class, FuncType.GetConflict, getStandardConflictGetter(Attractor.class));
    register(Attractor.class, FuncType.ShowBounds, new ConstantGetter<>(false));
    register(Attractor.class, FuncType.TV_GetErrors,
            new Getter<Attractor, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, Attractor obj) {
        if (!obj.isEnabled()) {
          return Collections.emptyList();
        }
        List<SimError> errors = new ArrayList<>();
        // Only triggers that require a location must be in a room.
        if (obj.getRoom() == null && obj.requiresLocation()) {
          errors.add(new SimError(
                  SimError.Level.CRITICAL,
                  Intl.intl("Trigger is not in a room."),
                  Intl.intl("Move trigger to a room."), obj));
        }
        // Room-based awareness with an empty room list makes the trigger invisible to everyone;
        // this is reported as moderate.
        if (obj.get(Attractor.AWARENESS) == Attractor.Awareness.ROOMS
                && obj.get(Attractor.ROOMS).isEmpty()) {
          errors.add(new SimError(
                  SimError.Level.MODERATE,
                  Intl.intl("No rooms are specified. Trigger will not be visible to any occupants."),
                  Intl.intl("Specify rooms for the trigger."), obj));
        }
        return errors;
      }
    });

    register(AssistedEvacTeam.class, FuncType.GetCompositeRoot, (final MerlinData md, final AssistedEvacTeam obj)
            -> md.assistedEvacTeams);
    register(AssistedEvacTeam.class, FuncType.GetNameGenerator, (final MerlinData md, final AssistedEvacTeam obj)
            -> md.assistedEvacTeamNameGen);
    registerIcon(AssistedEvacTeam.class, assistedEvacTeamIcon);
    registerType(AssistedEvacTeam.class, Intl.intl("Assisted_Evac_Team"));
    register(AssistedEvacTeam.class, FuncType.CheckDelete, new EntryPoint.Action<AssistedEvacTeam, Exception, Set<? extends IMerlinObj>>() {
      @Override
      public Exception perform(MerlinData md, AssistedEvacTeam obj, final Set<? extends IMerlinObj> delObjs) {
        if (deletingAllOfType(md, delObjs, AssistedEvacTeam.class, md.assistedEvacTeams)) {
          return new Exception(Intl.intl("You must have at least one assisted evacuation team defined at all times."));
        }
        return null;
      }
    });
    register(AssistedEvacTeam.class, FuncType.TV_GetErrors,
            new Getter<AssistedEvacTeam, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, AssistedEvacTeam obj) {
        List<SimError> errors = new ArrayList<>();
        // The cache lookup adds no errors, so this getter always returns an empty list.
        if (unassistedTeamsCache.contains(obj)) {
        }
        return errors;
      }
    });
    register(AssistedEvacTeam.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
    register(AssistedEvacTeam.class, FuncType.GetConflict, getStandardConflictGetter(AssistedEvacTeam.class));

    register(AssistedEvacTeamComp.class, FuncType.GetCompositeRoot,
            (final MerlinData md, final AssistedEvacTeamComp obj) -> md.assistedEvacTeams);
    register(AssistedEvacTeamComp.class, FuncType.GetNameGenerator,
            (final MerlinData md, final AssistedEvacTeamComp obj) -> md.assistedEvacTeamNameGen);
    registerIcon(AssistedEvacTeamComp.class, assistedEvacTeamGroupIcon);
    registerType(AssistedEvacTeamComp.class, Intl.intl("Assisted_Evac_Team_Group"));
    register(ICompElement.class, FuncType.GetCompositeRoot, (final MerlinData md, final ICompElement elem)
            -> md.floors);
    // One shared generator instance serves every element type that lacks its own.
    register(ICompElement.class, FuncType.GetNameGenerator, new ConstantGetter<>(
            new SequentialNameGen("Geom", 2)));
    register(ICompElement.class, FuncType.Delete, new EntryPoint.Action<ICompElement, Boolean, Object>() {
      @Override
      public Boolean perform(MerlinData md, ICompElement obj, Object arg) {
        // Deletion works only through a Composite parent; an element whose parent is not a
        // Composite reports false and stays.
        Object parentObj = md.hierarchy.getParent(obj);
        if (!(parentObj instanceof Composite)) {
          return false;
        }
        Composite parent = (Composite) parentObj;
        return parent.remove(obj);
      }
    });
    register(ICompElement.class, FuncType.IsVisible, new EntryPoint.Getter<ICompElement, Boolean>() {
      @Override
      public Boolean get(MerlinData md, final ICompElement elem) {
        final Object value = elem.getProperty(MerlinData.VISIBILITY);
        // A missing or non-Boolean VISIBILITY property counts as visible; the display filter can
        // still hide a visible element.
        boolean basevis = value instanceof Boolean ? (boolean) value : true;
        return basevis && !md.displayFilter.filter(elem);
      }
    });
    register(ICompElement.class, FuncType.TV_IsEnabled, new EntryPoint.Getter<ICompElement, Boolean>() {
      @Override
      public Boolean get(MerlinData md, final ICompElement elem) {
        final Object val = elem.getProperty(MerlinData.ENABLED);
        return (val instanceof Boolean ? ((Boolean) val).booleanValue() : true);
      }
    });
    register(ICompElement.class, FuncType.SetVisible, new EntryPoint.Setter<ICompElement, Boolean>() {
      @Override
      public void set(MerlinData md, final ICompElement elem, Boolean arg) {
        elem.setProperty(MerlinData.VISIBILITY, arg);
      }
    });

    register(ICompElement.class, FuncType.TV_IsVisible, new EntryPoint.Getter<ICompElement, Boolean>() {
      @Override
      public Boolean get(MerlinData md, final ICompElement elem) {
        final Object value = elem.getProperty(MerlinData.VISIBILITY);
        return value instanceof Boolean ? (boolean) value : true;
      }
    });
    // Gathers extra objects to delete from every child's own handler into an insertion-ordered
    // identity set, so an object named by several children appears once.
    register(Composite.class, FuncType.GetOtherDeleteObjs, (EntryPoint.Func) new Getter<Composite<?>, Collection<? extends IMerlinObj>>() {
      @Override
      public Collection<? extends IMerlinObj> get(MerlinData md, final Composite<?> obj) {
        final Set<IMerlinObj> otherObjs = new LinkedIdentityHashSet();
        for (final Object child : obj.getChildren()) {
          EntryPoint ep = EntryPointFactory.get(child);
          ep.getOtherDeleteObjs(md, otherObjs, (IMerlinObj) child);
        }
        return otherObjs;
      }
    });
    // A group can be deleted only if every child allows it; the first child's exception stops the
    // check and is returned rather than thrown.
    register(Composite.class, FuncType.CheckDelete, (EntryPoint.Func) new EntryPoint.Action<Composite<?>, Exception, Set<? extends IMerlinObj>>() {
      @Override
      public Exception perform(MerlinData md, Composite<?> obj, Set<? extends IMerlinObj> delObjs) {
        for (final Object child : obj.getChildren()) {
          EntryPoint ep = EntryPointFactory.get(child);
          try {
            ep.checkDelete(md, child, delObjs);
          } catch (final Exception e) {
            return e;
          }
        }
        return null;
      }
    });
    // Rolls child errors into at most two summary entries, one MODERATE and one CRITICAL. A
    // child's CompositeSimError counts as its errorCount rather than 1, so nested groups report
    // the total of their leaves. Example: two children with 3 and 1 moderate errors give one
    // MODERATE entry of count 4.
    register(Composite.class, FuncType.TV_GetErrors, (EntryPoint.Func) new Getter<Composite<?>, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, final Composite<?> obj) {
        int moderateErrors = 0;
        int criticalErrors = 0;
        final List<IMerlinObj> moderateObjs = new ArrayList<>();
        final List<IMerlinObj> criticalObjs = new ArrayList<>();
        for (final ICompElement eobj : obj.getMembers(ICompElement.class)) {
          for (final SimError se : EntryPointFactory.get(eobj).tvEntryPoint.getErrors(md, eobj)) {
            final int numErrors = se instanceof CompositeSimError
                                  ? ((CompositeSimError) se).errorCount
                                  : 1;
            if (se.level == SimError.Level.CRITICAL) {
              criticalErrors += numErrors;
              criticalObjs.addAll(se.causeObjs);
            } else {
              moderateErrors += numErrors;
              moderateObjs.addAll(se.causeObjs);
            }
          }
        }
        // Returns the shared immutable empty list when nothing was found, so callers must not
        // modify the result.
        if (moderateErrors <= 0 && criticalErrors <= 0) {
          return Collections.EMPTY_LIST;
        }
        final List<SimError> errors = new ArrayList<>(2);
        if (moderateErrors > 0) {
          errors.add(new CompositeSimError(SimError.Level.MODERATE, moderateErrors, moderateObjs));
        }
        if (criticalErrors > 0) {
          errors.add(new CompositeSimError(SimError.Level.CRITICAL, criticalErrors, criticalObjs));
        }
        return errors;
      }
    });
    register(Composite.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
    // Group composites
    register(GeomComposite.class, FuncType.TV_GetBaseFont, (EntryPoint.Func) new EntryPoint.Getter<GeomComposite<?>, Font>() {
      @Override
      public Font get(MerlinData md, final GeomComposite<?> obj) {
        // the working geometry group of the active floor is in italics
        if (md.floors.getActive().getWorkingGeomGroup() == obj) {
          return s_italic;
        }
        return EntryPointFactory.get(GeomComposite.class.getSuperclass()).tvEntryPoint.getBaseFont(md, obj);
      }
    });
    register(GeomComposite.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<GeomComposite<?>, Icon>() {
      @Override

      public Icon get(MerlinData md, final GeomComposite<?> obj, Consumer<Icon> whenReady) {
        // Icon depends on which root the group sits under, checked in this order; a group under
        // none gets blankIcon, which is null.
        if (md.hierarchy.isDescendent(md.sceneGeom, obj)) {
          return importedGeometryGroupIcon;
        }
        if (md.hierarchy.isDescendent(md.floors, obj)) {
          return floorGroupIcon;
        }
        if (md.hierarchy.isDescendent(md.elevators, obj)) {
          return elevatorIcon;
        }
        return blankIcon;
      }
    });
    register(GeomComposite.class, FuncType.TypeString, (EntryPoint.Func) new Getter<GeomComposite<?>, String>() {
      @Override
      public String get(MerlinData md, final GeomComposite<?> obj) {
        if (md.hierarchy.isDescendent(md.sceneGeom, obj)) {
          return Intl.intl("Geometry_Group");
        }
        if (md.hierarchy.isDescendent(md.floors, obj)) {
          return Intl.intl("Geometry_Group");
        }
        if (md.hierarchy.isDescendent(md.elevators, obj)) {
          return Intl.intl("Elevator_Group");
        }
        return Intl.intl("Group");
      }
    });

    register(EgressAgent.class, FuncType.GetCompositeRoot, (final MerlinData md, final EgressAgent agent)
            -> md.agents);
    register(EgressAgent.class, FuncType.GetNameGenerator, new ConstantGetter<>(
            new SequentialNameGen("Occupant", 2)));
    registerIcon(EgressAgent.class, occupantIcon);
    registerType(EgressAgent.class, Intl.intl("Occupant"));
    register(EgressAgent.class, FuncType.TV_GetErrors,
            new Getter<EgressAgent, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(final MerlinData md, EgressAgent obj) {
        final OccLocation location = obj.getLocInfo();
        final List<SimError> errors = new ArrayList<>(3);
        // Disabled occupants return before any check, including the cached assist and elevator
        // warnings.
        if (!obj.isEnabled()) {
          return errors; // disabled objects don't have critical or moderate error
        }
        // An occupant standing in a disabled egress component counts as not being in a room.
        if (location.room == null || (location.room instanceof AEgressComp
                                      && !((AEgressComp) location.room).isEnabled())) {
          final String error = String.format(Intl.intl("%s is not in a room."), obj.getName());
          final String fix = Intl.intl("Delete or move to a room.");
          errors.add(new SimError(SimError.Level.CRITICAL, error, fix, obj));
        }
        if (location.isOverlappingAgents()) {
          String error = String.format(Intl.intl("%s is overlapping other occupants."), obj.getName());
          final String fix = Intl.intl("Delete or move to avoid overlap.");
          errors.add(new SimError(SimError.Level.MODERATE, error, fix, obj));
        }
        if (location.overlapsWalls) {
          String error = String.format(Intl.intl("%s is overlapping a room boundary."), obj.getName());
          final String fix = Intl.intl("Delete or move to avoid overlap.");
          errors.add(new SimError(SimError.Level.CRITICAL, error, fix, obj));
        }
        if (location.failsFilter) {
          String error = String.format(Intl.intl("%s is placed in a rejected component."), obj.getName());
          final String fix = Intl.intl("Delete or move to another location, or change rejected components.");
          errors.add(new SimError(SimError.Level.MODERATE, error, fix, obj));
        }
        getResolvedProfileErrors(obj, obj.getProfile(), errors,
                Intl.intl("Change shape or change profile so the occupant can move without assistance.")
        );
        getAssistedEvacErrors(obj, obj.getProfile(), obj.getBehavior(), errors);
        // These warnings are not computed here but read from identity-keyed caches that
        // cachedWarningsUpdator refreshes on data events; a missing entry means no warnings.
        var notEnoughAssistErrors = notEnoughAssistingCached.getOrDefault(obj, Collections.emptyList());
        errors.addAll(notEnoughAssistErrors);
        var vehicleElevErrors = vehicleNotFitInElevatorCache.getOrDefault(obj, Collections.emptyList());
        errors.addAll(vehicleElevErrors);

        boolean allowedIn;
        // Per GotoQueue action: the occupant is allowed if at least one selected queue does not
        // restrict its parent profile. Restricted queues seen before the first allowed one are
        // collected for the error; the loop stops once an allowed queue is found.
        for (GotoQueue gotoQueue : obj.getBehavior().flatten(GotoQueue.class)) {
          List<QueueObject> naughtyQueues = new ArrayList<>();
          // Reset for each action; with no queues selected it stays false and this error is raised
          // alongside the separate "No queues are selected" error from the GotoQueue getter.
          allowedIn = false;
          for (QueueObject q : gotoQueue.getQueues()) {
            // Restrictions are matched against the profile's parent, not the profile itself, so a
            // restriction on a parent profile covers its derived profiles.
            boolean allowedHere = !q.getRestrictedProfiles().contains(obj.getProfile().getProfParent());
            allowedIn = allowedIn || allowedHere;
            if (allowedIn) {
              break;
            }
            if (!allowedHere) {
              naughtyQueues.add(q);
            }
          }
          if (!allowedIn) {
            var error = String.format(Intl.intl("%s is being directed to a queue their Profile restricts them from."), obj.getName());
            var fix = Intl.intl("Allow this occupant's profile in the target queue, or uncheck the queue in the Behavior's GoToQueue action.");
            ArrayList<IMerlinObj> errObjs = new ArrayList<>(Arrays.asList(obj, gotoQueue));
            errObjs.addAll(naughtyQueues);
            errors.add(new SimError(SimError.Level.MODERATE, error, fix, errObjs));
          }
        }
        getBadDirectBehaviorErrors(errors, obj, obj.getBehavior());
        return errors;
      }

    });
    // The observer that refreshes the cached warning maps is hooked up only when an application
    // instance exists; otherwise, as in headless use, the caches are never filled by it and the
    // cached-warning lookups return empty.
    var app = MerlinApp.getApp();
    if (app != null) {
      app.getData().getEvents().addObserver(cachedWarningsUpdator);
    }
    register(EgressAgent.class, FuncType.GetConflict, getStandardConflictGetter(EgressAgent.class));
    register(EgressAgentComp.class, FuncType.GetCompositeRoot, (final MerlinData md, final EgressAgentComp parent)
            -> md.agents);
    register(EgressAgentComp.class, FuncType.GetNameGenerator, new ConstantGetter<>(
            new SequentialNameGen("OccupantGroup", 2)));
    registerIcon(EgressAgentComp.class, occupantGroupIcon);
    registerType(EgressAgentComp.class, Intl.intl("Occupant_Group"));
    register(EgressAgentComp.class, FuncType.IsAutoDeleteGroup, new Getter<EgressAgentComp, Boolean>() {
      @Override
      public Boolean get(MerlinData md, EgressAgentComp obj) {
        // The top-level agents group itself is never auto-deleted, even when empty.
        return obj != md.agents; // the main group is not auto-deleted
      }
    });

    // Cameras
    register(CameraList.class, FuncType.GetCompositeRoot, (final MerlinData md, final CameraList cList)
            -> md.cameras);
    register(CameraList.class, FuncType.GetNameGenerator, (final MerlinData md, final CameraList cList)
            -> md.cameraNameGen);
    registerIcon(CameraList.class, cameraListIcon);
    registerType(CameraList.class, Intl.intl("View_Group"));
    register(CameraList.class, FuncType.IsAutoDeleteGroup, new Getter<CameraList, Boolean>() {
      @Override
      public Boolean get(MerlinData md, CameraList obj) {
        // The root camera list is kept even when empty; only nested lists auto-delete.
        return md.cameras != obj; // the main view list is not auto-deleted
      }
    });

    registerIcon(Camera.class, cameraIcon);
    registerType(Camera.class, Intl.intl("View"));
    registerCameraTour();

    register(ICameraObj.class, FuncType.GetCompositeRoot, (final MerlinData md, final ICameraObj elem)
            -> md.cameras);
    register(ICameraObj.class, FuncType.GetNameGenerator, (final MerlinData md, final ICameraObj elem)
            -> md.cameraNameGen);
    register(ICameraObj.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
    // Floors
    register(Floor.class, FuncType.GetCompositeRoot, (final MerlinData md, final Floor elem)
            -> md.floors);
    // Registers a getter that returns a ConstantGetter wrapping the generator, not the generator
    // itself.
    register(Floor.class, FuncType.GetNameGenerator,
            (final MerlinData md, final Floor elem)
                    -> new ConstantGetter<>(new SequentialNameGen("Floor", 2)));
    // Floors stay where they are; IsMovable is always false for them.
    register(Floor.class, FuncType.IsMovable, new ConstantGetter<>(false)); // floors cannot be moved.
    registerIcon(Floor.class, floorIcon);
    registerType(Floor.class, Intl.intl("Floor"));
    register(Floor.class, FuncType.TV_GetBaseFont, new Getter<Floor, Font>() {
      @Override
      public Font get(MerlinData md, final Floor floor) {
        // Active and working are tested separately, so a floor that is both gets bold italic.
        boolean active = md.floors.getActive() == floor;
        boolean working = md.floors.getActive().getWorkingGeomGroup() == floor;
        if (active && working) {
          return s_italicBold;
        }
        if (active) {
          return s_bold;
        }
        if (working) {
          return s_italic;
        }
        return EntryPointFactory.get(Floor.class.getSuperclass()).tvEntryPoint.getFont(md, floor);
      }
    });
    register(Floor.class, FuncType.CheckDelete, new EntryPoint.Action<Floor, Exception, Set<? extends IMerlinObj>>() {
      @Override
      public Exception perform(MerlinData md, Floor obj, final Set<? extends IMerlinObj> selObjs) {
        // The active floor is refused here, yet GetOtherDeleteObjs below returns its children; the
        // two must be kept in step if either changes.
        if (obj == md.activeFloor()) {
          return new Exception(
                  Intl.intl("The active floor cannot be deleted.")
          );
        }
        return null;
      }
    });
    register(Floor.class, FuncType.GetOtherDeleteObjs, new Getter<Floor, Collection<? extends IMerlinObj>>() {
      @Override
      public Collection<? extends IMerlinObj> get(MerlinData md, final Floor obj) {
        if (obj == md.activeFloor()) {
          return obj.getChildren();
        }
        return Collections.EMPTY_LIST;
      }
    });
    registerIcon(FloorComposite.class, floorIcon);
    registerType(FloorComposite.class, Intl.intl("Floor_Group"));

    // GEOMETRY ELEMENTS
    register(IEgressComp.class, FuncType.TV_GetErrors,
            new Getter<IEgressComp, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, IEgressComp obj) {
        // Starts as the immutable empty list; every add must go through lazyAdd, never errors.add,
        // or the first error would throw UnsupportedOperationException.
        Collection<SimError> errors = Collections.EMPTY_LIST;
        boolean nonManifold = false;
        Collection<Pair<IEgressComp, IEgressComp.ConflictType>> overlaps = obj.getConflicts();
        for (Pair<IEgressComp, IEgressComp.ConflictType> overlap : overlaps) {
          String msg = "";
          String fix = "";
          // NON_MANIFOLD conflicts are only flagged here and produce a single error after the
          // loop, however many such conflicts exist; EDGE conflicts produce one error per
          // overlapping component.
          switch (overlap.v2) {
            case NON_MANIFOLD -> {
              nonManifold = true;
            }
            case EDGE -> {
              msg = String.format(
                      Intl.intl("%1$s overlaps %2$s."), obj.getName(), overlap.v1.getName()
              );
              fix = Intl.intl("Adjust edges so components no longer overlap.");
            }
            default -> {
            }
          }
          if (!msg.isEmpty()) {
            errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE, msg, fix, obj));
          }
        }
        // Only doors and corridors get a message; for any other type msg stays empty, yet an error
        // with blank text is still added.
        if (nonManifold) {
          String msg = "";
          String fix = "";
          if (obj instanceof EgressDoor) {
            msg = String.format(
                    Intl.intl("%s must be connected to exactly one or two rooms."), obj.getName()
            );
          } else if (obj instanceof EgressCorridor) {
            msg = String.format(
                    Intl.intl(
                            "Each end of %s must be connected to an outer edge of exactly one room."
                    ),
                    obj.getName()
            );
          }
          errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE, msg, fix, obj));
        }
        return errors;
      }
    });

    registerIcon(IEgressOccupiable.class, roomIcon);
    register(IEgressOccupiable.class, FuncType.GetOtherDeleteObjs,
            new Getter<IEgressOccupiable, Collection<? extends IMerlinObj>>() {
      @Override
      public Collection<? extends IMerlinObj> get(MerlinData md, IEgressOccupiable obj) {
        final List<IMerlinObj> objs = new ArrayList<>(
                obj.getOccupants().size() + obj.getWaypoints().size()
        );
        objs.addAll(obj.getOccupants());
        objs.addAll(obj.getWaypoints());
        return objs;
      }

    });

    register(IEgressOccupiable.class, FuncType.GetConflict, getStandardConflictGetter(IEgressOccupiable.class));
    register(IEgressConnector.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<IEgressConnector, Icon>() {
      @Override

      public Icon get(MerlinData md, IEgressConnector obj, Consumer<Icon> whenReady) {
        // Connectors show the exit icon when they are exits and the door icon otherwise.
        return obj.isExit() ? exitIcon : doorIcon;
      }
    });
    register(IEgressConnector.class, FuncType.TypeString, new Getter<IEgressConnector, String>() {
      @Override
      public String get(MerlinData md, IEgressConnector obj) {
        return obj.isExit() ? "Exit" : "Door";
      }
    });

    registerIcon(EgressStair.class, stairsIcon);
    registerType(EgressStair.class, Intl.intl("Stair"));
    register(EgressStair.class, FuncType.GetConflict, getStandardConflictGetter(EgressStair.class));

    registerIcon(EgressCorridor.class, rampIcon);
    registerType(EgressCorridor.class, Intl.intl("Ramp"));
    register(EgressCorridor.class, FuncType.TV_GetErrors,
            new Getter<EgressCorridor, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, EgressCorridor obj) {
        Collection<SimError> errors = Collections.EMPTY_LIST;
        for (final SimError error : EntryPointFactory.get(IEgressComp.class).tvEntryPoint.getErrors(md, obj)) {
          errors = lazyAdd(errors, error);
        }
        // The connection checks below apply only to enabled corridors; inherited errors are kept
        // either way.
        if (obj.isEnabled()) {
          final IEgressOccupiable d_conn1 = obj.getDoor1().getRoom(),
                  d_conn2 = obj.getDoor2().getRoom();
          // A corridor connected to neither room, or to an elevator room, gets one of these two
          // errors; separately, any unconnected end adds a disconnected warning, so a corridor
          // connected to nothing gets two warnings.
          if (d_conn1 == null && d_conn2 == null) {
            errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE,
                    String.format(Intl.intl("%s is not connected to any rooms."), obj.getName()),
                    Intl.intl("Delete or adjust handles to connect to a room."), obj));
          } else if (d_conn1 instanceof ElevatorRoom || d_conn2 instanceof ElevatorRoom) {
            errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE,
                    Intl.intl("Stairs and ramps may not be connected to elevators."),
                    Intl.intl("Remove this object or reconnect to a non-elevator room."), obj));
          }
          if (d_conn1 == null || d_conn2 == null) {
            String msg = obj instanceof EgressStair
                         ? Intl.intl("Disconnected Stairway")
                         : Intl.intl("Disconnected Ramp");
            errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE,
                    msg,
                    Intl.intl("Modify geometry or add a landing."), obj));
          }
        }

        return errors;
      }
    });
    register(EgressCorridor.class, FuncType.GetConflict, getStandardConflictGetter(EgressCorridor.class));
    registerType(EgressDoor.class, Intl.intl("Door"));
    register(EgressDoor.class, FuncType.TV_GetErrors,
            new Getter<EgressDoor, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, EgressDoor obj) {
        // Same lazy-list rule as the geometry check: EMPTY_SET is immutable, so all additions go
        // through lazyAdd.
        Collection<SimError> errors = Collections.EMPTY_SET;
        // Errors from the IEgressComp getter (overlaps and non-manifold connections) are gathered
        // first, so a disabled door still reports geometry conflicts before the enabled check
        // returns early.
        for (final SimError error : EntryPointFactory.get(IEgressComp.class).tvEntryPoint.getErrors(md, obj)) {
          errors = lazyAdd(errors, error);
        }
        // Disabled doors skip the connection and one-way checks and keep only the inherited
        // geometry errors.
        if (!obj.isEnabled()) {
          return errors;
        }

        String error = null;
        String fix = null;
        final IEgressOccupiable room1 = obj.getRoom1(),
                room2 = obj.getRoom2();
        // The three connection errors are exclusive; only the first matching condition is
        // reported, each as CRITICAL. An exit may have one side unconnected, but not both.
        if (room1 == null && room2 == null) {
          error = String.format(Intl.intl("%s is not connected to any elements."), obj.getName());
          fix = Intl.intl("Delete door.");
        } else if ((room1 == null || room2 == null) && !obj.isExit()) {
          error = String.format(Intl.intl("Non-exit, %s, is only connected to one room."), obj.getName());
          fix = Intl.intl("Delete or adjust handles to connect to another room.");
        } else if (!(obj instanceof ElevatorDoor)
                && (room1 instanceof ElevatorRoom || room2 instanceof ElevatorRoom)) {
          error = String.format(Intl.intl("Doors may not be connected to an existing elevator."));
          fix = Intl.intl("Remove this door or reconnect to a non-elevator room.");
        }

        if (error != null) {
          errors = (lazyAdd(errors, new SimError(SimError.Level.CRITICAL, error, fix, obj)));
        }

        // Any state entry other than plain open or closed counts as a one-way marking on an exit.
        // One warning is enough, so the loop stops at the first match.
        if (obj.isExit()) {
          final List<DiscreteVariant.Entry<EgressConnectorState>> state
                  = VariantUtil.getDiscreteValues(obj.getRawState(), true);
          for (final DiscreteVariant.Entry<EgressConnectorState> entry : state) {
            if (entry.val != EgressConnectorState.CONNECTOR_OPEN
                    && entry.val != EgressConnectorState.CONNECTOR_CLOSED) {
              final String error1 = Intl.intl("One-way markings on exits are ignored.");
              final String fix1 = Intl.intl("Remove one-way marking on exit.");
              errors = lazyAdd(errors,
                      new SimError(SimError.Level.MODERATE, error1, fix1, obj)
              );
              break;
            }
          }
        }
        return errors;
      }
    });
    register(EgressDoor.class, FuncType.GetConflict, getStandardConflictGetter(EgressDoor.class));
    registerType(EgressRoom.class, Intl.intl("Room"));
    register(EgressRoom.class, FuncType.GetConflict, getStandardConflictGetter(EgressRoom.class));
    // ELEVATORS
    registerType(Elevator.class, Intl.intl("Elevator"));
    register(Elevator.class, FuncType.GetCompositeRoot, (final MerlinData md, final Elevator elevator)
            -> md.elevators);
    register(Elevator.class, FuncType.GetNameGenerator, new ConstantGetter<>(
            new SequentialNameGen("Elevator", 2)));
    register(Elevator.class, FuncType.IsAutoDeleteGroup, new ConstantGetter<>(true));
    register(Elevator.class, FuncType.TV_GetErrors,
            new Getter<Elevator, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, Elevator obj) {
        EntryPoint superep = EntryPointFactory.get(obj.getClass().getSuperclass());
        List<SimError> errors = new ArrayList<>(superep.tvEntryPoint.getErrors(md, obj));
        for (final IMerlinObj child : obj.getChildren()) {
          errors.addAll(EntryPointFactory.get(child).tvEntryPoint.getErrors(md, child));
        }
        Floor dischargeFloor = obj.getDischargeFloor();
        if (dischargeFloor == null) {
          Object enabled = obj.getProperty(MerlinData.ENABLED);
          // ENABLED counts as true when it is absent or not a Boolean; only an explicit false
          // suppresses the missing-discharge-floor error.
          if ((enabled instanceof Boolean && (boolean) enabled) || !(enabled instanceof Boolean)) {
            errors.add(
                    new SimError(SimError.Level.CRITICAL, Intl.intl(
                                    "Elevator is not connected at its discharge floor."),
                            Intl.intl(
                                    "Make sure the elevator's doors are enabled at the discharge floor or change the elevator's discharge floor."
                            ),
                            obj
                    )
            );
          }
        }
        // Delays are compared without units, so the threshold of 1 is in whatever base unit
        // getValueNoUnit yields, which the message calls seconds. Example: 0.4 + 0.5 = 0.9
        // triggers the warning.
        if (obj.getCloseDelay().getValueNoUnit() + obj.getOpenDelay().getValueNoUnit() < 1) {
          errors.add(new SimError(SimError.Level.MODERATE,
                  Intl.intl("Combined open delay and close delay is less than 1 second."),
                  Intl.intl(
                          "Make sure either open delay or close delay are at least 1 second."
                  ),
                  obj
          ));
        }
        var cachedErrors = doubleDeckElevatorWarnings.getOrDefault(obj, Collections.emptyList());
        errors.addAll(cachedErrors);
        return errors;
      }
    });
    register(Elevator.class, FuncType.GetConflict, getStandardConflictGetter(Elevator.class));

    registerType(ElevatorGroup.class, Intl.intl("Elevator_Group"));
    register(ElevatorGroup.class, FuncType.GetCompositeRoot, (final MerlinData md, final ElevatorGroup g)
            -> md.elevators);
    // Element groups need no veto; deletion is allowed unconditionally.
    register(ElevatorGroup.class, FuncType.CheckDelete, (MerlinData md, final ElevatorGroup g, final Set<? extends IMerlinObj> delObjs) -> null);
    register(ElevatorGroup.class, FuncType.TV_GetErrors,
            new Getter<ElevatorGroup, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, ElevatorGroup obj) {
        EntryPoint superep = EntryPointFactory.get(obj.getClass().getSuperclass());
        List<SimError> errors = new ArrayList<>(superep.tvEntryPoint.getErrors(md, obj));
        for (final IMerlinObj child : obj.getChildren()) {
          errors.addAll(EntryPointFactory.get(child).tvEntryPoint.getErrors(md, child));
        }
        Optional<Floor> dischargeFloor = Optional.empty();
        // Elevators with no discharge floor are skipped; the first non-null floor becomes the
        // reference and any later elevator with a different floor (by identity) adds one warning
        // and stops.
        for (final Elevator elevator : obj.flatten(Elevator.class)) {
          // check that each elevator has the same discharge floor property
          final Floor floor = elevator.getDischargeFloor();
          if (floor == null) {
            continue;
          }
          if (!dischargeFloor.isPresent()) {
            dischargeFloor = Optional.of(floor);
            continue;
          }
          if (dischargeFloor.get() != floor) {
            errors.add(
                    new SimError(SimError.Level.MODERATE, Intl.intl(
                                    "Elevators in the same group (call set) should have the same discharge floor. Different floors may produce unknown behavior."
                            ), Intl.intl("Set all elevators in the group to the same discharge floor."
                            ), obj)
            );
            break;
          }
        }

        return errors;
      }
    });
    register(IElevatorComp.class, FuncType.CheckDelete, new EntryPoint.Action<IElevatorComp, Exception, Set<? extends IMerlinObj>>() {
      @Override
      public Exception perform(MerlinData md, IElevatorComp obj, final Set<? extends IMerlinObj> delObjs) {
        final Object parent = md.hierarchy.getParent(obj);
        // A room or door may be deleted only together with its elevator: either the elevator
        // itself is in the delete set or every child of it is.
        if (parent instanceof Elevator
                && (delObjs.contains((Elevator) parent) || delObjs.containsAll(((Elevator) parent).getChildren()))) {
          return null;
        }
        return new Exception(
                Intl.intl("Elevator rooms and doors cannot be individually deleted.")
        );
      }
    });
    registerType(ElevatorRoom.class, Intl.intl("Room"));
    register(ElevatorRoom.class, FuncType.GetCompositeRoot, (final MerlinData md, final ElevatorRoom parent)
            -> md.elevators);
    register(ElevatorRoom.class, FuncType.TV_GetBaseFont, new Getter<ElevatorRoom, Font>() {
      @Override
      public Font get(MerlinData md, ElevatorRoom obj) {
        Object parent = md.hierarchy.getParent(obj);
        // discharge levels are set bold to match floor indicatation
        if (parent instanceof Elevator && ((Elevator) parent).getDischargeRoom() == obj) {
          return s_bold;
        }
        return EntryPointFactory.get(ElevatorRoom.class.getSuperclass()).tvEntryPoint.getBaseFont(md, obj);
      }
    });
    register(ElevatorRoom.class, FuncType.TV_GetErrors,
            new Getter<ElevatorRoom, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, ElevatorRoom obj) {
        EntryPoint superep = EntryPointFactory.get(obj.getClass().getSuperclass());
        List<SimError> errors = new ArrayList<>(superep.tvEntryPoint.getErrors(md, obj));
        for (final IMerlinObj child : obj.getChildren()) {
          errors.addAll(EntryPointFactory.get(child).tvEntryPoint.getErrors(md, child));
        }
        final Set<Floor> connectedFloors = new LinkedIdentityHashSet();
        for (final ElevatorDoor door : obj.getElevatorDoors()) {
          final Floor floor = ElevatorUtil.getFloor(md, obj, door);
          if (floor != null) {
            connectedFloors.add(floor);
          }
        }
        if (connectedFloors.size() > 1) {
          errors.add(
                  new SimError(SimError.Level.CRITICAL, String.format(
                                  Intl.intl(
                                          "Elevator level is connected to %d floors.  It must only be connected to one."
                                  ),
                                  connectedFloors.size()
                          ),
                          Intl.intl(
                                  "Move all rooms connected to the elevator level to the same floor."
                          ),
                          obj
                  )
          );
        }
        // Only levels that reach at least one floor are checked for sharing a floor with a sibling
        // level; a level with no connected floor adds nothing here.
        if (connectedFloors.size() >= 1) {
          // Cast assumes an ElevatorRoom's parent is always an Elevator; the null branch below
          // reports a broken hierarchy instead of throwing.
          final Elevator elev = (Elevator) obj.getParent();
          if (elev != null) {
            // Tallies how many levels of the parent elevator resolve to each floor. Identity keys
            // are used, so two distinct Floor objects that compare equal still count separately.
            final Map<Floor, Integer> floorUseCounts = new IdentityHashMap<>();
            for (final ElevatorRoom level : elev.getMembers(ElevatorRoom.class)) {
              final Floor floor = ElevatorUtil.getFloor(md, level);
              if (floor == null) {
                continue;
              }
              final Integer count = floorUseCounts.get(floor);
              if (count == null) {
                floorUseCounts.put(floor, 1);
              } else {
                floorUseCounts.put(floor, count + 1);
              }
            }
            // Only the first connected floor is looked up; when this level touches several floors
            // the separate "connected to %d floors" error has already been added above, so this
            // check reports only on that first floor.
            final Integer count = floorUseCounts.get(connectedFloors.iterator().next());
            if (count != null && count > 1) {
              errors.add(
                      new SimError(SimError.Level.CRITICAL, Intl.intl(
                                      "Multiple elevator levels connected to one floor."), Intl.intl(
                                      "This elevator level must be connected to its own floor."), obj)
              );
            }
          } else {
            errors.add(
                    new SimError(SimError.Level.CRITICAL, Intl.intl("This elevator is in an invalid state."), Intl.intl("elevatorRoom.getParent() is returning null."), obj)
            );

          }
        }

        return errors;
      }
    });
    register(ElevatorRoom.class, FuncType.GetConflict, getStandardConflictGetter(ElevatorRoom.class));

    registerType(ElevatorDoor.class, Intl.intl("Door"));
    register(ElevatorRoom.class, FuncType.GetCompositeRoot, (final MerlinData md, final ElevatorRoom parent)
            -> md.elevators);
    register(ElevatorDoor.class, FuncType.TV_GetErrors,
            new Getter<ElevatorDoor, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, ElevatorDoor obj) {
        EntryPoint superep = EntryPointFactory.get(obj.getClass().getSuperclass());
        Collection<? extends SimError> errors = superep.tvEntryPoint.getErrors(md, obj);
        // A door joining two distinct elevator rooms is critical. The inherited list may be
        // immutable, so it is copied before the error is added.
        if (obj.getRoom1() instanceof ElevatorRoom && (obj.getRoom2() != obj.getRoom1())
                && obj.getRoom2() instanceof ElevatorRoom) {
          final SimError error = new SimError(SimError.Level.CRITICAL,
                  Intl.intl("Elevator doors can only be connected to one elevator."),
                  Intl.intl("Delete one of the elevators."), obj);
          final List<SimError> newErrors = new ArrayList(errors);
          newErrors.add(error);
          errors = newErrors;
        }
        return errors;
      }
    });
    register(ElevatorDoor.class, FuncType.GetConflict, new Getter<ElevatorDoor, ElevatorDoor>() {
      @Override
      public ElevatorDoor get(MerlinData md, ElevatorDoor comparable) {
        // Elevator doors are matched only against doors of rooms under the elevator root; null
        // means no conflict.
        final Collection<ElevatorRoom> elevatorRooms = md.elevators.flatten(ElevatorRoom.class);
        for (final ElevatorRoom room : elevatorRooms) {
          for (final ElevatorDoor door : room.getElevatorDoors()) {
            if (theUtil.equal(comparable, door)) {
              return door;
            }
          }
        }
        return null;
      }
    });

    register(EgressBlockageComp.class, FuncType.GetCompositeRoot, (final MerlinData md, final EgressBlockageComp parent)
            -> md.blockages);
    register(EgressBlockageComp.class, FuncType.GetNameGenerator, (final MerlinData md, final EgressBlockageComp parent)
            -> md.blkgNameGen);
    registerIcon(EgressBlockageComp.class, blockageGroupIcon);
    registerType(EgressBlockageComp.class, Intl.intl("Obstacle_Group"));
    register(EgressBlockage.class, FuncType.GetCompositeRoot, (final MerlinData md, final EgressBlockage obj)
            -> md.blockages);
    register(EgressBlockage.class, FuncType.GetNameGenerator, (final MerlinData md, final EgressBlockage obj)
            -> md.blkgNameGen);
    registerIcon(EgressBlockage.class, blockageIcon);
    registerType(EgressBlockage.class, Intl.intl("Obstacle"));
    register(EgressBlockage.class, FuncType.GetConflict, getStandardConflictGetter(EgressBlockage.class));
    register(EgressBlockage.class, FuncType.TV_GetErrors,
            new Getter<EgressBlockage, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, EgressBlockage obj) {
        List<SimError> errs = new ArrayList<>();
        // Warns only when all three hold: the shape is shown as CAD geometry, it is linked to
        // search, and the picked node is the empty node. The casts assume these properties hold a
        // Boolean and a DisplayGeom.
        if (obj.getDisplayType() == EgressBlockage.DisplayType.CAD_GEOM
                && (boolean) obj.getProp(EgressBlockage.LINK_CAD_GEOM_TO_SEARCH).get()
                && ((DisplayGeom) obj.getProp(EgressBlockage.CAD_GEOM).get()).node == GeomNodeUtil.EMPTY_NODE) {
          errs.add(new SimError(
                  SimError.Level.MODERATE,
                  Intl.intl("No imported geometry has been picked for the obstacle."),
                  Intl.intl("Select the obstacle and click <b>Pick</b> to choose imported geometry or uncheck <b>Link shape to CAD geometry</b>"),
                  obj
          ));
        }
        return errs;
      }
    });
    // Imported Geom
    registerType(ImportedGeom.class, Intl.intl("Imported"));
    register(ImportedGeom.class, FuncType.GetCompositeRoot, (final MerlinData md, final ImportedGeom obj)
            -> md.sceneGeom);
    register(ImportedGeom.class, FuncType.GetNameGenerator, new ConstantGetter<>(
            new SequentialNameGen("Imported", 2)));
    register(ImportedGeom.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<ImportedGeom, Icon>() {
      @Override
      public Icon get(MerlinData md, ImportedGeom obj, Consumer<Icon> whenReady) {
        // Geometry with any dimension-1 primitives gets the 3D icon; otherwise the 2D one.
        if (obj.getGeom().getNumPrims(1) > 0) {
          return importedGeometry3DIcon;
        }
        return importedGeometry2DIcon;
      }
    });
    registerIcon(RasterImage.class, backgroundImageIcon);
    registerType(RasterImage.class, Intl.intl("Background_Image"));

    register(MeasurementRegionObj.class, FuncType.GetCompositeRoot,
            (final MerlinData md, final MeasurementRegionObj obj) -> md.regions);
    register(MeasurementRegionObj.class, FuncType.GetNameGenerator,
            (final MerlinData md, final MeasurementRegionObj obj) -> md.densityNameGen);
    registerIcon(MeasurementRegionObj.class, measurementRegionIcon);
    registerType(MeasurementRegions.class, Intl.intl("Measurement_Region"));
    register(MeasurementRegions.class, FuncType.GetCompositeRoot,
            (final MerlinData md, final MeasurementRegions obj) -> md.regions);
    register(MeasurementRegions.class, FuncType.GetNameGenerator,
            (final MerlinData md, final MeasurementRegions obj) -> md.densityNameGen);
    registerIcon(MeasurementRegions.class, measurementRegionGroupIcon);
    registerType(MeasurementRegions.class, Intl.intl("Measurement_Region_Group"));

    register(OccSourceObj.class, FuncType.GetCompositeRoot, (final MerlinData md, final OccSourceObj obj)
            -> md.occSources);
    register(OccSourceObj.class, FuncType.GetNameGenerator, (final MerlinData md, final OccSourceObj obj)
            -> md.occSourceNameGen);
    registerIcon(OccSourceObj.class, occupantSourceIcon);
    registerType(OccSourceObj.class, Intl.intl("Occ_Source"));
    register(OccSourceObj.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
    register(OccSourceObj.class, FuncType.TV_GetErrors,
            new Getter<OccSourceObj, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, OccSourceObj obj) {
        final List<SimError> errors = new ArrayList<>();
        // Profiles and behaviors are taken from the weight-map keys of their distributions, so
        // every profile is checked against every behavior for assisted-evac errors; the number of
        // checks is profiles × behaviors.
        final Set<OccProfile> profs = obj.getProperty(OccSourceObj.PROP_PROFILE_DIST).getWeights().keySet();
        final Set<Behavior> behaviors = obj.getProperty(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights().keySet();
        profs.forEach(prof -> {
          getResolvedProfileErrors(obj, prof, errors, Intl.intl("Change profile or remove profile from occupant source."));
        });
        for (final OccProfile profile : profs) {
          for (final Behavior behavior : behaviors) {
            getAssistedEvacErrors(obj, profile, behavior, errors);
          }
        }
        var notEnoughAssistErrors = notEnoughAssistingCached.getOrDefault(obj, Collections.emptyList());
        errors.addAll(notEnoughAssistErrors);
        var vehicleElevErrors = vehicleNotFitInElevatorCache.getOrDefault(obj, Collections.emptyList());
        errors.addAll(vehicleElevErrors);
        var exitDoorErrors = occSourceExitDoorWarnings.getOrDefault(obj, Collections.emptyList());
        errors.addAll(exitDoorErrors);

        if (obj.getType() == OccSourceObj.OccSourceType.EGRESS_COMPONENT) {
          // the component this source was placed on no longer exists
          if (Objects.equals(obj.getProperty(OccSourceObj.PROP_COMPONENT), null)) {
            final SimError e = new SimError(
                    SimError.Level.CRITICAL,
                    Intl.intl("Component of this occupant source was deleted."),
                    Intl.intl("Assign this occupant source to an existing component."),
                    Collections.emptyList()
            );
            errors.add(e);
          }
        }

        boolean inMovementGroup = obj.isGrouped(md);
        obj.get(OccSourceObj.PROP_BEHAVIOR_DIST).forEach(b -> {
          getBadDirectBehaviorErrors(errors, obj, b);
          getGotoOccTargetErrors(errors, obj, inMovementGroup, b);
        });

        // Warns when no entry of the enforce flag is true and the flow rate is an impulse
        // function, randomized or not.
        if (obj.get(OccSourceObj.PROP_ENFORCE_FLOWRATE).stream().noneMatch(b -> b)
                && (obj.get(OccSourceObj.PROP_FLOW_RATE) instanceof RandomizedImpulseFunction1d
                    || obj.get(OccSourceObj.PROP_FLOW_RATE) instanceof ImpulseFunction1d)) {
          errors.add(new SimError(
                  SimError.Level.MODERATE,
                  Intl.intl("The flowrate is not being enforced. The occupant source might not produce the desired number of occupants."),
                  "<html>" + Intl.intl("Set <b>Enforce Flow Rate</b> to <b>Yes</b>."), obj
          ));

        }
        return errors;
      }
    });
    register(OccSourceObj.OccSourceComp.class, FuncType.GetCompositeRoot,
            (final MerlinData md, final OccSourceObj.OccSourceComp obj) -> md.occSources);
    register(OccSourceObj.OccSourceComp.class, FuncType.GetNameGenerator,
            (final MerlinData md, final OccSourceObj.OccSourceComp obj) -> md.occSourceNameGen);
    registerIcon(OccSourceObj.OccSourceComp.class, occupantSourceGroupIcon);
    registerType(OccSourceObj.OccSourceComp.class, Intl.intl("Occupant_Source_Group"));

    register(OccGroupObj.class, FuncType.GetCompositeRoot, (final MerlinData md, final OccGroupObj obj)
            -> md.occGroups);
    register(OccGroupObj.class, FuncType.GetNameGenerator, (final MerlinData md, final OccGroupObj obj)
            -> md.occGroupNameGen);
    registerIcon(OccGroupObj.class, occupantGroupIcon);
    registerType(OccGroupObj.class, Intl.intl("Movement_Group"));
    register(OccGroupObj.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
    register(OccGroupObj.class, FuncType.IsAutoDeleteGroup, new ConstantGetter<>(true));
    register(OccGroupObj.class, FuncType.TV_GetErrors,
            new Getter<OccGroupObj, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, OccGroupObj obj) {
        EntryPoint superep = EntryPointFactory.get(obj.getClass().getSuperclass());
        List<SimError> errors = new ArrayList<>(superep.tvEntryPoint.getErrors(md, obj));
        getOccGroupErrors(obj, errors, md);
        return errors;
      }
    });
    register(OccGroupObj.OccGroupComp.class, FuncType.GetCompositeRoot,
            (final MerlinData md, final OccGroupObj.OccGroupComp obj) -> md.occGroups);
    register(OccGroupObj.OccGroupComp.class, FuncType.GetNameGenerator,
            (final MerlinData md, final OccGroupObj.OccGroupComp obj) -> md.occGroupNameGen);
    registerIcon(OccGroupObj.OccGroupComp.class, occupantGroupIcon);
    registerType(OccGroupObj.OccGroupComp.class, Intl.intl("Movement_Group_Group"));
    register(OccGroupTypeObj.class, FuncType.GetCompositeRoot, (final MerlinData md, final OccGroupTypeObj obj)
            -> md.occGroupTypes);
    register(OccGroupTypeObj.class, FuncType.GetNameGenerator, (final MerlinData md, final OccGroupTypeObj obj)
            -> md.occGroupTypeNameGen);
    registerIcon(OccGroupTypeObj.class, occupantGroupIcon);
    registerType(OccGroupTypeObj.class, Intl.intl("Movement_Group_Template"));
    register(OccGroupTypeObj.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
    register(OccGroupTypeObj.class, FuncType.TV_GetErrors,
            new Getter<OccGroupTypeObj, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, OccGroupTypeObj obj) {
        final Collection<SimError> errors = new ArrayList<>();
        getOccGroupErrors(obj, errors, md);
        return errors;
      }
    });
    register(OccGroupTypeObj.class, FuncType.GetConflict, new Getter<OccGroupTypeObj, OccGroupTypeObj>() {
      @Override
      public OccGroupTypeObj get(MerlinData md, OccGroupTypeObj comparable) {
        // The NO_GROUP_TYPE sentinel maps to itself before the standard conflict lookup.
        if (theUtil.equal(comparable, md.occGroupTypes.NO_GROUP_TYPE)) {
          return md.occGroupTypes.NO_GROUP_TYPE;
        }
        return (OccGroupTypeObj) getStandardConflictGetter(OccGroupTypeObj.class).get(
                md, comparable);
      }
    });
    registerIcon(OccGroupTypeObj.OccGroupTypeComp.class, occupantGroupIcon);
    register(OccGroupTypeObj.OccGroupTypeComp.class, FuncType.GetCompositeRoot,
            (final MerlinData md, final OccGroupTypeObj.OccGroupTypeComp obj) -> md.occGroupTypes);
    register(OccGroupTypeObj.OccGroupTypeComp.class, FuncType.GetNameGenerator,
            (final MerlinData md, final OccGroupTypeObj.OccGroupTypeComp obj) -> md.occGroupTypeNameGen);
    registerType(OccGroupTypeObj.OccGroupTypeComp.class, Intl.intl("Movement_Group_Template_Group"));
    // Proxies 
    register(Proxy.class, FuncType.TV_GetForcedAutoexpand, (EntryPoint.Func) new Getter<Proxy<? extends ICompElement>, Boolean>() {
      @Override
      public Boolean get(MerlinData md, Proxy<? extends ICompElement> obj) {
        // Proxies auto-expand only while selected.
        return md.selection.isSelected(obj);
      }
    });
    register(Proxy.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<Proxy<? extends ICompElement>, Icon>() {
      @Override
      public Icon get(MerlinData md, final Proxy<? extends ICompElement> proxy, Consumer<Icon> whenReady) {
        ICompElement obj = proxy.getObj();
        // Skips the proxy's own registration and asks the wrapped object's class directly, so a
        // proxy shows the icon of what it wraps.
        return (Icon) ((EntryPoint.AsyncGetter) findFunc(obj.getClass(), FuncType.TV_GetIcon))
                .get(md, obj, whenReady);
      }
    });
    register(Proxy.class, FuncType.TV_GetErrors,
            new Getter<Proxy, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, Proxy obj) {
        EntryPoint superep = EntryPointFactory.get(obj.getClass().getSuperclass());
        final List<SimError> errors = new ArrayList<>(superep.tvEntryPoint.getErrors(md, obj));
        var cachedErrors = occGroupWarnings.getOrDefault(obj, Collections.emptyList());
        errors.addAll(cachedErrors);

        return errors;
      }
    });
    registerType(TagsComp.class, Intl.intl("Tags_Root"));
    registerIcon(TagsComp.class, changeTagsIcon);

    register(TagsComp.class, FuncType.GetCompositeRoot, (final MerlinData md, final TagsComp obj)
            -> md.tags);
    registerType(Tag.class, Intl.intl("Tags"));
    register(Tag.class, FuncType.GetCompositeRoot, (final MerlinData md, final Tag obj)
            -> md.tags);
    register(Tag.class, FuncType.GetNameGenerator, (final MerlinData md, final Tag obj)
            -> md.tagNameGen);
    register(Tag.class, FuncType.GetUniqueNameGroup,
            nameGroup(md -> md.tags.flatten(Tag.class))
    );
    registerIcon(Tag.class, changeTagsIcon);
    register(Tag.class, FuncType.GetConflict, getStandardConflictGetter(Tag.class));
    register(Tag.class, FuncType.GetNameFormatRules,
            (final MerlinData md, final Tag obj) -> StringTagsUtil.getValidTagNamePredicate()
    );
    registerType(BehaviorRoot.class, Intl.intl("Behavior_Root"));
    register(BehaviorRoot.class, FuncType.GetCompositeRoot,
            (final MerlinData md, final BehaviorRoot parent) -> md.behaviors);
    register(Behavior.class, FuncType.GetCompositeRoot, (final MerlinData md, final Behavior b)
            -> md.behaviors);
    register(Behavior.class, FuncType.GetNameGenerator, new ConstantGetter<>(
            new SequentialNameGen("Behavior", 2)));
    registerIcon(Behavior.class, behaviorIcon);
    registerType(Behavior.class, Intl.intl("Behavior"));
    register(Behavior.class, FuncType.CheckDelete, new EntryPoint.Action<Behavior, Exception, Set<? extends IMerlinObj>>() {
      @Override
      public Exception perform(MerlinData md, Behavior obj, final Set<? extends IMerlinObj> delObjs) {
        if (deletingAllOfType(md, delObjs, Behavior.class, md.behaviors)) {
          return new Exception(Intl.intl("You must have at least one behavior defined at all times."));
        }
        return null;
      }
    });
    register(Behavior.class, FuncType.TV_GetErrors,
            new Getter<Behavior, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, Behavior obj) {
        List<SimError> errors = new ArrayList<>(EntryPointFactory.get(Behavior.class.getSuperclass()).tvEntryPoint.getErrors(md, obj));

        Optional<IBehaviorAction> last = obj.getLastAction();
        // Missing ending action means no actions at all, or a last action that need not be last
        // while the behavior as a whole is not terminal.
        if (!last.isPresent() || (!last.get().mustBeLast() && !MerlinUtil.isBehaviorTerminal(obj))) {
          final String error = String.format(
                  Intl.intl("Behavior, %s, does not have an ending action."), obj.getName()
          );
          final String fix = Intl.intl("Add an ending action to the behavior, such as Goto Exit.");
          errors.add(new SimError(SimError.Level.MODERATE, error, fix, obj));
        } else if (obj.getInitialDelay() instanceof ConstantCurve
                && ((ConstantCurve) obj.getInitialDelay()).getValue().getRawValue() == 0
                && obj.getMembers().size() == 1 && last.map(a -> {
          return a.mustBeLast() && a.isImmediate();
        }).orElse(false)) {
          final String error = String.format(
                  Intl.intl("Behavior, %s, will end immediately after being started."), obj.getName()
          );
          final String fix = Intl.intl(
                  "Set an initial delay or add intermediate actions for the occupants to perform."
          );
          errors.add(new SimError(SimError.Level.MODERATE, error, fix, obj));
        }
        return errors;
      }
    });
    register(Behavior.class, FuncType.GetConflict, new Getter<Behavior, Behavior>() {
      @Override
      public Behavior get(MerlinData md, Behavior comparable) {
        // The NO_CHANGE sentinel conflicts only with itself and is resolved before the standard
        // name-based lookup.
        if (theUtil.equal(comparable, md.behaviors.NO_CHANGE)) {
          return md.behaviors.NO_CHANGE;
        }
        return (Behavior) getStandardConflictGetter(Behavior.class).get(
                md, comparable);
      }
    });
    // BEHAVIOR ACTIONS
    register(IBehaviorAction.class, FuncType.GetCompositeRoot, (final MerlinData md, final IBehaviorAction action)
            -> md.behaviors);
    register(IBehaviorAction.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
    register(IBehaviorAction.class, FuncType.IsIndexed, new ConstantGetter<>(true));
    register(IBehaviorAction.class, FuncType.TV_GetErrors,
            new Getter<IBehaviorAction, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(final MerlinData md, final IBehaviorAction action) {
        final List<SimError> errors = new ArrayList<>();
        // Errors from every registered superclass entry of the action type are merged before the
        // shared behavior-action checks.
        forEachSuperclass(IBehaviorAction.class, (EntryPoint superEP) -> {
          errors.addAll(superEP.tvEntryPoint.getErrors(md, action));
        });
        getBehaviorActionErrors(md, action, errors);
        return errors;
      }
    });
    registerIcon(Wait.class, waitIcon);
    registerType(Wait.class, Intl.intl("Wait"));

    registerIcon(WaitUntil.class, waitIcon);
    registerType(WaitUntil.class, Intl.intl("Wait_Until"));

    registerIcon(GotoWaypoint.class, gotoIcon);
    registerType(GotoWaypoint.class, Intl.intl("Go_To_Waypoint"));
    register(GotoWaypoint.class, FuncType.TV_GetErrors,
            new Getter<GotoWaypoint, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, GotoWaypoint obj) {
        final List<SimError> errors = new ArrayList<>();
        forEachSuperclass(GotoExits.class,
                c -> errors.addAll(c.tvEntryPoint.getErrors(md, obj))
        );
        if (obj.getRoom() == null) {
          errors.add(new SimError(
                  SimError.Level.CRITICAL,
                  Intl.intl("Waypoint is not in a room."),
                  Intl.intl("Move waypoint to a room."), obj
          ));
        }
        getBehaviorActionErrors(md, obj, errors);
        return errors;
      }
    });
    registerIcon(GotoExits.class, exitIcon);
    registerType(GotoExits.class, Intl.intl("Go_To_Exit"));
    register(GotoExits.class, FuncType.TV_GetErrors,
            new Getter<GotoExits, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, GotoExits obj) {
        final List<SimError> errors = new ArrayList<>();
        forEachSuperclass(GotoExits.class,
                c -> errors.addAll(c.tvEntryPoint.getErrors(md, obj))
        );
        boolean invalidExits = false;
        // One non-exit door in the list makes the whole action critical.
        for (final EgressDoor door : obj.get(GotoExits.PROP_EXITS)) {
          if (door.isExit() == false) {
            invalidExits = true;
            break;
          }
        }
        if (invalidExits) {
          final String error = String.format(
                  Intl.intl("%s is set to exit out non-exit doors."), obj.getName()
          );
          final String fix = Intl.intl("Edit exits.");
          errors.add(new SimError(SimError.Level.CRITICAL, error, fix, obj));
        }
        getBehaviorActionErrors(md, obj, errors);
        return errors;
      }
    });

    registerIcon(RemoveOcc.class, removeOccIcon);
    registerType(RemoveOcc.class, Intl.intl("Remove_Occ"));

    registerIcon(WaitUntilEnd.class, waitUntilEndIcon);
    registerType(WaitUntilEnd.class, Intl.intl("Wait_Until_End"));

    registerIcon(ResumePrior.class, resumePriorIcon);
    registerType(ResumePrior.class, Intl.intl("Resume_Prior"));

    registerIcon(GotoElevators.class, elevatorIcon);
    registerType(GotoElevators.class, Intl.intl("Goto_Elevators"));

    registerIcon(GotoQueue.class, queueIcon);
    registerType(GotoQueue.class, Intl.intl("Goto_Queues"));
    register(GotoQueue.class, FuncType.TV_GetErrors, new Getter<GotoQueue, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, GotoQueue obj) {
        final List<SimError> errors = new ArrayList<>();

        if (obj.getQueues().isEmpty()) {
          final String error = Intl.intl("No queues are selected.");
          final String fix = Intl.intl("Specify queues to go to.");
          errors.add(new SimError(SimError.Level.MODERATE, error, fix, obj));
        }
        return errors;
      }
    });

    registerType(GotoRooms.class, Intl.intl("Goto_Rooms"));
    register(GotoRooms.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<GotoRooms, Icon>() {
      @Override
      public Icon get(MerlinData md, GotoRooms obj, Consumer<Icon> whenReady) {
        return obj.mustBeLast() ? refugeRoomIcon : roomIcon;
      }
    });
    register(GotoRooms.class, FuncType.TV_GetErrors,
            new Getter<GotoRooms, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, GotoRooms obj) {
        final List<SimError> errors = new ArrayList<>();
        // An empty room list is an error only when the filter does not allow any room.
        if (obj.getRooms().isEmpty() && !GotoRooms.getAnyAllowed(obj.getFilter())) {
          final String error = String.format(
                  Intl.intl("No rooms are selected."), obj.getName()
          );
          final String fix = Intl.intl("Specify rooms to go to.");
          errors.add(new SimError(SimError.Level.CRITICAL, error, fix, obj));
        }

        errors.addAll(refugeRoomSizeWarnings.getOrDefault(obj, Collections.emptyList()));

        getBehaviorActionErrors(md, obj, errors);
        return errors;
      }
    });

    registerType(GotoOccTarget.class, Intl.intl("Goto_Occ_Target"));
    register(GotoOccTarget.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<GotoOccTarget, Icon>() {
      @Override
      public Icon get(MerlinData md, GotoOccTarget obj, Consumer<Icon> whenReady) {
        return gotoOccTargetIcon;
      }
    });
    register(GotoOccTarget.class, FuncType.TV_GetErrors,
            new Getter<GotoOccTarget, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, GotoOccTarget obj) {
        final List<SimError> errors = new ArrayList<>();
        getBehaviorActionErrors(md, obj, errors);
        return errors;
      }
    });

    registerIcon(GotoOcc.class, assistIcon);
    registerType(GotoOcc.class, Intl.intl("Goto_Occ"));
    registerIcon(GotoCurrentAttractor.class, gotoCurrentAttractorIcon);
    registerType(GotoCurrentAttractor.class, Intl.intl("Goto_Current_Trigger"));
    registerIcon(AssistOccupants.class, assistIcon);
    registerType(AssistOccupants.class, Intl.intl("Assist_Occupants"));
    registerIcon(WaitForAssistance.class, waitForAssistanceIcon);
    registerType(WaitForAssistance.class, Intl.intl("Wait_For_Assistance"));
    registerIcon(DetachAssistants.class, detachIcon);
    registerType(DetachAssistants.class, Intl.intl("Detach_from_Assistants"));
    registerIcon(AbandonOccTargets.class, abandonOccTargetsIcon);
    registerType(AbandonOccTargets.class, Intl.intl("Abandon_Occ_Targets"));
    registerIcon(JoinOccGroup.class, joinGroupIcon);
    registerType(JoinOccGroup.class, Intl.intl("Join_Occ_Group"));
    register(JoinOccGroup.class, FuncType.TV_GetErrors,
            new Getter<JoinOccGroup, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, JoinOccGroup obj) {
        final List<SimError> errors = new ArrayList<>();
        if (obj.getGroup() == null) {
          final String error = Intl.intl("No movement group is selected.");
          final String fix = Intl.intl("Specify a movement group to join.");
          errors.add(new SimError(SimError.Level.CRITICAL, error, fix, obj));
        } else if (obj.type.equals(JoinOccGroup.Type.LEAD_GROUP)
                && !obj.getGroup().getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER)) {
          final String error = Intl.intl("This action must be used with a movement group or "
                                         + "a movement group template that follows a leader.");
          final String fix = String.format(Intl.intl("Check the Follow Leader checkbox "
                  + "in the dialog for %s"), obj.getGroup().getName());
          errors.add(new SimError(SimError.Level.CRITICAL, error, fix, obj));
        }

        getBehaviorActionErrors(md, obj, errors);
        return errors;
      }
    });

    registerIcon(ChangeBehavior.class, behaviorIcon);
    registerType(ChangeBehavior.class, Intl.intl("Change_Behavior"));
    register(ChangeBehavior.class, FuncType.TV_GetErrors,
            new Getter<ChangeBehavior, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, ChangeBehavior obj) {
        // Behavior-change warnings come only from the cached map; the returned list may be the
        // shared empty list.
        var errors = changeBehaviorWarnings.getOrDefault(obj, Collections.emptyList());
        return errors;
      }
    });
    registerIcon(ChangeProfile.class, occupantProfileIcon);
    registerType(ChangeProfile.class, Intl.intl("Change_Profile"));
    register(ChangeProfile.class, FuncType.TV_GetErrors, (MerlinData md, ChangeProfile obj) -> {
      var errors = new ArrayList<SimError>();
      for (var prof : obj.getAllTargetProfiles()) {
        getResolvedProfileErrors(obj, prof, errors, Intl.intl("Change profile or remove profile from target profiles list."));
      }
      return errors;
    });
    registerIcon(ChangeProfileProp.class, changeOccProfilePropIcon);
    registerType(ChangeProfileProp.class, Intl.intl("Change_Profile_Property"));
    register(ChangeProfileProp.class, FuncType.TV_GetErrors, (MerlinData md, ChangeProfileProp obj) -> {
      var errors = new ArrayList<SimError>(2);
      Consumer<SimError> addError = errors::add;
      obj.getErrors(addError);
      return errors;
    });
    registerIcon(RevertProfileProp.class, revertOccProfilePropIcon);
    registerType(RevertProfileProp.class, Intl.intl("Reset_Profile_Property"));
    // The error list starts as the shared immutable empty list and lazyAdd replaces it with a
    // mutable list only when an error is actually added, so the common no-error case allocates
    // nothing.
    register(RevertProfileProp.class, FuncType.TV_GetErrors, (MerlinData md, RevertProfileProp obj) -> {
      Collection<SimError> errors = Collections.emptyList();
      if (obj.get(RevertProfileProp.PROFILE_PROP) == null) {
        errors = lazyAdd(errors, new SimError(
                SimError.Level.CRITICAL,
                Intl.intl("A property must be specified."),
                Intl.intl("Specify a property to change."), obj
        ));
      }
      return errors;
    });
    registerIcon(ChangeTags.class, changeTagsIcon);
    registerType(ChangeTags.class, Intl.intl("Change_Tags"));
    register(ChangeTags.class, FuncType.TV_GetErrors, (MerlinData md, ChangeTags obj) -> {
      Collection<SimError> errors = Collections.emptyList();
      // Each operation decides through tagsCanBeEmpty whether an empty tag set is valid.
      if (!obj.get(ChangeTags.OPERATION).tagsCanBeEmpty && obj.get(ChangeTags.TAGS).isEmpty()) {
        errors = lazyAdd(errors, new SimError(
                SimError.Level.CRITICAL,
                "<html>" + Intl.intl("<i>Tags</i> must not be empty."),
                Intl.intl("Specify tags in the property panel."), obj
        ));
      }
      return errors;
    });
    registerIcon(LookAt.class, lookAtIcon);
    registerType(LookAt.class, Intl.intl("Look_At"));
    registerIcon(LookAhead.class, lookAheadIcon);
    registerType(LookAhead.class, Intl.intl("Look_Ahead"));
    registerIcon(CreateAttractor.class, createAttractorIcon);
    registerType(CreateAttractor.class, Intl.intl("Create_Trigger"));
    register(CreateAttractor.class, FuncType.TV_GetErrors,
            new Getter<CreateAttractor, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, CreateAttractor obj) {
        final List<SimError> errors = new ArrayList<>();
        forEachSuperclass(CreateAttractor.class,
                c -> errors.addAll(c.tvEntryPoint.getErrors(md, obj))
        );
        // A fixed create location must lie in a room; an empty template list is only moderate.
        if (obj.getLocation() == CreateAttractor.LocationMode.FIXED_LOCATION && obj.getFixedRoom() == null) {
          errors.add(new SimError(
                  SimError.Level.CRITICAL,
                  Intl.intl("Trigger create location is not in a room."),
                  Intl.intl("Move trigger create location to a room."), obj
          ));
        }
        if (obj.getAttractors().isEmpty()) {
          errors.add(new SimError(
                  SimError.Level.MODERATE,
                  Intl.intl("No triggers selected to create."),
                  Intl.intl("Select a trigger template to create."), obj
          ));
        }
        getBehaviorActionErrors(md, obj, errors);
        return errors;
      }
    });
    registerIcon(DestroyAttractor.class, destroyAtttractorIcon);
    registerType(DestroyAttractor.class, Intl.intl("Destroy_Trigger"));
    register(DestroyAttractor.class, FuncType.TV_GetErrors,
            new Getter<DestroyAttractor, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, DestroyAttractor obj) {
        final List<SimError> errors = new ArrayList<>();
        forEachSuperclass(DestroyAttractor.class,
                c -> errors.addAll(c.tvEntryPoint.getErrors(md, obj))
        );
        if (obj.getAttractors().isEmpty()) {
          errors.add(new SimError(
                  SimError.Level.MODERATE,
                  Intl.intl("No triggers selected to destroy."),
                  Intl.intl("Select a trigger template to destroy."), obj
          ));
        }
        getBehaviorActionErrors(md, obj, errors);
        return errors;
      }
    });
    registerIcon(BehaviorRoot.class, behaviorIcon);
    registerType(BehaviorRoot.class, Intl.intl("Behavior_Root"));
// DOCUMENTS
    registerType(MaterialDB.class, Intl.intl("Material_Database"));
    register(MaterialDB.class, FuncType.TV_GetParent, (md, obj) -> null);

    registerType(Material.class, Intl.intl("Material"));
    register(Material.class, FuncType.GetCompositeRoot,
            (final MerlinData md, final Material m)
                    -> md.materials);
    register(Material.class, FuncType.Delete, new Action<Material, Boolean, Object>() {
      @Override
      public Boolean perform(MerlinData md, final Material m, Object arg) {
        final MaterialDB db = md.materials;
        return db.remove(m, true);
      }
    });
    register(Material.class, FuncType.TV_GetIcon, new AsyncGetter<Material, Icon>() {
      @Override
      public Icon get(final MerlinData md, final Material m, Consumer<Icon> whenReady) {
        // The icon loads asynchronously: the first array element is returned now and whenReady
        // gets the final icon later.
        return guiUtil.getIconsAsync(icons -> whenReady.accept(icons[0]),
                m, 16, 16, 0, thunderheadeng.gui.guiUtil.ImageFilter.NORMAL)[0];
      }
    });
    register(Material.class, FuncType.GetConflict, getStandardConflictGetter(Material.class));

    /**
     * SCRIPTING
     */
    registerType(JsonObj.class, Intl.intl("JSON"));
    register(JsonObj.class, FuncType.GetCompositeRoot, (md, j) -> md.json);
    register(JsonObj.class, FuncType.GetNameGenerator, new ConstantGetter<>(
            new SequentialNameGen("JsonObj", 2)));

    registerType(ScriptObj.class, Intl.intl("Script"));
    register(ScriptObj.class, FuncType.GetCompositeRoot, (md, s) -> md.customScripts);
    register(ScriptObj.class, FuncType.GetNameGenerator, (md, s) -> md.customScriptNameGen);

    // Cache all types that are registered so we can see inheritance info in functions.
    for (final Pair<Class<?>, FuncType> funcEntry : s_funcs.keySet()) {
      get(funcEntry.v1);
    }
  }
}
