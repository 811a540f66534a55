/*
 * Keeps the keyboard bindings for the application's actions: a fixed enum of action ids, each with
 * an optional default keystroke string and a category, plus a lazily created single instance that
 * ties those ids to menu and context hooks, toolbar tool buttons and view-toolbar entries. The
 * constructor only records which hooks and tool props belong to which shortcut. Keystrokes are
 * applied later, when updateActionMap or resetActionMap merges caller bindings over the defaults
 * and pushes the result to every registered target. Two nested helpers expose this state by string
 * id: one serves reading and writing a bindings file, the other a dialog that shows bindings in
 * category tabs with names and tooltips.
 */
package merlin.actions;

import static merlin.Intl.intl;
import static merlin.actions.MerlinActionMap.Shortcut.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import merlin.MerlinApp;
import merlin.actions.copypaste.Copy;
import merlin.actions.copypaste.Paste;
import merlin.actions.floorextract.GenerateModelFromBIM;
import merlin.actions.geomops.CleanupRooms;
import merlin.actions.geomops.MergeGeom;
import merlin.actions.geomops.SeparateGeom;
import merlin.actions.importgeom.Import;
import merlin.actions.importinferno.ImportInfernoTxt;
import merlin.builders.ToolNames;
import merlin.gui.guiUtil;
import merlin.mv.ModelView;

import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.io.KeyboardAcceleratorIO;
import thunderheadeng.util.Pair;

// --------------------------------------------------------------------------------------------------------------------

/**
 * Stores a set of keyboard shortcuts associated with actions.
 *
 */
public class MerlinActionMap
{
    // --------------------------------------------------------------------------------------------------------------------

    private static MerlinActionMap INSTANCE;

    /**
     * Category of a shortcut. It picks the static list a constant joins, and its declaration order
     * is the order of the dialog tabs built in getTabStrings, so reordering these constants
     * reorders the tabs.
     */
    private enum ShortcutType { FILE, EDIT, MODEL, VIEW, SIMULATION, RESULTS, HELP, SELECTION, CONTEXT, TOOL }

    // --------------------------------------------------------------------------------------------------------------------

    /**
     * The set of actions associated with keyboard shortcuts. Actions may be ordinary drop-down menu actions,
     * context actions, view-manipulation actions associated with the toolbar, general actions associated with the
     * toolbar, or actions associated with the MV builder.
     */
    public enum Shortcut
    {
        // file ops
        NEW("new", "ctrl N", ShortcutType.FILE),
        OPEN("open", "ctrl O", ShortcutType.FILE),
        SAVE("save", "ctrl S", ShortcutType.FILE),
        /**
         * Constants built with the two-argument constructor get an empty default string, which
         * KeyStroke.getKeyStroke turns into null. They therefore start with no binding until the
         * user assigns one.
         */
        SAVE_AS("saveAs", ShortcutType.FILE),
        EDIT_PREFERENCES("editPreferences", ShortcutType.FILE),
        SCREENSHOT("screenshot", ShortcutType.FILE),
        IMPORT("import", ShortcutType.FILE),
        IMPORT_SIM_INPUT("importSimInput", ShortcutType.FILE),
        WRITE_MESH("writeMesh", ShortcutType.FILE),
        WRITE_VIEWS("writeViews", ShortcutType.FILE),
        WRITE_VIS("writeVis", ShortcutType.FILE),

        // edit ops
        UNDO("undo", "ctrl Z", ShortcutType.EDIT),
        REDO("redo", "ctrl Y", ShortcutType.EDIT),
        /**
         * Default strings use the KeyStroke.getKeyStroke text form: zero or more modifier words
         * followed by a key name. So "ctrl shift Z" is Z with both Control and Shift held, and
         * "ctrl Z" alone stays a separate binding.
         */
        UNDO_EDIT("undoEdit", "ctrl shift Z", ShortcutType.EDIT),
        REDO_EDIT("redoEdit", "ctrl shift Y", ShortcutType.EDIT),
        COPY("copy", "ctrl C", ShortcutType.EDIT),
        PASTE("paste", "ctrl V", ShortcutType.EDIT),
        DELETE("delete", "DELETE", ShortcutType.EDIT),
        /**
         * Key names without modifiers, such as DELETE and ESCAPE, bind the bare key, so pressing
         * Escape alone triggers this action when it is bound.
         */
        CLEAR_SELECTION("clearSelection", "ESCAPE", ShortcutType.EDIT),
        FIND("find", "ctrl F", ShortcutType.EDIT),
        HIDE("hide", "alt shift H", ShortcutType.EDIT),
        SHOW("show", "alt shift S", ShortcutType.EDIT),
        SHOW_ALL("showAll", "alt shift A", ShortcutType.EDIT),
        FILTER("filter", "alt shift F", ShortcutType.EDIT),

        // model editing and running
        NEW_GROUP("newGroup", ShortcutType.MODEL),
        EDIT_OCC_PROFILE_LIBS("editOccProfLibs", ShortcutType.MODEL),
        EDIT_MATERIALS("editMaterials", ShortcutType.MODEL),
        EDIT_ANIMATIONS("editAnimations", ShortcutType.MODEL),
        BIM_EXTRACTION("extractFromBim", ShortcutType.MODEL),
        ADD_BACKGROUND_IMAGE("addBackgroundImage", ShortcutType.MODEL),
        EDIT_OCC_PROFILES("editOccProfiles", ShortcutType.MODEL),
        EDIT_VEHICLE_SHAPES("editVehicleShapes", ShortcutType.MODEL),
        EDIT_ASSIST_TEAMS("editAssistTeams", ShortcutType.MODEL),
        NEW_BEHAVIOR("newBehavior", ShortcutType.MODEL),
        ADD_OCCS("addOccupants", ShortcutType.MODEL),
        EDIT_OCC_GROUP_TYPES("editOccGroupTypes", ShortcutType.MODEL),
        CREATE_ELEVATOR("createElevator", ShortcutType.MODEL),
        NEW_VIEW_FROM_CAM("newViewFromCamera", ShortcutType.MODEL),
        MERGE_ROOMS("mergeRooms", "ctrl M", ShortcutType.MODEL),
        SEPARATE_ROOMS("separateRooms", "ctrl P", ShortcutType.MODEL),
        ADD_OCCUPANT_SOURCE("addOccupantSource", ShortcutType.MODEL),
        NEW_FLOOR("newFloor", ShortcutType.MODEL),
        NEW_QUEUE("addQueue", ShortcutType.MODEL),
        NEW_ATTRACTOR_TEMPLATE("addAttractorTemplate", ShortcutType.MODEL),

        // view manip
        RESET_VIEW("resetView", "ctrl R", ShortcutType.VIEW),
        FILL_VIEW("fillSelection", ShortcutType.VIEW),
        RESET_TO_SELECTION("resetToSelection", "ctrl E", ShortcutType.VIEW),
        /**
         * The four view-direction shortcuts default to the plain digit keys 1 to 4. They are also
         * listed in s_viewActionNameMap, which supplies their display names when no hook or
         * toolbar props claim them.
         */
        PERSPECTIVE_VIEW("perspectiveView", "1", ShortcutType.VIEW),
        TOP_VIEW("topView", "2", ShortcutType.VIEW),
        FRONT_VIEW("frontView", "3", ShortcutType.VIEW),
        LEFT_VIEW("leftView", "4", ShortcutType.VIEW),
        SHOW_VIEW("showView", ShortcutType.VIEW),
        SHOW_ALL_FLOORS("showAllFloors", ShortcutType.VIEW),
        EDIT_SNAP_GRID("editSnapGrid", ShortcutType.VIEW),

        // simulation ops
        EDIT_SIM_PARAMS("editSimParams", ShortcutType.SIMULATION),
        RUN_INFERNO("runInferno", ShortcutType.SIMULATION),
        DEBUG_INFERNO("debugInferno", ShortcutType.SIMULATION),
        RESUME_INFERNO("resumeInferno", ShortcutType.SIMULATION),

        // results ops
        BEHEMOTH("behemoth", ShortcutType.RESULTS),
        DOOR_FLOW_PLOTS("doorTimeHistoryPlots", ShortcutType.RESULTS),
        ROOM_USAGE_PLOTS("roomTimeHistoryPlots", ShortcutType.RESULTS),
        SHOW_SUMMARY_FILE("showSummary", ShortcutType.RESULTS),

        // help ops
        SAVE_OUTPUT_LOG("saveOutputLog", ShortcutType.HELP),
        /**
         * The category argument, not the grouping comment above a constant, decides its tab. For
         * example, SAVE_OUTPUT_LOG is registered among the file hooks in
         * initShortcutToMerlinOpsMap but shows under Help.
         */
        ABOUT_DLG("about", ShortcutType.HELP),
        CHECK_UPDATES("checkForUpdates", ShortcutType.HELP),
        LICENSE("license", ShortcutType.HELP),

        /**
         * Context entries carry their own keys, often with a _context suffix. A menu action and
         * its context-menu twin can then hold separate bindings and separate hooks.
         */
        EDIT_PROPS("editProps", ShortcutType.CONTEXT),
        NEW_GROUP_CONTEXT("newGroup_context", ShortcutType.CONTEXT),
        CHANGE_GROUP("changeGroupNode", ShortcutType.CONTEXT),
        BIM_EXTRACTION_CONTEXT("extractFromBimContext", ShortcutType.CONTEXT),
        NEW_BEHAVIOR_CONTEXT("newBehavior_context", ShortcutType.CONTEXT),
        NEW_QUEUE_CONTEXT("newQueue_context", ShortcutType.CONTEXT),
        NEW_ATTRACTOR_TEMPLATE_CONTEXT("newAttractorTemplate_context", ShortcutType.CONTEXT),
        CONVERT_TO_ATTRACTOR_TEMPLATE_CONTEXT("convertToAttractorTemplate_context", ShortcutType.CONTEXT),
        CAPTURE_CAMERA("captureCamera", ShortcutType.CONTEXT),
        ENABLE("enable", ShortcutType.CONTEXT),
        DISABLE("disable", ShortcutType.CONTEXT),
        RENAME("rename", ShortcutType.CONTEXT),
        IGNORE_IMPORTED_GEOM("ignoreImportedGeom", ShortcutType.CONTEXT),
        CLOSE_GAPS("closeGaps", ShortcutType.CONTEXT),
        REMOVE_VERTS("removeExtraVerts", ShortcutType.CONTEXT),
        ADD_BACKGROUND_QUAD("addBackgroundQuad", ShortcutType.CONTEXT),
        NEW_AGENT_SEEDS("newAgentSeeds", ShortcutType.CONTEXT),
        SORT_BY_FLOOR("sortByFloor", ShortcutType.CONTEXT),
        SORT_ALPHA("sortAlpha", ShortcutType.CONTEXT),
        SET_ONEWAY_DOORS("setOneWayDoors", ShortcutType.CONTEXT),
        SET_ACTIVE_FLOOR("setActiveFloor", ShortcutType.CONTEXT),
        SET_Z("setZ", ShortcutType.CONTEXT),
        ALIGN_BLOCKAGE_NORMAL("alignBlockageNormal", ShortcutType.CONTEXT),
        ORIENT_OCCS("orientOccs", ShortcutType.CONTEXT),
        PRIORITIZE_ON_DIST("prioritizeOnDist", ShortcutType.CONTEXT),
        RANDOMIZE_ORIENT("randomizeOrient", ShortcutType.CONTEXT),
        MERGE_IMPORTED_GEOM("mergeImportedGeom", ShortcutType.CONTEXT),
        CONVERT_TO_BLOCKAGE("convertToBlockage", ShortcutType.CONTEXT),
        ADD_OCCTARGETS_FROM_OCCS("addOccTargetsFromOcc", ShortcutType.CONTEXT),
        ADD_OCCS_FROM_OCCTARGETS("addOccsFromOccTargets", ShortcutType.CONTEXT),
        RANDOMIZE_OCC_POSITIONS("randomizeOccPos", ShortcutType.CONTEXT),
        REDUCE_POPULATION("reducePopulation", ShortcutType.CONTEXT),
        NEW_VIEW_FROM_CAMERA_CONTEXT("newViewFromCamera_context", ShortcutType.CONTEXT),
        NEW_PROFILE("newProfile", ShortcutType.CONTEXT),
        NEW_VEHICLE_SHAPE("newVehicleShape", ShortcutType.CONTEXT),
        NEW_ASSIST_TEAM("newAssistTeam", ShortcutType.CONTEXT),
        CREATE_OCCUPANT_GROUP("createOccupantGroup", ShortcutType.CONTEXT),
        CREATE_SINGLE_OCCUPANT_GROUP("createSingleOccupantGroup", ShortcutType.CONTEXT),
        NEW_OCC_GROUP_TYPE("newOccupantGroupType", ShortcutType.CONTEXT),
        REMOVE_IMPORTED_TEX_UV("removeImportedTexUV", ShortcutType.CONTEXT),
        ADD_QUEUE_PATH("addQueuePath", ShortcutType.CONTEXT),
        ADD_QUEUE_PATH_NODE("addQueuePathNode", ShortcutType.CONTEXT),
        ADD_QUEUE_SERVICE("addQueueService", ShortcutType.CONTEXT),

        // tool entries
        MOVE_MANIP_TOOL("moveTool", ShortcutType.TOOL),
        /**
         * TOOL entries get no UI hook. initShortcutToToolPropsMap links each one to a toolbar tool
         * by matching the tool's action name against a ToolNames constant, and a constant whose
         * tool is not found stays unlinked.
         */
        ROTATE_MANIP_TOOL("rotateTool", ShortcutType.TOOL),
        MIRROR_MANIP_TOOL("mirrorTool", ShortcutType.TOOL),
        SELECT_TOOL("selectionTool", ShortcutType.TOOL),
        ORBIT_TOOL("orbitTool", ShortcutType.TOOL),
        ROAM_TOOL("roamTool", ShortcutType.TOOL),
        PAN_TOOL("panTool", ShortcutType.TOOL),
        ZOOM_TOOL("zoomTool", ShortcutType.TOOL),
        ZOOM_BOX_TOOL("zoomBoxTool", ShortcutType.TOOL),
        POLY_ROOM_TOOL("polyRoomTool", ShortcutType.TOOL),
        RECT_ROOM_TOOL("rectRoomTool", ShortcutType.TOOL),
        THIN_WALL_TOOL("thinWallTool", ShortcutType.TOOL),
        THICK_WALL_TOOL("thickWallTool", ShortcutType.TOOL),
        ADD_BLOCKAGE_TOOL("addBlockageTool", ShortcutType.TOOL),
        ONE_STAIR_TOOL("oneStepStairTool", ShortcutType.TOOL),
        TWO_STAIR_TOOL("twoStepStairTool", ShortcutType.TOOL),
        ONE_RAMP_TOOL("oneStepRampTool", ShortcutType.TOOL),
        TWO_RAMP_TOOL("twoStepRampTool", ShortcutType.TOOL),
        DRAW_DOOR_TOOL("drawDoorTool", ShortcutType.TOOL),
        DRAW_OCC_TOOL("drawOccupantTool", ShortcutType.TOOL),
        DRAW_OCC_GROUP_TOOL("drawOccupantGroupTool", ShortcutType.TOOL),
        MEASURE_REGION_TOOL("measurementRegionTool", ShortcutType.TOOL),
        ATTRACTOR_TOOL("attractorTool", ShortcutType.TOOL),
        SINGLE_OCC_TARGET_TOOL("occTargetTool", ShortcutType.TOOL),
        OCC_SOURCE_TOOL("occupantSourceTool", ShortcutType.TOOL),
        ROOM_EXTRACTION_TOOL("roomExtractionTool", ShortcutType.TOOL),
        MEASUREMENT_TOOL("measurementTool", ShortcutType.TOOL),

        // selection ops
        SELECT_BY_COLOR("selectByColor", ShortcutType.SELECTION),
        /**
         * SELECTION, TOOL and CONTEXT tabs are sorted by display name in the dialog, so the order
         * of these constants does not affect what the user sees; for the other categories
         * declaration order is the tab order.
         */
        SELECT_BY_MATERIAL("selectByMaterial", ShortcutType.SELECTION),
        SELECT_CONFLICTS("selectConflicts", ShortcutType.SELECTION),
        SELECT_CONNS("selectConnectedComponents", ShortcutType.SELECTION),
        SELECT_CUSTOM_OCCUPANTS("selectCustomOccupants", ShortcutType.SELECTION),
        SELECT_INVALID_OBJECTS("selectInvalidObjects", ShortcutType.SELECTION),
        SELECT_INVALID_OBJECTS_MODERATE("selectWarningObjs", ShortcutType.SELECTION),
        SELECT_OCCS("selectOccupants", ShortcutType.SELECTION),
        SELECT_OCC_TARGETS("selectOccTargets", ShortcutType.SELECTION),
        SELECT_ROOM_BLOCKAGES("selectRoomBlockages", ShortcutType.SELECTION),
        SELECT_BLOCKAGE_ROOMS("selectBlockageRooms", ShortcutType.SELECTION),
        SELECT_REFERENCING("selectReferencing", ShortcutType.SELECTION),
        SELECT_SUBITEMS("selectSubitems", ShortcutType.SELECTION),
        SELECT_NON_GROUP_DESCENDANTS("selectNonGroupDescendants", ShortcutType.SELECTION),
        SHOW_REFERENCING_OBJECTS("showReferencingObjects", ShortcutType.SELECTION),
        SHOW_TAGGED_OBJECTS("showTaggedObjects", ShortcutType.SELECTION);

        /**
         * The key is the id used in saved bindings, in lookups through s_idToShortcutMap and in
         * the dialog. It must be unique across constants, because the map keeps only the last
         * constant put under a given key.
         */
        Shortcut(String key, String defaultShortcut, ShortcutType category) {
            this.key = key;
            this.defaultShortcut = defaultShortcut;
            this.category = category;
        }

        Shortcut(String key, ShortcutType category)
        {
            // Delegates with an empty default, meaning no initial keystroke for this action.
            this(key, "", category);
        }


        // unique string identifier for this action (doesn't need to be user-visible)
        public final String key;
        // the default shortcut set associated with this action (may be empty)
        public final String defaultShortcut;
        // the category of this action
        public final ShortcutType category;
    }

    // --------------------------------------------------------------------------------------------------------------------

    // shortcut id to shortcut
    private static final Map<String, Shortcut> s_idToShortcutMap;
    // static map from shortcut type to shortcut name for view manipulation actions
    private static final Map<Shortcut, String> s_viewActionNameMap;
    // static resource lists for shortcut categories
    private static final List<Shortcut> s_fileSCs;
    /**
     * These lists are filled once in the static block, in enum declaration order.
     * getShortcutsForShortcutType hands them out only as unmodifiable views.
     */
    private static final List<Shortcut> s_editSCs;
    private static final List<Shortcut> s_modelSCs;
    private static final List<Shortcut> s_viewSCs;
    private static final List<Shortcut> s_simSCs;
    private static final List<Shortcut> s_resultsSCs;
    private static final List<Shortcut> s_helpSCs;
    private static final List<Shortcut> s_selectionSCs;
    private static final List<Shortcut> s_contextSCs;
    private static final List<Shortcut> s_toolSCs;

    static {
        // set up action lists and map for faster lookup
        s_idToShortcutMap = new HashMap<>();
        // Indexes every constant by its key string, so string ids coming from files and the dialog
        // can be resolved back to constants.
        Stream.of(Shortcut.values()).forEach(k -> s_idToShortcutMap.put(k.key, k));

        // Only the four view-direction shortcuts are mapped here. getActionNameForShortcut uses
        // this as a name fallback after the name cache, hooks and toolbar props.
        s_viewActionNameMap = new HashMap<>();
        s_viewActionNameMap.put(PERSPECTIVE_VIEW, ToolNames.PERSPECTIVE_VIEW);
        s_viewActionNameMap.put(TOP_VIEW, ToolNames.TOP_VIEW);
        s_viewActionNameMap.put(FRONT_VIEW, ToolNames.FRONT_VIEW);
        s_viewActionNameMap.put(LEFT_VIEW, ToolNames.LEFT_VIEW);

        s_fileSCs = new ArrayList<>();
        s_editSCs = new ArrayList<>();
        s_modelSCs = new ArrayList<>();
        s_viewSCs = new ArrayList<>();
        s_simSCs = new ArrayList<>();
        s_resultsSCs = new ArrayList<>();
        s_helpSCs = new ArrayList<>();
        s_selectionSCs = new ArrayList<>();
        s_contextSCs = new ArrayList<>();
        s_toolSCs = new ArrayList<>();

        // Each constant lands in exactly one category list, in declaration order. For example,
        // NEW, OPEN and SAVE become the first three entries of s_fileSCs, and that is the order
        // the File tab later shows.
        for (Shortcut sc : Shortcut.values()) {
            // add to lookup map
            s_idToShortcutMap.put(sc.key, sc);
            // add to category-specific list
            switch (sc.category) {
                case FILE -> s_fileSCs.add(sc);
                case EDIT -> s_editSCs.add(sc);
                case MODEL -> s_modelSCs.add(sc);
                case VIEW -> s_viewSCs.add(sc);
                case SIMULATION -> s_simSCs.add(sc);
                case RESULTS -> s_resultsSCs.add(sc);
                case HELP -> s_helpSCs.add(sc);
                case SELECTION -> s_selectionSCs.add(sc);
                case CONTEXT -> s_contextSCs.add(sc);
                case TOOL -> s_toolSCs.add(sc);
                // No constant reaches this arm, because each ShortcutType has its own case. A
                // category added without a case would land here and fail only when assertions are
                // enabled.
                default -> {
                    assert false : "invalid category";
                }
            }
        }
    }

    /**
     * The model view captured at construction. updateActions and getActionNameForShortcut reach
     * builder-tool actions through its tool manager.
     */
    private final ModelView modelView;

    // shortcut to keystroke map
    private final Map<Shortcut, KeyStroke> shortcutToKeystrokeMap = new HashMap<>();
    // shortcut to UI hooks map
    private final Map<Shortcut, Collection<UIHook>> shortcutToUIHookMap = new LinkedHashMap<>();
    // map from shortcut to a cached name that overrides the hook's own name
    private final Map<Shortcut, String> shortcutToNameOverride = new HashMap<>();
    // shortcut to toolbar tool props
    private final Map<Shortcut, ToolManager.ToolProps> shortcutToToolbarProps = new HashMap<>();
    // shortcut to tools whose actions are looked up in the model view's tool manager
    private final Map<Shortcut, Tool> shortcutToToolBuilderAction = new HashMap<>();
    // the toolbar with all view manipulation actions
    private JComponent viewToolbar;

    // --------------------------------------------------------------------------------------------------------------------

    private MerlinActionMap()
    {
        // Construction reads the running application and its model view, so the first getInstance
        // call must come after both exist.
        MerlinApp app = MerlinApp.getApp();

        modelView = app.getModelView();

        // init shortcut to ops maps
        initShortcutToMerlinOpsMap(app);

        // init shortcut to tool entries
        initShortcutToToolPropsMap(app);
    }

    // --------------------------------------------------------------------------------------------------------------------

    /**
     * Inits the shortcutToUIHookMap and shortcutToNameOverride, which are used for the standard menu, context-menu, and
     * some specialized drop down menu actions.
     */
    private void initShortcutToMerlinOpsMap(MerlinApp app)
    {
        // Registers a hook under a shortcut. A shortcut may collect several hooks, and
        // updateActions gives all of them the same keystroke.
        BiConsumer<Shortcut, UIHook> addToMap = (s, mo) -> shortcutToUIHookMap.computeIfAbsent(s, i -> new ArrayList<>()).add(mo);
        // Works like addToMap but also records the hook's current NAME as the display name. The
        // name is read once here, so later changes to that hook's NAME do not change what the
        // dialog shows, and a null NAME would fail on toString.
        BiConsumer<Shortcut, UIHook> addToMapCacheName = (s, mo) -> {
            shortcutToUIHookMap.computeIfAbsent(s, i -> new ArrayList<>()).add(mo);
            // cache name
            shortcutToNameOverride.put(s, mo.getValue(Action.NAME).toString());
        };

        // file ops
        addToMap.accept(NEW, New.UI_HOOK);
        addToMap.accept(OPEN, Open.UI_HOOK);
        addToMap.accept(SAVE, Save.UI_HOOK);
        addToMap.accept(SAVE_AS, SaveAs.UI_HOOK);
        addToMap.accept(SAVE_OUTPUT_LOG, SaveOutputLogAction.UI_HOOK);
        addToMap.accept(IMPORT, Import.UI_HOOK);
        addToMap.accept(IMPORT_SIM_INPUT, ImportInfernoTxt.UI_HOOK);
        addToMap.accept(SCREENSHOT, Screenshot.UI_HOOK);
        addToMap.accept(WRITE_MESH, WriteMesh.UI_HOOK);
        addToMap.accept(WRITE_VIEWS, WriteViews.UI_HOOK);
        addToMap.accept(WRITE_VIS, WriteVis.UI_HOOK);

        // edit ops
        addToMap.accept(DELETE, Delete.UI_HOOK);
        addToMap.accept(HIDE, Hide.UI_HOOK);
        addToMap.accept(SHOW, Show.UI_HOOK);
        addToMap.accept(SHOW_ALL, ShowAll.UI_HOOK);
        addToMap.accept(FILTER, FilterVisible.UI_HOOK);
        // floor ops
        addToMap.accept(SHOW_ALL_FLOORS, ShowAllFloors.UI_HOOK);
        addToMap.accept(SORT_BY_FLOOR, SortByFloor.UI_HOOK);
        addToMap.accept(SORT_ALPHA, SortAlphaAction.UI_HOOK);
        // import
        addToMap.accept(IGNORE_IMPORTED_GEOM, IgnoreImportedGeom.UI_HOOK);
        // generic actions for enabling/disabling items
        addToMap.accept(ENABLE, EnableAction.UI_ENABLE_HOOK);
        // ENABLE and DISABLE are separate shortcuts backed by two hooks of the same action class,
        // so each can be bound independently.
        addToMap.accept(DISABLE, EnableAction.UI_DISABLE_HOOK);
        // camera
        addToMap.accept(CAPTURE_CAMERA, CaptureCamera.CONTEXT_HOOK);
        addToMap.accept(NEW_VIEW_FROM_CAM, NewViewFromCamera.MENU_HOOK);
        addToMap.accept(NEW_VIEW_FROM_CAMERA_CONTEXT, NewViewFromCamera.CONTEXT_HOOK);
        addToMap.accept(SHOW_VIEW, ShowView.CONTEXT_HOOK);

        // edit ops
        addToMapCacheName.accept(UNDO, Undo.UI_HOOK_UNDO);
        // The undo and redo hooks use the cached-name variant. Their dialog names come from
        // shortcutToNameOverride, which getActionNameForShortcut checks before anything else.
        addToMapCacheName.accept(REDO, Undo.UI_HOOK_REDO);
        addToMapCacheName.accept(UNDO_EDIT, Undo.UI_HOOK_UNDO_MAJOR);
        addToMapCacheName.accept(REDO_EDIT, Undo.UI_HOOK_REDO_MAJOR);

        addToMap.accept(COPY, Copy.UI_HOOK);
        addToMap.accept(PASTE, Paste.UI_HOOK);
        addToMap.accept(CLEAR_SELECTION, ClearSelection.UI_HOOK);

        // This is the same model view as the modelView field. The views toolbar kept here is the
        // target for the four view-direction keystrokes in updateActions.
        ModelView mv = app.getModelView();
        viewToolbar = mv.getViewsToolbar();
        // The reset, fill and reset-to-selection hooks come from the model view instance rather
        // than from static hook fields, so these bindings attach to that instance's objects.
        addToMap.accept(RESET_VIEW, mv.getResetViewOp());
        addToMap.accept(FILL_VIEW, mv.getFillViewOp());
        addToMap.accept(RESET_TO_SELECTION, mv.getResetViewToSelOp());

        // drop-down edit ops
        addToMap.accept(CHANGE_GROUP, ChangeGroupAction.UI_HOOK);
        addToMap.accept(FIND, FindAction.UI_HOOK);
        addToMap.accept(RENAME, RenameAction.UI_HOOK);

        // help ops
        addToMap.accept(ABOUT_DLG, AboutAction.UI_HOOK);
        addToMap.accept(LICENSE, License.UI_HOOK);
        addToMap.accept(CHECK_UPDATES, CheckForUpdatesAction.UI_HOOK);

        // results ops
        addToMap.accept(BEHEMOTH, Behemoth.UI_HOOK);
        addToMap.accept(RUN_INFERNO, RunInferno.UI_HOOK_RUN);
        addToMap.accept(DEBUG_INFERNO, RunInferno.UI_HOOK_DEBUG);
        addToMap.accept(RESUME_INFERNO, ResumeInferno.UI_HOOK);
        addToMap.accept(DOOR_FLOW_PLOTS, TimeHistoryPlots.UI_HOOK_DOOR_FLOW);
        addToMap.accept(ROOM_USAGE_PLOTS, TimeHistoryPlots.UI_HOOK_ROOM_USAGE);
        addToMap.accept(SHOW_SUMMARY_FILE, ShowFile.SHOW_SUMMARY_HOOK);

        // occupant ops
        addToMap.accept(ADD_OCCS, AddOccupants.UI_HOOK);
        addToMap.accept(ADD_OCCUPANT_SOURCE, AddOccupantSourceAction.UI_HOOK);
        addToMap.accept(CREATE_OCCUPANT_GROUP, CreateGroupsAction.UI_HOOK);
        addToMap.accept(CREATE_SINGLE_OCCUPANT_GROUP, CreateSingleGroupAction.UI_HOOK);
        addToMap.accept(REMOVE_IMPORTED_TEX_UV, RemoveImportedUVAction.UI_HOOK);

        // selection ops
        addToMap.accept(SELECT_BY_COLOR, SelectByColor.UI_HOOK);
        addToMap.accept(SELECT_BY_MATERIAL, SelectByMaterial.UI_HOOK);
        addToMap.accept(SELECT_CONFLICTS, SelectConflictingComps.UI_HOOK);
        addToMap.accept(SELECT_CONNS, SelectConnectedComps.UI_HOOK);
        addToMap.accept(SELECT_CUSTOM_OCCUPANTS, SelectCustomOccs.UI_HOOK);
        // Two shortcuts can share one action class through different hooks, as here with the
        // critical and moderate invalid-object selections. Each gets its own keystroke.
        addToMap.accept(SELECT_INVALID_OBJECTS, SelectInvalidObjs.CRITICAL_HOOK);
        addToMap.accept(SELECT_INVALID_OBJECTS_MODERATE, SelectInvalidObjs.MODERATE_HOOK);
        addToMap.accept(SELECT_OCCS, SelectConnectedObjs.ROOM_OCCS);
        addToMap.accept(SELECT_OCC_TARGETS, SelectConnectedObjs.ROOM_TARGETS);
        addToMap.accept(SELECT_ROOM_BLOCKAGES, SelectConnectedObjs.ROOM_BLOCKAGES);
        addToMap.accept(SELECT_BLOCKAGE_ROOMS, SelectConnectedObjs.BLOCKAGE_ROOMS);
        addToMap.accept(SELECT_REFERENCING, SelectReferencing.UI_HOOK);
        addToMap.accept(SELECT_SUBITEMS, SelectSubitems.UI_HOOK);
        addToMap.accept(SELECT_NON_GROUP_DESCENDANTS, SelectNonGroupDescendants.UI_HOOK);
        addToMap.accept(SHOW_REFERENCING_OBJECTS, ShowReferencingObjects.UI_HOOK);
        addToMap.accept(SHOW_TAGGED_OBJECTS, ShowTaggedObjects.UI_HOOK);

        // drop-down edit actions
        addToMap.accept(CREATE_ELEVATOR, CreateElevator.UI_HOOK);
        addToMap.accept(SET_ONEWAY_DOORS, MakeDoorsOneway.UI_HOOK);
        addToMap.accept(SET_ACTIVE_FLOOR, SetActiveFloor.UI_HOOK);
        addToMap.accept(SET_Z, SetZAction.UI_HOOK);
        addToMap.accept(ALIGN_BLOCKAGE_NORMAL, AlignBlockageNormalAction.UI_HOOK);

        // view actions
        addToMap.accept(EDIT_SNAP_GRID, mv.getSnapGridOp());

        // degenerate action ops
        addToMap.accept(ORIENT_OCCS, OrientOnAction.UI_HOOK);
        addToMap.accept(PRIORITIZE_ON_DIST, PrioritizeOccTargetOnDist.UI_HOOK);
        addToMap.accept(RANDOMIZE_ORIENT, RandomizeOrientAction.UI_HOOK);
        addToMap.accept(MERGE_IMPORTED_GEOM, MergeImportedGeomAction.UI_HOOK);

        // range ops
        addToMap.accept(CONVERT_TO_BLOCKAGE, ConvertToBlockage.UI_HOOK);

        // 1-1 model ops
        addToMap.accept(ADD_OCCTARGETS_FROM_OCCS, AddOccTargetsFromOccs.UI_HOOK);
        addToMap.accept(ADD_OCCS_FROM_OCCTARGETS, AddOccsFromOccTargets.UI_HOOK);
        addToMap.accept(RANDOMIZE_OCC_POSITIONS, RandomizeOccPositions.UI_HOOK);
        addToMap.accept(REDUCE_POPULATION, ReducePopulation.UI_HOOK);

        // story geom ops
        addToMap.accept(SEPARATE_ROOMS, SeparateGeom.UI_HOOK);
        addToMap.accept(CLOSE_GAPS, CloseGapsAction.UI_HOOK);
        addToMap.accept(MERGE_ROOMS, MergeGeom.UI_HOOK);
        addToMap.accept(REMOVE_VERTS, CleanupRooms.UI_HOOK);

        // floors
        addToMap.accept(NEW_AGENT_SEEDS, NewSeeds.UI_HOOK);

        // behaviors
        addToMap.accept(NEW_BEHAVIOR, NewBehavior.MENU_HOOK);
        addToMap.accept(NEW_BEHAVIOR_CONTEXT, NewBehavior.CONTEXT_HOOK);

        // queues
        addToMap.accept(NEW_QUEUE, NewQueueObject.MENU_HOOK);
        addToMap.accept(NEW_QUEUE_CONTEXT, NewQueueObject.CONTEXT_HOOK);
        // attractor templates
        addToMap.accept(NEW_ATTRACTOR_TEMPLATE, NewAttractorTemplateObject.MENU_HOOK);
        addToMap.accept(NEW_ATTRACTOR_TEMPLATE_CONTEXT, NewAttractorTemplateObject.CONTEXT_HOOK);
        addToMap.accept(CONVERT_TO_ATTRACTOR_TEMPLATE_CONTEXT, ConvertToAttractorTemplate.CONTEXT_HOOK);

        addToMap.accept(NEW_FLOOR, NewFloor.UI_HOOK);
        addToMap.accept(NEW_GROUP, NewGroup.MENU_HOOK);
        addToMap.accept(NEW_GROUP_CONTEXT, NewGroup.CONTEXT_HOOK);
        addToMap.accept(NEW_PROFILE, NewObject.UI_HOOK_PROFILE);
        addToMap.accept(NEW_VEHICLE_SHAPE, NewObject.UI_HOOK_VEHICLE_SHAPE);
        addToMap.accept(NEW_ASSIST_TEAM, NewObject.UI_HOOK_ASSISTED_EVAC_TEAM);
        addToMap.accept(NEW_OCC_GROUP_TYPE, NewObject.UI_HOOK_OCCGROUP_TYPE);

        // editing ops
        addToMap.accept(EDIT_PREFERENCES, EditPreferences.UI_HOOK);
        addToMap.accept(EDIT_PROPS, EditProps.UI_HOOK);
        addToMap.accept(EDIT_SIM_PARAMS, EditSimParams.UI_HOOK);
        addToMap.accept(EDIT_OCC_PROFILES, EditObjects.UI_HOOK_PROFILE);
        addToMap.accept(EDIT_VEHICLE_SHAPES, EditObjects.UI_HOOK_VEHICLE_SHAPE);
        addToMap.accept(EDIT_ASSIST_TEAMS, EditObjects.UI_HOOK_ASSISTED_EVAC_TEAM);
        addToMap.accept(EDIT_OCC_GROUP_TYPES, EditObjects.UI_HOOK_OCC_GROUP_TYPES);
        addToMap.accept(EDIT_OCC_PROFILE_LIBS, EditObjects.UI_HOOK_LIBRARIES);
        addToMap.accept(EDIT_MATERIALS, ManageMaterials.UI_HOOK);
        addToMap.accept(EDIT_ANIMATIONS, EditObjects.UI_HOOK_ANIMATIONS);

        // BIM extractor
        addToMap.accept(BIM_EXTRACTION, GenerateModelFromBIM.UI_HOOK_GLOBAL);
        addToMap.accept(BIM_EXTRACTION_CONTEXT, GenerateModelFromBIM.UI_HOOK_CONTEXT);

        // background image
        addToMap.accept(ADD_BACKGROUND_QUAD, AddBackgroundQuad.UI_HOOK);
        addToMap.accept(ADD_BACKGROUND_IMAGE, AddBGImage.UI_HOOK);

        // modelview building tools
        addToMap.accept(ADD_QUEUE_SERVICE, mv.getQueueServiceHook());
        // The queue builder hooks are also taken from the model view instance, and all three are
        // CONTEXT shortcuts, so they appear in the Context tab.
        addToMap.accept(ADD_QUEUE_PATH, mv.getQueuePathHook());
        addToMap.accept(ADD_QUEUE_PATH_NODE, mv.getQueueNodeHook());
    }

    // --------------------------------------------------------------------------------------------------------------------

    /**
     * Inits the shortcutToToolbarProps map, which is used for the tools shown on the toolbar.
     */
    private void initShortcutToToolPropsMap(MerlinApp app)
    {
        // Walks every tool the model view's tool manager knows. For each recognised one it keeps
        // the ToolProps, so updateActions can rebind the toolbar button.
        ToolManager tm = app.getModelView().getTools();

        for (Tool t : tm.getTools()) {
            ToolManager.ToolProps tp = tm.getProps(t);
            // The action name is the match key. It must equal a ToolNames constant exactly, since
            // String.equals is case-sensitive.
            String toolName = tp.action.getName();

            Shortcut sc = null;

            // The checks are independent ifs rather than an else chain. If two ToolNames constants
            // held equal strings, the later check would win. A name that matches none leaves sc
            // null, and the tool is skipped.
            if (toolName.equals(ToolNames.MOVE)) {
                sc = MOVE_MANIP_TOOL;
            }
            if (toolName.equals(ToolNames.ROTATE)) {
                sc = ROTATE_MANIP_TOOL;
            }
            if (toolName.equals(ToolNames.MIRROR)) {
                sc = MIRROR_MANIP_TOOL;
            }
            if (toolName.equals(ToolNames.PERSPECTIVE_VIEW)) {
                sc = PERSPECTIVE_VIEW;
            }
            if (toolName.equals(ToolNames.TOP_VIEW)) {
                sc = TOP_VIEW;
            }
            if (toolName.equals(ToolNames.FRONT_VIEW)) {
                sc = FRONT_VIEW;
            }
            if (toolName.equals(ToolNames.LEFT_VIEW)) {
                sc = LEFT_VIEW;
            }
            if (toolName.equals(ToolNames.SELECT)) {
                sc = SELECT_TOOL;
            }
            if (toolName.equals(ToolNames.ORBIT)) {
                sc = ORBIT_TOOL;
            }
            if (toolName.equals(ToolNames.ROAM)) {
                sc = ROAM_TOOL;
            }
            if (toolName.equals(ToolNames.PAN)) {
                sc = PAN_TOOL;
            }
            if (toolName.equals(ToolNames.ZOOM)) {
                sc = ZOOM_TOOL;
            }
            if (toolName.equals(ToolNames.ZOOM_BOX)) {
                sc = ZOOM_BOX_TOOL;
            }

            // model item creation ops
            if (toolName.equals(ToolNames.NEW_POLY_ROOM)) {
                sc = POLY_ROOM_TOOL;
            }
            if (toolName.equals(ToolNames.ADD_BLOCKAGE)) {
                sc = ADD_BLOCKAGE_TOOL;
            }
            if (toolName.equals(ToolNames.NEW_RECT_ROOM)) {
                sc = RECT_ROOM_TOOL;
            }
            if (toolName.equals(ToolNames.ADD_THIN_WALL)) {
                sc = THIN_WALL_TOOL;
            }
            if (toolName.equals(ToolNames.ADD_THICK_WALL)) {
                sc = THICK_WALL_TOOL;
            }
            if (toolName.equals(ToolNames.NEW_TWO_CLICK_STAIR)) {
                sc = TWO_STAIR_TOOL;
            }
            if (toolName.equals(ToolNames.NEW_ONE_CLICK_STAIR)) {
                sc = ONE_STAIR_TOOL;
            }
            if (toolName.equals(ToolNames.NEW_TWO_CLICK_RAMP)) {
                sc = TWO_RAMP_TOOL;
            }
            if (toolName.equals(ToolNames.NEW_ONE_CLICK_RAMP)) {
                sc = ONE_RAMP_TOOL;
            }
            if (toolName.equals(ToolNames.DRAW_DOOR)) {
                sc = DRAW_DOOR_TOOL;
            }
            if (toolName.equals(ToolNames.DRAW_OCCUPANT)) {
                sc = DRAW_OCC_TOOL;
            }
            if (toolName.equals(ToolNames.DRAW_OCCUPANT_GROUP)) {
                sc = DRAW_OCC_GROUP_TOOL;
            }
            if (toolName.equals(ToolNames.DRAW_MEASURE_REGION)) {
                sc = MEASURE_REGION_TOOL;
            }
            if (toolName.equals(ToolNames.ADD_ATTRACTOR)) {
                sc = ATTRACTOR_TOOL;
            }
            if (toolName.equals(ToolNames.ADD_SINGLE_OCC_LOC)) {
                sc = SINGLE_OCC_TARGET_TOOL;
            }
            if (toolName.equals(ToolNames.DRAW_OCCUPANT_SOURCE)) {
                sc = OCC_SOURCE_TOOL;
            }
            if (toolName.equals(ToolNames.EXTRACT_ROOM)) {
                sc = ROOM_EXTRACTION_TOOL;
            }

            if (toolName.equals(ToolNames.MEASURE)) {
                sc = MEASUREMENT_TOOL;
            }

            // add the shortcut to the map
            if (sc != null) {
                // A later tool with the same name would overwrite this entry, leaving only the
                // last one bound. Example: a tool whose action name equals ToolNames.PAN stores
                // its props under PAN_TOOL, and updateActions later sends PAN_TOOL's keystroke to
                // that props' toolbar button.
                shortcutToToolbarProps.put(sc, tp);
            }
        }
    }

    // --------------------------------------------------------------------------------------------------------------------

    public static MerlinActionMap getInstance()
    {
        // Creates the single instance on first use. The constructor only records targets, so no
        // keystrokes are applied until updateActionMap or resetActionMap runs on this instance.
        if (INSTANCE == null) {
            INSTANCE = new MerlinActionMap();
        }
        return INSTANCE;
    }

    // --------------------------------------------------------------------------------------------------------------------

    public void resetActionMap()
    {
        // Passing an empty map makes every shortcut fall back to its defaultShortcut. For example,
        // SAVE gets ctrl S and SAVE_AS gets no binding.
        updateActionMap(Collections.emptyMap());
    }

    // --------------------------------------------------------------------------------------------------------------------

    public void updateActionMap(Map<String, KeyStroke> newKeyStrokeValues)
    {
        // set up new maps.
        // first set things to defaults

        Map<String, String> defaultsToAdd = new HashMap<>();
        // Collects defaults only for ids the caller does not supply, so a supplied value wins over
        // the default, even a null KeyStroke.
        for (Shortcut s : s_idToShortcutMap.values()) {
            if (!newKeyStrokeValues.containsKey(s.key)) {
                defaultsToAdd.put(s.key, s.defaultShortcut);
            }
        }

        // now override with new values
        shortcutToKeystrokeMap.clear();

        // The map is rebuilt from scratch after the clear, so no keystroke survives from an
        // earlier call. Every constant ends up with an entry, possibly null, either from its
        // default or from the caller.
        for (Map.Entry<String, String> kvPair : defaultsToAdd.entrySet()) {
            // An empty default string gives a null KeyStroke, which updateActions then passes on
            // to the hooks and buttons as the binding.
            KeyStroke ks = KeyStroke.getKeyStroke(kvPair.getValue());
            Shortcut s = s_idToShortcutMap.get(kvPair.getKey());
            shortcutToKeystrokeMap.put(s, ks);
        }

        // Caller values are applied last. Example: given {"save" -> ctrl shift S}, SAVE gets ctrl
        // shift S while NEW keeps ctrl N from its default. An id that names no constant resolves
        // to null here and is stored under a null key.
        for (Map.Entry<String, KeyStroke> kvPair : newKeyStrokeValues.entrySet()) {
            Shortcut s = s_idToShortcutMap.get(kvPair.getKey());
            shortcutToKeystrokeMap.put(s, kvPair.getValue());
        }

        // Pushes the merged map out to every hook, toolbar button, view entry and builder action.
        // Without this call the UI keeps its previous accelerators.
        updateActions();
    }

    // --------------------------------------------------------------------------------------------------------------------

    private void updateActions()
    {
        // update the Action objects with the new shortcuts
        for (Map.Entry<Shortcut, Collection<UIHook>> scToActionKV : shortcutToUIHookMap.entrySet()) {
            // Every hook under a shortcut receives the same keystroke, including null when the
            // shortcut has no binding.
            for (UIHook hook : scToActionKV.getValue()) {
                KeyStroke ks = shortcutToKeystrokeMap.get(scToActionKV.getKey());
                hook.setKeyStroke(ks);
            }
        }

        // update the toolbar tool actions with the new shortcuts
        for (Map.Entry<Shortcut, ToolManager.ToolProps> scToToolKV : shortcutToToolbarProps.entrySet()) {
            // The keystroke is read from the merged map by shortcut, so a tool whose shortcut has
            // no entry or a null entry passes null on.
            KeyStroke ks = shortcutToKeystrokeMap.get(scToToolKV.getKey());
            ToolManager.ToolProps tp = scToToolKV.getValue();
            // Rebinds the recognised toolbar tool through guiUtil, using the button and the tool
            // stored in its props.
            guiUtil.keyboardShortcutUpdate(tp.toolbarBtn, ks, tp.action.getTool());
        }

        // The four view-direction shortcuts are rebound on the shared views toolbar by action
        // name, using the viewToolbar captured during construction.
        BiConsumer<Shortcut, String> imUpdater = (sc, name) -> {
            KeyStroke ks1 = shortcutToKeystrokeMap.get(sc);
            guiUtil.keyboardShortcutUpdate(viewToolbar, ks1, name);
        };

        imUpdater.accept(PERSPECTIVE_VIEW, ToolNames.PERSPECTIVE_VIEW);
        imUpdater.accept(TOP_VIEW, ToolNames.TOP_VIEW);
        imUpdater.accept(FRONT_VIEW, ToolNames.FRONT_VIEW);
        imUpdater.accept(LEFT_VIEW, ToolNames.LEFT_VIEW);

        // update the builder actions with the new shortcuts
        for (Map.Entry<Shortcut, Tool> scToMVBuilderKV : shortcutToToolBuilderAction.entrySet()) {
            // Builder tools registered here are updated through the model view's current tool
            // manager, looked up on each call rather than cached.
            KeyStroke ks = shortcutToKeystrokeMap.get(scToMVBuilderKV.getKey());
            Tool t = scToMVBuilderKV.getValue();
            // The keystroke is added as an accelerator on the tool action rather than set as a
            // hook keystroke, which is how these builder actions take their binding.
            modelView.getTools().getToolAction(t).addAccelerator(ks);
        }
    }

    // --------------------------------------------------------------------------------------------------------------------

    public KeyStroke getKeyStrokeForActionKey(String key)
    {
        // Returns the current binding, or null when the shortcut has none. Before the first
        // updateActionMap call the map is empty, so every lookup returns null.
        Shortcut sc = s_idToShortcutMap.get(key);
        return shortcutToKeystrokeMap.get(sc);
    }

    // --------------------------------------------------------------------------------------------------------------------

    public KeyStroke getDefaultKeyStrokeForActionKey(String key)
    {
        // Parses the default string on each call instead of reading the current map, so user
        // changes do not affect it. The key must name a constant, because a null Shortcut fails on
        // the field read.
        Shortcut sc = s_idToShortcutMap.get(key);
        return KeyStroke.getKeyStroke(sc.defaultShortcut);
    }

    // --------------------------------------------------------------------------------------------------------------------

    // get the human-visible name of the action corresponding to the shortcut
    private String getActionNameForShortcut(Shortcut sc)
    {
        // precedence: 1st tries the name cache, then the regular menu actions, then tool actions
        // (default naming), then view actions, and then builder tool actions

        if (shortcutToNameOverride.containsKey(sc)) {
            // Cached names, which initShortcutToMerlinOpsMap sets only for the undo and redo
            // family, take precedence over the hook's live NAME.
            return shortcutToNameOverride.get(sc);
        } else if (shortcutToUIHookMap.containsKey(sc)) {
            // Collecting into a set merges hooks that share one name, so several hooks per
            // shortcut are fine as long as their names match. The assert below checks that, but
            // only when assertions are enabled.
            Set<String> actionNames = shortcutToUIHookMap.get(sc).stream().map(c -> (String) c.getValue(Action.NAME)).collect(Collectors.toSet());
            // if this assert fires, multiple commands are associated with the same shortcut
            assert (actionNames.size() == 1);
            // With assertions off and differing names, whichever name the set iterates first is
            // returned. The empty case yields an empty string.
            return actionNames.isEmpty() ? "" : actionNames.iterator().next();
        } else if (shortcutToToolbarProps.containsKey(sc)) {
            // if it's a tool, get the default name from the tool
            return shortcutToToolbarProps.get(sc).action.getName();
        } else if (s_viewActionNameMap.containsKey(sc)) {
            // if we get here, it's a view action, and the name is just retrieved from the static map
            return s_viewActionNameMap.get(sc);
        } else if (shortcutToToolBuilderAction.containsKey(sc)) {
            // if we get here, it's a tool op, so we get its name from the model view's tool action
            Tool t = shortcutToToolBuilderAction.get(sc);
            // Builder tools are named from their tool action in the model view's tool manager.
            return (String) modelView.getTools().getToolAction(t).getValue(Action.NAME);
        } else {
            // A shortcut that is in none of the maps falls through to here. For an unknown id sc
            // is null, so with assertions enabled, building the message fails on sc.key. With
            // assertions off the method returns an empty string.
            assert false : sc.key + " isn't in the map!";
            return "";
        }
    }

    // --------------------------------------------------------------------------------------------------------------------

    private String getActionNameForActionKey(String key)
    {
        // Resolves the string id used by the dialog to its constant before looking up the name.
        Shortcut sc = s_idToShortcutMap.get(key);
        return getActionNameForShortcut(sc);
    }

    // --------------------------------------------------------------------------------------------------------------------

    private String getTooltipForActionKey(String key)
    {
        // An id that names no constant yields a null sc. Both lookups below then miss, and the
        // method returns null.
        Shortcut sc = s_idToShortcutMap.get(key);

        // just take the first one
        Object o = null;
        // Toolbar props win over hooks, so a shortcut present in both gets the tool action's
        // description.
        if (shortcutToToolbarProps.get(sc) != null) {
            o = shortcutToToolbarProps.get(sc).action;
        } else if (shortcutToUIHookMap.get(sc) != null) {
            // Only the first registered hook is used. The lists hold hooks in the order
            // initShortcutToMerlinOpsMap added them.
            o = shortcutToUIHookMap.get(sc).iterator().next();
        }

        if (o != null) {
            // The long description is preferred. An absent or empty one falls back to the short
            // description, which may itself be null.
            String longDesc = (String) ((Action) o).getValue(Action.LONG_DESCRIPTION);
            if (longDesc != null && !longDesc.isEmpty()) {
                return longDesc;
            } else {
                return (String) ((Action) o).getValue(Action.SHORT_DESCRIPTION);
            }
        } else {
            return null;
        }
    }

    // --------------------------------------------------------------------------------------------------------------------

    // --------------------------------------------------------------------------------------------------------------------

    public static class MerlinKeyboardAcceleratorIOHelper implements KeyboardAcceleratorIO.IKeyboardAcceleratorHelper
    {
        /**
         * Kept only to build the default bindings-file path. The other methods go through the
         * shared instance.
         */
        private final MerlinApp d_merApp;

        public MerlinKeyboardAcceleratorIOHelper(MerlinApp app)
        {
            d_merApp = app;
        }

        @Override
        public String getDefaultFileLocation()
        {
            // The file name is appended directly to whatever getAppDataDir() returns. No separator
            // is inserted here.
            return d_merApp.getAppDataDir() + "keybindings.json";
        }

        @Override
        public void updateActionMap(Map<String, KeyStroke> newKeyStrokeValues)
        {
            // Bindings read from a file are merged over the defaults exactly like dialog edits, so
            // ids absent from the file revert to their defaults.
            MerlinActionMap.getInstance().updateActionMap(newKeyStrokeValues);
        }

        @Override
        public Collection<String> getSortedActionList()
        {
            // Lists every constant's key, sorted by the key string itself and independent of
            // categories and display names. For example, "about" comes before
            // "addBackgroundImage".
            return Arrays.stream(Shortcut.values()).map(sc -> sc.key).sorted().collect(Collectors.toList());
        }

        @Override
        public KeyStroke getKeyStrokeForActionKey(String key)
        {
            // Reads the live merged map, so before any updateActionMap call this returns null for
            // every key.
            return MerlinActionMap.getInstance().getKeyStrokeForActionKey(key);
        }
    }

    // --------------------------------------------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------------------------------

    /**
     * Handles all Merlin-specific UI for showing and editing merlin keyboard accelerators.
     */
    public static class MerlinCustomUIHelper implements CustomKeyAcceleratorDlg.ICustomKeyUIHelper
    {
        // --------------------------------------------------------------------------------------------------------------------

        @Override
        public KeyStroke getKeyStrokeForID(String id)
        {
            // Dialog lookups delegate to the shared instance using the same string ids the enum
            // defines.
            return getInstance().getKeyStrokeForActionKey(id);
        }

        // --------------------------------------------------------------------------------------------------------------------


        @Override
        public KeyStroke getDefaultKeyStrokeForID(String id)
        {
            // The default comes from the enum string, not from the current map, so the dialog can
            // show it next to a user override.
            return getInstance().getDefaultKeyStrokeForActionKey(id);
        }

        // --------------------------------------------------------------------------------------------------------------------


        @Override
        public String getActionNameForID(String id)
        {
            // Uses the precedence in getActionNameForShortcut: cached name, hook name, toolbar
            // tool name, view name, then builder tool name.
            return getInstance().getActionNameForActionKey(id);
        }

        // --------------------------------------------------------------------------------------------------------------------


        @Override
        public String getTooltipForID(String id)
        {
            return getInstance().getTooltipForActionKey(id);
        }

        // --------------------------------------------------------------------------------------------------------------------


        @Override
        public void saveToActionMap(Map<String, KeyStroke> keystrokes)
        {
            // Saving from the dialog replaces all bindings. Ids missing from the map revert to
            // their defaults, and updateActions reapplies everything.
            getInstance().updateActionMap(keystrokes);
        }

        // --------------------------------------------------------------------------------------------------------------------

        @Override
        public Collection<Pair<String, Collection<String>>> getTabStrings()
        {
            // tab strings consist of Action IDs
            Collection<Pair<String, Collection<String>>> tabList = new ArrayList<>();
            // Builds one tab per category, in ShortcutType declaration order: File, Edit, Model,
            // View, Simulation, Results, Help, Selection, Context, Tool.
            for (ShortcutType type : ShortcutType.values()) {
                String labelForType = getLabelForShortcutType(type);
                List<String> actionKeys;

                // These three categories are sorted by display name. The rest keep enum
                // declaration order, as built by the static block.
                if (type.equals(ShortcutType.TOOL) || type.equals(ShortcutType.SELECTION) || type.equals(ShortcutType.CONTEXT)) {
                    // sort these lists alphabetically since they're less structured otherwise
                    actionKeys = getSortedActionKeys(type);
                } else {
                    // ordered the same as the menu
                    actionKeys = getActionKeysForShortcutType(type);
                }
                // Each tab pairs its label with the list of string ids the dialog shows in that
                // tab.
                tabList.add(new Pair<>(labelForType, actionKeys));
            }
            return tabList;
        }

        // --------------------------------------------------------------------------------------------------------------------

        private List<String> getSortedActionKeys(ShortcutType type)
        {
            // Builds id-to-name pairs, sorts them by name and returns only the ids. Example: if
            // "selectOccupants" were named Select Occupants and "selectByColor" Select By Color,
            // the result would list selectByColor first.
            Collection<Shortcut> scs = getShortcutsForShortcutType(type);
            Map<String, String> idToNameMap = new HashMap<>();
            for (Shortcut sc : scs) {
                // Names come through getActionNameForID, so the sort uses the same text the dialog
                // displays. Ids with equal names keep their HashMap iteration order relative to
                // each other, because List.sort is stable.
                idToNameMap.put(sc.key, getActionNameForID(sc.key));
            }
            // map->list of key-value pairs
            List<Map.Entry<String, String>> asList = new ArrayList<>(idToNameMap.entrySet());
            // sort (alphabetically) by value
            asList.sort(Map.Entry.comparingByValue());
            // discard the names, keep just the ID strings
            List<String> sortedVals = new ArrayList<>();
            for (Map.Entry<String, String> kvPair : asList) {
                sortedVals.add(kvPair.getKey());
            }
            return sortedVals;
        }
    }

    // --------------------------------------------------------------------------------------------------------------------

    private static String getLabelForShortcutType(ShortcutType type)
    {
        // Maps a category to its tab label through intl. The default arm covers no current
        // constant, because every ShortcutType has its own case.
        return switch (type) {
            case FILE -> intl("File");
            case EDIT -> intl("Edit");
            case MODEL -> intl("Model");
            case VIEW -> intl("View");
            case SIMULATION -> intl("Simulation");
            case RESULTS -> intl("Results");
            case HELP -> intl("Help");
            case SELECTION -> intl("Selection");
            case CONTEXT -> intl("Context");
            case TOOL -> intl("Tool");
            default -> intl("General");
        };
    }

    // --------------------------------------------------------------------------------------------------------------------

    private static List<String> getActionKeysForShortcutType(ShortcutType type)
    {
        // Keeps the category list's declaration order, which getTabStrings uses for tabs that are
        // not sorted by name.
        Collection<Shortcut> scs = getShortcutsForShortcutType(type);
        List<String> actionKeys = new ArrayList<>();
        for (Shortcut sc : scs) {
            actionKeys.add(sc.key);
        }
        return actionKeys;
    }

    // --------------------------------------------------------------------------------------------------------------------

    private static Collection<Shortcut> getShortcutsForShortcutType(ShortcutType stype)
    {
        // Returns an unmodifiable view over the shared static list, so callers can read the
        // category lists but cannot alter them.
        switch (stype) {
            case FILE:
                return Collections.unmodifiableList(s_fileSCs);
            case EDIT:
                return Collections.unmodifiableList(s_editSCs);
            case MODEL:
                return Collections.unmodifiableList(s_modelSCs);
            case VIEW:
                return Collections.unmodifiableList(s_viewSCs);
            case SIMULATION:
                return Collections.unmodifiableList(s_simSCs);
            case RESULTS:
                return Collections.unmodifiableList(s_resultsSCs);
            case HELP:
                return Collections.unmodifiableList(s_helpSCs);
            case SELECTION:
                return Collections.unmodifiableList(s_selectionSCs);
            case CONTEXT:
                return Collections.unmodifiableList(s_contextSCs);
            case TOOL:
                return Collections.unmodifiableList(s_toolSCs);
            // No current category reaches this arm. With assertions enabled it fails; otherwise
            // the empty list below is returned.
            default:
                assert false;
        }
        return Collections.emptyList();
    }

    // --------------------------------------------------------------------------------------------------------------------
}
