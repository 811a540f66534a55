/*
 * Builds and caches, per model class, a table of handler functions for deletion checks, conflict
 * lookup, visibility, naming and the tree view's name, icon, font, children and errors. The static
 * initializer fills s_defaults with fallbacks and s_funcs with (class, FuncType) registrations,
 * then calls get on every registered class. get resolves each FuncType by searching the class,
 * then its superclass chain, then its interfaces, falls back to the default, and stores the
 * assembled EntryPoint in s_entryPoints. Several TV_GetErrors handlers read warning maps that
 * CachedWarningsUpdator rebuilds when model events report changes, so those warnings reflect the
 * last update rather than the current call. Registration has to finish before get builds an entry
 * point, because a built entry point is cached and never rebuilt.
 */
package merlin;

import inferno.sim.KnownFuncs;
import java.awt.Font;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.vecmath.Point3d;
import merlin.EntryPoint.Action;
import merlin.EntryPoint.AsyncGetter;
import merlin.EntryPoint.Func;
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
import merlin.data.camera.CameraTour;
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
import merlin.data.egress.agents.PredefOccArea;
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
import merlin.data.egress.scripting.IDestinationAction;
import merlin.data.egress.scripting.JoinOccGroup;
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
import merlin.data.value.IFunction1d;
import merlin.data.value.ImpulseFunction1d;
import merlin.data.value.RandomizedImpulseFunction1d;
import merlin.data.value.VariantUtil;
import merlin.gui.OccGroupsPanel;
import merlin.gui.guiUtil;
import merlin.mv.ModelView;
import merlin.mv.displays.IMerlinDispMgr;
import merlin.treeview.TVEntryPoint;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinUtil;
import merlin.util.StringTagsUtil;
import org.jscience.physics.units.Unit;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

/**
 * Static table mapping (type, function) pairs to handlers. get() walks a class's supertypes so a
 * subclass inherits the nearest registration, and registerDefault supplies the fallback. All
 * registration is done once in the static initializer.
 * <p>
 * Registers and creates the entry points.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class EntryPointFactory
{

  
  // Cache of assembled entry points keyed by exact runtime class, filled lazily by get and never
  // cleared, so a class's handlers are fixed the first time it is looked up. Insertion order is
  // the order of first lookup, which is also the order getAll returns.
  private static final Map<Class<?>, EntryPoint> s_entryPoints = new LinkedHashMap<Class<?>, EntryPoint>();
  // Explicit registrations keyed by (class, FuncType). Registering the same pair twice keeps only
  // the later handler, since put overwrites.
  private static final Map<Pair<Class<?>, FuncType>, EntryPoint.Func<?>> s_funcs = new LinkedHashMap<Pair<Class<?>, FuncType>, EntryPoint.Func<?>>();
  // Fallback handler per FuncType, used by findFunc when nothing in a class's hierarchy registered
  // one.
  private static final Map<FuncType, EntryPoint.Func> s_defaults = new HashMap<FuncType, EntryPoint.Func>();
  
  // Names the handler slots of an EntryPoint; get looks up every constant once per class, in the
  // order the TVEntryPoint and EntryPoint constructors take them.
  private static enum FuncType
  {
    /**
     * Action given the set of objects being deleted; returns an Exception explaining why this
     * object may not go, or null to allow it.
     */
    CheckDelete,
    /**
     * Getter for extra objects tied to this object's deletion; the default contributes an empty
     * list.
     */
    GetOtherDeleteObjs,
    /**
     * Getter returning an existing object that theUtil.equal matches to the given one, or null
     * when there is none.
     */
    GetConflict,
    /**
     * Action that removes the object and reports success; the default removes nothing and returns
     * false.
     */
    Delete,
    /**
     * Getter telling whether a group counts as auto-deletable; false by default, true for
     * elevators and movement groups, and for non-root occupant groups and view lists.
     */
    IsAutoDeleteGroup,
    
    IsVisible,
    SetVisible,
    /**
     * Getter for the top composite holding objects of this type; the standard conflict getter
     * flattens this root to find candidates.
     */
    GetCompositeRoot,
    
    /**
     * Getter for the name generator used for new objects of the type; null by default.
     */
    GetNameGenerator,
    /**
     * Getter for an INameGroup listing the objects whose names are compared for uniqueness; null
     * by default.
     */
    GetUniqueNameGroup,               
    /**
     * Getter telling whether the object is indexed; true only for queue path nodes and behavior
     * actions.
     */
    IsIndexed,
    IsMovable, 
    ShowBounds, 
    /**
     * Localized display name of the type, normally set through registerType.
     */
    TypeString,
    /**
     * Predicate a proposed name must pass; registered for INamed and Tag only, and s_defaults has
     * no entry for it, so findFunc yields null for classes outside those hierarchies.
     */
    GetNameFormatRules,
    
    /**
     * The TV_ slots from here on are bundled into a TVEntryPoint by get.
     */
    TV_GetErrors,
    TV_GetName,
    TV_SetName,
    TV_CanRename,
    TV_GetIcon,
    TV_GetBaseFont,
    TV_IsVisible,
    TV_IsEnabled,
    TV_GetForcedAutoexpand,
    TV_IsLeaf,
    TV_GetChildren,
    TV_GetParent
  }
  
  
  // Badge that getManagerIcon draws over item icons to mark group entries; it must be declared
  // above every field calling getManagerIcon, since static fields initialize in textual order.
  public static final Icon mgrIcon = guiUtil.loadMerlinIcon("manager8.png");
  // overlays the manager badge on the given item icon
  private static Icon getManagerIcon(Icon itemIcon)
  {
    // A null item icon yields null instead of a decoration wrapped around nothing.
    return itemIcon == null ? null : new DecoratedIcon(itemIcon, mgrIcon, 3);
  }
  // Icons are loaded once during class initialization with the size argument 16; several fields
  // further down reuse these same instances.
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
  // Uses the same image file as vehicleGroupIcon, so vehicles and their groups look alike in the
  // tree.
  public static final Icon vehicleIcon = guiUtil.loadMerlinIcon("vehicleShapes_16.png", 16);
  // Same image file as assistedEvacTeamGroupIcon, so teams and team groups share an icon.
  public static final Icon assistedEvacTeamIcon = guiUtil.loadMerlinIcon("ae_team16.png", 16);
  public static final Icon cameraListIcon = guiUtil.loadMerlinIcon("cameras16.png", 16);
  public static final Icon cameraIcon = guiUtil.loadMerlinIcon("camera16.png", 16);
  public static final Icon cameraTourIcon = guiUtil.loadMerlinIcon("camera_tour16.png", 16);
  public static final Icon floorIcon = guiUtil.loadMerlinIcon("floor16.png", 16);
  public static final Icon stairsIcon = guiUtil.loadMerlinIcon("stairs216.png", 16);
  public static final Icon exitIcon = guiUtil.loadMerlinIcon("exit16.png", 16);
  public static final Icon doorIcon = guiUtil.loadMerlinIcon("door216.png", 16);
  public static final Icon rampIcon = guiUtil.loadMerlinIcon("ramp16.png", 16);
  public static final Icon roomIcon = guiUtil.loadMerlinIcon("openrect16.png", 16);
  public static final Icon removeOccIcon = guiUtil.loadMerlinIcon("remove_occ16.png", 16);
  public static final Icon resumePriorIcon = guiUtil.loadMerlinIcon("return16.png", 16);  
  public static final Icon refugeRoomIcon = guiUtil.loadMerlinIcon("refugeRoom16.png", 16);  
  // The imported-geometry icon getter picks between this 2D icon and the 3D icon below by
  // primitive count.
  public static final Icon importedGeometry2DIcon = guiUtil.loadMerlinIcon("2Dgeometry16.png", 16);
  public static final Icon importedGeometry3DIcon = guiUtil.loadMerlinIcon("block16_2.gif", 16);
  public static final Icon importedGeometryGroupIcon = guiUtil.loadMerlinIcon("composite16.png", 16);  
  public static final Icon floorGroupIcon = guiUtil.loadMerlinIcon("mesh16.png", 16);   
  public static final Icon backgroundImageIcon = guiUtil.loadMerlinIcon("backgroundImage16.gif", 16);   
  
  
  // Null stands for having no icon; GeomComposite groups outside the scene, floor and elevator
  // subtrees get it.
  public static final Icon blankIcon = null;


  public static final Icon behaviorIcon = guiUtil.loadMerlinIcon("script16.png", 16);
  public static final Icon gotoIcon = guiUtil.loadMerlinIcon("flag16.png", 16);
  public static final Icon attractorIcon = guiUtil.loadMerlinIcon("attractor16.png", 16);
  // Group icon built from the item icon plus the manager badge, so it depends on attractorIcon
  // being initialized above.
  public static final Icon attractorGroupIcon = getManagerIcon(attractorIcon);
  public static final Icon abandonOccTargetsIcon = guiUtil.loadMerlinIcon("abandon_occloc16.png", 16);
  public static final Icon occTargetIcon = guiUtil.loadMerlinIcon("occloc16.png", 16);
  // Alias of occTargetIcon, so go-to-target actions show the same picture as targets.
  public static final Icon gotoOccTargetIcon = occTargetIcon;
  // Alias of the occupant icon.
  public static final Icon gotoOccIcon = occupantIcon;
  // Alias of the attractor icon, so go-to-current-trigger actions look like triggers.
  public static final Icon gotoCurrentAttractorIcon = attractorIcon;
  // Manager-badged form of the target icon for target groups.
  public static final Icon occTargetGroupIcon = getManagerIcon(occTargetIcon);
  public static final Icon waitIcon = guiUtil.loadMerlinIcon("clock16.png", 16);
  // Alias of the clock icon, shared with Wait.
  public static final Icon waitUntilEndIcon = waitIcon;

  public static final Icon elevatorIcon = guiUtil.loadMerlinIcon("elevator16.png", 16);
  
  public static final Icon measurementRegionGroupIcon = guiUtil.loadMerlinIcon("measure-area16.png", 16);
  public static final Icon measurementRegionIcon = guiUtil.loadMerlinIcon("measure-area-obj16.png", 16);

  public static final Icon occupantSourceGroupIcon = guiUtil.loadMerlinIcon("occ_source_group16.png", 16);
  public static final Icon occupantSourceIcon = guiUtil.loadMerlinIcon("occ_source16.png", 16);
  
  public static final Icon assistIcon = guiUtil.loadMerlinIcon("assist16.png", 16);
  public static final Icon waitForAssistanceIcon = guiUtil.loadMerlinIcon("waitForAssistance16.png", 16);
  public static final Icon detachIcon = guiUtil.loadMerlinIcon("detach16.png", 16);
  // Join and leave group icons load the same image as the occupant group icon.
  public static final Icon joinGroupIcon = guiUtil.loadMerlinIcon("occ_group16.png", 16);
  public static final Icon leaveGroupIcon = guiUtil.loadMerlinIcon("occ_group16.png", 16);

  public static final Icon queueIcon = guiUtil.loadMerlinIcon("queue16.png", 16);
  // Queues and queue groups load the same image.
  public static final Icon queueGroupIcon = guiUtil.loadMerlinIcon("queue16.png", 16);
  public static final Icon queuePathIcon = guiUtil.loadMerlinIcon("path16.png", 16);
  public static final Icon queueServiceIcon = guiUtil.loadMerlinIcon("service16.png", 16);
  public static final Icon queuePathNodeIcon = guiUtil.loadMerlinIcon("Node16.png", 16);

  // Loaded without a size argument, unlike most icons here, and then badged for the group icon
  // below.
  public static final Icon blockageIcon = guiUtil.loadMerlinIcon("blockage.png");
  public static final Icon blockageGroupIcon = getManagerIcon(blockageIcon);

  public static final Icon createAttractorIcon = guiUtil.loadMerlinIcon("createattractor16.png", 16);
  public static final Icon destroyAtttractorIcon = guiUtil.loadMerlinIcon("destroyattractor16.png", 16);

  
  // Tree fonts: plain is the default base font; bold marks the active floor and an elevator's
  // discharge level; italic marks the working geometry group; italic bold a floor that is both
  // active and working.
  private static final Font s_plain = new Font("Sans Serif", Font.PLAIN, 11);
  private static final Font s_bold = new Font("Sans Serif", Font.BOLD, 11);
  private static final Font s_italic = new Font("Sans Serif", Font.ITALIC, 11);
  // Derived from the italic font, so it keeps the same family and size.
  private static final Font s_italicBold = s_italic.deriveFont(Font.BOLD);

  // Identity set of teams, consulted by the AssistedEvacTeam error getter.
  private static final Set<AssistedEvacTeam> unassistedTeamsCache = new IdentityHashSet();

  // Not-enough-assistants warnings keyed by agent or occupant source identity; rebuilt wholesale
  // by updateNotEnoughAssistingAgentsTeams and appended by the EgressAgent and OccSourceObj error
  // getters.
  private static final Map<IMerlinObj, List<SimError>> notEnoughAssistingCached = new IdentityHashMap<IMerlinObj, List<SimError>>();
  // Elevator-fit warnings keyed by agent or occupant source identity; rebuilt by updateFitElevator
  // and read by the same two error getters.
  private static final Map<IMerlinObj, List<SimError>> vehicleNotFitInElevatorCache = new IdentityHashMap<IMerlinObj, List<SimError>>();

  // Single event observer that refreshes every warning map here; it is attached to the
  // application's event stream in the static initializer only when an application exists.
  private static final CachedWarningsUpdator cachedWarningsUpdator = new CachedWarningsUpdator();
  
  // Warnings for occupant sources attached to an exit door whose behavior starts by heading to
  // that exit; rebuilt by updateOccSourceExitDoorWarnings.
  private static final Map<IMerlinObj, List<SimError>> occSourceExitDoorWarnings = new IdentityHashMap<IMerlinObj, List<SimError>>();
  // Double-deck layout warnings keyed by elevator; rebuilt by updateDoubleDeckElevatorWarnings and
  // appended to each elevator's errors.
  private static final Map<IMerlinObj, List<SimError>> doubleDeckElevatorWarnings = new IdentityHashMap<IMerlinObj, List<SimError>>();
	
	// Multiple-group membership warnings keyed by the Proxy that places an occupant in a group;
	// read by the Proxy error getter.
	private static final Map<IMerlinObj,List<SimError>> occGroupWarnings = new IdentityHashMap<>();
  // Warnings for ChangeBehavior actions, keyed by identity; the ChangeBehavior getter returns the
  // stored list as its whole result.
  private static final Map<IMerlinObj, List<SimError>> changeBehaviorWarnings = new IdentityHashMap<IMerlinObj, List<SimError>>();
  // Refuge capacity warnings keyed by the final GotoRooms action of a refuge behavior; rebuilt by
  // updateRefugeRoomSizeWarnings.
  private static final Map<IMerlinObj, List<SimError>> refugeRoomSizeWarnings = new IdentityHashMap<IMerlinObj, List<SimError>>();
   
   // Behaviors with at least one path containing GotoOccTarget; refreshed by
   // updateBehaviorGoesToOccTarget and read by getGotoOccTargetErrors.
   private static final Set<Behavior> behaviorGoesToOccTargets = new IdentityHashSet<>();
   // Memo of error generators per (behavior, assist state). AssistState.equals ignores the profile
   // itself, so profiles with the same attach-point count and assistance flag share one entry;
   // since lookups use freshly built Pairs, the memo relies on Pair comparing its parts with
   // equals. Cleared when profiles, agents, sources, behaviors or vehicle shapes change.
   private static final Map<Pair<Behavior,AssistState>,List<Function<IMerlinObj,SimError>>> assistWarnings = new HashMap<>();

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
    // With the CheckDelete default returning null (no objection), deletion of unregistered types
    // is always permitted, and nothing else is deleted alongside them.
    registerDefault(FuncType.GetOtherDeleteObjs, new ConstantGetter<Object, Collection>(Collections.EMPTY_LIST));
    // Null conflict means no existing equal object was found, so the object is treated as new.
    registerDefault(FuncType.GetConflict, new ConstantGetter<Object, Object>(null));

    // Delete falls back to doing nothing and reporting failure.
    registerDefault(FuncType.Delete, new NullAction<>(false));
    registerDefault(FuncType.IsAutoDeleteGroup, new ConstantGetter<>(false));
    // Objects are visible unless a registration says otherwise; setting visibility is ignored by
    // default.
    registerDefault(FuncType.IsVisible, new ConstantGetter<>(true));
    registerDefault(FuncType.SetVisible, new NullSetter<Object, Boolean>());
    registerDefault(FuncType.GetCompositeRoot, new ConstantGetter<>(null));
    registerDefault(FuncType.GetNameGenerator, new ConstantGetter<>(null));
    registerDefault(FuncType.GetUniqueNameGroup, new ConstantGetter<>(null));
    // Defaults here: not indexed, movable, bounds shown, and an empty type string.
    registerDefault(FuncType.IsIndexed, new ConstantGetter<>(false));
    registerDefault(FuncType.IsMovable, new ConstantGetter<>(true));
    registerDefault(FuncType.ShowBounds, new ConstantGetter<>(true));
    registerDefault(FuncType.TypeString, new ConstantGetter<>(""));
    // Defaults for TV entry points
    registerDefault(FuncType.TV_GetErrors,
            new ConstantGetter<>(Collections.EMPTY_LIST));
    // Objects that are not INamed show an empty name and cannot be renamed.
    registerDefault(FuncType.TV_GetName, new ConstantGetter<>(""));
    registerDefault(FuncType.TV_SetName, new NullSetter<Object, String>());
    registerDefault(FuncType.TV_CanRename, new ConstantGetter<>(false));
    // Null icon and the plain font are the tree fallbacks.
    registerDefault(FuncType.TV_GetIcon, new ConstantAsyncGetter<>(null));
    registerDefault(FuncType.TV_GetBaseFont, new ConstantGetter<>(s_plain));
    registerDefault(FuncType.TV_IsVisible, new ConstantGetter<>(true));
    registerDefault(FuncType.TV_IsEnabled, new ConstantGetter<>(true));
    // Only types registered with true force their tree node to expand.
    registerDefault(FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(false));
    // There are defaults for hierarchy queries, but most objects should define
    // their own behaviors for the following
    registerDefault(FuncType.TV_IsLeaf, new ConstantGetter<>(true));
    // These defaults describe a childless leaf; IMerlinObj overrides children, leaf and parent
    // from the object's own children and the hierarchy.
    registerDefault(FuncType.TV_GetChildren, new ConstantGetter<>(Collections.EMPTY_LIST));
    registerDefault(FuncType.TV_GetParent, new ConstantGetter<Object, ICompElement>(null));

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
    // Collects the errors of every direct child of the data root by dispatching through each
    // child's own entry point; composite children in turn roll up their members.
    register(MerlinData.class, FuncType.TV_GetErrors, (final MerlinData md, final MerlinData obj) -> {
      List<SimError> errors = new ArrayList<>();
      for (final IMerlinObj child : md.getChildren()) {
        // get(child) resolves by the child's runtime class, so the most specific registered error
        // getter runs.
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
    // Renames through RenameAction.rename with a one-element list rather than calling a setter
    // directly.
    register(INamed.class, FuncType.TV_SetName, new Setter<INamed, String>() {
      @Override
      public void set(MerlinData md, INamed obj, String arg) {
        RenameAction.rename(md, null, Arrays.asList(obj), arg);
      }

    });
    register(INamed.class, FuncType.TV_CanRename, new Getter<INamed, Boolean>() {
      @Override
      public Boolean get(MerlinData md, INamed obj) {
        // Renaming is allowed exactly when the object says it supports setting its name.
        return obj.isSetNameSupported();
      }

    });
    register(INamed.class, FuncType.GetNameFormatRules, new Getter<INamed, Predicate<String>>() {
      @Override
      public Predicate<String> get(MerlinData md, INamed obj) {
        // Named objects accept any name; Tag replaces this with a stricter predicate.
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
    // Parent comes from the data's hierarchy, not from the object, so objects not in the hierarchy
    // get whatever it returns for them.
    register(IMerlinObj.class, FuncType.TV_GetParent, (final MerlinData md, final IMerlinObj obj)
            -> md.hierarchy.getParent(obj));
    // Leaf status recomputes getChildren on every call.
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
    // AnimationDB reports no tree parent.
    register(AnimationDB.class, FuncType.TV_GetParent, (final MerlinData md, final AnimationDB obj) -> null);
    registerType(AnimationDB.class, Intl.intl("Animation_Database"));
    register(OccProfile.class, FuncType.GetCompositeRoot, (final MerlinData md, final OccProfile prof)
            -> md.profiles);
    register(OccProfile.class, FuncType.GetNameGenerator, (final MerlinData md, final OccProfile prof)
            -> md.profNameGen);
    // Names of profiles must be unique among every OccProfile under md.profiles; nameGroup wraps
    // the lookup function, so the list is recomputed each time the group is queried.
    register(OccProfile.class, FuncType.GetUniqueNameGroup,
            nameGroup(md -> md.profiles.flatten(OccProfile.class))
    );
    registerIcon(OccProfile.class, occupantProfileIcon);
    registerType(OccProfile.class, Intl.intl("Profile"));
    // Refuses deletion when it would leave no profile, counting a profile as deleted if it or any
    // ancestor is in the set; see deletingAllOfType.
    register(OccProfile.class, FuncType.CheckDelete, new EntryPoint.Action<OccProfile, Exception, Set<? extends IMerlinObj>>() {
      @Override
      public Exception perform(MerlinData md, OccProfile obj, final Set<? extends IMerlinObj> delObjs) {
        if (deletingAllOfType(md, delObjs, OccProfile.class, md.profiles)) {
          return new Exception(Intl.intl("You must have at least one profile defined at all times."));
        }
        return null;
      }
    });
    register(OccProfile.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
    // An object equal to the NO_CHANGE marker resolves to that shared instance before the profile
    // tree is searched.
    register(OccProfile.class, FuncType.GetConflict, new Getter<OccProfile, OccProfile>() {
      @Override
      public OccProfile get(MerlinData md, OccProfile comparable) {
        if (theUtil.equal(comparable, md.profiles.NO_CHANGE)) {
          return md.profiles.NO_CHANGE;
        }
        // Otherwise the standard search of the profile root finds the first equal OccProfile.
        return (OccProfile) getStandardConflictGetter(OccProfile.class).get(
                md, comparable);
      }
    });
    // Profile groups share the profile root so their conflict and naming resolve within
    // md.profiles.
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
    // Same last-one rule as profiles: a vehicle shape set may not be emptied by one delete.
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
    // Vehicle shapes use the standard conflict getter, which searches the root returned by the
    // GetCompositeRoot registration above.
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
    // Starts with the errors of the entry point for the runtime class's direct superclass, then
    // appends what validate reports at MODERATE level through errors::add.
    register(QueueObject.class, FuncType.TV_GetErrors,
            new Getter<QueueObject, Collection<? extends SimError>>() {

      @Override
      public Collection<? extends SimError> get(MerlinData md, QueueObject obj) {
        List<SimError> errors = new ArrayList<>(2);
        EntryPoint superep = EntryPointFactory.get(obj.getClass().getSuperclass());
        errors.addAll(superep.tvEntryPoint.getErrors(md, obj));
        // validate pushes each problem into the list via the method reference.
        obj.validate(md, SimError.Level.MODERATE, errors::add);
        return errors;
      }
    });

    register(QueueObject.class, FuncType.GetConflict, getStandardConflictGetter(QueueObject.class));
    
    // Any queue element without a closer registration belongs to md.queues and auto-expands.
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
    // Path nodes are indexed, like behavior actions.
    register(QueuePathNode.class, FuncType.IsIndexed, new ConstantGetter<>(true));
    register(QueuePathNode.class, FuncType.TV_GetErrors,
            new Getter<QueuePathNode, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, QueuePathNode obj) {
        // A node outside any room is CRITICAL; a node inside one yields the shared empty list.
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
        // Same room rule as path nodes, applied to services.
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
    
    // Target groups and targets share md.occTargets as root and one name generator.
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
        // Disabled targets report nothing, even if outside a room.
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
    
    // The attractor root composite, each attractor and attractor groups resolve to
    // md.attractorsRoot or md.attractors, while templates use md.attractorTemplates; all share one
    // name generator.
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
    // Attractors hide their bounds.
    register(Attractor.class, FuncType.ShowBounds, new ConstantGetter<>(false));
    register(Attractor.class, FuncType.TV_GetErrors,
            new Getter<Attractor, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, Attractor obj) {
        // Disabled attractors report nothing.
        if (!obj.isEnabled()) {
          return Collections.emptyList();
        }
        List<SimError> errors = new ArrayList<>();
        // Only attractors that require a location are flagged when they are outside a room.
        if (obj.getRoom() == null && obj.requiresLocation()) {
          errors.add(new SimError(
                  SimError.Level.CRITICAL,
                  Intl.intl("Trigger is not in a room."),
                  Intl.intl("Move trigger to a room."), obj));
        }
        // Awareness limited to listed rooms with an empty list means no occupant would see it;
        // reported as MODERATE.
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
        // A team set may not be emptied by one delete, using the same ancestor-aware test as
        // profiles.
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
    // Fallback root for any composite element without its own registration is md.floors.
    register(ICompElement.class, FuncType.GetCompositeRoot, (final MerlinData md, final ICompElement elem)
            -> md.floors);
    // One SequentialNameGen instance, held by the ConstantGetter, serves every ICompElement type
    // that lacks its own generator.
    register(ICompElement.class, FuncType.GetNameGenerator, new ConstantGetter<>(
            new SequentialNameGen("Geom", 2)));
    // Removes the element from its hierarchy parent; returns false when the parent is not a
    // Composite (including null), otherwise whatever Composite.remove reports.
    register(ICompElement.class, FuncType.Delete, new EntryPoint.Action<ICompElement, Boolean, Object>() {
      @Override
      public Boolean perform(MerlinData md, ICompElement obj, Object arg) {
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
        // A non-Boolean VISIBILITY value, unset included, counts as visible; the display filter
        // can still hide a visible element, since a true filter result means hidden.
        final Object value = elem.getProperty(MerlinData.VISIBILITY);
        boolean basevis = value instanceof Boolean ? (boolean) value : true;
        return basevis && !md.displayFilter.filter(elem);
      }
    });
    register(ICompElement.class, FuncType.TV_IsEnabled, new EntryPoint.Getter<ICompElement, Boolean>() {
      @Override
      public Boolean get(MerlinData md, final ICompElement elem) {
        // Non-Boolean ENABLED counts as enabled.
        final Object val = elem.getProperty(MerlinData.ENABLED);
        return (val instanceof Boolean ? ((Boolean) val).booleanValue() : true);
      }
    });
    register(ICompElement.class, FuncType.SetVisible, new EntryPoint.Setter<ICompElement, Boolean>() {
      @Override
      public void set(MerlinData md, final ICompElement elem, Boolean arg) {
        // Only writes the property; IsVisible still consults the display filter on top of it.
        elem.setProperty(MerlinData.VISIBILITY, arg);
      }
    });

    // Tree visibility reads the property alone and ignores the display filter, unlike IsVisible.
    register(ICompElement.class, FuncType.TV_IsVisible, new EntryPoint.Getter<ICompElement, Boolean>() {
      @Override
      public Boolean get(MerlinData md, final ICompElement elem) {
        final Object value = elem.getProperty(MerlinData.VISIBILITY);
        return value instanceof Boolean ? (boolean) value : true;
      }
    });
    // Merges what each direct child's entry point contributes into one identity set, so an object
    // reached through two children appears once and first-contribution order is kept.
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
    // Asks each direct child in turn and returns the first exception its checkDelete throws,
    // stopping there; null when no child objects.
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
    // Rolls the members' errors into at most two CompositeSimError summaries, one MODERATE and one
    // CRITICAL. A nested summary adds its errorCount instead of 1: a member with one critical
    // error plus a member summarizing 3 critical errors gives one CRITICAL summary with count 4.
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
              // Cause objects are gathered so each summary points at every offending object.
              criticalObjs.addAll(se.causeObjs);
            } else {
              moderateErrors += numErrors;
              moderateObjs.addAll(se.causeObjs);
            }
          }
        }
        // No errors at any level returns the shared immutable empty list.
        if (moderateErrors <= 0 && criticalErrors <= 0) {
          return Collections.EMPTY_LIST;
        }
        // Capacity 2 fits the two possible summaries.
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
        // GeomComposite.class.getSuperclass() is fixed, so this reaches the registration of
        // GeomComposite's parent type whatever the runtime subclass.
        return EntryPointFactory.get(GeomComposite.class.getSuperclass()).tvEntryPoint.getBaseFont(md, obj);
      }
    });
    // Icon depends on which subtree holds the group, checked in order scene geometry, floors,
    // elevators; a group in none of them gets blankIcon.
    register(GeomComposite.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<GeomComposite<?>, Icon>() {
      @Override

      public Icon get(MerlinData md, final GeomComposite<?> obj, Consumer<Icon> whenReady) {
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
    // Type string uses the same subtree tests as the icon; scene and floor groups both read
    // Geometry_Group.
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

    // Agents root at md.agents and share one occupant name generator instance.
    register(EgressAgent.class, FuncType.GetCompositeRoot, (final MerlinData md, final EgressAgent agent)
            -> md.agents);
    register(EgressAgent.class, FuncType.GetNameGenerator, new ConstantGetter<>(
            new SequentialNameGen("Occupant", 2)));
    registerIcon(EgressAgent.class, occupantIcon);
    registerType(EgressAgent.class, Intl.intl("Occupant"));
    // Disabled agents return an empty list early; enabled ones collect placement errors, profile
    // and assistance checks, cached warnings from the updater, queue restriction errors and
    // direct-behavior errors, in that order.
    register(EgressAgent.class, FuncType.TV_GetErrors,
            new Getter<EgressAgent, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(final MerlinData md, EgressAgent obj) {
        // Location info supplies the room, overlap flags and filter result used below.
        final OccLocation location = obj.getLocInfo();
        final List<SimError> errors = new ArrayList<>(3);
        if (!obj.isEnabled()) {
          return errors; // disabled objects don't have critical or moderate error
        }
        // A room that is a disabled AEgressComp counts the same as no room.
        if (location.room == null || (location.room instanceof AEgressComp
                                      && !((AEgressComp) location.room).isEnabled())) {
          final String error = String.format(Intl.intl("%s is not in a room."), obj.getName());
          final String fix = Intl.intl("Delete or move to a room.");
          errors.add(new SimError(SimError.Level.CRITICAL, error, fix, obj));
        }
        // Overlapping other occupants is MODERATE, while overlapping a room boundary is CRITICAL.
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
        // Placement inside a component rejected by a filter is MODERATE.
        if (location.failsFilter) {
          String error = String.format(Intl.intl("%s is placed in a rejected component."), obj.getName());
          final String fix = Intl.intl("Delete or move to another location, or change rejected components.");
          errors.add(new SimError(SimError.Level.MODERATE, error, fix, obj));
        }
        // Flags a profile that requires assistance but has no vehicle shape, with agent-specific
        // wording.
        getResolvedProfileErrors(obj, obj.getProfile(), errors,
                Intl.intl("Change shape or change profile so the occupant can move without assistance.")
        );
        // Traces the agent's behavior against its profile's assistance state; results are memoized
        // in assistWarnings.
        getAssistedEvacErrors(obj, obj.getProfile(), obj.getBehavior(), errors);
        // Empty until the updater has run once, since these maps are only filled on model events.
        var notEnoughAssistErrors = notEnoughAssistingCached.getOrDefault(obj, Collections.emptyList());
        errors.addAll(notEnoughAssistErrors);
        var vehicleElevErrors = vehicleNotFitInElevatorCache.getOrDefault(obj, Collections.emptyList());
        errors.addAll(vehicleElevErrors);

        boolean allowedIn;
        // For each GotoQueue, the agent is allowed if at least one listed queue does not restrict
        // its profile's parent. Restricting queues are recorded only until the first allowing
        // queue; with A restricting and B allowing, A is recorded, B sets allowedIn and the loop
        // stops with no error. An empty queue list leaves allowedIn false, so an error is reported
        // with no restricting queues.
        for (GotoQueue gotoQueue : obj.getBehavior().flatten(GotoQueue.class)) {
          List<QueueObject> restrictingQueues = new ArrayList<>();
          allowedIn = false;
          for (QueueObject q : gotoQueue.getQueues()) {
            // The restriction set is tested against the profile's parent, obtained with
            // getProfParent.
            boolean allowedHere = !q.getRestrictedProfiles().contains(obj.getProfile().getProfParent());
            allowedIn = allowedIn || allowedHere;
            if (allowedIn) {
              break;
            }
            if (!allowedHere) {
              restrictingQueues.add(q);
            }
          }
          if (!allowedIn) {
            var error = String.format(Intl.intl("%s is being directed to a queue their Profile restricts them from."), obj.getName());
            var fix = Intl.intl("Allow this occupant's profile in the target queue, or uncheck the queue in the Behavior's GoToQueue action.");
            // The error points at the agent, the GotoQueue action and every restricting queue
            // found.
            ArrayList<IMerlinObj> errObjs = new ArrayList<>(Arrays.asList(obj, gotoQueue));
            errObjs.addAll(restrictingQueues);
            errors.add(new SimError(SimError.Level.MODERATE, error, fix, errObjs));
          }
        }
        // Flags a behavior referenced directly whose last action is ResumePrior.
        getBadDirectBehaviorErrors(errors, obj, obj.getBehavior());
        return errors;
      }

    });
    // The updater is attached only if an application instance exists when this class initializes;
    // otherwise every cached warning map stays empty.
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
    // Every occupant group auto-deletes except the root md.agents group.
    register(EgressAgentComp.class, FuncType.IsAutoDeleteGroup, new Getter<EgressAgentComp, Boolean>() {
      @Override
      public Boolean get(MerlinData md, EgressAgentComp obj) {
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
    // Every view list auto-deletes except the root md.cameras list.
    register(CameraList.class, FuncType.IsAutoDeleteGroup, new Getter<CameraList, Boolean>() {
      @Override
      public Boolean get(MerlinData md, CameraList obj) {
        return md.cameras != obj; // the main view list is not auto-deleted
      }
    });

    registerIcon(Camera.class, cameraIcon);
    registerType(Camera.class, Intl.intl("View"));
    // Adds the CameraTour icon and type name.
    registerCameraTour();

    // Camera objects root at md.cameras, share the camera name generator and auto-expand.
    register(ICameraObj.class, FuncType.GetCompositeRoot, (final MerlinData md, final ICameraObj elem)
            -> md.cameras);
    register(ICameraObj.class, FuncType.GetNameGenerator, (final MerlinData md, final ICameraObj elem)
            -> md.cameraNameGen);
    register(ICameraObj.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<>(true));
    // Floors
    register(Floor.class, FuncType.GetCompositeRoot, (final MerlinData md, final Floor elem)
            -> md.floors);
    // Registers a getter that returns one shared generator for every floor.
    register(Floor.class, FuncType.GetNameGenerator, new ConstantGetter<>(
            new SequentialNameGen("Floor", 2)));
    register(Floor.class, FuncType.IsMovable, new ConstantGetter<>(false)); // floors cannot be moved.
    registerIcon(Floor.class, floorIcon);
    registerType(Floor.class, Intl.intl("Floor"));
    // The active floor is bold, the active floor's working geometry group italic, and a floor that
    // is both italic bold; otherwise the font comes from Floor's superclass entry point.
    register(Floor.class, FuncType.TV_GetBaseFont, new Getter<Floor, Font>() {
      @Override
      public Font get(MerlinData md, final Floor floor) {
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
    // Refuses to delete the active floor; other floors may be deleted.
    register(Floor.class, FuncType.CheckDelete, new EntryPoint.Action<Floor, Exception, Set<? extends IMerlinObj>>() {
      @Override
      public Exception perform(MerlinData md, Floor obj, final Set<? extends IMerlinObj> selObjs) {
        if (obj == md.activeFloor()) {
          return new Exception(
                  Intl.intl("The active floor cannot be deleted.")
          );
        }
        return null;
      }
    });
    // Only the active floor reports its children as extra delete objects; other floors add none.
    register(Floor.class, FuncType.GetOtherDeleteObjs, new Getter<Floor, Collection<? extends IMerlinObj>>() {
      @Override
      public Collection<? extends IMerlinObj> get(MerlinData md, final Floor obj) {
        if (obj == md.activeFloor()) {
          return obj.getChildren();
        }
        return Collections.EMPTY_LIST;
      }
    });
    // Floor groups show the floor icon.
    registerIcon(FloorComposite.class, floorIcon);
    registerType(FloorComposite.class, Intl.intl("Floor_Group"));

    // GEOMETRY ELEMENTS
    register(IEgressComp.class, FuncType.TV_GetErrors,
            new Getter<IEgressComp, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, IEgressComp obj) {
        // Starts from the shared immutable empty list; lazyAdd swaps in a real collection on the
        // first error, so error-free components allocate nothing.
        Collection<SimError> errors = Collections.EMPTY_LIST;
        boolean nonManifold = false;
        Collection<Pair<IEgressComp, IEgressComp.ConflictType>> overlaps = obj.getConflicts();
        for (Pair<IEgressComp, IEgressComp.ConflictType> overlap : overlaps) {
          String msg = "";
          String fix = "";
          // NON_MANIFOLD conflicts are only noted and reported once after the loop, however many
          // there are; each EDGE conflict adds its own MODERATE error; other types add nothing.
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
          // An empty message marks a conflict that produced no per-overlap error.
          if (!msg.isEmpty()) {
            errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE, msg, fix, obj));
          }
        }
        // Door and corridor get their own connection message; any other type reports the
        // non-manifold error with empty message and suggestion text.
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
    // Deleting an occupiable space also deletes its occupants and waypoints; the list is presized
    // to hold both.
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
        // Connectors marked as exits use the exit icon, others the door icon.
        return obj.isExit() ? exitIcon : doorIcon;
      }
    });
    register(IEgressConnector.class, FuncType.TypeString, new Getter<IEgressConnector, String>() {
      @Override
      public String get(MerlinData md, IEgressConnector obj) {
        // The type string follows isExit the same way.
        return obj.isExit() ? "Exit" : "Door";
      }
    });

    // Stairs, ramps, doors and rooms each use the standard conflict getter over their composite
    // root.
    registerIcon(EgressStair.class, stairsIcon);
    registerType(EgressStair.class, Intl.intl("Stair"));
    register(EgressStair.class, FuncType.GetConflict, getStandardConflictGetter(EgressStair.class));

    registerIcon(EgressCorridor.class, rampIcon);
    registerType(EgressCorridor.class, Intl.intl("Ramp"));
    // Adds connection checks to the generic overlap errors; disabled corridors keep only the
    // overlap errors.
    register(EgressCorridor.class, FuncType.TV_GetErrors,
            new Getter<EgressCorridor, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, EgressCorridor obj) {
        Collection<SimError> errors = Collections.EMPTY_LIST;
        // Looks up IEgressComp.class directly, so the generic overlap checks run rather than this
        // corridor getter.
        for (final SimError error : EntryPointFactory.get(IEgressComp.class).tvEntryPoint.getErrors(md, obj)) {
          errors = lazyAdd(errors, error);
        }
        if (obj.isEnabled()) {
          final IEgressOccupiable d_conn1 = obj.getDoor1().getRoom(),
                  d_conn2 = obj.getDoor2().getRoom();
          // No room at either end gives a not-connected error; otherwise a link to an elevator
          // room at either end is flagged.
          if (d_conn1 == null && d_conn2 == null) {
            errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE,
                    String.format(Intl.intl("%s is not connected to any rooms."), obj.getName()),
                    Intl.intl("Delete or adjust handles to connect to a room."), obj));
          } else if (d_conn1 instanceof ElevatorRoom || d_conn2 instanceof ElevatorRoom) {
            errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE,
                    Intl.intl("Stairs and ramps may not be connected to elevators."),
                    Intl.intl("Remove this object or reconnect to a non-elevator room."), obj));
          }
          // This one-sided test also holds when both ends are free, so a fully disconnected
          // corridor gets two MODERATE errors.
          if (d_conn1 == null || d_conn2 == null) {
            // The message names a stairway for EgressStair, otherwise a ramp.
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
        // Starts from the immutable empty set and relies on lazyAdd to replace it before the first
        // add.
        Collection<SimError> errors = Collections.EMPTY_SET;
        for (final SimError error : EntryPointFactory.get(IEgressComp.class).tvEntryPoint.getErrors(md, obj)) {
          errors = lazyAdd(errors, error);
        }
        // Disabled doors return only the inherited overlap errors.
        if (!obj.isEnabled()) {
          return errors;
        }

        String error = null;
        String fix = null;
        final IEgressOccupiable room1 = obj.getRoom1(),
                room2 = obj.getRoom2();
        // The three cases are exclusive and checked in priority order: no room at all, then a
        // single room on a non-exit door (an exit may have one room), then a non-elevator door
        // touching an elevator room.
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

        // At most one CRITICAL connection error per door.
        if (error != null) {
          errors = (lazyAdd(errors, new SimError(SimError.Level.CRITICAL, error, fix, obj)));
        }

        // On exits, any discrete state other than open or closed counts as a one-way marking; one
        // warning is added at most because the loop breaks after the first.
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
    // Elevators root at md.elevators, share one generator instance and auto-delete as groups.
    register(Elevator.class, FuncType.GetCompositeRoot, (final MerlinData md, final Elevator elevator)
            -> md.elevators);
    register(Elevator.class, FuncType.GetNameGenerator, new ConstantGetter<>(
            new SequentialNameGen("Elevator", 2)));
    register(Elevator.class, FuncType.IsAutoDeleteGroup, new ConstantGetter<>(true));
    // Combines superclass errors, each child's errors, a discharge-floor check, a delay check and
    // cached double-deck warnings.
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
          // Enabled unless ENABLED holds Boolean false: a missing or non-Boolean value counts as
          // enabled.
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
        // Raw delay values are summed; open 0.4 plus close 0.5 gives 0.9, below 1, so the warning
        // appears.
        if (obj.getCloseDelay().getValueNoUnit() + obj.getOpenDelay().getValueNoUnit() < 1) {
          errors.add(new SimError(SimError.Level.MODERATE,
                  Intl.intl("Combined open delay and close delay is less than 1 second."),
                  Intl.intl(
                          "Make sure either open delay or close delay are at least 1 second."
                  ),
                  obj
          ));
        }
        // Double-deck warnings come from the updater cache, not from this call.
        var cachedErrors = doubleDeckElevatorWarnings.getOrDefault(obj, Collections.emptyList());
        errors.addAll(cachedErrors);
        return errors;
      }
    });
    register(Elevator.class, FuncType.GetConflict, getStandardConflictGetter(Elevator.class));

    registerType(ElevatorGroup.class, Intl.intl("Elevator_Group"));
    register(ElevatorGroup.class, FuncType.GetCompositeRoot, (final MerlinData md, final ElevatorGroup g)
            -> md.elevators);
    // Elevator groups can always be deleted.
    register(ElevatorGroup.class, FuncType.CheckDelete, (MerlinData md, final ElevatorGroup g, final Set<? extends IMerlinObj> delObjs) -> null);
    // Adds a warning when elevators in the group have different discharge floors.
    register(ElevatorGroup.class, FuncType.TV_GetErrors,
            new Getter<ElevatorGroup, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, ElevatorGroup obj) {
        EntryPoint superep = EntryPointFactory.get(obj.getClass().getSuperclass());
        List<SimError> errors = new ArrayList<>(superep.tvEntryPoint.getErrors(md, obj));
        for (final IMerlinObj child : obj.getChildren()) {
          errors.addAll(EntryPointFactory.get(child).tvEntryPoint.getErrors(md, child));
        }
        // The first non-null discharge floor becomes the reference; elevators with null are
        // skipped. Floors F, null, G give F then a mismatch at G, so one MODERATE error is added
        // and the scan stops.
        Optional<Floor> dischargeFloor = Optional.empty();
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
    // A room or door of an elevator can be deleted only when its parent elevator is also in the
    // set, or every child of that elevator is; an elevator with rooms R1 and R2 allows deleting
    // {R1, R2} but refuses {R1}.
    register(IElevatorComp.class, FuncType.CheckDelete, new EntryPoint.Action<IElevatorComp, Exception, Set<? extends IMerlinObj>>() {
      @Override
      public Exception perform(MerlinData md, IElevatorComp obj, final Set<? extends IMerlinObj> delObjs) {
        final Object parent = md.hierarchy.getParent(obj);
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
        // A level that is not the discharge room takes the font of ElevatorRoom's superclass entry
        // point.
        return EntryPointFactory.get(ElevatorRoom.class.getSuperclass()).tvEntryPoint.getBaseFont(md, obj);
      }
    });
    // Checks that a level's doors reach a single floor and that no other level of the same
    // elevator reaches that floor.
    register(ElevatorRoom.class, FuncType.TV_GetErrors,
            new Getter<ElevatorRoom, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, ElevatorRoom obj) {
        EntryPoint superep = EntryPointFactory.get(obj.getClass().getSuperclass());
        List<SimError> errors = new ArrayList<>(superep.tvEntryPoint.getErrors(md, obj));
        for (final IMerlinObj child : obj.getChildren()) {
          errors.addAll(EntryPointFactory.get(child).tvEntryPoint.getErrors(md, child));
        }
        // An identity set counts each floor once however many doors reach it.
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
        // Counts, over every level of the parent elevator, how many map to each floor; the count
        // includes this level, so more than 1 on this level's floor means two levels share it.
        if (connectedFloors.size() >= 1) {
          final Elevator elev = (Elevator) obj.getParent();
          if (elev != null) {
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
            // Only the first connected floor, in insertion order, is checked for sharing.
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
    // Adds a CRITICAL error when a door links two different elevator rooms.
    register(ElevatorDoor.class, FuncType.TV_GetErrors,
            new Getter<ElevatorDoor, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, ElevatorDoor obj) {
        EntryPoint superep = EntryPointFactory.get(obj.getClass().getSuperclass());
        Collection<? extends SimError> errors = superep.tvEntryPoint.getErrors(md, obj);
        if (obj.getRoom1() instanceof ElevatorRoom && (obj.getRoom2() != obj.getRoom1())
                && obj.getRoom2() instanceof ElevatorRoom) {
          final SimError error = new SimError(SimError.Level.CRITICAL,
                  Intl.intl("Elevator doors can only be connected to one elevator."),
                  Intl.intl("Delete one of the elevators."), obj);
          // Copies into a new list before adding, since the superclass may return an unmodifiable
          // collection.
          final List<SimError> newErrors = new ArrayList(errors);
          newErrors.add(error);
          errors = newErrors;
        }
        return errors;
      }
    });
    // Finds a conflicting elevator door by scanning the doors of every ElevatorRoom under
    // md.elevators instead of flattening a composite root.
    register(ElevatorDoor.class, FuncType.GetConflict, new Getter<ElevatorDoor, ElevatorDoor>() {
      @Override
      public ElevatorDoor get(MerlinData md, ElevatorDoor comparable) {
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

    // Obstacles and obstacle groups root at md.blockages and share one name generator.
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
        // search, and the picked node is the empty node.
        if (obj.getDisplayType() == EgressBlockage.DisplayType.CAD_GEOM
                && obj.getProp(EgressBlockage.LINK_CAD_GEOM_TO_SEARCH).get()
                && obj.getProp(EgressBlockage.CAD_GEOM).get().node == GeomNodeUtil.EMPTY_NODE) {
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
    // The 3D icon is used when getNumPrims(1) is positive, the 2D icon otherwise.
    register(ImportedGeom.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<ImportedGeom, Icon>() {
      @Override
      public Icon get(MerlinData md, ImportedGeom obj, Consumer<Icon> whenReady) {
        if (obj.getGeom().getNumPrims(1) > 0) {
          return importedGeometry3DIcon;
        }
        return importedGeometry2DIcon;
      }
    });
    registerIcon(RasterImage.class, backgroundImageIcon);
    registerType(RasterImage.class, Intl.intl("Background_Image"));

    // Measurement regions and their groups root at md.regions and share one name generator.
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
    // Gathers profile, assistance and cached warnings, a deleted-component check, behavior checks
    // and a flow-rate enforcement warning for one occupant source.
    register(OccSourceObj.class, FuncType.TV_GetErrors,
            new Getter<OccSourceObj, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, OccSourceObj obj) {
        final List<SimError> errors = new ArrayList<>();
        // Profiles and behaviors are taken from the keys of the weighted distributions, so a key
        // with any weight is checked.
        final Set<OccProfile> profs = obj.getProperty(OccSourceObj.PROP_PROFILE_DIST).getWeights().keySet();
        final Set<Behavior> behaviors = obj.getProperty(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights().keySet();
        profs.forEach(prof -> {
          getResolvedProfileErrors(obj, prof, errors, Intl.intl("Change profile or remove profile from occupant source."));
        });
        // Every profile is paired with every behavior, so n profiles and m behaviors give n*m
        // traces, each memoized in assistWarnings.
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
            // This error has no cause objects, so it cannot point at the source in the tree.
            final SimError e = new SimError(
                    SimError.Level.CRITICAL,
                    Intl.intl("Component of this occupant source was deleted."),
                    Intl.intl("Assign this occupant source to an existing component."),
                    Collections.emptyList()
            );
            errors.add(e);
          }
        }

        // Group membership is computed once and reused for each behavior below.
        boolean inMovementGroup = obj.isGrouped(md);
        obj.get(OccSourceObj.PROP_BEHAVIOR_DIST).forEach(b -> {
          getBadDirectBehaviorErrors(errors, obj, b);
          getGotoOccTargetErrors(errors, obj, inMovementGroup, b);
        });

        // Warns when no outcome of the enforce setting is true and the flow rate is an impulse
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
    // Source groups share the sources root and name generator.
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
    // Adds movement-group errors from getOccGroupErrors after the superclass's errors.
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
    // Templates report only getOccGroupErrors output, without superclass errors.
    register(OccGroupTypeObj.class, FuncType.TV_GetErrors,
            new Getter<OccGroupTypeObj, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, OccGroupTypeObj obj) {
        final Collection<SimError> errors = new ArrayList<>();
        getOccGroupErrors(obj, errors, md);
        return errors;
      }
    });
    // An object equal to NO_GROUP_TYPE resolves to that shared instance before the standard
    // search.
    register(OccGroupTypeObj.class, FuncType.GetConflict, new Getter<OccGroupTypeObj, OccGroupTypeObj>() {
      @Override
      public OccGroupTypeObj get(MerlinData md, OccGroupTypeObj comparable) {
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
        return md.selection.isSelected(obj);
      }
    });
    // Shows the wrapped object's icon by calling that class's icon getter from findFunc directly,
    // passing the callback along.
    register(Proxy.class, FuncType.TV_GetIcon, new EntryPoint.AsyncGetter<Proxy<? extends ICompElement>, Icon>() {
      @Override
      public Icon get(MerlinData md, final Proxy<? extends ICompElement> proxy, Consumer<Icon> whenReady) {
        ICompElement obj = proxy.getObj();
        return (Icon) ((EntryPoint.AsyncGetter) findFunc(obj.getClass(), FuncType.TV_GetIcon))
                .get(md, obj, whenReady);
      }
    });
    // Adds the multiple-group warnings cached for this proxy.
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
    // Tag names must be unique among every Tag under md.tags.
    register(Tag.class, FuncType.GetUniqueNameGroup,
            nameGroup(md -> md.tags.flatten(Tag.class))
    );
    registerIcon(Tag.class, changeTagsIcon);
    register(Tag.class, FuncType.GetConflict, getStandardConflictGetter(Tag.class));
    // Tag names must also pass StringTagsUtil's validity predicate, unlike other named objects.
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
    // A behavior set may not be emptied by one delete.
    register(Behavior.class, FuncType.CheckDelete, new EntryPoint.Action<Behavior, Exception, Set<? extends IMerlinObj>>() {
      @Override
      public Exception perform(MerlinData md, Behavior obj, final Set<? extends IMerlinObj> delObjs) {
        if (deletingAllOfType(md, delObjs, Behavior.class, md.behaviors)) {
          return new Exception(Intl.intl("You must have at least one behavior defined at all times."));
        }
        return null;
      }
    });
    // Starts from Behavior's superclass errors and then checks how the behavior ends.
    register(Behavior.class, FuncType.TV_GetErrors,
            new Getter<Behavior, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, Behavior obj) {
        List<SimError> errors = new ArrayList<>(EntryPointFactory.get(Behavior.class.getSuperclass()).tvEntryPoint.getErrors(md, obj));

        Optional<IBehaviorAction> last = obj.getLastAction();
        // Reports a missing ending when there is no action at all, or when the last action is not
        // a must-be-last action and MerlinUtil does not consider the behavior terminal.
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
        // NO_CHANGE gets the same special resolution as for profiles.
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
    // Applies getBehaviorActionErrors, which checks the action's position and reachability in its
    // parent behavior.
    register(IBehaviorAction.class, FuncType.TV_GetErrors,
            new Getter<IBehaviorAction, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(final MerlinData md, final IBehaviorAction action) {
        final List<SimError> errors = new ArrayList<>();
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
    // Adds a CRITICAL error when the waypoint is outside any room, then the shared position
    // checks.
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
    // One non-exit door in the chosen exits is enough for a single CRITICAL error.
    register(GotoExits.class, FuncType.TV_GetErrors,
            new Getter<GotoExits, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, GotoExits obj) {
        final List<SimError> errors = new ArrayList<>();
        forEachSuperclass(GotoExits.class,
                c -> errors.addAll(c.tvEntryPoint.getErrors(md, obj))
        );
        boolean invalidExits = false;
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
    // Reports only an empty queue selection, as MODERATE.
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
    // A must-be-last GotoRooms shows the refuge icon, any other the room icon.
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

        // Appends the refuge capacity warning cached by the updater for this action.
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
    // A missing group is CRITICAL; otherwise a lead-group join requires the group's
    // requires-leader property.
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
    // Returns the cached list as the whole result, with no other checks.
    register(ChangeBehavior.class, FuncType.TV_GetErrors,
            new Getter<ChangeBehavior, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, ChangeBehavior obj) {
        var errors = changeBehaviorWarnings.getOrDefault(obj, Collections.emptyList());
        return errors;
      }
    });
    registerIcon(ChangeProfile.class, occupantProfileIcon);
    registerType(ChangeProfile.class, Intl.intl("Change_Profile"));
    // Checks each possible target profile for assistance without a vehicle shape.
    register(ChangeProfile.class, FuncType.TV_GetErrors, (MerlinData md, ChangeProfile obj) -> {
      var errors = new ArrayList<SimError>();
      for (var prof : obj.getAllTargetProfiles()) {
        getResolvedProfileErrors(obj, prof, errors, Intl.intl("Change profile or remove profile from target profiles list."));
      }
      return errors;
    });
    registerIcon(ChangeProfileProp.class, changeOccProfilePropIcon);
    registerType(ChangeProfileProp.class, Intl.intl("Change_Profile_Property"));
    // Delegates to the action's own getErrors, which reports into the list.
    register(ChangeProfileProp.class, FuncType.TV_GetErrors, (MerlinData md, ChangeProfileProp obj) -> {
      var errors = new ArrayList<SimError>(2);
      Consumer<SimError> addError = errors::add;
      obj.getErrors(addError);
      return errors;
    });
    registerIcon(RevertProfileProp.class, revertOccProfilePropIcon);
    registerType(RevertProfileProp.class, Intl.intl("Reset_Profile_Property"));
    register(RevertProfileProp.class, FuncType.TV_GetErrors, (MerlinData md, RevertProfileProp obj) -> {
      Collection<SimError> errors = Collections.emptyList();
      // A missing property is CRITICAL.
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
      // Empty tags are an error only for operations whose tagsCanBeEmpty flag is false.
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
    // A fixed location needs a room (CRITICAL), and an empty trigger list is MODERATE.
    register(CreateAttractor.class, FuncType.TV_GetErrors,
            new Getter<CreateAttractor, Collection<? extends SimError>>() {
      @Override
      public Collection<? extends SimError> get(MerlinData md, CreateAttractor obj) {
        final List<SimError> errors = new ArrayList<>();
        forEachSuperclass(CreateAttractor.class,
                c -> errors.addAll(c.tvEntryPoint.getErrors(md, obj))
        );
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
    // An empty trigger list is MODERATE; then the shared position checks.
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
    // Material databases report no tree parent.
    register(MaterialDB.class, FuncType.TV_GetParent, (md, obj) -> null);

    registerType(Material.class, Intl.intl("Material"));
    register(Material.class, FuncType.GetCompositeRoot,
            (final MerlinData md, final Material m)
                    -> md.materials);
    // Materials are removed through their database with true as the second argument, not through
    // the hierarchy.
    register(Material.class, FuncType.Delete, new Action<Material, Boolean, Object>() {
      @Override
      public Boolean perform(MerlinData md, final Material m, Object arg) {
        final MaterialDB db = md.materials;
        return db.remove(m, true);
      }
    });
    // Returns the first icon available now, while the callback forwards icons[0] to the tree when
    // the asynchronous load finishes.
    register(Material.class, FuncType.TV_GetIcon, new AsyncGetter<Material, Icon>() {
      @Override
      public Icon get(final MerlinData md, final Material m, Consumer<Icon> whenReady) {
        return guiUtil.getIconsAsync(icons -> whenReady.accept(icons[0]),
                m, 16, 16, 0, thunderheadeng.gui.guiUtil.ImageFilter.NORMAL)[0];
      }
    });
    register(Material.class, FuncType.GetConflict, getStandardConflictGetter(Material.class));

    /**
     * SCRIPTING
     */
    registerType(JsonObj.class, Intl.intl("JSON"));
    // JSON objects and scripts root at md.json and md.customScripts.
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
   
   // A second default for the same type replaces the first.
   private static void registerDefault(FuncType tp, Func<?> def) {
      s_defaults.put(tp, def);
   }
   
   // All typed overloads end here; the key is a Pair of class and slot, so a repeat registration
   // replaces the earlier handler.
   private static <T> void register(Class<T> clazz, FuncType tp, EntryPoint.Func<?> func) {
      s_funcs.put(new Pair<Class<?>,FuncType>(clazz, tp), func);
   }
   
   // These overloads give lambdas a target type and then cast to raw Func, so each form lands in
   // the same map.
   private static <T,ReturnT> void register(Class<T> clazz, FuncType tp, Getter<T,ReturnT> func) {
      register(clazz, tp, (EntryPoint.Func)func);
   }
   
   private static <T,ReturnT,ArgT> void register(Class<T> clazz, FuncType tp, Action<T,ReturnT,ArgT> func) {
      register(clazz, tp, (EntryPoint.Func)func);
   }
   
   private static <T,ArgT> void register(Class<T> clazz, FuncType tp, Setter<T,ArgT> func) {
      register(clazz, tp, (EntryPoint.Func)func);
   }
   
   // Wraps a fixed icon in an async getter that returns it at once.
   private static void registerIcon(Class<?> clazz, Icon func) {
      register(clazz, FuncType.TV_GetIcon, new ConstantAsyncGetter(func));
   }
   
   // Wraps a fixed string as the type's TypeString getter.
   private static void registerType(Class<?> clazz, String s) {
      register(clazz, FuncType.TypeString, new ConstantGetter(s));
   }
   
   // Returns its value immediately and never calls the consumer, since there is nothing to wait
   // for.
   private static class ConstantAsyncGetter<T,ReturnT> implements EntryPoint.AsyncGetter<T,ReturnT> {
      public final ReturnT value;
      public ConstantAsyncGetter(ReturnT value) {  this.value = value;  }
      @Override public ReturnT get(MerlinData md, T obj, Consumer<ReturnT> r) {  return value;  }
   }
   
   // Looks up by the runtime class, so a subclass gets its own cached entry point.
   public static <T> EntryPoint<T> get(T obj) {  return get((Class<T>)obj.getClass());  }
   @SuppressWarnings("unchecked")
   public static synchronized <T> EntryPoint<T> get(Class<T> clazz) {
      EntryPoint<T> ep = (EntryPoint<T>)s_entryPoints.get(clazz);
      if (ep != null)  return ep;
      
      @SuppressWarnings("rawtypes")
      TVEntryPoint<T> tvep = new TVEntryPoint<>(
            (EntryPoint.Getter)findFunc(clazz, FuncType.TV_GetErrors),
            (EntryPoint.Getter)findFunc(clazz, FuncType.TV_GetName),
            (EntryPoint.Setter)findFunc(clazz, FuncType.TV_SetName),
            (EntryPoint.Getter)findFunc(clazz, FuncType.TV_CanRename),
            (EntryPoint.AsyncGetter)findFunc(clazz, FuncType.TV_GetIcon),
            (EntryPoint.Getter)findFunc(clazz, FuncType.TV_GetBaseFont),
            (EntryPoint.Getter)findFunc(clazz, FuncType.TV_IsVisible),
            (EntryPoint.Getter)findFunc(clazz, FuncType.TV_IsEnabled),
            (EntryPoint.Getter)findFunc(clazz, FuncType.TV_GetForcedAutoexpand),
            (EntryPoint.Getter)findFunc(clazz, FuncType.TV_IsLeaf),
            (EntryPoint.Getter)findFunc(clazz, FuncType.TV_GetChildren),
            (EntryPoint.Getter)findFunc(clazz, FuncType.TV_GetParent));
      ep = new EntryPoint<>(
            clazz,
            tvep,
            (EntryPoint.Action)findFunc(clazz, FuncType.CheckDelete),
            (EntryPoint.Getter)findFunc(clazz, FuncType.GetOtherDeleteObjs),
            (EntryPoint.Getter)findFunc(clazz, FuncType.GetConflict),
            (EntryPoint.Action)findFunc(clazz, FuncType.Delete),
            (EntryPoint.Getter)findFunc(clazz, FuncType.IsAutoDeleteGroup),
            (EntryPoint.Getter)findFunc(clazz, FuncType.IsVisible),
            (EntryPoint.Setter)findFunc(clazz, FuncType.SetVisible),
            (EntryPoint.Getter)findFunc(clazz, FuncType.GetCompositeRoot),
            (EntryPoint.Getter)findFunc(clazz, FuncType.GetNameFormatRules),
            (EntryPoint.Getter)findFunc(clazz, FuncType.GetNameGenerator),
            (EntryPoint.Getter)findFunc(clazz, FuncType.GetUniqueNameGroup),
            (EntryPoint.Getter)findFunc(clazz, FuncType.IsIndexed),
            (EntryPoint.Getter)findFunc(clazz, FuncType.IsMovable),
            (EntryPoint.Getter)findFunc(clazz, FuncType.ShowBounds),
            (EntryPoint.Getter)findFunc(clazz, FuncType.TypeString));
      // Stored permanently; later registrations do not reach an entry point already built.
      s_entryPoints.put(clazz, ep);
      return ep;
   }
   
   // Replaces an empty collection with a new ArrayDeque before adding, so callers can start from
   // immutable empty constants; callers must keep the returned collection, e.g. errors =
   // lazyAdd(EMPTY_LIST, e) yields a one-element deque.
   private static Collection<SimError> lazyAdd(Collection<SimError> coll, SimError err) {
      if (coll.isEmpty())  coll = new ArrayDeque<>();
      coll.add(err);
      return coll;
   }
   
   @SuppressWarnings("unchecked")
   private static <T extends IMerlinObj> Func<T> findFunc(Class<?> clazz, FuncType key) {
      Func<T> ret = findFuncHelper(clazz, key);
      return (ret != null) ? ret : (Func<T>)s_defaults.get(key); 
   }
   private static <T extends IMerlinObj> Func<T> findFuncHelper(Class<?> clazz, FuncType key) {
      if (clazz==null)  return null;
      EntryPoint.Func<T> eptr = (EntryPoint.Func<T>)s_funcs.get(new Pair<Class<?>,FuncType>(clazz, key));
      if (eptr != null)  return eptr;
      eptr = findFuncHelper(clazz.getSuperclass(), key);
      if (eptr != null)  return eptr;
      for (Class<?> cls : clazz.getInterfaces()) {
         eptr = findFuncHelper(cls, key);
         if (eptr != null)  return eptr;
      }
      return null;
   }
 
   // Returns the map's live values view; only this call is under the lock, not the caller's
   // iteration.
   public static synchronized Collection<EntryPoint> getAll() {
      return s_entryPoints.values();
   }
	// Returns the same object for every call, so a mutable value such as a name generator is
	// shared by all objects of the type.
	private static class ConstantGetter<T,ReturnT> implements EntryPoint.Getter<T,ReturnT> {
		private final ReturnT d_value;
		
		/**
		 * Get a simple getter with a fixed return value.
		 * 
		 * @param value the value returned for every object
		 */
		public ConstantGetter(ReturnT value) { d_value = value; }
		@Override
		public ReturnT get(MerlinData md, T obj) {
			return d_value;
		}
	};
   
   // Ignores the new value.
   private static class NullSetter<T,ArgT> implements Setter<T,ArgT> {
      @Override public void set(MerlinData md, T obj, ArgT newValue) {}
   }
   
   // Performs nothing and returns the value fixed at construction.
   private static class NullAction<T,ReturnT,ArgT> implements Action<T,ReturnT,ArgT> {
      private final ReturnT d_value;
      public NullAction(ReturnT defReturn) {  d_value = defReturn;  }
      @Override public ReturnT perform(MerlinData md, T obj, ArgT arg) { return d_value; }
   }
   
   // Creates the display managers on the first perform and returns that same collection on every
   // later call, whatever the arguments, so one instance serves one set of managers.
   private static abstract class MVMgrConstructor<T> implements Action<T,Collection<? extends IMerlinDispMgr<?>>,ModelView> {
      private Collection<? extends IMerlinDispMgr<?>> d_managers;
      @Override
      public Collection<? extends IMerlinDispMgr<?>> perform(MerlinData md, T obj, ModelView mv) {
         if (d_managers != null)  return d_managers;
         d_managers = create(md, obj, mv);
         return d_managers;
      }
      protected abstract Collection<? extends IMerlinDispMgr<?>> create(MerlinData md, T obj, ModelView mv);
   }
   
   // Flattens the comparable's composite root, found through its own entry point, to the given
   // type and returns the first member theUtil.equal matches; that can be the comparable itself
   // when it is already in the tree.
   private static <T> Getter<T,T> getStandardConflictGetter(final Class<T> type) {
      return new Getter<T,T>() {
         @Override
         public T get(MerlinData md, T comparable) {
            Collection<T> members = EntryPointFactory.get(comparable).getRootComposite(md, comparable).flatten(type);
            for (T conflict : members)
               if (theUtil.equal(comparable, conflict))
                  return conflict;
            return null;
         }
      };
   }
   
   // True when every member of the type under root is in delObjs or has an ancestor in it. With no
   // members at all allMatch is true, so the callers refuse the delete.
   private static <T> boolean deletingAllOfType(MerlinData md, Set<? extends IMerlinObj> delObjs, Class<T> type, Composite<? super T> root) {
      return root.flatten(type).stream().allMatch(obj -> {
         for (Object mobj = obj; mobj != null; mobj = md.hierarchy.getParent(mobj))
            if (delObjs.contains(mobj))
               return true;
         return false;
      });
   }
   
   // The message is the count as text and the suggestion text is empty; Composite's error getter
   // adds errorCount instead of 1 when nesting these.
   public static class CompositeSimError extends SimError {
      public final int errorCount;
      public CompositeSimError(SimError.Level severity, int errorCount, Collection<? extends IMerlinObj> causes) {
         super(severity, Integer.toString(errorCount), "", causes);
         this.errorCount = errorCount;
      }
   };
   // Relies on behaviorGoesToOccTargets, which only the updater fills.
   private static void getGotoOccTargetErrors(Collection<SimError> ret, IMerlinObj obj, boolean sourceInGroup, Behavior behavior) {
      if (sourceInGroup && behaviorGoesToOccTargets.contains(behavior))
         ret.add(new SimError(SimError.Level.MODERATE,
               String.format(Intl.intl("Occupants in movement groups cannot use a behavior that goes to occupant targets. See behavior, %1$s."), MerlinUtil.getName(behavior)),
               Intl.intl("Use a different behavior or change the referenced behavior."),
               obj, behavior));
   }
   // Only the behavior's last action matters.
   private static void getBadDirectBehaviorErrors(List<SimError> ret, IMerlinObj obj, Behavior behavior) {
      Optional<IBehaviorAction> taction = behavior.getLastAction();
      if (taction.isPresent() && taction.get() instanceof ResumePrior)
         ret.add(new SimError(SimError.Level.CRITICAL,
               String.format(Intl.intl("%1$s cannot directly reference a behavior that ends with a \"Resume Prior\" action."), MerlinUtil.getName(obj)),
               Intl.intl("Use a different behavior or change the referenced behavior."),
               obj, behavior));
   }
   
   private static boolean requiresAssistance(OccProfile prof) {
      return requiresAssistance(prof.getProperty(OccProfile.PROP_REQUIRES_ASSISTANCE));
   }
   // Assumes a constant urn and reads its first outcome, false when it has none.
   private static boolean requiresAssistance(IUrn<Boolean> requiresAssistance) {
      assert requiresAssistance.isConstant();
      return requiresAssistance.stream().findFirst().orElse(false);
   }
   // Any non-null vehicle shape counts as having a vehicle.
   private static boolean hasVehicle(OccProfile prof) {
      return prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE) != null;
   }
   private static boolean requiresAssistanceWithNoVehicle(OccProfile prof) {
      return !hasVehicle(prof) && requiresAssistance(prof);
   }
   // Occupants get the generic message; other callers get one naming the profile. The suggestion
   // text is passed in by each caller.
   private static void getResolvedProfileErrors(IMerlinObj obj, OccProfile profile, List<SimError> ret, String oldFix) {
      if (requiresAssistanceWithNoVehicle(profile)) {
         if (obj instanceof EgressAgent) {
            String error = Intl.intl("Only occupants with vehicle shapes can receive assistance.");
            ret.add(new SimError(SimError.Level.CRITICAL, error, oldFix, obj));
         } else {
            String error = String.format(Intl.intl("Profile, \"%s\", requires assistance but has no vehicle shape."), profile.getName());
            ret.add(new SimError(SimError.Level.CRITICAL, error, oldFix, obj));
         }
      }
   }
   
   // Thrown out of tracePath to stop tracing once a change has several possible targets.
   private static class CannotTraceException extends RuntimeException {
      private static final long serialVersionUID = 1L;
   }
   // State tracked while walking a behavior: attach-point count, whether assistance is required,
   // and whether the occupant is waiting or being assisted.
   private static class AssistState implements Cloneable {
      /**
       * -1 means no vehicle shape; 0 means a vehicle with no attach positions.
       */
      public int numVehicleAttachPoints = -1;
      public boolean requiresAssistance = false;
      public boolean waitingForOrReceivingAssistance = false;
      
      /**
       * Kept so a revert can restore values from the profile last applied; it is not part of
       * equals or hashCode.
       */
      public OccProfile lastProfile;
      
      public AssistState(OccProfile profile) {
         update(profile);
      }
      
      public void update(OccProfile prof) {
         lastProfile = prof;
         updateShape(prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE));
         requiresAssistance = EntryPointFactory.requiresAssistance(prof);
      }
      
      /**
       * A shape change reads the vehicle shape inside the new OccShape; a vehicle-shape change
       * uses the value directly; an assistance change reads the urn.
       */
      public void update(ChangeProfileProp<?> changeProp) {
         IPropertySet.Prop<?> prop = changeProp.getProp();
         if (prop == OccProfile.PROP_SHAPE) {
            OccProfile.OccShape occShape = (OccProfile.OccShape)changeProp.getValue();
            updateShape(occShape.vehicleShape);
         } else if (prop == OccProfile.PROP_VEHICLE_SHAPE) {
            updateShape((VehicleShape)changeProp.getValue());
         } else if (prop == OccProfile.PROP_REQUIRES_ASSISTANCE) {
            requiresAssistance = EntryPointFactory.requiresAssistance((IUrn<Boolean>)changeProp.getValue());
         }
      }
      
      /**
       * Reverting restores shape or assistance from lastProfile, not from the profile the occupant
       * started with.
       */
      public void update(RevertProfileProp<?> resetProp) {
         IPropertySet.Prop<?> prop = resetProp.getProp();
         if (prop == OccProfile.PROP_SHAPE || prop == OccProfile.PROP_VEHICLE_SHAPE) {
            updateShape(lastProfile.getProperty(OccProfile.PROP_VEHICLE_SHAPE));
         } else if (prop == OccProfile.PROP_REQUIRES_ASSISTANCE) {
            requiresAssistance = EntryPointFactory.requiresAssistance(lastProfile);
         }
      }
      
      private void updateShape(VehicleShape shape) {
         // The attach-point count is the length of the vehicle's attached-position array.
         numVehicleAttachPoints = shape == null ? -1 : shape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
      }
      
      /**
       * Hashes the same three fields equals compares, keeping equal states in one bucket.
       */
      public int hashCode() {
         return 0xB3234A ^ Objects.hash(numVehicleAttachPoints, requiresAssistance, waitingForOrReceivingAssistance);
      }
      public boolean equals(Object obj) {
         if (obj == this) return true;
         if (!(obj instanceof AssistState)) return false;
         AssistState as = (AssistState)obj;
         return as.numVehicleAttachPoints == numVehicleAttachPoints && as.requiresAssistance == requiresAssistance &&
               as.waitingForOrReceivingAssistance == waitingForOrReceivingAssistance;
      }
      /**
       * Shallow copy; lastProfile is shared, and the catch cannot trigger because the class
       * implements Cloneable.
       */
      public AssistState clone() {
         try {
            return (AssistState)super.clone();
         } catch (CloneNotSupportedException e) {
            return null;
         }
      }
   }
   // Memoizes a list of error generators per (behavior, initial state) and applies each to obj, so
   // the messages can name the object and vary between agents and sources. A null behavior
   // memoizes an empty list.
   private static void getAssistedEvacErrors(IMerlinObj obj, OccProfile profile, Behavior behavior, List<SimError> ret) {
      Pair<Behavior,AssistState> key = new Pair<>(behavior, new AssistState(profile));
      List<Function<IMerlinObj,SimError>> gens = assistWarnings.computeIfAbsent(key, p -> {
         List<Function<IMerlinObj,SimError>> errGens = new ArrayList<>();
         if (p.v1 != null) {
            getAssistedEvacErrors(p.v2, p.v1, errGens);
         }
         return errGens;
      });
      for (Function<IMerlinObj,SimError> gen : gens) {
         ret.add(gen.apply(obj));
      }
   }
   // Walks the behavior with one cloned state that every visited node updates, adding a generator
   // for each assistance rule broken.
   private static void getAssistedEvacErrors(AssistState initState, Behavior behavior, List<Function<IMerlinObj,SimError>> errors) {
      try {
         AssistState state = initState.clone();
         behavior.tracePath(bnode -> {
            // A change with several possible targets cannot be followed, so tracing stops;
            // generators added before that point remain in the list.
            if ((bnode.action instanceof ChangeBehavior && ((ChangeBehavior)bnode.action).getAllTargetBehaviors().size() > 1) ||
                (bnode.action instanceof ChangeProfile && ((ChangeProfile)bnode.action).getAllTargetProfiles().size() > 1))
               throw new CannotTraceException();
            if (bnode.action instanceof ChangeProfile) {
               ChangeProfile cp = (ChangeProfile)bnode.action;
               if (cp.getAllTargetProfiles().isEmpty()) return null; // Change Profile will just pass along if no target profile specified
               OccProfile prof = cp.getAllTargetProfiles().iterator().next();
               state.update(prof);
            } else if (bnode.action instanceof ChangeProfileProp) {
               state.update((ChangeProfileProp<?>)bnode.action);
            } else if (bnode.action instanceof RevertProfileProp) {
               state.update((RevertProfileProp<?>)bnode.action);
            } else if (bnode.action instanceof DetachAssistants) {
               // Detaching is flagged unless a wait is active, and in every case leaves the
               // occupant not waiting.
               if (!state.waitingForOrReceivingAssistance) {
                  String error = Intl.intl("Detach from Assistants action must be preceded by a Wait for Assistance action.");
                  String fix = Intl.intl("Add a Wait for Assistance action before the Detach from Assistants action.");
                  errors.add(o -> new SimError(SimError.Level.CRITICAL, error, fix, o));
               }
               state.waitingForOrReceivingAssistance = false;
            } else if (bnode.action instanceof WaitForAssistance) {
               // A second wait while waiting is flagged; otherwise no shape or zero attach points
               // are flagged.
               if (state.waitingForOrReceivingAssistance) {
                  String error = Intl.intl("Assistance doesn't end before another Wait for Assistance action starts.");
                  String fix = Intl.intl("Remove the second Wait for Assistance action, or add a Detach from Assistants action.");
                  errors.add(o -> new SimError(SimError.Level.CRITICAL, error, fix, o));
               } else if (state.numVehicleAttachPoints == -1) { // no vehicle shape
                  String err = Intl.intl("Occupants must have a polygon shape when they request assistance.");
                  String fix = Intl.intl("Change shape to a polygon before requesting assistance or do not request assistance in the occupant's behavior.");
                  errors.add(o -> new SimError(SimError.Level.CRITICAL, err, fix, o));
               } else if (state.numVehicleAttachPoints == 0) {
                  errors.add(o -> {
                     boolean generatedOccs = o instanceof OccSourceObj;
                     String err1, fix1;
                     if (generatedOccs) {
                        err1 = Intl.intl("Generated occupants do not have any positions defined for attached occupants.");
                     } else {
                        err1 = Intl.intl("Occupant vehicle does not have any positions defined for attached occupants.");
                     }
                     fix1 = Intl.intl("In vehicle shape, define attached occupant positions.");
                     return new SimError(SimError.Level.MODERATE, err1, fix1, o);
                  });
               }
               // Marked as waiting even after an error, so later actions are judged as if
               // assistance had begun.
               state.waitingForOrReceivingAssistance = true;
            } else if (bnode.action instanceof IDestinationAction) {
               // Any destination action while assistance is required and no wait is active gets a
               // warning, worded for sources or agents.
               if (state.requiresAssistance && !state.waitingForOrReceivingAssistance)
                  errors.add(o -> {
                     boolean generatedOccs = o instanceof OccSourceObj;
                     String err1, fix1;
                     if (generatedOccs) {
                        err1 = Intl.intl("Generated occupants require assistance to move but do not request assistance through their behavior.");
                        fix1 = Intl.intl("Change behavior or change profile so occupants do not require assistance.");
                     } else {
                        err1 = Intl.intl("Occupant requires assistance to move but does not request assistance through its behavior.");
                        fix1 = Intl.intl("Change behavior or change profile so occupant does not require assistance.");
                     }
                     return new SimError(SimError.Level.MODERATE, err1, fix1, o);
                  });
            }
            return null;
         });
      } catch (CannotTraceException ex) {
         // could not trace
      }
   }

   // Rebuilds the cached warning maps when model events report relevant changes; each rebuild
   // clears its map first, so stale warnings disappear.
   private static class CachedWarningsUpdator implements IEventObserver {
      private void updateFitElevator() {
         // Cleared first, so with no elevators every fit warning is gone.
         EntryPointFactory.vehicleNotFitInElevatorCache.clear();

         MerlinData md = MerlinApp.getApp().getData();
         Collection<Elevator> elevators = md.elevators.flatten(Elevator.class);
         if (elevators.isEmpty()) {
            return; // warnings have been cleared; no elevators to check
         }

         // Only agents whose profile has a vehicle shape are checked.
         List<EgressAgent> vehicles = md.agents.flatten(EgressAgent.class).stream().filter(a -> a.getProfileProp(OccProfile.PROP_VEHICLE_SHAPE) != null).collect(Collectors.toList());

         HashMap<Pair<VehicleShape, Behavior>, List<Pair<Integer, Integer>>> errorCache = new HashMap<Pair<VehicleShape, Behavior>, List<Pair<Integer, Integer>>>(); // pair is <shape, behavior>
         // Keyed by list identity, so every (shape, behavior) pair that shares one computed list
         // also shares one message list.
         Map<List<Pair<Integer, Integer>>, List<SimError>> msgCache = new IdentityHashMap<List<Pair<Integer, Integer>>, List<SimError>>();

         // Walks the behavior's actions in flatten order, tracking how many helpers are attached,
         // and records each GotoElevators where no candidate elevator's nominal load holds the
         // vehicle plus helpers.
         Function<Pair<VehicleShape, Behavior>, List<Pair<Integer, Integer>>> getError = p -> {
            Collection<GotoElevators> goToElevators = p.v2.flatten(GotoElevators.class);
            Collection<IBehaviorAction> allActions = p.v2.flatten(IBehaviorAction.class);

            if (goToElevators.isEmpty()) { // no need to check
               return Collections.emptyList();
            }

            Point3d[] points = p.v1.getBodyPoints();
            // Vehicle area divided by the area of a circle of radius 0.24 gives an equivalent
            // occupant count: area 0.72 over about 0.181 is 3.98, which rounds to 4.
            double area = Util3D.simplePolygonArea(Arrays.asList(points));
            double occArea = Math.PI * Math.pow(0.24, 2);
            int correspondingOccCount = (int) Math.round(area / occArea);

            Map<Elevator, Boolean> checked = new HashMap<Elevator, Boolean>();
            // Action numbers count every action from 1, so messages name the action's place in the
            // list.
            int actionID = 1;
            int currentHelperCount = 0;
            List<Pair<Integer, Integer>> errorActionIDs = new ArrayList<Pair<Integer, Integer>>(); // action id and minimum nominal load required

            for (IBehaviorAction action : allActions) {
               if (action instanceof WaitForAssistance) {
                  // Each wait adds the vehicle's attach-point count to the helpers; waits stack
                  // until a detach resets them.
                  currentHelperCount += p.v1.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
                  checked.clear(); // new set of helpers is confirmed
               } else if (action instanceof DetachAssistants) {
                  currentHelperCount = 0;
                  checked.clear(); // no helpers are confirmed
               } else if (action instanceof GotoElevators) {
                  final GotoElevators gte = (GotoElevators) action;
                  boolean isError = true;
                  Set<Elevator> els = gte.getElevators();
                  if (els.isEmpty()) {
                     els = new HashSet<Elevator>(elevators); // use all elevators
                  }
                  if (els.isEmpty()) {
                     isError = false; // no elevators so no idea if fit
                  }
                  for (Elevator el : els) {
                     final int chc = currentHelperCount;
                     // Fit results are memoized per elevator until the helper count changes; 4
                     // occupants plus 2 helpers give 6, which fails a nominal load of 5.
                     boolean fit = checked.computeIfAbsent(el, elev -> {
                        double load = elev.getNominalLoad().get(Unit.ONE);
                        return correspondingOccCount + chc <= load;
                     });
                     isError &= !fit;
                     if (fit) {
                        break; // no error if any elevator can fit
                     }
                  }
                  if (isError) {
                     // Stores the action number and the minimum nominal load that would make the
                     // vehicle fit.
                     errorActionIDs.add(new Pair<Integer, Integer>(actionID, correspondingOccCount + currentHelperCount));
                  }
               } // no other action can break it

               actionID++;
            }

            return errorActionIDs;
         };

         Function<List<Pair<Integer, Integer>>, List<SimError>> getAgentErrorMsg = errorActionIDs -> {
            List<SimError> errors = new ArrayList<SimError>(errorActionIDs.size());
            for (Pair<Integer, Integer> action : errorActionIDs) {
               Integer actionID = action.v1;
               Integer minLoad = action.v2;

               String cause = String.format(Intl.intl("Occupant cannot fit into any elevator in behavior action %1$d, minimum nominal load required is %2$d."), actionID, minLoad);
               String fix = String.format(Intl.intl("Increase nominal load of at least one elevator used in behavior action:%1$d to %2$d."), actionID, minLoad);
               errors.add(new SimError(SimError.Level.MODERATE, cause, fix));
            }
            return errors;
         };

         TriFunction<List<Pair<Integer, Integer>>, OccProfile, Behavior, List<SimError>> getOccSourceErrorMsg = (errorActions, prof, behavior) -> {
            return buildFitElevatorErrors(errorActions, prof, behavior);
         };

         for (EgressAgent a : vehicles) {
            VehicleShape vs = (VehicleShape) a.getProfileProp(OccProfile.PROP_VEHICLE_SHAPE);
            Behavior b = a.getBehavior();
            // Agents with the same shape and behavior share one computed list.
            List<Pair<Integer, Integer>> errorActions = errorCache.computeIfAbsent(new Pair<VehicleShape, Behavior>(vs, b), getError);
            if (errorActions.isEmpty()) {
               continue; // no error
            }
            List<SimError> errorMsg = msgCache.computeIfAbsent(errorActions, getAgentErrorMsg);
            vehicleNotFitInElevatorCache.put(a, errorMsg);
         }

         // Both caches are cleared so sources get freshly built messages that name profile and
         // behavior rather than the agent messages.
         errorCache.clear();
         msgCache.clear();

         for (OccSourceObj source : md.occSources.flatten(OccSourceObj.class)) {
            List<SimError> errors = new ArrayList<SimError>();
            // Each profile in the source's profile distribution that has a vehicle is paired with
            // every behavior in its behavior distribution.
            for (OccProfile prof : source.<IUrn<OccProfile>>getProperty(OccSourceObj.PROP_PROFILE_DIST).getWeights().keySet()) {
               VehicleShape vs = prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
               if (vs == null) {
                  continue;
               }
               for (Behavior b : source.<IUrn<Behavior>>getProperty(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights().keySet()) {
                  List<Pair<Integer, Integer>> errorActions = errorCache.computeIfAbsent(new Pair<VehicleShape, Behavior>(vs, b), getError);
                  if (errorActions.isEmpty()) {
                     continue; // no error
                  }
                  // The message list is cached per computed list identity.
                  List<SimError> errorMsg = msgCache.get(errorActions);
                  if (errorMsg == null) { // no cached error
                     errorMsg = getOccSourceErrorMsg.apply(errorActions, prof, b);
                     msgCache.put(errorActions, errorMsg);
                  }
                  errors.addAll(errorMsg);
               }
            }
            // Sources with nothing to report get no entry.
            if (!errors.isEmpty()) {
               vehicleNotFitInElevatorCache.put(source, errors);
            }
         }
      }

      // Warns when an occupant source is attached to an exit door and the first action of one of its
      // behaviors sends occupants to that door, so they would exit immediately.
      private void updateOccSourceExitDoorWarnings() {
         MerlinData md = MerlinApp.getApp().getData();
         occSourceExitDoorWarnings.clear();
         for (OccSourceObj occSource : md.occSources.flatten(OccSourceObj.class)) {
            // Disabled sources and sources without a component are skipped.
            if (!occSource.isEnabled()) {
               continue;
            }
            IEgressComp comp = occSource.getComponent();
            if (comp == null) {
               continue;
            }
            if (comp instanceof EgressDoor && ((EgressDoor)comp).isExit()) {
               List<SimError> errors = new ArrayList<SimError>();
               for (Behavior b : occSource.<IUrn<Behavior>>getProperty(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights().keySet()) {
                  Collection<IBehaviorAction> goals = b.flatten(IBehaviorAction.class);
                  // The first action in flatten order is the one checked.
                  IBehaviorAction firstGoal = goals.isEmpty() ? null : goals.iterator().next();
                  if (firstGoal == null || !(firstGoal instanceof GotoExits)) {
                     continue;
                  }
                  GotoExits gotoExits = (GotoExits)firstGoal;
                  // Going to any exit, or to a listed exit that is this source's door, triggers
                  // the warning.
                  if (gotoExits.isGotoAny() || gotoExits.getProperty(GotoExits.PROP_EXITS).contains(comp)) {
                     String cause = String.format(Intl.intl("Occupants generated with behavior:\"%s\" will immediately exit through the door to which this occupant source is attached."), b.getName());
                     String fix = String.format(Intl.intl("Change the first action in behavior:\"%s\" ."), b.getName());
                     errors.add(new SimError(SimError.Level.MODERATE, cause, fix, occSource, b, comp));
                  }
               }
               if (!errors.isEmpty()) {
                  occSourceExitDoorWarnings.put(occSource, errors);
               }
            }
         } 
      }

      /**
       * Checks if all double deck elevators are not missing important data.
       * Double-deck elevator must contain at least 4 rooms. The number of rooms beneath the discharge room must be even.
       * Number of rooms above the upper discharge room must be even. The distances between the levels of each room
       * pair must equal the distance between the two discharge levels, and the elevator must be connected at its
       * upper discharge level.
       */
      private static void updateDoubleDeckElevatorWarnings() {
         MerlinData md = MerlinApp.getApp().getData();
         doubleDeckElevatorWarnings.clear();
         for (Elevator elevator : md.elevators.getDeepMembers(Elevator.class)) {
            Object enabledObj = elevator.getProperty(MerlinData.ENABLED);
            // Enabled unless ENABLED holds Boolean false.
            boolean enabled = (enabledObj instanceof Boolean && (Boolean)enabledObj) || !(enabledObj instanceof Boolean);
            if (!enabled || !elevator.isDoubleDeck()) {
               continue;
            }
            List<SimError> errors = new ArrayList<SimError>();
            ElevatorRoom dischargeRoom = elevator.getDischargeRoom();
            // Levels are taken in getDeepMembers order; index becomes the discharge room's
            // position, or the list size if it is absent.
            List<ElevatorRoom> rooms = new ArrayList<ElevatorRoom>(elevator.getDeepMembers(ElevatorRoom.class));
            int index = 0;
            for (ElevatorRoom room : rooms) {
               if (dischargeRoom == room) {
                  break;
               }
               ++index;
            }
            assert index < rooms.size();
            int beforeDischarge = index;
            // Levels above exclude the discharge level and the one above it; 6 levels with
            // discharge at index 2 give 2 below and 6 - 2 - 2 = 2 above.
            int afterDischarge = rooms.size() - index - 2;
            boolean incorrectNumberOfLevels = false;
            if (rooms.size() < 4) {
               errors.add(new SimError(SimError.Level.CRITICAL,
                                       Intl.intl("Double-deck elevator has to contain at least 4 levels."),
                                       Intl.intl("Connect the double-deck elevator to additional levels."),
                                       elevator));
               incorrectNumberOfLevels = true;
            }
            if (beforeDischarge % 2 != 0) {
               errors.add(new SimError(SimError.Level.CRITICAL,
                                       Intl.intl("Double-deck elevator has to contain an even number of levels under the discharge level."),
                                       Intl.intl("Make sure the double-deck elevator contains even number of levels under the discharge level."),
                                       elevator));
               incorrectNumberOfLevels = true;
            }
            if (afterDischarge < 0) {
               errors.add(new SimError(SimError.Level.CRITICAL,
                                       Intl.intl("Double-deck elevator has to contain at least one level above the discharge level."),
                                       Intl.intl("Make sure the double-deck elevator contains at least one level above the discharge level."),
                                       elevator));
               incorrectNumberOfLevels = true;
            } else if (afterDischarge % 2 != 0) {
               errors.add(new SimError(SimError.Level.CRITICAL,
                                       Intl.intl("Double-deck elevator has to contain an even number of levels above the upper discharge level."),
                                       Intl.intl("Make sure the double-deck elevator contains even number of levels above the upper discharge level."),
                                       elevator));
               incorrectNumberOfLevels = true;
            }
            // Runs only when the counts passed, so the total is even (even below, 2 in the
            // discharge pair, even above) and every pair below has both members.
            if (!incorrectNumberOfLevels) {
               double dischargeBottomHeight = dischargeRoom.getBounds().getMinZ();
               double dischargeTopHeight = rooms.get(index + 1).getBounds().getMinZ();
               double dischargeTopToBottom = dischargeTopHeight - dischargeBottomHeight;
               // Each pair (0,1), (2,3) and so on must have the same height gap as the discharge
               // pair within 1e-6; only the first mismatch is reported.
               for (int i = 0; i < rooms.size(); i += 2) {
                   ElevatorRoom er1 = rooms.get(i);
                   ElevatorRoom er2 = rooms.get(i + 1);
                   double er1Height = er1.getBounds().getMinZ();
                   double er2Height = er2.getBounds().getMinZ();
                   double distanceTopToBottom = er2Height - er1Height;
                   if (!theUtil.eq(distanceTopToBottom, dischargeTopToBottom, 0.000001)) {
                      errors.add(new SimError(SimError.Level.CRITICAL,
                                             Intl.intl("Distances between odd and even elevator levels within pairs of levels in a double-deck elevator have to be equal to the distance between discharge floors."),
                                             Intl.intl("Change height of floors to match the requirement."),
                                             elevator));
                      break;
                   } 
               }
               // The level above the discharge room is the upper discharge level and must be
               // connected to a floor.
               if (elevator.getConnectedFloor(rooms.get(index + 1)) == null) {
                  errors.add(new SimError(SimError.Level.CRITICAL,
                                           Intl.intl("Elevator is not connected at its upper discharge floor."),
                                           Intl.intl("Make sure the elevator's doors are enabled at the upper discharge floor or change the elevator's discharge floor."),
                                           elevator));
               }
            }
            if (!errors.isEmpty()) {
               doubleDeckElevatorWarnings.put(elevator, errors);
            }
         } 
      }

      // Warns when vehicle occupants waiting for assistance might not get enough assisting occupants
      // from the teams counted per round of assist actions.
      private static void updateNotEnoughAssistingAgentsTeams() {
         MerlinData md = MerlinApp.getApp().getData();
         // Maps each round number to team counts: round n holds, per team, the occupants whose
         // behavior's nth AssistOccupants action names that team.
         final Map<Integer, Map<AssistedEvacTeam, int[]>> rounds = new HashMap<Integer, Map<AssistedEvacTeam, int[]>>(); //is never null
         Function<Integer, Map<AssistedEvacTeam, int[]>> newBehaviorRound = i -> { return new IdentityHashMap<AssistedEvacTeam, int[]>(); };
         Function<AssistedEvacTeam, int[]> newTeamCount = t -> { return new int[] { 0 }; };
         // Counters are one-element arrays so computeIfAbsent can return a slot that is then
         // incremented in place.
         Map<Behavior, int[]> usedBehaviors = new LinkedIdentityHashMap<Behavior, int[]>(); //number of occs using each behavior
         Function<Behavior, int[]> newCount = b -> { return new int[] { 0 }; };
         for (EgressAgent a : md.agents.flatten(EgressAgent.class)) {
            usedBehaviors.computeIfAbsent(a.getBehavior(), newCount)[0]++;
         }
         // An occupant source contributes the maximum number its flow rate can produce within the
         // maximum run time.
         ToDoubleFunction<OccSourceObj> getTotNumOccs = os -> {
            IFunction1d flowRate = os.get(OccSourceObj.PROP_FLOW_RATE);
            return flowRate.getMaxNumOccs(os.getSeed(), md.simParams.runTimeMax);
         };
         for (OccSourceObj os : md.occSources.flatten(OccSourceObj.class)) {
            double totNumOccs = getTotNumOccs.applyAsDouble(os);
            if (totNumOccs == 0) {
               continue;
            }
            final IUrn<Behavior> behaviors = os.get(OccSourceObj.PROP_BEHAVIOR_DIST);
            for (Map.Entry<Behavior, Double> entry : behaviors.getWeights().entrySet()) {
               // Occupants per behavior is weight times total, rounded: weight 0.3 of 25 occupants
               // is 7.5, which rounds to 8.
               int numBehaviorOccs = (int)Math.round(entry.getValue() * totNumOccs);
               usedBehaviors.computeIfAbsent(entry.getKey(), newCount)[0] += numBehaviorOccs;
            }
         }
         for (Map.Entry<Behavior, int[]> entry : usedBehaviors.entrySet()) {
            final Behavior behavior = entry.getKey();
            final int numOccsUsing = entry.getValue()[0];
            int roundix = 0;
            // The nth AssistOccupants action in each behavior feeds round n, pooling occupants
            // across behaviors.
            for (AssistOccupants ao : behavior.flatten(AssistOccupants.class)) {
               AssistedEvacTeam team = ao.get(AssistOccupants.TEAM);
               Map<AssistedEvacTeam, int[]> round = rounds.computeIfAbsent(roundix, newBehaviorRound);
               round.computeIfAbsent(team, newTeamCount)[0] += numOccsUsing;
               roundix++;
            }
         }
         final int[] noCount = new int[] { 0 };
         // For each WaitForAssistance, a round passes if the requested teams, or all teams of the
         // round when none are requested, cover the vehicle's attach points; with 4 points and
         // teams giving 1 and 2, 1 helper remains. The largest shortfall across rounds is kept
         // unless some round passes.
         Function<Pair<VehicleShape, Behavior>, List<int[]>> getOccHelpersNeeded = pair -> {
            VehicleShape shape = pair.v1;
            Behavior behavior = pair.v2;
            List<int[]> errors = Collections.emptyList();
            int goalIx = 0;
            // goalIx counts every action from 0, not only waits.
            for (IBehaviorAction action : behavior.flatten(IBehaviorAction.class)) {
               if (!(action instanceof WaitForAssistance)) {
                  ++goalIx;
                  continue;
               }
               WaitForAssistance wfa = (WaitForAssistance)action;
               int maxHelpersRemaining = 0;
               if (!rounds.isEmpty()) {
                  final Set<AssistedEvacTeam> requestedTeams = wfa.get(WaitForAssistance.TEAMS);
                  assist_loop:
                  for (Map<AssistedEvacTeam, int[]> teamAssists : rounds.values()) { // these are rounds of assist actions
                     int helpersRemaining = shape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
                     final Set<AssistedEvacTeam> teams = requestedTeams.isEmpty() ? teamAssists.keySet() : requestedTeams;
                     boolean enoughHelpers = false;
                     for (AssistedEvacTeam team : teams) {
                        final int nassists = teamAssists.getOrDefault(team, noCount)[0];
                        helpersRemaining -= nassists;
                        if (helpersRemaining <= 0) {
                           enoughHelpers = true;
                           break; // this round has enough assisting occupants
                        }
                     }
                     if (enoughHelpers) {
                        maxHelpersRemaining = 0; // one sufficient round is enough, no error
                        break assist_loop;
                     }
                     maxHelpersRemaining = Math.max(maxHelpersRemaining, helpersRemaining);
                  }
               } else {
                  // With no assist actions anywhere, every attach point stays unfilled.
                  maxHelpersRemaining = shape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
               }

               if (maxHelpersRemaining > 0) {
                  if (errors.isEmpty()) {
                     errors = new ArrayList<int[]>(1);
                  }
                  errors.add(new int[] { goalIx, maxHelpersRemaining });
               }
               ++goalIx;
            }
            return errors;
         };
         notEnoughAssistingCached.clear();
         Map<Pair<VehicleShape, Behavior>, List<int[]>> occHelpersNeeded = new HashMap<Pair<VehicleShape, Behavior>, List<int[]>>();
         for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
            VehicleShape shape = agent.getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
            // Vehicle shape NONE needs no assistance.
            if (shape == VehicleShape.NONE) { // not a vehicle so needs no assistance
               continue;
            }
            Behavior behavior = agent.getBehavior();
            List<int[]> nNeeded = occHelpersNeeded.computeIfAbsent(new Pair<VehicleShape, Behavior>(shape, behavior), getOccHelpersNeeded);
            if (nNeeded.isEmpty()) { // no errors, continue with next occupant
               continue;
            }
            List<SimError> errors = new ArrayList<SimError>(nNeeded.size());
            for (int[] error : nNeeded) {
               // Adding 1 makes the action number 1-based in the message.
               String cause = String.format(Intl.intl("Occupant might not be assisted by enough occupants in Behavior:\"%s\" action %d."), behavior.getName(), error[0] + 1);
               String fix = String.format(Intl.intl("Have at least %d more occupants assist the teams in this behavior action."), error[1]);
               errors.add(new SimError(SimError.Level.MODERATE, cause, fix, agent));
            }
            notEnoughAssistingCached.put(agent, errors);
         }
         for (OccSourceObj os : md.occSources.flatten(OccSourceObj.class)) {
            double totNumOccs = getTotNumOccs.applyAsDouble(os);
            if (totNumOccs == 0) {
               continue;
            }
            final Map<Behavior, Double> behaviors = os.<IUrn<Behavior>>get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights();
            final Map<OccProfile, Double> profiles = os.<IUrn<OccProfile>>get(OccSourceObj.PROP_PROFILE_DIST).getWeights();
            ArrayList<SimError> errors = new ArrayList<SimError>();
            for (Map.Entry<OccProfile, Double> pentry : profiles.entrySet()) {
               VehicleShape shape = pentry.getKey().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
               if (shape == VehicleShape.NONE) { // not a vehicle so needs no assistance
                  continue;
               }
               final OccProfile profile = pentry.getKey();
               for (Map.Entry<Behavior, Double> bentry : behaviors.entrySet()) {
                  // Occupants for a profile and behavior is total times both weights, rounded; 20
                  // times 0.5 times 0.3 gives 3, while a result that rounds to 0 is skipped.
                  int noccs = (int)Math.round(totNumOccs * pentry.getValue() * bentry.getValue());
                  if (noccs == 0) {
                     continue;
                  }
                  final Behavior behavior = bentry.getKey();
                  List<int[]> nNeeded = occHelpersNeeded.computeIfAbsent(new Pair<VehicleShape, Behavior>(shape, behavior), getOccHelpersNeeded);
                  if (nNeeded.isEmpty()) { // no errors, continue with next occupant
                     continue;
                  }
                  for (int[] error : nNeeded) {
                     String cause = String.format(Intl.intl("Occupants generated with profile, \"%1$s\", and behavior, \"%2$s\", might not be assisted by enough occupants in behavior action %3$d."), profile.getName(), behavior.getName(), error[0] + 1);
                     String fix = String.format(Intl.intl("Have at least %d more occupants assist the teams in this behavior action."), error[1]);
                     errors.add(new SimError(SimError.Level.MODERATE, cause, fix, os, behavior, profile));
                  }
               }
            }
            if (!errors.isEmpty()) {
               errors.trimToSize();
               notEnoughAssistingCached.put(os, errors);
            }
         }
      }
		@Override
		public void update(Events events) {
			// Only events that don't exclusively relate to selection changes
			Predicate<Class<?>> isModified = (type) -> {
				IEventRecord<?> rec = events.getEvents(type);
				// An event record counts only if it is modified and not made up solely of
				// selection changes.
				return rec.isModified() && !(rec.areChangesOnly() && rec.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED));
			};
			// Assistance counts are rebuilt and the assist memo cleared whenever any input to them
			// changes.
			if ( isModified.test(OccProfile.class) ||
					isModified.test(EgressAgent.class) ||
					isModified.test(OccSourceObj.class) ||
					isModified.test(Behavior.class) ||
					isModified.test(VehicleShape.class)) {
				updateNotEnoughAssistingAgentsTeams();
				
				// Cleared because edited profiles or behaviors invalidate the memoized error
				// generators.
				assistWarnings.clear();
			}
			// Elevator changes also trigger the fit check, besides the inputs of the assistance
			// check.
			if (isModified.test(OccProfile.class) ||
					isModified.test(EgressAgent.class) ||
					isModified.test(OccSourceObj.class) ||
					isModified.test(Behavior.class)||
					isModified.test(VehicleShape.class)||
					isModified.test(Elevator.class)) {
				updateFitElevator();
			}
			// Exit-door warnings depend on sources, behaviors and doors.
			if (isModified.test(OccSourceObj.class) ||
					isModified.test(Behavior.class)||
					isModified.test(EgressDoor.class)) {
				updateOccSourceExitDoorWarnings();
			}
			if (isModified.test(Elevator.class)) {
				updateDoubleDeckElevatorWarnings();
			}
			if (isModified.test(OccGroupObj.class)) {
				updateOccsInMultipleGroupsWarnings();
			}
			// Changes to ChangeBehavior actions also trigger this refresh, along with behavior
			// changes.
			if (isModified.test(Behavior.class) || isModified.test(ChangeBehavior.class)) {
				updateBehaviorGoesToOccTarget();
			}
			// Refuge capacity depends on behaviors, occupants and the occupiable spaces.
			if (isModified.test(Behavior.class) ||
					isModified.test(EgressAgent.class) ||
					isModified.test(IEgressOccupiable.class)) {
				updateRefugeRoomSizeWarnings();
			}
		}
		
		private void updateBehaviorGoesToOccTarget() {
			MerlinData md = MerlinApp.getApp().getData();
				
			behaviorGoesToOccTargets.clear();
				
			for (Behavior behavior : md.behaviors.flatten(Behavior.class)) {
				// A behavior is recorded if at least one of its paths contains GotoOccTarget.
				if (behavior.somePathsContain(GotoOccTarget.class)) {
					behaviorGoesToOccTargets.add(behavior);
				}
			}
		}
		
		private void updateOccsInMultipleGroupsWarnings() {
			MerlinData md = MerlinApp.getApp().getData();
				
			occGroupWarnings.clear();
				
			Map<EgressAgent,List<OccGroupObj>> groupMap = new LinkedIdentityHashMap<>();
			Map<EgressAgent,List<Proxy<? extends ICompElement>>> proxyMap = new LinkedIdentityHashMap<>();
			for (OccGroupObj group : md.occGroups.flatten(OccGroupObj.class)) {
				for (Proxy<? extends ICompElement> proxy : group.flatten(Proxy.class)) {
					Object enabled = proxy.getProperty(MerlinData.ENABLED);
					// Only proxies whose ENABLED holds Boolean true count; unset values are
					// excluded here.
					if (enabled instanceof Boolean && (Boolean)enabled) {
						Object obj = proxy.getObj();
						if (!(obj instanceof EgressAgent)) continue;
						EgressAgent a = (EgressAgent)obj;
							
						groupMap.compute(a, (key,val) -> {
							if (val == null) val = new ArrayList<>();
							val.add(group);
							return val;
						});
						proxyMap.compute(a, (key,val) -> {
							if (val == null) val = new ArrayList<>();
							val.add(proxy);
							return val;
						});
					}
				}
			}
				
			// An occupant found in more than one group gets one CRITICAL warning listing every
			// group, stored on each of its proxies.
			for (EgressAgent a : groupMap.keySet()) {
				List<OccGroupObj> groups = groupMap.get(a);
				List<Proxy<? extends ICompElement>> proxies = proxyMap.get(a);
				assert(groups != null);
					
				if (groups.size() > 1) {
					String error = String.format(Intl.intl("Occupants can only participate in a single movement group. Occupant %s is a member of following movement groups: "), a.getName());
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < groups.size(); i++) {
						OccGroupObj group = groups.get(i);
						sb.append(group.getName());
						// Group names are separated by commas with no comma after the last.
						if (i < groups.size()-1) sb.append(", ");
					}
					error += sb.toString() + ".";
						
					String fix = String.format(Intl.intl("Make sure occupant %s is a member of at most one movement group."), a.getName());
						
					for (Proxy<? extends ICompElement> proxy : proxies) {
						occGroupWarnings.put(proxy, Collections.singletonList(new SimError(SimError.Level.CRITICAL, error, fix, proxy)));
					}
				}
			}
		}
		
		private void updateRefugeRoomSizeWarnings() {
			MerlinData md = MerlinApp.getApp().getData();
				
			refugeRoomSizeWarnings.clear();
				
			// Refuge behaviors are those whose last action is GotoRooms with a RefugeFilter.
			Collection<Behavior> refugeRoomBehaviors = md.behaviors.flatten(Behavior.class).stream().filter(b -> {
				Optional<IBehaviorAction> last = b.getLastAction();
				if (!last.isPresent()) return false;
				else return last.get() instanceof GotoRooms && ((GotoRooms)last.get()).getFilter() instanceof RefugeFilter;
			}).collect(Collectors.toList());
				
			for (Behavior b1 : refugeRoomBehaviors) {
				GotoRooms b1Action = (GotoRooms)b1.getLastAction().get();
				Collection<? extends IEgressComp> b1TargetRooms = Collections.emptyList();
				try {
					// A destination that throws is logged and that behavior is skipped.
					b1TargetRooms = b1Action.getDestination().getExitComponents();
				} catch (Exception e) {
					// Destination could not be found or instantiated
					e.printStackTrace();
					continue;
				}
					
				int totalCapacity = 0;
					
				for (Object o : b1TargetRooms) {
					if (!(o instanceof IEgressOccupiable)) continue;
					IEgressOccupiable room = (IEgressOccupiable)o;
						
					// Density is the inverse of the waiting-space area per occupant; each
					// occupiable target room adds KnownFuncs.maxPersons of its area at that
					// density to the capacity.
					double density = 1/PredefOccArea.Token.WAITING_SPACES.area.getValue(SIUS.unit(UnitSystem.AREA_PER_OCC));
					double area = room.getArea().getValue(SIUS.unit(UnitSystem.AREA));
					totalCapacity += KnownFuncs.maxPersons(area, density);
				}
					
				// Counts occupants using this behavior directly.
				int numAgents = md.agents.flatten(EgressAgent.class, (a) -> a.getBehavior() == b1).size();
				// Include all agents that go to this behavior, or any behavior where the destination is a
				// subset of the destinations defined here
				for (Behavior b2 : refugeRoomBehaviors) {
					if (b2 == b1) continue;
						
					GotoRooms b2Action = (GotoRooms)b2.getLastAction().get();
					Collection<? extends IEgressComp> b2TargetRooms = Collections.emptyList();
					try {
						b2TargetRooms = b2Action.getDestination().getExitComponents();
					} catch (Exception e) {
						// Destination could not be found or instantiated
						e.printStackTrace();
						continue;
					}
						
					// Empty destinations are not counted
					if (!b2TargetRooms.isEmpty() && b1TargetRooms.containsAll(b2TargetRooms)) {
						numAgents += md.agents.flatten(EgressAgent.class, (a) -> a.getBehavior() == b2).size();
					}
				}
					
				// More occupants than capacity gives one MODERATE warning stored on the GotoRooms
				// action.
				if (numAgents > totalCapacity) {
					String error = String.format(Intl.intl("Refuge rooms are not large enough for all occupants seeking refuge."), b1Action.getName());
					String fix = "";
					
					refugeRoomSizeWarnings.put(b1Action,Collections.singletonList(new SimError(SimError.Level.MODERATE, error, fix, b1Action)));
				}
			}
		}
		
		/**
		 * Builds one MODERATE error per failing action, naming profile, behavior, action number
		 * and required load.
		 */
		private static List buildFitElevatorErrors(List errorActionIDs, OccProfile prof, Behavior behavior) {
			List<SimError> errors = new ArrayList<>(errorActionIDs.size());
			for (Pair<Integer,Integer> action : (List<Pair<Integer,Integer>>)errorActionIDs) {
				Integer actionID = action.v1;
				Integer minLoad = action.v2;
					
				String cause = String.format(Intl.intl("Occupants generated with profile, \"%1$s\", and behavior, \"%2$s\", cannot fit into any elevator in behavior action %3$d, minimum nominal load required is %4$d."), prof.getName(), behavior.getName(), actionID, minLoad);
				String fix = String.format(Intl.intl("Increase Nominal Load of at least one elevator used in behavior action %1$d to %2$d."), actionID, minLoad);
				errors.add(new SimError(SimError.Level.MODERATE, cause, fix, prof, behavior));
			}
			return errors;
		}

   }
	static void registerCameraTour() {
		registerIcon(CameraTour.class, cameraTourIcon);
		registerType(CameraTour.class, Intl.intl("Camera_Tour"));
	}
	
	// Checks an enabled group's member behaviors and leader, then a template's minimum member
	// settings.
	private static void getOccGroupErrors(OccGroupObj group, Collection<SimError> errors, MerlinData md) {
		String disabledLeaderErrorMsg = Intl.intl("Movement group leader is disabled.");
		String disabledLeaderFix = Intl.intl("Enable the movement group leader.");
		
		boolean multipleBehaviors = false;
		Object groupEnabledObj = group.getProperty(MerlinData.ENABLED);
		// Only a Boolean true ENABLED enables the group here.
		boolean groupEnabled = groupEnabledObj instanceof Boolean && (Boolean)groupEnabledObj;
		if (groupEnabled) {
			Behavior b = null;
			for (Proxy p : group.flatten(Proxy.class)) {
				Object enabled = p.getProperty(MerlinData.ENABLED);
				// Members whose proxy has no Boolean ENABLED are skipped entirely.
				if (!(enabled instanceof Boolean)) continue;
				Object obj = p.getObj();
				if (!(obj instanceof EgressAgent)) continue;
				EgressAgent a = (EgressAgent)obj;
				// A disabled member is skipped; if it is the required leader of a non-template
				// group, an error is added first.
				if (!((Boolean)enabled)) {
					// If the disabled occupant is the required group leader
					if (!(group instanceof OccGroupTypeObj) && group.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER) && group.getProperty(OccGroupObj.PROP_GROUP_LEADER) == a) {
						// then the group is enabled but its leader is disabled
						errors.add(new SimError(SimError.Level.CRITICAL, disabledLeaderErrorMsg, disabledLeaderFix, group));
						// Don't go through all the other checks involving being enabled
						continue;
					}
					continue;
				}
				// The first enabled member's behavior is the reference; the first differing one
				// adds a single error and later differences add none.
				if (b == null) {
					b = a.getBehavior();
				} else if (!multipleBehaviors && a.getBehavior() != b) {
					String errorMsg = Intl.intl("Occupants in the movement group have multiple behaviors. Movement group members must share the same behavior.");
					String fix = Intl.intl("Change the behavior of selected occupants.");
					errors.add(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
					multipleBehaviors = true;
					// We still need to check if all occupants are enabled and verify that the group leader (if there is one) is enabled
				}
			}
			
			if (b != null) {
				// Any ChangeBehavior with several targets anywhere under the shared behavior adds
				// one error naming its parent behavior, then the scan stops.
				Collection<ChangeBehavior> changeBehaviorActions = b.deepFlatten(ChangeBehavior.class);
				for (ChangeBehavior changeBehavior : changeBehaviorActions) {
					if (changeBehavior.getAllTargetBehaviors().size() > 1) {
						String errorMsg = String.format(Intl.intl("Occupants in the movement group have behavior change with multiple options in behavior %s. Only a single-option behavior change is allowed for movement group members."), ((Behavior)md.hierarchy.getParent(changeBehavior)).getName());
						String fix = Intl.intl("Change the behavior of movement group members.");
						errors.add(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
						break;
					}
				}
				
				// The group is treated as grouped, so a behavior going to occupant targets is
				// flagged.
				getGotoOccTargetErrors(errors, group, true, b);
			}
						
			// Profile groups cannot select the group leader
			if (!(group instanceof OccGroupTypeObj) && group.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER)) {
				EgressAgent leader = group.getProperty(OccGroupObj.PROP_GROUP_LEADER);
				// A leader that is missing or disabled is CRITICAL.
				if (leader == null) {
					String errorMsg = Intl.intl("Movement group leader is not set.");
					String fix = Intl.intl("Set the movement group leader to one of the movement group members.");
					errors.add(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
				} else if (!leader.isEnabled()) {
					errors.add(new SimError(SimError.Level.CRITICAL, disabledLeaderErrorMsg, disabledLeaderFix, group));
				}
			}
		}
		// Template checks run whether or not the group is enabled.
		if (group instanceof OccGroupTypeObj) {
			OccGroupTypeObj groupType = (OccGroupTypeObj)group;
			
			if (groupType.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES)) {
				Map<OccProfile,OccGroupTypeObj.GroupCreationDataObj> profData = groupType.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA);
				
				// Need to check if *any* values can be satisfied (so the sum of the mins must be at least 1)
				double minTotal = 0;
				// Sums the per-profile minimum counts, stopping once the total reaches 1; mins 0,
				// 0.5, 0.5 reach 1 at the third profile.
				for (OccProfile prof : profData.keySet()) {
					minTotal += profData.get(prof).prefNumberOfMembers.getMin().get(Unit.ONE);
					if (minTotal >= 1) break;
				}
				if (minTotal < 1) {
					String errorMsg = OccGroupsPanel.MIN_WARNING;
					String fix = Intl.intl("Review movement group creation parameters.");
					errors.add(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
				}
				// With per-profile data, the overall minimum below is not checked.
				return;
			}
			
			double min = groupType.getProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS).getMin().get(Unit.ONE);
			if (min < 1) {
				String errorMsg = OccGroupsPanel.MIN_WARNING;
				String fix = Intl.intl("Review group creation parameters.");
				errors.add(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
			}
		}
	}
	
	// Wraps the function so the group is recomputed from current data on each query, not captured
	// once.
	private static <T> EntryPoint.Getter<T,EntryPoint.INameGroup> nameGroup(Function<MerlinData,? extends Collection<?>> getter) {
		EntryPoint.INameGroup group = getter::apply;
		return new ConstantGetter<>(group);
	}
	
	// Walks the actions before obj in flatten order; for each earlier ChangeBehavior, the first
	// target behavior that has actions but does not end with ResumePrior adds a warning that obj
	// might not be reached.
	private static void getBehaviorActionErrors(MerlinData md, IBehaviorAction obj, List<SimError> errors) {
		Behavior behavior = (Behavior)md.hierarchy.getParent(obj);
		// Actions whose hierarchy parent is null get no position checks.
		if (behavior == null) return;
		int tindex = 0;
		for (IBehaviorAction action : behavior.flatten(IBehaviorAction.class)) {
			if (action == obj) break;
			
			if (action instanceof ChangeBehavior) {
				// This is a behavior action after ChangeBehaviors
				ChangeBehavior cb = (ChangeBehavior)action;
				for (Behavior targetBehavior: cb.getAllTargetBehaviors()) {
					Optional<IBehaviorAction> targetLast = targetBehavior.getLastAction();
					if ( !targetLast.isPresent() || targetLast.get() instanceof ResumePrior) continue;
					errors.add(new SimError(SimError.Level.MODERATE,
							String.format(Intl.intl("Behavior action, %s, might not be reached because of a prior Change Behavior action."), obj.getName()),
							Intl.intl("Change the prior Change Behavior action so all its target behaviors end with a \"Resume Prior\" action."),
							obj, targetBehavior));
					break;
				}
			}
			
			tindex++;
		}
		
		// If must be last, make sure it is
		if (obj.mustBeLast() && tindex != behavior.getMembers().size()-1) {
			String error = String.format(Intl.intl("%s must be last in the behavior list."), obj.getName());
			String fix = String.format(Intl.intl("Delete %s or drag it until it is the last action in the behavior list."), obj.getName());
			errors.add(new SimError(SimError.Level.CRITICAL, error, fix, obj));
		}
	}
	
    // Visits only the direct superclass's entry point, once; a class or interface whose superclass
    // is null gets no call.
    private static void forEachSuperclass(Class<?> clazz, Consumer<EntryPoint> consumer) {
		Class<?> superclass = clazz.getSuperclass();
		if (superclass == null) return;
		EntryPoint<?> superEP = get(superclass);
		consumer.accept(superEP);
	}
}
