package merlin;

import java.awt.Font;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.swing.Icon;
import merlin.data.AssistedEvacTeam;
import merlin.data.IMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.guiUtil;
import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;

public class EntryPointFactory
{

  
  /**
   * LinkedHashMap keeps registration order, so iterating the entry points visits classes in the
   * order they were added.
   */
  private static final Map<Class<?>, EntryPoint> s_entryPoints = new LinkedHashMap<Class<?>, EntryPoint>();
  /**
   * Keyed by class and function kind together, so a class can register at most one function of
   * each kind; a second registration under the same pair replaces the first.
   */
  private static final Map<Pair<Class<?>, FuncType>, EntryPoint.Func<?>> s_funcs = new LinkedHashMap<Pair<Class<?>, FuncType>, EntryPoint.Func<?>>();
  /**
   * Fallback functions per kind, used when no class-specific function is registered; one default
   * per kind.
   */
  private static final Map<FuncType, EntryPoint.Func> s_defaults = new HashMap<FuncType, EntryPoint.Func>();
  
  /**
   * Each constant names one operation an entry point can supply. The TV_ prefix groups the
   * operations used to present an object as a tree node.
   */
  private static enum FuncType
  {
    CheckDelete,
    GetOtherDeleteObjs,
    GetConflict,
    Delete,
    IsAutoDeleteGroup,
    
    IsVisible,
    SetVisible,
    GetCompositeRoot,
    
    GetNameGenerator,
    GetUniqueNameGroup,               
    IsIndexed,
    IsMovable, 
    ShowBounds, 
    TypeString,
    GetNameFormatRules,
    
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
  
  
  public static final Icon mgrIcon = guiUtil.loadMerlinIcon("manager8.png");
  // overlays the manager badge on the given item icon
  private static Icon getManagerIcon(Icon itemIcon)
  {
    // A null item icon yields null rather than a decorated icon, so every group icon built through
    // this method is null whenever its base icon failed to load.
    return itemIcon == null ? null : new DecoratedIcon(itemIcon, mgrIcon, 3);
  }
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
  public static final Icon importedGeometry2DIcon = guiUtil.loadMerlinIcon("2Dgeometry16.png", 16);
  public static final Icon importedGeometry3DIcon = guiUtil.loadMerlinIcon("block16_2.gif", 16);
  public static final Icon importedGeometryGroupIcon = guiUtil.loadMerlinIcon("composite16.png", 16);  
  public static final Icon floorGroupIcon = guiUtil.loadMerlinIcon("mesh16.png", 16);   
  public static final Icon backgroundImageIcon = guiUtil.loadMerlinIcon("backgroundImage16.gif", 16);   
  
  
  /**
   * Deliberately null; getManagerIcon treats a null icon as "no icon", so decorating this returns
   * null too.
   */
  public static final Icon blankIcon = null;


  public static final Icon behaviorIcon = guiUtil.loadMerlinIcon("script16.png", 16);
  public static final Icon gotoIcon = guiUtil.loadMerlinIcon("flag16.png", 16);
  public static final Icon attractorIcon = guiUtil.loadMerlinIcon("attractor16.png", 16);
  /**
   * Must stay below the attractorIcon declaration: static fields initialize in textual order, so
   * moving this line above it would pass null and leave the group icon null.
   */
  public static final Icon attractorGroupIcon = getManagerIcon(attractorIcon);
  public static final Icon abandonOccTargetsIcon = guiUtil.loadMerlinIcon("abandon_occloc16.png", 16);
  public static final Icon occTargetIcon = guiUtil.loadMerlinIcon("occloc16.png", 16);
  /**
   * These aliases copy the referenced icon when the class initializes, so each must come after the
   * field it reads or it captures null.
   */
  public static final Icon gotoOccTargetIcon = occTargetIcon;
  public static final Icon gotoOccIcon = occupantIcon;
  public static final Icon gotoCurrentAttractorIcon = attractorIcon;
  /**
   * Depends on occTargetIcon being initialized first; keep this after its declaration for the same
   * ordering reason.
   */
  public static final Icon occTargetGroupIcon = getManagerIcon(occTargetIcon);
  public static final Icon waitIcon = guiUtil.loadMerlinIcon("clock16.png", 16);
  public static final Icon waitUntilEndIcon = waitIcon;

  public static final Icon elevatorIcon = guiUtil.loadMerlinIcon("elevator16.png", 16);
  
  public static final Icon measurementRegionGroupIcon = guiUtil.loadMerlinIcon("measure-area16.png", 16);
  public static final Icon measurementRegionIcon = guiUtil.loadMerlinIcon("measure-area-obj16.png", 16);

  public static final Icon occupantSourceGroupIcon = guiUtil.loadMerlinIcon("occ_source_group16.png", 16);
  public static final Icon occupantSourceIcon = guiUtil.loadMerlinIcon("occ_source16.png", 16);
  
  public static final Icon assistIcon = guiUtil.loadMerlinIcon("assist16.png", 16);
  public static final Icon waitForAssistanceIcon = guiUtil.loadMerlinIcon("waitForAssistance16.png", 16);
  public static final Icon detachIcon = guiUtil.loadMerlinIcon("detach16.png", 16);
  public static final Icon joinGroupIcon = guiUtil.loadMerlinIcon("occ_group16.png", 16);
  public static final Icon leaveGroupIcon = guiUtil.loadMerlinIcon("occ_group16.png", 16);

  public static final Icon queueIcon = guiUtil.loadMerlinIcon("queue16.png", 16);
  public static final Icon queueGroupIcon = guiUtil.loadMerlinIcon("queue16.png", 16);
  public static final Icon queuePathIcon = guiUtil.loadMerlinIcon("path16.png", 16);
  public static final Icon queueServiceIcon = guiUtil.loadMerlinIcon("service16.png", 16);
  public static final Icon queuePathNodeIcon = guiUtil.loadMerlinIcon("Node16.png", 16);

  public static final Icon blockageIcon = guiUtil.loadMerlinIcon("blockage.png");
  /**
   * Depends on blockageIcon being initialized first; keep this after its declaration.
   */
  public static final Icon blockageGroupIcon = getManagerIcon(blockageIcon);

  public static final Icon createAttractorIcon = guiUtil.loadMerlinIcon("createattractor16.png", 16);
  public static final Icon destroyAtttractorIcon = guiUtil.loadMerlinIcon("destroyattractor16.png", 16);

  
  /**
   * Shared fonts are created once and reused rather than allocated per rendered node.
   */
  private static final Font s_plain = new Font("Sans Serif", Font.PLAIN, 11);
  private static final Font s_bold = new Font("Sans Serif", Font.BOLD, 11);
  private static final Font s_italic = new Font("Sans Serif", Font.ITALIC, 11);
  /**
   * Derived from the italic font so it keeps the same family and size, 11 point, with bold added.
   */
  private static final Font s_italicBold = s_italic.deriveFont(Font.BOLD);

  /**
   * Identity-based set: teams are matched by reference, not by equals, so two equal but distinct
   * teams are tracked separately.
   */
  private static final Set<AssistedEvacTeam> unassistedTeamsCache = new IdentityHashSet();

  /**
   * Warning caches are keyed by object identity, so an entry belongs to that exact instance and an
   * equal copy does not share it.
   */
  private static final Map<IMerlinObj, List<SimError>> notEnoughAssistingCached = new IdentityHashMap<IMerlinObj, List<SimError>>();
  private static final Map<IMerlinObj, List<SimError>> vehicleNotFitInElevatorCache = new IdentityHashMap<IMerlinObj, List<SimError>>();

  private static final CachedWarningsUpdator cachedWarningsUpdator = new CachedWarningsUpdator();
  
  private static final Map<IMerlinObj, List<SimError>> occSourceExitDoorWarnings = new IdentityHashMap<IMerlinObj, List<SimError>>();
  private static final Map<IMerlinObj, List<SimError>> doubleDeckElevatorWarnings = new IdentityHashMap<IMerlinObj, List<SimError>>();
  private static final Map<IMerlinObj, List<SimError>> occGroupWarnings = new IdentityHashMap<IMerlinObj, List<SimError>>();
  private static final Map<IMerlinObj, List<SimError>> changeBehaviorWarnings = new IdentityHashMap<IMerlinObj, List<SimError>>();
  private static final Map<IMerlinObj, List<SimError>> refugeRoomSizeWarnings = new IdentityHashMap<IMerlinObj, List<SimError>>();  
  private static final Set<Behavior> behaviorGoesToOccTargets = new IdentityHashSet();
  /**
   * Unlike the identity caches above, this map uses HashMap, so its Pair keys are compared with
   * equals and hashCode.
   */
  private static final Map<Pair<Behavior, AssistState>, List<Function<IMerlinObj, SimError>>> assistWarnings = new HashMap<Pair<Behavior, AssistState>, List<Function<IMerlinObj, SimError>>>();
  
}
