/*
 * Builds and runs the model editor's viewport: a render component with four predefined cameras,
 * two display managers that turn model data into scenes, a ToolManager holding the navigation,
 * creation, transform, behavior and queue tools, and the toolbars and View menu that drive them.
 * The constructor wires things in a fixed order: render options and display managers first, then
 * every tool with its ToolPropsInfo metadata, then cameras and the snap grid, then toolbars, panel
 * and menu, and last the starting camera and tool. A tool-change listener deactivates the old
 * tool's metadata and activates the new one's, which swaps the property editor and builder
 * display. Model events arrive through update(Events), which refreshes display state, enables
 * transform tools, may cancel the current tool, and resets cameras after a load or import.
 * setMainCamera switches between separate 2D and 3D DrawMode records, and each record keeps its
 * own render options and last tool.
 */
package merlin.mv;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinBoolAction;
import merlin.actions.AMerlinOp;
import merlin.actions.MerlinOp;
import merlin.actions.MerlinOpImpl;
import merlin.actions.SelectionObserver;
import merlin.actions.TransformAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.UnitsAction;
import merlin.actions.importgeom.Import;
import merlin.builders.ABehaviorActionBuilder;
import merlin.builders.AQueueElementBuilder;
import merlin.builders.AbandonOccTargetActionBuilder;
import merlin.builders.AgentDropper;
import merlin.builders.AgentRegionDropper;
import merlin.builders.AssistedEvacActionBuilder;
import merlin.builders.AttractorBuilder;
import merlin.builders.ChangeBehaviorActionBuilder;
import merlin.builders.ChangeProfileActionBuilder;
import merlin.builders.ChangeProfilePropActionBuilder;
import merlin.builders.ChangeTagsActionBuilder;
import merlin.builders.CorridorBuilder;
import merlin.builders.CreateAttractorActionBuilder;
import merlin.builders.DestroyAttractorActionBuilder;
import merlin.builders.DoorBuilder;
import merlin.builders.FloorExtractor3D;
import merlin.builders.GotoActionBuilder;
import merlin.builders.GotoCurrentAttractorActionBuilder;
import merlin.builders.GotoOccActionBuilder;
import merlin.builders.LookAtActionBuilder;
import merlin.builders.MeasurementRegionBuilder;
import merlin.builders.OccSourceBuilder;
import merlin.builders.OccTargetBuilder;
import merlin.builders.PlanarGeomBuilder;
import merlin.builders.PolyBuilder;
import merlin.builders.RampBuilder;
import merlin.builders.RectBuilder;
import merlin.builders.RevertProfilePropActionBuilder;
import merlin.builders.RoomGeomBuilder;
import merlin.builders.SimpleActionBuilder;
import merlin.builders.StairBuilder;
import merlin.builders.ToolNames;
import merlin.builders.WaitActionBuilder;
import merlin.builders.WaitUntilActionBuilder;
import merlin.builders.WallSubBuilder;
import merlin.builders.WorkingPlane;
import merlin.builders.queues.QueuePathBuilder;
import merlin.builders.queues.QueuePathNodeBuilder;
import merlin.builders.queues.QueueServiceBuilder;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.MerlinData.ReadLock;
import merlin.data.MerlinData.WriteLock;
import merlin.data.OccSourceObj;
import merlin.data.ViewProps;
import merlin.data.camera.ICameraObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.geom.IMerlinDispProps.BlockageOptions;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditor;
import merlin.gui.MerlinValueFields;
import merlin.gui.PropPanel;
import merlin.manip.ATransformManip;
import merlin.manip.MirrorManip;
import merlin.manip.RotateManip;
import merlin.manip.TranslateManip;
import merlin.mv.Snappers.GridSnapper;
import merlin.mv.animate.session.MVAnimSession;
import merlin.mv.displays.AgentDispMgr;
import merlin.mv.displays.AgentDropperDisplay;
import merlin.mv.displays.AgentRenderer;
import merlin.mv.displays.AttractorBuilderDisplay;
import merlin.mv.displays.CreateAttractorBuilderDisplay;
import merlin.mv.displays.DoorBuilderDisplay;
import merlin.mv.displays.GlobalDisplayMgr;
import merlin.mv.displays.GotoBuilderDisplay;
import merlin.mv.displays.IMerlinDispMgr;
import merlin.mv.displays.IMerlinDisplay;
import merlin.mv.displays.IPropsDisplay;
import merlin.mv.displays.MerlinDispProps;
import merlin.mv.displays.NavMeshTriDispMgr;
import merlin.mv.displays.OccTargetBuilderDisplay;
import merlin.mv.displays.PlanarGeomBuilderDisplay;
import merlin.mv.displays.QueuePathBuilderDisplay;
import merlin.mv.displays.QueueServiceBuilderDisplay;
import merlin.mv.gui.FloorExtractor3DPanel;
import merlin.mv.gui.MirrorPanel;
import merlin.mv.gui.NewAgentPanel;
import merlin.mv.gui.NewAgentRegionPanel;
import merlin.mv.gui.NewAttractorPanel;
import merlin.mv.gui.NewDoorPanel;
import merlin.mv.gui.NewOccSourcePanel;
import merlin.mv.gui.NewOccTargetPanel;
import merlin.mv.gui.NewPolyPanel;
import merlin.mv.gui.NewRampPanel;
import merlin.mv.gui.NewRectPanel;
import merlin.mv.gui.NewStairPanel;
import merlin.mv.gui.NewWallPanel;
import merlin.mv.gui.RotatePanel;
import merlin.mv.gui.SelectionEditorPanel;
import merlin.mv.gui.TranslatePanel;
import merlin.mv.gui.behaviors.NewAbandonOccTargetsPnl;
import merlin.mv.gui.behaviors.NewAssistOccupantsPnl;
import merlin.mv.gui.behaviors.NewChangeBehaviorPnl;
import merlin.mv.gui.behaviors.NewChangeProfilePnl;
import merlin.mv.gui.behaviors.NewChangeProfilePropPnl;
import merlin.mv.gui.behaviors.NewChangeTagsPnl;
import merlin.mv.gui.behaviors.NewCreateAttractorPnl;
import merlin.mv.gui.behaviors.NewDestroyAttractorPnl;
import merlin.mv.gui.behaviors.NewEmptyPnl;
import merlin.mv.gui.behaviors.NewGotoCurrentAttractorPnl;
import merlin.mv.gui.behaviors.NewGotoElevatorsPnl;
import merlin.mv.gui.behaviors.NewGotoExitsPnl;
import merlin.mv.gui.behaviors.NewGotoOccPanel;
import merlin.mv.gui.behaviors.NewGotoOccTargetPnl;
import merlin.mv.gui.behaviors.NewGotoQueuePnl;
import merlin.mv.gui.behaviors.NewGotoRoomsPnl;
import merlin.mv.gui.behaviors.NewGotoWaypointPnl;
import merlin.mv.gui.behaviors.NewLookAtPnl;
import merlin.mv.gui.behaviors.NewRevertProfilePropPnl;
import merlin.mv.gui.behaviors.NewWaitActionPnl;
import merlin.mv.gui.behaviors.NewWaitForAssistancePnl;
import merlin.mv.gui.behaviors.NewWaitUntilPnl;
import merlin.mv.gui.queues.NewQueuePathNodePnl;
import merlin.mv.gui.queues.NewQueuePathPnl;
import merlin.mv.gui.queues.NewQueueServicePnl;
import merlin.mv.manip.ManipHook;
import merlin.mv.tools.DeveloperTool;
import merlin.mv.tools.FloorExtractionTool;
import merlin.mv.tools.IPointPickListener;
import merlin.mv.tools.MeasureTool;
import merlin.mv.tools.Merlin3DSelector;
import merlin.mv.tools.MerlinPickRoot;
import merlin.mv.tools.MerlinTool;
import merlin.mv.tools.MirrorTool;
import merlin.mv.tools.NewAgentRegionTool;
import merlin.mv.tools.NewAgentTool;
import merlin.mv.tools.NewAttractorTool;
import merlin.mv.tools.NewBlockageTool;
import merlin.mv.tools.NewDoorTool;
import merlin.mv.tools.NewPolyTool;
import merlin.mv.tools.NewRampTool1Pt;
import merlin.mv.tools.NewRampTool2Pt;
import merlin.mv.tools.NewRectTool;
import merlin.mv.tools.NewSingleOccTargetTool;
import merlin.mv.tools.NewStairTool1Pt;
import merlin.mv.tools.NewStairTool2Pt;
import merlin.mv.tools.NewWallSubTool;
import merlin.mv.tools.OccSourceTool;
import merlin.mv.tools.PointPicker;
import merlin.mv.tools.RotateTool;
import merlin.mv.tools.ThinWallTool;
import merlin.mv.tools.TranslateTool;
import merlin.mv.tools.behaviors.BehaviorActionTool;
import merlin.mv.tools.behaviors.CreateAttractorTool;
import merlin.mv.tools.behaviors.GotoElevatorsTool;
import merlin.mv.tools.behaviors.GotoExitsTool;
import merlin.mv.tools.behaviors.GotoOccTargetsTool;
import merlin.mv.tools.behaviors.GotoQueuesTool;
import merlin.mv.tools.behaviors.GotoRoomsTool;
import merlin.mv.tools.behaviors.GotoWaypointTool;
import merlin.mv.tools.queues.QueueElementTool;
import merlin.mv.tools.queues.QueuePathNodeTool;
import merlin.mv.tools.queues.QueuePathTool;
import merlin.mv.tools.queues.QueueServiceTool;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import merlin.util.OccSourceProps;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.animate.IAnimator;
import thunderheadeng.animate.TimeAnimator;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.gui.AbstractComponentListener;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.ThemeChooserMenu;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.animate.IAnimView;
import thunderheadeng.gui.animate.StatusView;
import thunderheadeng.gui.animate.TimeView;
import thunderheadeng.gui.colorscheme.ColorChangedEvent;
import thunderheadeng.gui.colorscheme.ColorChangedListener;
import thunderheadeng.gui.colorscheme.ColorMgrMenu;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiInputDlg;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMenu;
import thunderheadeng.gui.guiResponder;
import thunderheadeng.gui.guiStatusBar;
import thunderheadeng.gui.guiStatusMessage;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.tool.IDeviceManager;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.gui.tool.ToolManager.ToolAction;
import thunderheadeng.gui.tool.ToolManager.ToolProps;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.scene3d.gui.RenderPrefs;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.scene3d.nativebuffered.AxesScene;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.GradientBG;
import thunderheadeng.scene3d.nativebuffered.GridSnapperDisp;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.OriginDisp;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.OverlayLayout;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.scene3d.nativebuffered.RenderFile;
import thunderheadeng.scene3d.nativebuffered.RenderPanel;
import thunderheadeng.scene3d.nativebuffered.SceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.SceneRenderer;
import thunderheadeng.scene3d.nativebuffered.SurfaceProps;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.navtools.CompositeFunc;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.DragFunc;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.ManipFunc;
import thunderheadeng.scene3d.navtools.MultiFunc;
import thunderheadeng.scene3d.navtools.NavtoolUtil;
import thunderheadeng.scene3d.navtools.OrbitFunc;
import thunderheadeng.scene3d.navtools.RoamFunc;
import thunderheadeng.scene3d.navtools.SelectionFunc;
import thunderheadeng.scene3d.navtools.ZoomBoxFunc;
import thunderheadeng.scene3d.navtools.ZoomFunc;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.BitOptions;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

/**
 * Acts as the color listener for d_colors, as the observer of d_data's events through
 * update(Events), and as the controller that tools query through the overridden getters for the
 * render component, colors, snapper, animation session and tool scenes.
 */
public class ModelView implements ColorChangedListener, IEventObserver, IToolController {
	
	/**
	 * update() tests MerlinData events for this change and then resets all four cameras, unless
	 * the same batch also holds a load or import, in which case the full reset() runs.
	 */
	public static final Object EVT_RESET_CAMERAS = "ModelView.EVT_RESET_CAMERAS";
	public static final Object EVT_ANIMATION = "ModelView.EVT_ANIMATION";
	
	private final MerlinData d_data;
	private final JComponent d_panel;
	private final JMenu d_menu;
	
	
	/**
	 * Axis gizmo. updateLayout adds it only to the on-screen layout, so it never shows in
	 * screenshots made through d_renderFile.
	 */
	private final AxesScene d_axes = new AxesScene();
	/**
	 * Gradient backdrop, added as the first layer of both layouts. updateColors sets its two
	 * colors from the color scheme.
	 */
	private final GradientBG d_background = new GradientBG(1,0,.15f);
	/**
	 * Holds the current CursorTool so its guides and pointer draw over the scene.
	 * updateCurrentTool clears it and adds only the newly active cursor tool. Like the axes, it is
	 * left out of the screenshot layout.
	 */
	private final SceneRenderer d_toolLayer = new SceneRenderer();
	
	/**
	 * On-screen render surface. Tools, the resize listener and the camera-reset code read its
	 * width and height.
	 */
	private final RenderComponent d_renderComp;
	/**
	 * Wraps the same render component for screenshots, with its own layout manager set in
	 * updateLayout.
	 */
	private final RenderFile d_renderFile;
	/**
	 * Binds the render component to the main scene. Its current camera decides 2D or 3D handling
	 * in updateLayout, updateGridSnapperDisplay and elsewhere.
	 */
	private final View d_mainView;
	private final OriginDisp d_origin = new OriginDisp();
	private final MerlinColors d_colors;
	/**
	 * Holds the room and occupant-target color modes and the stair, door and obstacle draw
	 * options. update() forwards every event batch to it.
	 */
	private MerlinDispProps d_dispProps;
	
	// view mode menu items
	private final BooleanAction d_realisticAction;
	/**
	 * These actions and the wireframe and solid actions fill d_appearanceBox. updateDrawProps
	 * picks the entry that matches the current draw options.
	 */
	private final BooleanAction d_realisticOutlinesAction;
	private final BooleanAction d_solidOutlinesAction;
	
	private final BooleanAction d_showGuidesAction;
	private final BooleanAction d_showPointerAction;
	private final BooleanAction d_wireframeAction;
	private final BooleanAction d_solidAction;
	/**
	 * Kept apart from d_filterActions so the toolbar and the menu can place it on its own. reset()
	 * still resyncs it together with the list.
	 */
	private final FilterAction<IEgressComp> d_showNavGeomVisAction;
	private final BooleanAction d_showNavMeshTrisAction;
	/**
	 * Each entry shows or hides one object type by registering or removing its predicate in the
	 * data's display filter.
	 */
	private final List<FilterAction<?>> d_filterActions;
	/**
	 * Built from ColorRoomsBy.values(), so an entry's index equals its enum ordinal. updateColorBy
	 * depends on that.
	 */
	private final List<ColorRoomsByAction> d_colorRoomsByActions;
	/**
	 * Built from ColorOccTargetsBy.values() and indexed by ordinal in the same way.
	 */
	private final List<ColorOccTargetsByAction> d_colorOccTargetsByActions;
	/**
	 * One entry per ColorAgentsBy value. Each passes its prefId to both agent renderers when
	 * selected.
	 */
	private final List<BooleanAction> d_colorAgentsByActions;
	
	/**
	 * Choices for how occupants are drawn. Each action sets the same type code on both agent
	 * renderers.
	 */
	private final BooleanAction d_etMD5GenericAction;
	private final BooleanAction d_etMD5CasualAction;
	private final BooleanAction d_etMD5SimpleDisksAction;
	private final BooleanAction d_etMD5SimpleSpheresAction;
	private final BooleanAction d_etMD5SimpleCylAction;
	
	/**
	 * Read with d_showOriginAction by updateGridSnapperDisplay, which has an effect only in
	 * orthographic views.
	 */
	private final BooleanAction d_showSnapGridAction;
	private final BooleanAction d_showOriginAction;
	private final BooleanAction d_showStairDirArrowAction;
	private final BooleanAction d_showOnewayAction;
	private final BooleanAction d_showBlockageCadSearchAction;
	
	// queue UI hooks
	private final UIHook d_queueServiceUIHook;
	/**
	 * Public getters expose these hooks. The actions inside them follow the selection to decide
	 * whether they are enabled.
	 */
	private final UIHook d_queuePathUIHook;
	private final UIHook d_queueNodeUIHook;
	
	// toolbars
	private final JToolBar d_viewOptionsToolbar;
	private final JToolBar d_viewToolbar;
	/**
	 * Emptied and rebuilt by updateNavToolbar after each camera change, because the 2D and 3D
	 * views offer different navigation tools.
	 */
	private final JToolBar d_navToolbar;
	private final JToolBar d_creationToolbar;
	private final JToolBar d_editToolbar;
	private final JToolBar d_utilityToolbar;
	
	// misc UI items
	private final guiStatusMessage d_statusMessage;

	/**
	 * Besides the status message, startAnimation adds four panes to it and stopAnimation removes
	 * them again.
	 */
	private final guiStatusBar d_statusBar;
	
	/**
	 * Choosing an entry runs that action, which rewrites the current draw mode's wireframe,
	 * outline and material flags.
	 */
	private final guiComboBox<Action> d_appearanceBox;
	/**
	 * One selection function shared by both selection tools, the roam tool and the composite 3D
	 * tool, so all of them select through d_snapper.
	 */
	private final SelectionFunc d_selFunc;
	private final ToolManager d_tools;

	/**
	 * 3D and 2D selection tools are registered under the same name. setMainCamera activates one of
	 * them through the draw mode it picks.
	 */
	private final CursorTool d_selectionTool3D;
	private final CursorTool d_selectionTool2D;
	private final CursorTool d_pointPickerTool;
	private final CursorTool d_compositeViewTool3d;
	private final CursorTool d_orbitTool;
	private final CursorTool d_modGameRoamTool;
	private final CursorTool d_dragTool;
	private final CursorTool d_zoomTool;
	private final CursorTool d_zoomBoxTool;
	
	private final FloorExtractionTool d_floorExtractTool;
	private final MeasureTool d_measureTool;

	private final DeveloperTool d_developerTool;

	private final NewRectTool<?> d_measurementRegionTool;

	private final OccSourceTool d_occSourceTool;
	
	private final ManipHook d_manipListener;
	
	private final GeomPicker d_manipSnapper;
	
	private final GeomPicker d_snapper;
	private final PropPanel d_toolPropsPanel;
	private final NewPolyTool d_openSpacePolyTool;
	private final NewRectTool<?> d_openSpaceRectTool;
	private final NewWallSubTool d_wallTool;
	private final ThinWallTool d_thinWallTool;
	private final NewStairTool2Pt d_stairTool2Pt;
	private final NewStairTool1Pt d_stairTool1Pt;
	private final NewRampTool2Pt d_rampTool2Pt;
	private final NewRampTool1Pt d_rampTool1Pt;
	private final NewAgentTool d_newAgentTool;
	private final NewAgentRegionTool d_newAgentRegionTool;
	private final NewDoorTool d_newDoorTool;
	private final NewBlockageTool d_newBlockageTool;
	private final NewAttractorTool d_newAttractorTool;
	private final NewSingleOccTargetTool d_newSingleOccTargetTool;
	private final TranslateTool d_translateTool;
	private final RotateTool d_rotateTool;
	private final MirrorTool d_mirrorTool;
	private final GridSnapper d_gridSnapper;
	private final GridSnapperDisp d_gridSnapperDisp;
	
	/**
	 * Indexed by the CAM_* constants. initPredefCameras fills it, and findChangeViewAction and
	 * getResetDirs compare cameras by identity against it.
	 */
	private final Camera[] d_cameras = new Camera[4];
	public static final int CAM_TOP = 0;
	public static final int CAM_FRONT = 1;
	public static final int CAM_LEFT = 2;
	public static final int CAM_PERSP = 3;
	/**
	 * Runs parallel to d_cameras. Each pair is (up, view direction), and resetCameras passes v2 as
	 * the view and v1 as the up vector.
	 */
	private final Pair<Vector3d,Vector3d>[] d_camResetDirs = new Pair[4];
	/**
	 * Always refers to d_drawMode2d or d_drawMode3d. Appearance actions write to whichever is
	 * current.
	 */
	private DrawMode d_drawMode;
	private final DrawMode d_drawMode3d;
	private final DrawMode d_drawMode2d;
	private final GlobalDisplayMgr d_dispMgr;
	private final GlobalDisplayMgr d_xformDispMgr;
	private final NavMeshTriDispMgr d_navMeshTris;
	private final SelectionEditorPanel d_selectionEditorPanel;
	
	/**
	 * Present only while an animation runs. startAnimation fills it and stopAnimation empties it.
	 */
	private Optional<TimeAnimInfo> d_animInfo = Optional.empty();
	private final MVAnimSession d_animSession = new MVAnimSession();
	
	private JPanel d_middlePanel;
	
	/**
	 * Per-view-type state: the render options, and the tool last used in that view type so it
	 * comes back when the camera type changes.
	 */
	private static class DrawMode {
		public Tool currentTool;
		public SceneRenderOptions props = new SceneRenderOptions();
	}

	public ModelView(MerlinData data, MerlinColors colors) {
		final MerlinApp app = MerlinApp.getApp();
		
		d_data = data;
		d_colors = colors;

		// Old preference keys are migrated before anything reads render preferences, such as the
		// default surface props below.
		upgradePrefs();
		d_dispMgr = new GlobalDisplayMgr(data, this);
		
		// Second manager, given to the translate, rotate and mirror manipulators. Display-wide
		// updates such as immediate mode, skinning, camera, colors and bounds always go to both
		// managers so they stay in step.
		d_xformDispMgr = new GlobalDisplayMgr(data, this);
		SurfaceProps sprops = RenderPrefs.getDefaultSurfaceProps(MerlinPrefs.instance());
		
		d_renderComp = new RenderComponent(sprops);
		// ORs the gamma-correction bit into the panel's existing options, so bits that are already
		// set stay set.
		d_renderComp.getRootPanel().setOptions(
			d_renderComp.getRootPanel().getOptions() | RenderPanel.OPT_GAMMA_CORRECT
		);
		d_renderFile = new RenderFile(d_renderComp);
		
		d_mainView = new View(d_renderComp, d_dispMgr.mainScene.scene);
		d_dispProps = new MerlinDispProps(data, colors, d_dispMgr.getWireframeTester());
		// Must be created before DisplayVisToggleAction, whose constructor hides these triangles.
		d_navMeshTris = new NavMeshTriDispMgr(d_data, d_dispMgr.mainScene.scene);

		// 3D options come from the 3D preferences. Auto-clip is off and the light model is
		// LOCAL_CAMERA, which savePreferences later stores as the smooth-lighting flag.
		d_drawMode3d = new DrawMode();
		d_drawMode3d.props = new SceneRenderOptions();
		d_drawMode3d.props.setAutoClip(false);
		d_drawMode3d.props.setDrawWireframe(app.getPrefs().getBoolean(MerlinPrefs.DrawWireframeProp3d));
		d_drawMode3d.props.setShowMaterials(app.getPrefs().getBoolean(MerlinPrefs.ShowTexturesProp3d));
		d_drawMode3d.props.setDrawOutlines(app.getPrefs().getBoolean(MerlinPrefs.ShowOutlinesProp3d));
		d_drawMode3d.props.setLightModel(ISceneRenderOptions.LightModel.LOCAL_CAMERA);
		
		// Same setup as the 3D mode but reading the 2D preference keys, so the two views keep
		// separate appearance settings.
		d_drawMode2d = new DrawMode();
		d_drawMode2d.props = new SceneRenderOptions();
		d_drawMode2d.props.setAutoClip(false);
		d_drawMode2d.props.setDrawWireframe(app.getPrefs().getBoolean(MerlinPrefs.DrawWireframeProp2d));
		d_drawMode2d.props.setShowMaterials(app.getPrefs().getBoolean(MerlinPrefs.ShowTexturesProp2d));
		d_drawMode2d.props.setDrawOutlines(app.getPrefs().getBoolean(MerlinPrefs.ShowOutlinesProp2d));
		d_drawMode2d.props.setLightModel(ISceneRenderOptions.LightModel.LOCAL_CAMERA);
		
		// initially choose 3D mode props
		d_drawMode = d_drawMode3d;
		
		// toolbar items
		d_realisticAction = new ShowRealisticAction(false);
		d_realisticOutlinesAction = new ShowRealisticOutlinesAction(false);
		d_solidOutlinesAction = new ShowOutlinesAction(false);
		
		// Toggling either action runs updateCurrentTool, which pushes the guide and system-pointer
		// visibility to the active cursor tool.
		d_showGuidesAction = new ToolUpdateBoolAction(Intl.intl("Show Cursor Guides"), app.getPrefs().getBoolean(MerlinPrefs.ShowGuidesProp));
		d_showPointerAction = new ToolUpdateBoolAction(Intl.intl("Show System Mouse"), app.getPrefs().getBoolean(MerlinPrefs.ShowSystemMouseProp));
		
		// The predicate object given here is the one registered and removed later, and update()
		// looks for that same instance with isRegisteredFilter, so it must stay fixed for the
		// action's lifetime.
		d_showNavGeomVisAction = new FilterAction<>(
			Intl.intl("Show Navigation Geometry"), merlin.gui.guiUtil.loadMerlinIcon("mesh16.png"), true, IEgressComp.class, Filters.alwaysFalse()
		);
		
		d_filterActions = new ArrayList<>();
		// Imported geometry is the only type filtered with a DescendentFilter rooted at
		// data.sceneGeom. The rest use Filters.alwaysFalse().
		d_filterActions.add(
			new FilterAction(
				Intl.intl("Show Imported Geometry"), merlin.gui.guiUtil.loadMerlinIcon("composite16.png"), true, ImportedGeom.class,
				new DescendentFilter<>(data, data.sceneGeom)
			)
		);
		d_filterActions.add(
			new FilterAction(
				Intl.intl("Show Occupants"), merlin.gui.guiUtil.loadMerlinIcon("occ_group16.png"), true, EgressAgent.class, Filters.alwaysFalse()
			)
		);
		d_filterActions.add(
			new FilterAction(
				Intl.intl("Show Behaviors"), merlin.gui.guiUtil.loadMerlinIcon("script16.png"), true, IBehaviorAction.class, Filters.alwaysFalse()
			)
		);
		d_filterActions.add(
			new FilterAction(
				Intl.intl("Show Queues"), merlin.gui.guiUtil.loadMerlinIcon("queue16.png"), true, IQueueElement.class, Filters.alwaysFalse()
			)
		);
		d_filterActions.add(
			new FilterAction(
				Intl.intl("Show Occupant Sources"), merlin.gui.guiUtil.loadMerlinIcon("occ_source_group16.png"), true, OccSourceObj.class, Filters.alwaysFalse()
			)
		);
		
		d_filterActions.add(
			new FilterAction(
				Intl.intl("Show Measurement Regions"), merlin.gui.guiUtil.loadMerlinIcon("measure-area16.png"), true, MeasurementRegionObj.class, Filters.alwaysFalse()
			)	
		);
		
		d_filterActions.add(
			new FilterAction(
				Intl.intl("Show View Objects"), merlin.gui.guiUtil.loadMerlinIcon("cameras16.png"), true, ICameraObj.class, Filters.alwaysFalse()
			)
		);
		d_filterActions.add(
			new FilterAction(
				Intl.intl("Show Triggers"), EntryPointFactory.attractorIcon, true, Attractor.class, Filters.alwaysFalse()
			)
		);
		d_filterActions.add(
			new FilterAction(
				Intl.intl("Show Occ Targets"), EntryPointFactory.occTargetIcon, true, OccTarget.class, Filters.alwaysFalse()
			)
		);
		d_filterActions.add(
			new FilterAction(
				Intl.intl("Show Obstacles"), EntryPointFactory.blockageIcon, true, EgressBlockage.class, Filters.alwaysFalse()
			)
		);
		
		// Its constructor calls d_navMeshTris.setVisible(false), so the mesh triangles start
		// hidden and the menu item starts unchecked.
		d_showNavMeshTrisAction = new DisplayVisToggleAction();
		// Wireframe and Solid share one class. The last argument picks the wireframe flag, and
		// both clear outlines and materials.
		d_wireframeAction = new UseWireframeAction(Intl.intl("Wireframe"), Intl.intl("Show geometry as outlines only"),
			false, "merlin/icons/wireframe.png", true);
		d_solidAction = new UseWireframeAction(Intl.intl("Solid"), Intl.intl("Show geometry as solids"),
			false, "merlin/icons/solid.png", false);
		
		//Egress  
		d_colorRoomsByActions = new ArrayList<>();
		// Adding in values() order keeps list index equal to ordinal for updateColorBy.
		for ( MerlinDispProps.ColorRoomsBy cb : MerlinDispProps.ColorRoomsBy.values() ) {
			d_colorRoomsByActions.add( new ColorRoomsByAction(cb) );
		}
		d_colorOccTargetsByActions = new ArrayList<>();
		for ( MerlinDispProps.ColorOccTargetsBy cb : MerlinDispProps.ColorOccTargetsBy.values() ) {
			d_colorOccTargetsByActions.add( new ColorOccTargetsByAction(cb) );
		}
		
		d_etMD5GenericAction = new SetEntityTypeAction( Intl.intl("Show as Generic"), false, AgentRenderer.ET_MD5_GENERIC);
		d_etMD5CasualAction = new SetEntityTypeAction( Intl.intl("Show as People"), false, AgentRenderer.ET_MD5_CASUAL);
		d_etMD5SimpleDisksAction = new SetEntityTypeAction( Intl.intl("Show as Disks"), false, AgentRenderer.ET_SIMPLE_DISKS);
		d_etMD5SimpleSpheresAction = new SetEntityTypeAction( Intl.intl("Show as Spheres"), false, AgentRenderer.ET_SIMPLE_SPHERES);
		// The only entity-type action that starts selected, so cylinders are the initial occupant
		// look.
		d_etMD5SimpleCylAction = new SetEntityTypeAction( Intl.intl("Show as Cylinders"), true, AgentRenderer.ET_SIMPLE_CYL);
		d_colorAgentsByActions = new ArrayList<>();
		for ( MerlinDispProps.ColorAgentsBy cb : MerlinDispProps.ColorAgentsBy.values() ) {
			d_colorAgentsByActions.add( new SetColorOccsByAction( cb.desc, true, cb.prefId));
		}
		
		// Both grid actions use UpdateSnapGridAction, which recomputes grid, origin and snapping
		// from both flags, so one class serves both items.
		d_showSnapGridAction = new UpdateSnapGridAction(Intl.intl("Show Snap Grid"), true);
		d_showOriginAction = new UpdateSnapGridAction(Intl.intl("Show Origin"), true);
		d_showStairDirArrowAction = new CorrDrawOptionsAction(Intl.intl("Show Stair/Ramp Direction"), 2, true);
		d_showOnewayAction = new DoorDrawOptionsAction(Intl.intl("Show One-way Door Direction"), 1, true);
		// The tooltip is HTML so the long text can break with a line break.
		d_showBlockageCadSearchAction = new BlockageDrawOptionsAction(Intl.intl("Show Imported Obstacle Search Area"), 
			"<html>"+Intl.intl("For obstacles that are linked to imported geometry, this shows the search<br>"
				                       + "volume that is intersected with the navigation mesh."), 
			EnumSet.of(IMerlinDispProps.BlockageOptions.SHOW_CAD_SEARCH), false);
		
		d_statusBar = new guiStatusBar();
		d_statusMessage = new guiStatusMessage();
		d_statusBar.setStatusMessage(d_statusMessage);
		
		d_appearanceBox = new guiComboBox<>(new Action[] {
			d_wireframeAction,
			d_solidAction,
			d_solidOutlinesAction,
			d_realisticAction,
			d_realisticOutlinesAction
		});
		d_appearanceBox.setToolTipText(Intl.intl("Change how geometry is rendered"));
		// Runs the chosen Action's actionPerformed with the combo box's event, so picking an entry
		// applies that render mode at once.
		d_appearanceBox.addActionListener(e->((Action)d_appearanceBox.getSelectedItem()).actionPerformed(e));
		d_appearanceBox.setRenderer(new guiUtil.ActionCellRenderer());
		
		d_toolPropsPanel = new PropPanel();
		
		guiResponder responder = new guiResponder(d_renderComp);
		
		// Both pickers share one pick root. The manipulator picker only differs by having
		// occlusion filtering off, and it feeds ManipFunc, while d_snapper feeds selection and is
		// returned by getSnapper.
		MerlinPickRoot pickRoot = new MerlinPickRoot(d_data, this, d_dispMgr.agentRenderer);
		d_snapper = new GeomPicker(pickRoot, d_mainView);
		d_manipSnapper = new GeomPicker(pickRoot, d_mainView);
		d_manipSnapper.setOcclusionFilteringEnabled(false);
		
		d_tools = new ToolManager(d_renderComp);
		d_measureTool = new MeasureTool(this);
		d_measureTool.setListener(new MeasureTool.IMeasureListener() {
			@Override
			public void measurementMade( UnitDouble length ) {
				// Converts to the display unit before formatting, e.g. a 3 m measurement with
				// English units shows as about 9.84 ft.
				length = length.convert( app.getUnitSystem().getLength() );
				String msg = String.format(Intl.intl("Total measurement = %s"), Global.format(length));
				JOptionPane.showMessageDialog(app.getMainFrame(),msg, Intl.intl("Measurement Result"), JOptionPane.INFORMATION_MESSAGE);
			}
		});
		// The three-argument ToolPropsInfo draws in the main scene and clears the selection when
		// the tool activates.
		addModalTool(d_measureTool, ToolNames.MEASURE, Intl.intl("Take a measurement"),
			merlin.gui.guiUtil.loadMerlinIcon("ruler16.png"), new ToolPropsInfo(d_measureTool,null,d_measureTool.getDisplay())
		);
		
		d_developerTool = new DeveloperTool(this, d_data);
		// Registered without modal metadata. The creation toolbar shows it only when
		// MerlinApp.isDev() is true.
		d_tools.addTool(d_developerTool, "Dev", "Dev", null);
		
		d_thinWallTool = new ThinWallTool(this, d_data);
		addModalTool(
			d_thinWallTool,
			ToolNames.ADD_THIN_WALL, Intl.intl("Add a Thin Wall"),
			merlin.gui.guiUtil.loadMerlinIcon("asplit16.png"), new ToolPropsInfo(d_thinWallTool,null,null)
		);
		
		// selection/manip tool
		d_manipListener = new ManipHook(d_data, this, d_dispMgr, d_dispMgr.handleScene.scene);
		
		OrbitFunc orbitFunc = new OrbitFunc();
		DragFunc dragFunc = new DragFunc();
		ManipFunc manipFunc = new ManipFunc(this, d_manipListener.getManager(), d_manipSnapper, 10, UnitSystem.getType(0, true));
		d_selFunc = new SelectionFunc(d_snapper, new Merlin3DSelector(d_snapper));
		
		// The 3D selection tool combines manipulation, selection, orbit and drag. The 2D version
		// below passes dragFunc where orbit would go, so 2D views never orbit.
		MultiFunc generalSelFunc3d = new MultiFunc(manipFunc,d_selFunc,orbitFunc,dragFunc);
		d_selectionTool3D = new CursorTool(this,generalSelFunc3d);
		d_tools.addTool(d_selectionTool3D,ToolNames.SELECT, Intl.intl("Select/Edit Objects"), guiUtil.loadTeciIcon("pointer16.gif"));
		
		MultiFunc generalSelFunc2d = new MultiFunc(manipFunc,d_selFunc, dragFunc, dragFunc);
		d_selectionTool2D = new CursorTool(this,generalSelFunc2d);
		d_tools.addTool(d_selectionTool2D,ToolNames.SELECT, Intl.intl("Select/Edit Objects"), guiUtil.loadTeciIcon("pointer16.gif"));

		// Wrapped in a pannable draw tool and registered as modal. startChoosingPoints activates
		// it as a temporary tool after setting its listener.
		PointPicker pointPickFunc = new PointPicker(d_data, d_renderComp);
		d_pointPickerTool = new CursorTool(this, NavtoolUtil.newPannableDrawTool(pointPickFunc));
		addModalTool(d_pointPickerTool,
			Intl.intl("Select Point"), Intl.intl("Select Point"), merlin.gui.guiUtil.loadTeciIcon("pointer16.gif"),
			new ToolPropsInfo(d_pointPickerTool, null, null)
		);
		
		// rendered tools
		d_orbitTool = new CursorTool(this, orbitFunc);
		d_tools.addTool(d_orbitTool, Intl.intl("Rotate"), Intl.intl("Rotate View"), OrbitFunc.ICON);
		
		d_modGameRoamTool = new CursorTool(this,new RoamFunc(d_selFunc));
		d_tools.addTool(d_modGameRoamTool, ToolNames.ROAM, Intl.intl("Roam"),	RoamFunc.ICON);
		
		d_dragTool = new CursorTool(this, dragFunc);
		d_tools.addTool(d_dragTool, ToolNames.PAN, Intl.intl("Pan View"), DragFunc.ICON);
		
		ZoomFunc zoomFunc = new ZoomFunc();
		d_zoomTool = new CursorTool(this, zoomFunc);
		d_tools.addTool(d_zoomTool, ToolNames.ZOOM, Intl.intl("Zoom"), ZoomFunc.ICON);
		
		ZoomBoxFunc zoomBoxFunc = new ZoomBoxFunc();
		d_zoomBoxTool = new CursorTool(this, zoomBoxFunc);
		d_tools.addTool(d_zoomBoxTool, ToolNames.ZOOM_BOX, Intl.intl("Zoom Box"), ZoomBoxFunc.ICON);
		
		// create3DCompositeTool reads the functions of the orbit, zoom and drag tools, so it must
		// run after those tools are built.
		d_compositeViewTool3d = new CursorTool(this, create3DCompositeTool());
		d_tools.addTool(d_compositeViewTool3d, ToolNames.ORBIT, Intl.intl("3D Orbit Navigation"), OrbitFunc.ICON);
		
		// One builder display shared by the polygon room, rectangle room, measurement region,
		// occupant source and thick wall tools.
		PlanarGeomBuilderDisplay d_planarGeomBuilderDisp = new PlanarGeomBuilderDisplay(this);
		
		// Every behavior tool goes through addBehaviorTool, which draws it in the behavior scene
		// and keeps the current selection when the tool activates.
		GotoWaypointTool gotoWaypointTool = addBehaviorTool(Intl.intl("Goto Waypoint..."),
			Intl.intl("Occupants will go to a location in a room."),
			EntryPointFactory.gotoIcon,
			new GotoActionBuilder(d_data, GotoActionBuilder.Type.WAYPOINT),
			new NewGotoWaypointPnl(), new GotoWaypointTool(this), new GotoBuilderDisplay(this)
		);
		
		GotoElevatorsTool gotoElevatorsTool = addBehaviorTool(Intl.intl("Goto Elevators..."),
			Intl.intl("Occupants will use an elevator."), EntryPointFactory.elevatorIcon,
			new GotoActionBuilder(d_data, GotoActionBuilder.Type.ELEVATORS),
			new NewGotoElevatorsPnl(),
			new GotoElevatorsTool(this)
		);
		
		GotoRoomsTool gotoRoomsTool = addBehaviorTool(Intl.intl("Goto Rooms..."),
			Intl.intl("Occupants will go to a room."), merlin.gui.guiUtil.loadMerlinIcon("openrect16.png"),
			new GotoActionBuilder(d_data, GotoActionBuilder.Type.ROOMS, Predicates.alwaysTrue()),
			new NewGotoRoomsPnl(Intl.intl("Rooms:")),
			new GotoRoomsTool(this, Predicates.alwaysTrue())
		);
		
		GotoOccTargetsTool gotoOccTargetsTool = addBehaviorTool(Intl.intl("Goto Occupant Targets..."),
			Intl.intl("Occupants will go to a pre-defined occupant target."), EntryPointFactory.gotoOccTargetIcon,
			new GotoActionBuilder(d_data, GotoActionBuilder.Type.OCC_TARGETS, Predicates.alwaysTrue()),
			new NewGotoOccTargetPnl(),
			new GotoOccTargetsTool(this, Predicates.alwaysTrue())
		);
		
		// Actions without a specialized tool class use a plain BehaviorActionTool from
		// newHiddenBehaviorTool.
		BehaviorActionTool<GotoOccActionBuilder> gotoOccTool = addBehaviorTool(Intl.intl("Goto Occupant..."),
			Intl.intl("Occupants will go to another occupant."), EntryPointFactory.gotoOccIcon,
			new GotoOccActionBuilder(d_data),
			new NewGotoOccPanel(),
			newHiddenBehaviorTool()
		);

		BehaviorActionTool<GotoCurrentAttractorActionBuilder> gotoCurrentAttractorTool = addBehaviorTool(Intl.intl("Goto Current Trigger..."),
			Intl.intl("Occupants will go to their currently active trigger."), EntryPointFactory.gotoCurrentAttractorIcon,
			new GotoCurrentAttractorActionBuilder(d_data),
			new NewGotoCurrentAttractorPnl(),
			newHiddenBehaviorTool()
		);
		
		BehaviorActionTool<GotoActionBuilder> gotoQueueTool = addBehaviorTool(Intl.intl("Goto Queues..."),
			Intl.intl("Occupants will wait at the assigned queue."), EntryPointFactory.queueIcon,
			new GotoActionBuilder(d_data, GotoActionBuilder.Type.QUEUES),
			new NewGotoQueuePnl(),
			new GotoQueuesTool(this)
		);
		
		BehaviorActionTool<WaitActionBuilder> waitActionTool =  addBehaviorTool(Intl.intl("Wait..."),
			Intl.intl("Occupants will wait for an amount of time."), EntryPointFactory.waitIcon,
			new WaitActionBuilder(d_data),
			new NewWaitActionPnl(),
			newHiddenBehaviorTool()
		);
		
		BehaviorActionTool<WaitUntilActionBuilder> waitUntilTool = addBehaviorTool(Intl.intl("Wait Until..."),
			Intl.intl("Occupants will wait until a specified time."),
			EntryPointFactory.waitIcon,
			new WaitUntilActionBuilder(d_data),
			new NewWaitUntilPnl(),
			newHiddenBehaviorTool()
		);
		
		BehaviorActionTool<AssistedEvacActionBuilder> waitAssistTool = addBehaviorTool(Intl.intl("Wait For Assistance..."),
			Intl.intl("Occupants will wait until others start assisting them."), EntryPointFactory.waitForAssistanceIcon,
			new AssistedEvacActionBuilder(data, AssistedEvacActionBuilder.Type.WAIT_FOR_ASSISTANCE),
			new NewWaitForAssistancePnl(),
			newHiddenBehaviorTool()
		);
		
		BehaviorActionTool<AbandonOccTargetActionBuilder> abandonOccTargetsTool = addBehaviorTool(Intl.intl("Abandon Occ Targets"),
			Intl.intl("Abandons all previously-reserved occupant targets"), EntryPointFactory.abandonOccTargetsIcon,
			new AbandonOccTargetActionBuilder(d_data),
			new NewAbandonOccTargetsPnl(),
			newHiddenBehaviorTool()
		);
		
		BehaviorActionTool<AssistedEvacActionBuilder> assistTool = addBehaviorTool(Intl.intl("Assist Occupants..."),
			Intl.intl("Occupants will assist others."), EntryPointFactory.assistIcon,
			new AssistedEvacActionBuilder(data, AssistedEvacActionBuilder.Type.ASSIST),
			new NewAssistOccupantsPnl(),
			newHiddenBehaviorTool()
		);
		
		BehaviorActionTool<AssistedEvacActionBuilder> detachAssistantsTool = addBehaviorTool(Intl.intl("Detach from Assistants..."),
			Intl.intl("Occupants being assisted will detach from those assisting them."), EntryPointFactory.detachIcon,
			new AssistedEvacActionBuilder(data, AssistedEvacActionBuilder.Type.DETACH_ASSISTANTS),
			new NewEmptyPnl(),
			newHiddenBehaviorTool()
		);
		
		// The same panel instance is given to the builder and used as the editor, so the builder
		// reads choices from the panel it is edited through.
		NewChangeBehaviorPnl changeBehaviorPnl = new NewChangeBehaviorPnl(data);
		BehaviorActionTool<ChangeBehaviorActionBuilder> changeBehaviorTool = addBehaviorTool(Intl.intl("Change Behavior..."),
			Intl.intl("Occupants will change their behavior."), EntryPointFactory.behaviorIcon,
			new ChangeBehaviorActionBuilder(data, changeBehaviorPnl),
			changeBehaviorPnl,
			newHiddenBehaviorTool()
		);
		
		NewChangeProfilePnl changeProfilePnl = new NewChangeProfilePnl(data);
		BehaviorActionTool<ChangeProfileActionBuilder> changeProfileTool = null;
		changeProfileTool = addBehaviorTool(Intl.intl("Change Profile..."),
			Intl.intl("Occupants will change their profile."), EntryPointFactory.occupantProfileIcon,
			new ChangeProfileActionBuilder(data, changeProfilePnl),
			changeProfilePnl,
			newHiddenBehaviorTool()
		);
		
		NewChangeProfilePropPnl changeProfilePropPnl = new NewChangeProfilePropPnl(data);
		BehaviorActionTool<ChangeProfilePropActionBuilder> changeProfilePropTool = addBehaviorTool(Intl.intl("Change Profile Property..."),
			Intl.intl("Occupants will change a single profile property."), EntryPointFactory.changeOccProfilePropIcon,
			new ChangeProfilePropActionBuilder(data),
			changeProfilePropPnl,
			newHiddenBehaviorTool()
		);
		
		NewRevertProfilePropPnl revertProfilePropPnl = new NewRevertProfilePropPnl();
		BehaviorActionTool<RevertProfilePropActionBuilder> revertProfilePropTool = addBehaviorTool(Intl.intl("Reset Profile Property..."),
			Intl.intl("Occupants will reset a single profile property back to the profile value."), EntryPointFactory.revertOccProfilePropIcon,
			new RevertProfilePropActionBuilder(data),
			revertProfilePropPnl,
			newHiddenBehaviorTool()
		);
		
		NewChangeTagsPnl changeTagsPnl = new NewChangeTagsPnl(data);
		BehaviorActionTool<ChangeTagsActionBuilder> changeTagsTool = addBehaviorTool(Intl.intl("Change Tags..."),
			Intl.intl("Occupants will change their assigned tags."), EntryPointFactory.changeTagsIcon,
			new ChangeTagsActionBuilder(data),
			changeTagsPnl,
			newHiddenBehaviorTool()
		);
		
		NewLookAtPnl lookAtPnl = new NewLookAtPnl();
		BehaviorActionTool<LookAtActionBuilder> lookAtTool = addBehaviorTool(Intl.intl("Look At..."),
			Intl.intl("Occupants will begin facing towards another occupant.\nNOTE: This action will have no effect for occupants with vehicles."),
			EntryPointFactory.lookAtIcon,
			new LookAtActionBuilder(data),
			lookAtPnl,
			newHiddenBehaviorTool()
		);
		
		BehaviorActionTool<SimpleActionBuilder> lookAheadTool = addBehaviorTool(Intl.intl("Look Ahead"),
			Intl.intl("Occupants will return to facing towards their goal.\nNOTE: This action will have no effect for occupants with vehicles."),
			EntryPointFactory.lookAheadIcon,
			new SimpleActionBuilder(d_data, SimpleActionBuilder.Type.LOOK_AHEAD),
			new NewEmptyPnl(),
			newHiddenBehaviorTool()
		);
		
		BehaviorActionTool<CreateAttractorActionBuilder> createAttractorPropTool = addBehaviorTool(Intl.intl("Create Trigger..."),
			Intl.intl("A new trigger will be created by the occupant."), EntryPointFactory.createAttractorIcon,
			new CreateAttractorActionBuilder(data),
			new NewCreateAttractorPnl(data),
			new CreateAttractorTool(this),
			new CreateAttractorBuilderDisplay(this)
		);
		
		BehaviorActionTool<DestroyAttractorActionBuilder> destroyAttractorPropTool = addBehaviorTool(Intl.intl("Destroy Trigger..."),
			Intl.intl("Triggers of the chosen template created by the occupant will be destroyed."), EntryPointFactory.destroyAtttractorIcon,
			new DestroyAttractorActionBuilder(data),
			new NewDestroyAttractorPnl(data),
			newHiddenBehaviorTool()
		);
		
		BehaviorActionTool<SimpleActionBuilder> resumePriorTool = addBehaviorTool(Intl.intl("Resume Prior Behavior"), Intl.intl("Resumes the prior behavior if this behavior was started by a Change Behavior action."),
			EntryPointFactory.resumePriorIcon,
			new SimpleActionBuilder(d_data, SimpleActionBuilder.Type.RESUME_PRIOR),
			new NewEmptyPnl(),
			newHiddenBehaviorTool()
		);
		
		BehaviorActionTool<SimpleActionBuilder> removeOccTool = addBehaviorTool(Intl.intl("Remove Occupant"),
			Intl.intl("Removes the occupant performing the behavior from the simulation."),
			EntryPointFactory.removeOccIcon,
			new SimpleActionBuilder(d_data, SimpleActionBuilder.Type.REMOVE_OCC),
			new NewEmptyPnl(),
			newHiddenBehaviorTool()
		);
		
		BehaviorActionTool<SimpleActionBuilder> waitUntilEndTool = addBehaviorTool(Intl.intl("Wait Until Simulation End"),
			Intl.intl("The occupant will wait until all other occupants have finished or are also waiting until the end."),
			EntryPointFactory.waitUntilEndIcon,
			new SimpleActionBuilder(d_data, SimpleActionBuilder.Type.WAIT_UNTIL_END),
			new NewEmptyPnl(),
			newHiddenBehaviorTool()
		);
		
		GotoRoomsTool gotoRefugeRoomsTool = addBehaviorTool(Intl.intl("Goto Refuge Rooms..."),
			Intl.intl("Occupants will go to a refuge room and wait until all others leave."), 
			EntryPointFactory.refugeRoomIcon,
			new GotoActionBuilder(d_data, GotoActionBuilder.Type.ROOMS, RefugeFilter.INSTANCE),
			new NewGotoRoomsPnl(Intl.intl("Refuge Rooms:")),
			new GotoRoomsTool(this, RefugeFilter.INSTANCE)
		);
		
		GotoExitsTool gotoExitsTool = addBehaviorTool(Intl.intl("Goto Exits..."),
			Intl.intl("Occupants will leave the simulation through an exit."), EntryPointFactory.exitIcon,
			new GotoActionBuilder(d_data, GotoActionBuilder.Type.EXITS),
			new NewGotoExitsPnl(),
			new GotoExitsTool(this)
		);
		
		// Wraps a tool action for SelectionEditorPanel and tags it with whether the behavior
		// action is terminal.
		BiFunction< ToolAction, Boolean, guiAction> baction = (btool, terminal) -> {
			guiAction behavioraction = new SelPanelToolAction(btool);
			behavioraction.set(SelectionEditorPanel.PROP_BEHAVIOR_ACTION_TERMINAL, terminal );
			return behavioraction;
		};
		
		// Non-terminal actions come first. The null entry splits them from the terminal five
		// (resume prior, remove, wait until end, refuge rooms, exits), and the panel receives the
		// array as it is.
		guiAction[] behaviorActions = {
			baction.apply(d_tools.getToolAction(gotoWaypointTool), false),
			baction.apply(d_tools.getToolAction(gotoRoomsTool), false),
			baction.apply(d_tools.getToolAction(gotoElevatorsTool), false),
			baction.apply(d_tools.getToolAction(gotoQueueTool), false),
			baction.apply(d_tools.getToolAction(gotoOccTargetsTool), false),
			baction.apply(d_tools.getToolAction(abandonOccTargetsTool), false),
			baction.apply(d_tools.getToolAction(gotoOccTool), false),
			baction.apply(d_tools.getToolAction(gotoCurrentAttractorTool), false),
			baction.apply(d_tools.getToolAction(waitActionTool), false),
			baction.apply(d_tools.getToolAction(waitUntilTool), false),
			baction.apply(d_tools.getToolAction(changeBehaviorTool), false),
			baction.apply(d_tools.getToolAction(changeProfileTool), false),
			baction.apply(d_tools.getToolAction(changeProfilePropTool), false),
			baction.apply(d_tools.getToolAction(revertProfilePropTool), false),
			baction.apply(d_tools.getToolAction(changeTagsTool), false),
			baction.apply(d_tools.getToolAction(lookAtTool), false),
			baction.apply(d_tools.getToolAction(lookAheadTool), false),
			baction.apply(d_tools.getToolAction(createAttractorPropTool), false),
			baction.apply(d_tools.getToolAction(destroyAttractorPropTool), false),
			baction.apply(d_tools.getToolAction(assistTool), false),
			baction.apply(d_tools.getToolAction(waitAssistTool), false),
			baction.apply(d_tools.getToolAction(detachAssistantsTool), false),
			null,
			baction.apply(d_tools.getToolAction(resumePriorTool), true),
			baction.apply(d_tools.getToolAction(removeOccTool), true),
			baction.apply(d_tools.getToolAction(waitUntilEndTool), true),
			baction.apply(d_tools.getToolAction(gotoRefugeRoomsTool), true),
			baction.apply(d_tools.getToolAction(gotoExitsTool), true),
		};

		// Queue tools are registered like behavior tools, in the behavior scene and without
		// clearing the selection. Their icons are loaded by file name.
		QueueElementTool addQueueService = addQueueTool(Intl.intl("Queue Service..."), Intl.intl("Add a processing point for a queue."), 
			"service16.png", new QueueServiceBuilder( data ), new NewQueueServicePnl(), new QueueServiceTool(this), new QueueServiceBuilderDisplay(this) 
		);
		
		QueueElementTool addQueuePath = addQueueTool(Intl.intl("Queue Path..."), Intl.intl("Add a directed path for a queue."), 
			"path16.png", new QueuePathBuilder( data ), new NewQueuePathPnl(), new QueuePathTool(this), new QueuePathBuilderDisplay(this) 
		);
		
		// The path-node tool has no builder display.
		QueueElementTool addQueueNode = addQueueTool(Intl.intl("Queue Path Node..."), Intl.intl("Add a point along a directed path."), 
			"Node16.png", new QueuePathNodeBuilder( data ), new NewQueuePathNodePnl(), new QueuePathNodeTool(this)  
		);
		
		// Each hook wraps an action whose enabled state follows the selection. The node hook uses
		// a separate rule in AddQueueNodeAction.
		d_queueServiceUIHook = new UIHook( 
			new AddQueueElementAction(addQueueService), 
			Intl.intl("Add Queue Service...")
		);
		d_queuePathUIHook = new UIHook( 
			new AddQueueElementAction(addQueuePath), 
			Intl.intl("Add Queue Path...")
		);
		d_queueNodeUIHook = new UIHook( 
			new AddQueueNodeAction(addQueueNode), 
			Intl.intl("Add Queue Path Node...")
		);
		
		guiAction[] queueActions = {
			new SelPanelToolAction(d_tools.getToolAction( addQueueService )),
			new SelPanelToolAction(d_tools.getToolAction( addQueuePath )),
			new SelPanelToolAction(d_tools.getToolAction( addQueueNode )),
		};
		
		// Default editor, shown by the tool-change listener whenever the new tool carries no
		// ToolPropsInfo.
		d_selectionEditorPanel = new SelectionEditorPanel(d_data, behaviorActions, queueActions);
		d_toolPropsPanel.addEditor(d_selectionEditorPanel);
		
		// One working plane shared by the polygon, rectangle, measurement region, occupant source
		// and wall builders.
		WorkingPlane workingPlane = new WorkingPlane(d_data);
		
		// transformation tools
		TranslateManip transManip = new TranslateManip(this, d_dispMgr, d_xformDispMgr);
		// Transform tools draw in the tool scene and keep the selection, since they act on it.
		// Their metadata holds the manipulator as props, which updateTransformToolEnabled finds
		// through findToolProps.
		d_translateTool = new TranslateTool(d_data, this, transManip, d_dispMgr.toolScene.scene, d_dispProps);
		TranslatePanel transPnl = new TranslatePanel(d_data);
		addModalTool(d_translateTool,
			ToolNames.MOVE, Intl.intl("Copy/Move Objects"), merlin.gui.guiUtil.loadMerlinIcon("moveObj16.gif"), new MerlinToolPropsInfo(
				d_dispMgr.toolScene.scene, null, transPnl, null, transManip, false));
		
		RotateManip rotManip = new RotateManip(d_data, this, d_dispMgr,d_xformDispMgr);
		d_rotateTool = new RotateTool(d_data, this, rotManip, d_dispMgr.toolScene.scene, d_dispProps);
		RotatePanel rotPnl = new RotatePanel(d_data);
		addModalTool(d_rotateTool,
			ToolNames.ROTATE, Intl.intl("Rotate Objects"), merlin.gui.guiUtil.loadMerlinIcon("rotateObj16.gif"),
			new MerlinToolPropsInfo(d_dispMgr.toolScene.scene, null, rotPnl, null, rotManip, false));
		
		MirrorManip mirrorManip = new MirrorManip(this, d_dispMgr, d_xformDispMgr);
		d_mirrorTool = new MirrorTool(d_data, this, mirrorManip, d_dispMgr.toolScene.scene, d_dispProps);
		MirrorPanel mirrorPnl = new MirrorPanel(d_data);
		addModalTool(d_mirrorTool, ToolNames.MIRROR,
			Intl.intl("Mirror Objects"), merlin.gui.guiUtil.loadMerlinIcon("mirror16.png"),
			new MerlinToolPropsInfo(d_dispMgr.toolScene.scene, null, mirrorPnl, null, mirrorManip,	false));
		
		// poly tool
		PolyBuilder geomPolyAdder = new PolyBuilder(d_data, workingPlane,
			new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, responder));
		NewPolyPanel geomPolyPanel = new NewPolyPanel(d_data, 9);
		d_openSpacePolyTool = new NewPolyTool(this);
		addModalTool(d_openSpacePolyTool,
			ToolNames.NEW_POLY_ROOM,
			Intl.intl("Add a Polygonal Room"),
			merlin.gui.guiUtil.loadMerlinIcon("openpoly16.png"),
			new GeomToolPropsInfo(d_openSpacePolyTool, geomPolyPanel, d_planarGeomBuilderDisp, geomPolyAdder)
		);
		
		// open space rect tool
		RectBuilder geomRectAdder = new RectBuilder(d_data, workingPlane,
			new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, responder));
		NewRectPanel geomRectPanel = new NewRectPanel(d_data);
		d_openSpaceRectTool = new NewRectTool<RectBuilder>(this);
		addModalTool(d_openSpaceRectTool,
			ToolNames.NEW_RECT_ROOM, Intl.intl("Add a Rectangular Room"), merlin.gui.guiUtil.loadMerlinIcon("openrect16.png"),
			new GeomToolPropsInfo(d_openSpaceRectTool, geomRectPanel, d_planarGeomBuilderDisp, geomRectAdder)
		);
		
		// new planar geom tool
		MeasurementRegionBuilder vdBuilder = new MeasurementRegionBuilder();
		RectBuilder rectBuilder = new RectBuilder(d_data, workingPlane, vdBuilder);
		NewRectPanel rectPanel = new NewRectPanel(d_data);
		
		d_measurementRegionTool = new NewRectTool<RectBuilder>(this);
		addModalTool( d_measurementRegionTool, 
			ToolNames.DRAW_MEASURE_REGION, Intl.intl("Add a Measurement Region"), merlin.gui.guiUtil.loadMerlinIcon("measure-area16.png"),
			new GeomToolPropsInfo(d_measurementRegionTool, rectPanel, d_planarGeomBuilderDisp, rectBuilder)
		);

		OccSourceBuilder osBuilder = new OccSourceBuilder();
		// Occupant sources use the shared working plane and builder display through a plain
		// MerlinToolPropsInfo instead of GeomToolPropsInfo.
		OccSourceProps occSourceProps = new OccSourceProps(d_data, workingPlane, osBuilder);
		NewOccSourcePanel occSourcePanel = new NewOccSourcePanel(data);

		d_occSourceTool = new OccSourceTool(this);
		addModalTool( d_occSourceTool, 
			ToolNames.DRAW_OCCUPANT_SOURCE, Intl.intl("Add an Occupant Source"), merlin.gui.guiUtil.loadMerlinIcon("occ_source_group16.png"),
			new MerlinToolPropsInfo(d_occSourceTool, occSourcePanel, d_planarGeomBuilderDisp, occSourceProps)
		);

		WallSubBuilder d_wallBuilder = new WallSubBuilder(d_data, responder, workingPlane);
		NewWallPanel d_wallPanel = new NewWallPanel(d_data);
		d_wallTool = new NewWallSubTool(this);
		addModalTool( d_wallTool, ToolNames.ADD_THICK_WALL, Intl.intl("Add a Thick Wall"), merlin.gui.guiUtil.loadMerlinIcon("block16.gif"),
			new GeomToolPropsInfo(d_wallTool, d_wallPanel, d_planarGeomBuilderDisp, d_wallBuilder)
		);
	
		// stair 2 pt tool
		d_stairTool2Pt = new NewStairTool2Pt(this);
		// Stairs and ramps come in two-point and one-point modes, each with its own builder and
		// panel and no builder display.
		StairBuilder tpBuilder = new StairBuilder(d_data, CorridorBuilder.Mode.TWO_POINT);
		NewStairPanel stair2pPanel = new NewStairPanel(CorridorBuilder.Mode.TWO_POINT);
		addModalTool(d_stairTool2Pt,
			ToolNames.NEW_TWO_CLICK_STAIR,
			Intl.intl("Create stairs between two edges by choosing a point on each"),
			merlin.gui.guiUtil.loadMerlinIcon("astairs216.png"),
			new MerlinToolPropsInfo(d_stairTool2Pt, stair2pPanel, null, tpBuilder)
		);
		
		// single stair tool
		d_stairTool1Pt = new NewStairTool1Pt(this);
		StairBuilder opBuilder = new StairBuilder(d_data, CorridorBuilder.Mode.ONE_POINT);
		NewStairPanel stairPanel = new NewStairPanel(CorridorBuilder.Mode.ONE_POINT);
		addModalTool(d_stairTool1Pt,
			ToolNames.NEW_ONE_CLICK_STAIR,
			Intl.intl("Create stairs by choosing one point on an edge"),
			merlin.gui.guiUtil.loadMerlinIcon("astairs116.png"),
			new MerlinToolPropsInfo(d_stairTool1Pt, stairPanel, null, opBuilder)
		);
		
		// ramp 2 pt tool
		d_rampTool2Pt = new NewRampTool2Pt(this);
		RampBuilder r2Builder = new RampBuilder(d_data, CorridorBuilder.Mode.TWO_POINT);
		NewRampPanel ramp2pPanel = new NewRampPanel(CorridorBuilder.Mode.TWO_POINT);
		addModalTool(d_rampTool2Pt,
			ToolNames.NEW_TWO_CLICK_RAMP,
			Intl.intl("Create ramp between two edges by choosing a point on each"),
			merlin.gui.guiUtil.loadMerlinIcon("aramp216.png"),
			new MerlinToolPropsInfo(d_rampTool2Pt, ramp2pPanel, null, r2Builder)
		);
		
		// single ramp tool
		d_rampTool1Pt = new NewRampTool1Pt(this);
		RampBuilder r1Builder = new RampBuilder(d_data, CorridorBuilder.Mode.ONE_POINT);
		NewRampPanel rampPanel = new NewRampPanel(CorridorBuilder.Mode.ONE_POINT);
		addModalTool(d_rampTool1Pt,
			ToolNames.NEW_ONE_CLICK_RAMP,
			Intl.intl("Create a ramp by choosing one point on an edge"),
			merlin.gui.guiUtil.loadMerlinIcon("aramp116.png"),
			new MerlinToolPropsInfo(d_rampTool1Pt, rampPanel, null, r1Builder)
		);
		
		// new attractor tool
		d_newAttractorTool = new NewAttractorTool(this);
		AttractorBuilder attrBuilder = new AttractorBuilder(d_data);
		NewAttractorPanel attrPanel = new NewAttractorPanel(d_data);
		// Trigger and occupant-target tools draw in their own scenes and clear the selection on
		// activation.
		addModalTool(d_newAttractorTool, ToolNames.ADD_ATTRACTOR, Intl.intl("Add a trigger"), EntryPointFactory.attractorIcon,
			new MerlinToolPropsInfo(d_dispMgr.attractorScene.scene, d_newAttractorTool,attrPanel, new AttractorBuilderDisplay(this), attrBuilder, true)
		);
		
		// single occ target tool
		d_newSingleOccTargetTool = new NewSingleOccTargetTool(this);
		OccTargetBuilder occTargetBuilder = new OccTargetBuilder(d_data);
		NewOccTargetPanel occTargetPanel = new NewOccTargetPanel(d_data);
		addModalTool(d_newSingleOccTargetTool, ToolNames.ADD_SINGLE_OCC_LOC, Intl.intl("Add an Occupant Target"),
			EntryPointFactory.occTargetIcon,
			new MerlinToolPropsInfo(d_dispMgr.occTargetScene.scene, d_newSingleOccTargetTool, occTargetPanel,
				new OccTargetBuilderDisplay(this), occTargetBuilder, true));
		
		// new occupant tool
		final AgentDropperDisplay agentDropperDisp = new AgentDropperDisplay(d_renderComp, d_dispMgr.agentRenderer);
		d_newAgentTool = new NewAgentTool(this);
		final AgentDropper d_agentDropper = new AgentDropper(d_data);
		final NewAgentPanel d_newAgentPanel = new NewAgentPanel(d_data);
		
		// Adds the dropper display to the scene after the base activation and removes it before
		// the base deactivation, so it is in the scene only while the tool is active.
		MerlinToolPropsInfo<AgentDropper> agentDropperProps = new MerlinToolPropsInfo<AgentDropper>(d_newAgentTool, d_newAgentPanel, agentDropperDisp,
			d_agentDropper) {
			@Override
			public void activate() {
				super.activate();
				agentDropperDisp.addToScene();
			}
			
			@Override
			public void deactivate() {
				agentDropperDisp.removeFromScene();
				super.deactivate();
			}
		};

		addModalTool(d_newAgentTool,
			ToolNames.DRAW_OCCUPANT, Intl.intl("Add an Occupant"), merlin.gui.guiUtil.loadMerlinIcon("occupant16.png"),
			agentDropperProps
		);
		
		// agent rect tool
		d_newAgentRegionTool = new NewAgentRegionTool(this, d_data);
		// The region dropper keeps a reference to its tool.
		AgentRegionDropper d_agentRectDropper = new AgentRegionDropper(d_data, d_newAgentRegionTool);
		NewAgentRegionPanel d_newAgentRectPanel = new NewAgentRegionPanel(d_data);
		addModalTool(d_newAgentRegionTool,
			ToolNames.DRAW_OCCUPANT_GROUP, Intl.intl("Add Occupants to a Region"),
			merlin.gui.guiUtil.loadMerlinIcon("occ_group16.png"),
			new MerlinToolPropsInfo(d_newAgentRegionTool, d_newAgentRectPanel, null, d_agentRectDropper)
		);
		
		DoorBuilder doorBuilder = new DoorBuilder(d_data);
		DoorBuilderDisplay doorBuilderDisp = new DoorBuilderDisplay(this);
		
		// door tool
		d_newDoorTool = new NewDoorTool(this);
		addModalTool( d_newDoorTool, ToolNames.DRAW_DOOR, Intl.intl("Add a New Door"), merlin.gui.guiUtil.loadMerlinIcon("adoor16.png"),
			new MerlinToolPropsInfo(d_newDoorTool, new NewDoorPanel(), doorBuilderDisp, doorBuilder)
		);
		
		// obstacle tool
		d_newBlockageTool = new NewBlockageTool(this, d_data);
		// The obstacle tool has no editor or display. ToolPropsInfo still clears the selection
		// when it activates.
		addModalTool( d_newBlockageTool, ToolNames.ADD_BLOCKAGE, Intl.intl("Add an Obstacle"), merlin.gui.guiUtil.loadMerlinIcon("blockage.png"),
			new ToolPropsInfo(d_newBlockageTool, null, null)
		);
		
		FloorExtractor3D floorExtractor = new FloorExtractor3D();
		d_floorExtractTool = new FloorExtractionTool(this);
		FloorExtractor3DPanel floorExtPnl = new FloorExtractor3DPanel();
		addModalTool(d_floorExtractTool, ToolNames.EXTRACT_ROOM, Intl.intl("Extract Room from Imported Geometry"), merlin.gui.guiUtil.loadMerlinIcon("extract16.png"),
			new MerlinToolPropsInfo(d_floorExtractTool, floorExtPnl, null, floorExtractor)
		);
		
		// Runs before each tool switch: updateCurrentTool is refreshed first, then the old
		// metadata is deactivated and the new one activated.
		d_tools.addToolChangeListener(new ToolManager.ToolChangeListener() {
			@Override
			public void toolWillChanged(Tool oldTool, Tool newTool) {
				updateCurrentTool(oldTool, newTool);
				
				if (oldTool != null) {
					Object meta = d_tools.getProps(oldTool).meta;
					if (meta instanceof ToolPropsInfo) {
						((ToolPropsInfo)meta).deactivate();
					}
				}
				if (newTool != null) {
					Object meta = d_tools.getProps(newTool).meta;
					if (meta instanceof ToolPropsInfo) {
						ToolPropsInfo propsInfo = (ToolPropsInfo)meta;
						propsInfo.activate();
						// The clear is done as an undoable op. An undo entry is recorded only when
						// there is something to deselect, so no empty undo step is created.
						if (propsInfo.d_clearSelOnActivate) {
							AMerlinOp op = new AMerlinOp() {
								@Override
								public void run(MerlinApp app, MerlinData md) {
									try (WriteLock lock = md.lockWrite()) {
										if (!md.selection.isEmpty()) {
											Undo.begin(Intl.intl("Clear Selection"));
											Undo.insertUndoEntry_restoreSelection(md);
											md.selection.clear();
											Undo.end(md);
										}
									}
								}
							};
							
							UIHook.run(null, "ModelView.ToolChangeListener.toolWillChanged", op, UIHook.RETAIN_MODELESS_OPS);
						}
					} else {
						// A tool without ToolPropsInfo, such as the navigation tools, brings back
						// the selection editor.
						d_toolPropsPanel.setEditor(d_selectionEditorPanel);
					}
				}
			}
		});
		
		// Cameras must exist before setMainCamera and the one-shot resize reset below.
		initPredefCameras();
		
		// Half-metre default spacing. The observer copies later spacing changes, e.g. from view
		// props, to the grid display in Geometry.LENGTH_UNIT.
		d_gridSnapper = new GridSnapper(new UnitDouble(.5, SI.METER));
		d_gridSnapperDisp = new GridSnapperDisp(0);
		d_gridSnapper.addObserver(new Observer() {
			@Override
            public void update(Observable o, Object arg) {
				d_gridSnapperDisp.setSpacing( d_gridSnapper.getSpacing().getValue(Geometry.LENGTH_UNIT));
            }
		});
		updateGridSnapperDisplay();

		// Toolbars are built only after every tool is registered, because they fetch buttons from
		// d_tools.
		d_viewToolbar = createViewToolbar();
		d_viewOptionsToolbar = createViewOptionsToolbar();
		d_navToolbar = createNavToolbar();
		d_creationToolbar = createCreationToolbar();
		d_editToolbar = createEditToolbar();
		d_utilityToolbar = createUtilityToolBar();
		
		// The main panel embeds the toolbars, so it comes after them.
		d_panel = createMainPanel();
		d_menu = createMainMenu();
		
		// Each view type starts with its own selection tool. setMainCamera then makes the
		// perspective mode current and activates its tool.
		d_drawMode2d.currentTool = d_selectionTool2D;
		d_drawMode3d.currentTool = d_selectionTool3D;
		d_drawMode = d_drawMode3d;
		
		updateColors(null);
		setMainCamera(d_cameras[CAM_PERSP]);
		d_tools.setCurrentTool(d_drawMode.currentTool);
		
		updateDrawProps();
		updatePrefs();
		
		// One-shot listener. On the first resize it removes itself and resets the cameras, so the
		// first reset uses the real width and height of the component.
		d_renderComp.addComponentListener(new AbstractComponentListener(){
			@Override
			public void componentResized(ComponentEvent e) {
				d_renderComp.removeComponentListener(this);
				resetCameras(d_cameras);
				d_renderComp.repaint();
			}
		});
		
		d_colors.addColorChangedListener(this);
		applyPrefs();
		
		// Restores the room color mode by matching the stored int against prefId. With no match
		// the display props keep their default.
		int colorBy = app.getPrefs().getInt(MerlinPrefs.ColorRoomsByProp);
		Stream.of( MerlinDispProps.ColorRoomsBy.values() )
		.filter( cb -> cb.prefId == colorBy )
		.findFirst()
		.ifPresent(cb->d_dispProps.setColorRoomsBy(cb));
		

		// Occupant-target color is stored by enum name, matching what savePreferences writes.
		MerlinDispProps.ColorOccTargetsBy occTargetColor = 
			app.getPrefs().getEnum(
				MerlinPrefs.ColorOccTargtesByProp, 
				MerlinDispProps.ColorOccTargetsBy.class
		);
		d_dispProps.setColorOccTargetsBy(occTargetColor);

		// Checks the menu items that match the restored color modes.
		updateColorBy();
		updateTransformToolEnabled();
		updateResetToSelectedEnabled();
		// Subscribes to model events only after everything is built, then runs reset() to sync
		// filters, grid spacing, tool and cameras.
		d_data.getEvents().addObserver(this);
		reset();
		
		// add garbage collection key listener
		d_renderComp.addKeyListener(new GCListener());

		// Adapter detection needs render resources, so it waits for their initialization.
		d_renderComp.addResourceInitListener(
			rend -> detectVideoAdapter()
		);
	}
	
	private <T extends ABehaviorActionBuilder> BehaviorActionTool<T> newHiddenBehaviorTool() {
		BehaviorActionTool<T> tool = new BehaviorActionTool<T>(this, true);
		return tool;
	}

	public boolean endTool(Tool tool, boolean cancelled) {
		return d_tools.endTool(tool, cancelled);
	}

	/**
	 * Looks the preference up with system values taking priority over local ones, and casts to the
	 * property's type.
	 */
	public <T> T getPreference(TypedProp<T> pref) {
		return (T)MerlinPrefs.instance().getSystemOverLocal(pref);
	}

	/**
	 * Takes a CAM_* index. Any value outside 0 to 3 throws ArrayIndexOutOfBoundsException.
	 */
	public Camera getPredefCamera(int cam) {
		return d_cameras[cam];
	}

	public PropPanel getToolPropsPanel() {
		return d_toolPropsPanel;
	}

	/**
	 * Wraps a tool action for the selection editor panel. Values, enabled state and property
	 * listeners go to the wrapped action, so buttons built from the wrapper follow the tool's
	 * state, and firing the wrapper toggles the tool's selection.
	 */
	private static class SelPanelToolAction extends guiAction {
		private static final long serialVersionUID = 1L;
		public final ToolManager.ToolAction action;

		public SelPanelToolAction(ToolManager.ToolAction action) {
			super("", null, e->action.setSelected(!action.isSelected()));
			this.action = action;
		}

		@Override
		public void addPropertyChangeListener(PropertyChangeListener listener) {
			action.addPropertyChangeListener(listener);
		}

		@Override
		public void removePropertyChangeListener(PropertyChangeListener listener) {
			action.removePropertyChangeListener(listener);
		}

		@Override
		public Object getValue(String key) {
			return action.getValue(key);
		}

		@Override
		public void putValue(String key, Object value) {
			// action is null only while the superclass constructor runs, so this guard stops
			// putValue from failing if it is called then.
			if (action != null) {
				action.putValue(key, value);
			}
		}

		@Override
		public boolean isEnabled() {
			return action.isEnabled();
		}

		@Override
		public void setEnabled(boolean b) {
			action.setEnabled(b);
		}

		public Tool getTool() {
			return action.getTool();
		}
	}

	public MerlinData getData() {
		return d_data;
	}

	public ToolManager getTools() {
		return d_tools;
	}

	public boolean validateEditor(boolean showWarnings, boolean commitData) {
		return d_toolPropsPanel.validateData(showWarnings, commitData);
	}

	/**
	 * Selects the entries whose list index is the ordinal of the current color modes.
	 */
	private void updateColorBy(){
			d_colorRoomsByActions.get( d_dispProps.getColorRoomsBy().ordinal() ).setSelected( true );
			d_colorOccTargetsByActions.get( d_dispProps.getColorOccTargetsBy().ordinal() ).setSelected( true );
	}
	
	public MerlinDispProps getDisplayProps() {
		return d_dispProps;
	}
	
	public ManipMgr getManipMgr() {
		return d_manipListener.getManager();
	}
	
	public ManipHook getManipListener() {
		return d_manipListener;
	}

	private CompositeFunc<?> create3DCompositeTool() {
		CompositeFunc<?> tool = NavtoolUtil.newCompositeNav3DTool(
			d_orbitTool.getFunction(),
			d_zoomTool.getFunction(),
			d_dragTool.getFunction(),
			d_selFunc
		);
		
		return tool;
	}
	
	/**
	 * Index 0 is the internal geometry unit and index 1 the unit values are shown in.
	 */
	public Unit[] getLengthUnits(){
		return new Unit[]{
			Geometry.LENGTH_UNIT, //base length unit
			MerlinApp.getApp().getUnitSystem().getLength() //unit used for values displayed to user
		};
	}

	@Override
	public ModelScene[] getToolScenes() {
		// Tools get the main scene. The second slot is left null.
		return new ModelScene[]{ d_dispMgr.mainScene.scene, null };
	}
	
	public GlobalDisplayMgr getDisplayManager() {
		return d_dispMgr;
	}
	
	/**
	 * Moves a value from an old key to a new one. If both are defined the new value wins, and the
	 * old key is removed whenever it exists. Example: old defined and new missing means the old
	 * value is copied, then the old key is deleted.
	 */
	private static <T> void updatePref(TypedProp<T> oldPref, TypedProp<T> newPref) {
		TeciProps props = MerlinPrefs.instance();
		if (props.isDefined(oldPref)) {
			if (!props.isDefined(newPref)) {
				T oldVal = props.get(oldPref);
				MerlinApp.setPref(newPref, oldVal);
			}
			
			MerlinApp.removePref(oldPref);
		}
	}
	
	/**
	 * Runs through setPrefs, so the moves happen under the data write lock.
	 */
	private void upgradePrefs() {
		this.setPrefs(() -> {
			updatePref(MerlinPrefs.KEY_USEVERTEXBUFFERS, RenderPrefs.PREF_USEVERTEXBUFFERS);
			updatePref(MerlinPrefs.SCENE_SHADERS, RenderPrefs.PREF_SCENESHADERS);
			updatePref(MerlinPrefs.SCENE_MULTISAMPLES, RenderPrefs.PREF_MULTISAMPLES);
			updatePref(MerlinPrefs.SCENE_ANISOTROPIC_FILTERING, RenderPrefs.PREF_ANISOTROPIC_FILTERING);
		});
	}
	
	/**
	 * Tests only whether the key is present, not its value.
	 */
	private static <T> boolean test(TypedProp<T> prop) {
		return MerlinPrefs.instance().containsKey(prop.key);
	}
	
	/**
	 * True when any of the four skinning or render keys is missing, which makes detectVideoAdapter
	 * force a redetection.
	 */
	private static boolean getRetestGraphics() {
		return !test(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10) ||
			!test(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140) ||
			!test(RenderPrefs.PREF_USEVERTEXBUFFERS) ||
			!test(RenderPrefs.PREF_SCENESHADERS);
	}
	
	/**
	 * Runs the change as a UIHook op under the write lock, so preference edits are serialized with
	 * other data operations.
	 */
	private void setPrefs(Runnable prefs) {
		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData md) {
				try (WriteLock lock = md.lockWrite()) {
					prefs.run();
				}
			}
		};
		
		UIHook.run(d_renderComp, null, op, UIHook.RETAIN_MODELESS_OPS | UIHook.SKIP_PROP_COMMIT);
	}

	/**
	 * Local extras for detected defaults: VP10 skinning is always off and GLSL140 skinning follows
	 * whether the surface supports shaders.
	 */
	private static void getLocalDefaultPrefs(TeciProps props, IRenderSurface.SurfPrefs caps) {
		props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false);
		props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, caps.shaders);
	}
	
	public TeciProps getDefaultPrefs() {
		return RenderPrefs.getDefaultPrefs(
			d_renderComp, (props, caps) -> getLocalDefaultPrefs(props, caps)
		);
	}
	
	/**
	 * Preferred profile: the renderer's preferred prefs with GLSL140 skinning on and VP10 off. The
	 * compatibility profile below turns both off.
	 */
	public TeciProps getPreferredPrefs() {
		TeciProps props = RenderPrefs.getPreferredPrefs();
		props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false);
		props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, true);
		return props;
	}
	
	public TeciProps getCompatibilityPrefs() {
		TeciProps props = RenderPrefs.getCompatibilityPrefs();
		props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false);
		props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, false);
		return props;
	}
	
	private void detectVideoAdapter() {
		if (MerlinApp.getApp().isSafeMode()) {
			return;
		}
		
		// force detection for older preference versions, missing graphics prefs or certain adapters
		IRenderSurface.Adapter adapter = d_renderComp.getAdapter();
		MerlinPrefs.Version ver = MerlinPrefs.getVersion();
		// && binds tighter than ||. The last two clauses each need a version check and an adapter
		// check, e.g. prefs below VER_0003 (and not caught earlier) on an Intel adapter force
		// redetection through the last clause alone.
		boolean forceRedetect = (
			(ver.ordinal() < MerlinPrefs.Version.VER_0001.ordinal()) ||
			getRetestGraphics() ||
			(ver.ordinal() < MerlinPrefs.Version.VER_0002.ordinal()) && adapter != IRenderSurface.Adapter.NVIDIA ||
			(ver.ordinal() < MerlinPrefs.Version.VER_0003.ordinal()) && adapter == IRenderSurface.Adapter.INTEL
		);
		
		// Detection writes into a clone. The live preferences are replaced through setPrefs only
		// when detection reports a change.
		TeciProps tprops = (TeciProps)MerlinPrefs.instance().clone();
		if (RenderPrefs.detectVideoAdapter(
			tprops, MerlinApp.getApp().isSafeMode(), d_renderComp,
			forceRedetect,
			(props, caps) -> getLocalDefaultPrefs(props, caps)
		)) {
			setPrefs(() -> MerlinApp.setPrefs(tprops));
		}
	}
	
	public void showIntelWarning() {
		// Checked when render resources initialize, because only then is the adapter known. Other
		// adapters return at once.
		d_renderComp.addResourceInitListener(rc -> {
			if (d_renderComp.getAdapter() != IRenderSurface.Adapter.INTEL) {
				return;
			}
			
			MerlinOp op = new MerlinOpImpl((app, md) -> {
				// don't show if the user asked not to
				if (MerlinPrefs.getBoolean(RenderPrefs.INTEL_WARNING_SHOWN)) {
					return;
				}
				
				EventQueue.invokeLater(() -> {
					// The dialog reports the user's remember choice here, and it is saved through
					// setPrefs under the write lock.
					Consumer<Boolean> setRemember = remember -> this.setPrefs(() -> MerlinApp.setPref(
						RenderPrefs.INTEL_WARNING_SHOWN, remember
					));

					RenderPrefs.showIntelWarning(
						d_renderComp, "Pathfinder",
						() -> d_renderComp.getOpenGLInfo(),
						setRemember,
						MerlinPrefs.getBoolean(RenderPrefs.INTEL_SAFE_MODE)
					);
				});
			});

			UIHook.run(d_renderComp, null, op, UIHook.RETAIN_MODELESS_OPS | UIHook.SKIP_PROP_COMMIT);
		});
	}
	
	public void applyPrefs() {
		// update interface
		forceImmediate(!MerlinPrefs.getBoolean(RenderPrefs.PREF_USEVERTEXBUFFERS));
		useHardwareSkinning(
			MerlinPrefs.getBoolean(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10),
			MerlinPrefs.getBoolean(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140)
		);
		setMaxVBSize(MerlinPrefs.getLong(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE));
		
		// update RenderComponent(s)
		Stream.Builder<ISceneRenderOptions> ropts = Stream.builder();
		ropts.add(d_drawMode2d.props);
		ropts.add(d_drawMode3d.props);
		ropts.add(d_drawMode.props);
		
		RenderPrefs.applyPrefs(
			MerlinPrefs.instance(), Stream.of(d_renderComp), Stream.empty(),
			ropts.build()
		);
	}
	
	/**
	 * Applies to every scene and the agent renderer of both display managers, then repaints.
	 */
	public void forceImmediate(boolean immediateMode) {
		d_dispMgr.getScenes(scene -> scene.forceImmediate(immediateMode));
		d_xformDispMgr.getScenes(scene -> scene.forceImmediate(immediateMode));
		d_dispMgr.agentRenderer.forceImmediate(immediateMode);
		d_xformDispMgr.agentRenderer.forceImmediate(immediateMode);
		repaint();
	}
	
	public void useHardwareSkinning(boolean enabledVP10, boolean enabledGLSL140) {
		d_dispMgr.agentRenderer.enableHardwareSkinning(enabledVP10, enabledGLSL140);
		d_xformDispMgr.agentRenderer.enableHardwareSkinning(enabledVP10, enabledGLSL140);
		repaint();
	}
	
	public void setMaxVBSize(long maxSize) {
		d_dispMgr.agentRenderer.setMaxVBSize(maxSize);
		d_xformDispMgr.agentRenderer.setMaxVBSize(maxSize);
	}
	
	/**
	 * New layouts are made on each camera change. A perspective camera gets the 3D layering and an
	 * ortho camera the 2D one, and only the on-screen layout gets the axes and the tool layer.
	 */
	private void updateLayout() {
		OverlayLayout mainLayout = new OverlayLayout();
		OverlayLayout screenshotLayout = new OverlayLayout();
		
		// init order: background, then scenes, then axes and tool layer
		if (d_mainView.getCamera() instanceof PerspectiveCamera) {
			initLayout3D(mainLayout);
			initLayout3D(screenshotLayout);
		} else {
			initLayout2D(mainLayout);
			initLayout2D(screenshotLayout);
		}
		
		mainLayout.add(d_axes, 13, 0.15f, 0.15f);
		mainLayout.add(d_toolLayer);
		
		d_renderComp.getRootPanel().setLayoutManager(mainLayout);
		d_renderFile.getRootPanel().setLayoutManager(screenshotLayout);
	}
	
	private void initLayout3D(OverlayLayout layout) {
		layout.add(d_background);
		GlobalDisplayMgr.initLayout3D(layout, Arrays.asList(d_dispMgr, d_xformDispMgr));
	}
	
	private void initLayout2D(OverlayLayout layout) {
		layout.add(d_background);
		GlobalDisplayMgr.initLayout2D(layout, Arrays.asList(d_dispMgr, d_xformDispMgr));
	}
	
	private <
		BuilderT extends ABehaviorActionBuilder, 
		ToolT extends BehaviorActionTool<BuilderT>
	> ToolT addBehaviorTool(
		String actionLbl, 
		String shortDesc, 
		Icon icon, 
		BuilderT builder, 
		APropEditPanel<BuilderT> pnl,
		ToolT tool
	) {
		return addBehaviorTool(
			actionLbl, shortDesc, icon, builder, pnl, tool, (IPropsDisplay<BuilderT>)null
		);
	}
	
	private <
		BuilderT extends ABehaviorActionBuilder, 
		ToolT extends BehaviorActionTool<BuilderT>
	> ToolT addBehaviorTool(
		String actionLbl, 
		String shortDesc, 
		Icon icon, 
		BuilderT builder, 
		APropEditPanel<BuilderT> pnl,
		ToolT tool,
		IPropsDisplay<? super BuilderT> propsDisp
	) {
		return addBehaviorTool(
			actionLbl, shortDesc, icon, builder, pnl, tool, propsDisp, null
		);
	}
	
	private <
		BuilderT extends ABehaviorActionBuilder, 
		ToolT extends BehaviorActionTool<BuilderT>
	> ToolT addBehaviorTool(
		String actionLbl, 
		String shortDesc, 
		Icon icon, 
		BuilderT builder, 
		APropEditPanel<BuilderT> pnl,
		ToolT tool,
		IPropsDisplay<? super BuilderT> propsDisp,
		KeyStroke accelerator
	) {
		// Behavior tools are drawn in the behavior scene and keep the selection. They are
		// registered with an empty tooltip, and the short description is set on their tool action
		// afterwards.
		MerlinToolPropsInfo<BuilderT> props = new MerlinToolPropsInfo<>(
			d_dispMgr.behaviorScene.scene, tool, pnl, propsDisp, builder, false
		);
		addModalTool(tool, actionLbl, "", icon, props, accelerator );
		ToolAction action = d_tools.getToolAction(tool);
		action.putValue(Action.SHORT_DESCRIPTION, shortDesc);
		return tool;
	}
	
	private <
		BuilderT extends AQueueElementBuilder, 
		ToolT extends QueueElementTool<BuilderT>
	> ToolT addQueueTool(
		String actionLbl, 
		String shortDesc, 
		String icon, 
		BuilderT builder, 
		APropEditPanel<BuilderT> pnl,
		ToolT tool
	) {
		return addQueueTool(
			actionLbl, shortDesc, icon, builder, pnl, tool, (IPropsDisplay<BuilderT>)null
		);
	}
	
	private <
		BuilderT extends AQueueElementBuilder, 
		ToolT extends QueueElementTool<BuilderT>
	> ToolT addQueueTool(
		String actionLbl, 
		String shortDesc, 
		String icon, 
		BuilderT builder, 
		APropEditPanel<BuilderT> pnl,
		ToolT tool,
		IPropsDisplay<? super BuilderT> propsDisp
	) {
		return addQueueTool(
			actionLbl, shortDesc, icon, builder, pnl, tool, propsDisp, null
		);
	}
	
	private <
		BuilderT extends AQueueElementBuilder, 
		ToolT extends QueueElementTool<BuilderT>
	> ToolT addQueueTool(
		String actionLbl, 
		String shortDesc, 
		String icon, 
		BuilderT builder, 
		APropEditPanel<BuilderT> pnl,
		ToolT tool,
		IPropsDisplay<? super BuilderT> propsDisp,
		KeyStroke accelerator
	) {
		// Queue tools are placed in the behavior scene as well.
		MerlinToolPropsInfo<BuilderT> props = new MerlinToolPropsInfo<>(
			d_dispMgr.behaviorScene.scene, tool, pnl, propsDisp, builder, false
		);

		addModalTool(tool, actionLbl, "", merlin.gui.guiUtil.loadMerlinIcon(icon), props, accelerator );
		ToolAction action = d_tools.getToolAction(tool);
		action.putValue(Action.SHORT_DESCRIPTION, shortDesc);
		return tool;
	}

	private void addModalTool(Tool tool, String name, String toolTip, Icon icon, ToolPropsInfo toolProps) {
		addModalTool(tool, name, toolTip, icon, toolProps, null);
	}

	/**
	 * Registered as modal with its metadata. The editor also joins the property panel so
	 * ToolPropsInfo.activate can switch to it.
	 */
	private void addModalTool(Tool tool, String name, String toolTip, Icon icon, ToolPropsInfo toolProps, KeyStroke accelerator) {
		d_tools.addTool(tool, name, toolTip, icon, true, toolProps, accelerator);
		if (toolProps != null && toolProps.d_editor != null) {
			d_toolPropsPanel.addEditor(toolProps.d_editor);
		}
	}

	private void initPredefCameras() {
		// Top view: ortho camera above the origin looking down -Z with +Y up, so its reset pair is
		// (+Y up, -Z view).
		d_cameras[CAM_TOP] = new OrthoCamera(new Point3d(0, 0, 1), new Point3d(0, 0, 0), new Vector3d(0, 1, 0), 0, 10000, 1);
		d_camResetDirs[CAM_TOP] = new Pair<>(GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZNEG);
		// Front view sits at -Y looking toward +Y with +Z up, giving reset pair (+Z up, +Y view).
		d_cameras[CAM_FRONT] = new OrthoCamera(new Point3d(0, -1, 0), new Point3d(0, 0, 0), new Vector3d(0, 0, 1), 0, 10000, 1);
		d_camResetDirs[CAM_FRONT] = new Pair<>(GeomConstants.VEC3D_ZPOS, GeomConstants.VEC3D_YPOS);
		// Left view sits at -X looking toward +X with +Z up, giving reset pair (+Z up, +X view).
		d_cameras[CAM_LEFT] = new OrthoCamera(new Point3d(-1, 0, 0), new Point3d(0, 0, 0), new Vector3d(0, 0, 1), 0, 10000, 1);
		d_camResetDirs[CAM_LEFT] = new Pair<>(GeomConstants.VEC3D_ZPOS, GeomConstants.VEC3D_XPOS);
		// Perspective uses the same fixed pair as the top view, but getResetDirs builds its
		// directions when called and ignores this entry.
		d_cameras[CAM_PERSP] = new PerspectiveCamera(new Point3d(0, 0, 1), new Point3d(0, 0, 0), new Vector3d(0, 1, 0), 0.1, 10000, 65);
		d_camResetDirs[CAM_PERSP] = new Pair<>(GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZNEG);
	}

	private final JToolBar createViewToolbar() {
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);

		// Ctrl+1 to Ctrl+4 go to perspective, top, front and left. They are bound with
		// WHEN_IN_FOCUSED_WINDOW so they work from anywhere in the window.
		KeyStroke view1ks = KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.CTRL_DOWN_MASK);
		KeyStroke view2ks = KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.CTRL_DOWN_MASK);
		KeyStroke view3ks = KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.CTRL_DOWN_MASK);
		KeyStroke view4ks = KeyStroke.getKeyStroke(KeyEvent.VK_4, InputEvent.CTRL_DOWN_MASK);
		ChangeViewListener perspListener = createChangeViewListener(ToolNames.PERSPECTIVE_VIEW, Intl.intl("Switch to the Perspective View"), "merlin/icons/perspective16.png", CAM_PERSP, toolbar, view1ks);
		ChangeViewListener topListener = createChangeViewListener(ToolNames.TOP_VIEW, Intl.intl("Switch to the Top View"), "thunderheadeng/gui/graphics/ViewXY.gif", CAM_TOP, toolbar, view2ks);
		ChangeViewListener frontListener = createChangeViewListener(ToolNames.FRONT_VIEW, Intl.intl("Switch to the Front View"), "thunderheadeng/gui/graphics/ViewXZ.gif", CAM_FRONT, toolbar, view3ks);
		ChangeViewListener leftListener = createChangeViewListener(ToolNames.LEFT_VIEW, Intl.intl("Switch to the Left View"), "thunderheadeng/gui/graphics/ViewYZ.gif", CAM_LEFT, toolbar, view4ks);
		merlin.gui.guiUtil.addMEToolbarItems(toolbar, perspListener, topListener, frontListener, leftListener);
		
		// Matches the perspective camera that the constructor makes main.
		perspListener.setSelected(true);
		Utils.noToolBarFocus(toolbar);
		return toolbar;
	}
	
	private final ChangeViewListener createChangeViewListener(String name, String desc, String iconLocation, int c, JToolBar toolbar, KeyStroke accelerator) {
		ChangeViewListener listener = new ChangeViewListener(name, desc, iconLocation, c);

		// The key stroke maps to the name in the input map, and the name maps to the listener in
		// the action map.
		toolbar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(accelerator, name);
		toolbar.getActionMap().put(name, listener);
		
		return listener;
	}

	private JToolBar createViewOptionsToolbar() {
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		toolbar.add(d_appearanceBox);
		toolbar.add(Box.createHorizontalStrut(2));
		
		toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showNavGeomVisAction));
		for (FilterAction<?> filterAction : d_filterActions) {
			toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(filterAction));
		}
		
		Utils.noToolBarFocus(toolbar);
		// Caps the combo at its preferred size so the toolbar's box layout doesn't stretch it.
		d_appearanceBox.setMaximumSize(d_appearanceBox.getPreferredSize());
		return toolbar;
	}

	private final JToolBar createNavToolbar() {
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		Utils.noToolBarFocus(tb);
		updateNavToolbar(tb);
		return tb;
	}

	private final void updateNavToolbar(JToolBar tb) {
		// A null toolbar is ignored.
		if (tb == null) {
			return;
		}
		
		tb.removeAll();

		// Ortho views get only the 2D selection tool. Perspective gets 3D selection, composite
		// orbit and roam. Pan, zoom, zoom box and the three view-reset hooks appear in both.
		if (getMainScene().getCamera() instanceof OrthoCamera) {
			tb.add(d_tools.getToolbarButton(d_selectionTool2D));
		} else {
			tb.add(d_tools.getToolbarButton(d_selectionTool3D));
			tb.add(d_tools.getToolbarButton(d_compositeViewTool3d));
			tb.add(d_tools.getToolbarButton(d_modGameRoamTool));
		}
		
		tb.add(d_tools.getToolbarButton(d_dragTool));
		tb.add(d_tools.getToolbarButton(d_zoomTool));
		tb.add(d_tools.getToolbarButton(d_zoomBoxTool));
		tb.addSeparator();
		tb.add(d_resetAllHook);
		tb.add(d_resetToSelectedHook);
		tb.add(d_fillViewHook);
		
		Utils.noToolBarFocus(tb);
	}

	private JToolBar createCreationToolbar() {
		JToolBar tb = new JToolBar();
		tb.setLayout(new GridBagLayout());
		tb.setFloatable(false);
		
		// Two buttons per row for most tool pairs, with a separator after the transform tools.
		GridBagHelper gbh = new GridBagHelper(tb, false, 1, 1);
		gbh.addRow(new Object[] {
			d_tools.getToolbarButton(d_translateTool), d_tools.getToolbarButton(d_rotateTool)
		});
		
		gbh.addRow(new Object[] {
			d_tools.getToolbarButton(d_mirrorTool)
		});
		
		gbh.addSeparator();
		gbh.addRow(new Object[] {
			d_tools.getToolbarButton(d_openSpacePolyTool), d_tools.getToolbarButton(d_openSpaceRectTool)
		});

		gbh.addRow(new Object[] {
			d_tools.getToolbarButton(d_thinWallTool), d_tools.getToolbarButton(d_wallTool)
		});

		gbh.addRow(new Object[] {
			d_tools.getToolbarButton(d_stairTool1Pt), d_tools.getToolbarButton(d_stairTool2Pt)
		});

		gbh.addRow(new Object[] {
			d_tools.getToolbarButton(d_rampTool1Pt), d_tools.getToolbarButton(d_rampTool2Pt)
		});

		gbh.addRow(new Object[] {
			d_tools.getToolbarButton(d_newDoorTool), d_tools.getToolbarButton(d_newBlockageTool)
		});

		gbh.addRow(new Object[] {
			d_tools.getToolbarButton(d_newAgentTool), d_tools.getToolbarButton(d_newAgentRegionTool)
		});

		gbh.addRow(new Object[] {
			d_tools.getToolbarButton(d_newAttractorTool), d_tools.getToolbarButton(d_newSingleOccTargetTool)
		});
		
		gbh.addRow(new Object[] {
			d_tools.getToolbarButton(d_measurementRegionTool), d_tools.getToolbarButton(d_occSourceTool)
		});
		
		
		// The developer tool shows only in developer builds.
		if (MerlinApp.isDev()) {
			gbh.addRow(new Object[] {
				d_tools.getToolbarButton(d_developerTool)
			});
		}
	
		gbh.finalizeRows();
		
		Utils.noToolBarFocus(tb);
		return tb;
	}

	private JToolBar createEditToolbar() {
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		
		GridBagHelper gbh = new GridBagHelper(tb, false, 1, 1);
		gbh.addRow(new Object[] {
			d_tools.getToolbarButton(d_floorExtractTool)
		});
	
		gbh.finalizeRows();
		
		Utils.noToolBarFocus(tb);
		return tb;
	}

	private JToolBar createUtilityToolBar() {
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		
		GridBagHelper gbh = new GridBagHelper(tb, false, 1, 1);
		gbh.addRow(new Object[] {
			d_tools.getToolbarButton(d_measureTool)
		});
	
		gbh.finalizeRows();

		Utils.noToolBarFocus(tb);
		return tb;
	}
	
	/**
	 * Stacks the creation, edit and utility toolbars vertically with separators between them.
	 */
	private JToolBar get3DToolToolBar() {
		JToolBar tb = new JToolBar();
		tb.setLayout(new GridBagLayout());
		GridBagHelper gbh = new GridBagHelper(tb, false, 1, 1);
		gbh.addRow(new Object[] { d_creationToolbar });
		gbh.addSeparator();
		gbh.addRow(new Object[] { d_editToolbar });
		gbh.addSeparator();
		gbh.addRow(new Object[] { d_utilityToolbar });
		gbh.finalizeRows();
		return tb;
	}
	
	private JToolBar getViewOptionsToolBar() {
		JToolBar viewOptions = new guiToolBar();
		viewOptions.add(d_viewToolbar);
		viewOptions.add(d_viewOptionsToolbar);
		viewOptions.addSeparator();
		viewOptions.add(d_navToolbar);
		Utils.noToolBarFocus(viewOptions);
		return viewOptions;
	}

	private JPanel createMainPanel() {
		JToolBar viewToolBar = getViewOptionsToolBar();
		// The horizontal view toolbar is handed to the application only when one exists.
		MerlinApp.getAppOpt().ifPresent(app->app.registerHorizontalViewToolbar(viewToolBar));
		JToolBar toolsToolBar = get3DToolToolBar();
		toolsToolBar.setOrientation(SwingConstants.VERTICAL);
		toolsToolBar.setFloatable(false);
		viewToolBar.setFloatable(false);

		JPanel panel = new JPanel(new BorderLayout());
		
		JPanel viewPanel = new JPanel(new BorderLayout());
		viewPanel.add(viewToolBar, BorderLayout.NORTH);
		viewPanel.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.SOUTH);
		
		JPanel toolsPanel = new JPanel(new BorderLayout());
		JPanel renderPanel = new JPanel(new BorderLayout());
		
		// The render component sits in the center. startAnimation places the time-control panel at
		// its south edge.
		d_middlePanel = new JPanel(new BorderLayout());
		d_middlePanel.add(d_renderComp, BorderLayout.CENTER);
		renderPanel.add(d_middlePanel, BorderLayout.CENTER);
		
		JPanel compPanel = new JPanel(new BorderLayout());
		compPanel.add(toolsToolBar, BorderLayout.WEST);
		compPanel.add(renderPanel, BorderLayout.CENTER);
		toolsPanel.add(d_toolPropsPanel, BorderLayout.NORTH);
		toolsPanel.add(compPanel, BorderLayout.CENTER);
		
		panel.add(viewPanel, BorderLayout.NORTH);
		panel.add(toolsPanel, BorderLayout.CENTER);
		panel.add(d_statusBar, BorderLayout.SOUTH);
		return panel;
	}
	
	/**
	 * Edits the snap grid spacing through a modal dialog. Cancelling or a null value changes
	 * nothing. Otherwise view props are updated under the write lock with an undo entry, and
	 * update() then passes the new spacing to the grid snapper through updateViewProps.
	 */
	private static class EditSketchGridSpacingOp extends AMerlinOp{
		@Override
        public void run(MerlinApp app, MerlinData md) {
			UnitDouble spacing = md.viewProps.get(ViewProps.SKETCH_GRID_SPACING);
			ValueField<UnitDouble> field = MerlinValueFields.udFld(
				UnitDoubleVR.above(0.0,SI.METER, false),
				0
			);
			
			guiInputDlg<UnitDouble> dlg = new guiInputDlg<>(
				MerlinApp.getApp().getMainFrame(),
				Intl.intl("Edit Snap Grid"),
				Intl.intl("Snap grid spacing:"),
				field,
				spacing,
				UnitDouble.class
			);

			if (dlg.doModal() != 1) {
				return;
			}
		
			UnitDouble newSpacing = dlg.getValue();
			
			if ( newSpacing == null ){
				return;
			}

			try (WriteLock lock = md.lockWrite()) {
				Undo.begin( Intl.intl("Edit Snap Grid") );
				Undo.insertUndoEntry_restore(md, md.viewProps);
				
				md.viewProps.setIfNotDefault(ViewProps.SKETCH_GRID_SPACING, newSpacing);
				Undo.end(md);
			}
        }
	}
	
	private final UIHook d_snapGridHook = new UIHook(
		new EditSketchGridSpacingOp(), 
		Intl.intl("Edit Snap Grid..."),
		4
	);

	// animation options
	public static final int ANIMOPT_REPEAT								= 1;
	/**
	 * Flags are powers of two so they combine with OR, e.g. ANIMOPT_REPEAT|ANIMOPT_CONTROL_TIME =
	 * 5 loops with time controls but starts paused.
	 */
	public static final int ANIMOPT_START_IMMEDIATELY			= 2;
	public static final int ANIMOPT_CONTROL_TIME					= 4;
	
	private JMenu createMainMenu() {
		JMenu menu = new guiMenu(Intl.intl("&View"));
		
		merlin.gui.guiUtil.addSelectableMenuItem(menu, d_showOriginAction);
		merlin.gui.guiUtil.addSelectableMenuItem(menu, d_showSnapGridAction);
		menu.add(d_snapGridHook.getMenuItem());
		
		menu.addSeparator();
		
		JMenu agentsSubMenu = new JMenu( Intl.intl("Occupant Display") );
		merlin.gui.guiUtil.addMEMenuItems(agentsSubMenu, 
			d_etMD5SimpleDisksAction, 
			d_etMD5SimpleCylAction,
			d_etMD5SimpleSpheresAction, 
			d_etMD5GenericAction, 
			d_etMD5CasualAction
		);
		menu.add(agentsSubMenu);
		
		JMenu agentsColorSubMenu = new JMenu( Intl.intl("Occupant Color") );
		merlin.gui.guiUtil.addMEMenuItems(
			agentsColorSubMenu, d_colorAgentsByActions 
		);
		menu.add(agentsColorSubMenu);
		
		menu.addSeparator();
		
		JMenu filterActionsSubMenu = new JMenu( Intl.intl("Show Object Types") );
		for (FilterAction<?> fAction : d_filterActions) {
			merlin.gui.guiUtil.addSelectableMenuItem(filterActionsSubMenu, fAction);
		}
		menu.add(filterActionsSubMenu);

		menu.addSeparator();
		merlin.gui.guiUtil.addSelectableMenuItem(menu, d_showNavGeomVisAction);
		merlin.gui.guiUtil.addSelectableMenuItem(menu, d_showNavMeshTrisAction);
		merlin.gui.guiUtil.addSelectableMenuItem(menu, d_showStairDirArrowAction);
		merlin.gui.guiUtil.addSelectableMenuItem(menu, d_showOnewayAction);
		merlin.gui.guiUtil.addSelectableMenuItem(menu, d_showBlockageCadSearchAction);
		
		menu.addSeparator();
		merlin.gui.guiUtil.addSelectableMenuItem(menu, d_showGuidesAction);
		merlin.gui.guiUtil.addSelectableMenuItem(menu, d_showPointerAction);
		
		menu.addSeparator();
		menu.add(new ThemeChooserMenu(Intl.intl("Theme")));
		menu.add(new ColorMgrMenu(Intl.intl("Color Scheme"), d_colors));

		// Builds a submenu whose items go through addMEMenuItems, used for the room colors, target
		// colors and units.
		BiConsumer<String, List<? extends SelectableAction>> addMESubMenu = (name, items)->{
			JMenu subMenu = new JMenu(name);
			merlin.gui.guiUtil.addMEMenuItems( subMenu, items );
			menu.add(subMenu);
		};

		addMESubMenu.accept( Intl.intl("Color Rooms"), d_colorRoomsByActions );
		addMESubMenu.accept(Intl.intl("Color Occupant Targets"), d_colorOccTargetsByActions );
		addMESubMenu.accept(Intl.intl("Units"), Arrays.asList(UnitsAction.SI_ACTION, UnitsAction.ENGLISH_ACTION));
		
		menu.addSeparator();
		menu.add(d_resetAllHook.getMenuItem());
		menu.add(d_resetToSelectedHook.getMenuItem());
		menu.add(d_fillViewHook.getMenuItem());
		return menu;
	}

	// private listener for "change view" action
	private class ChangeViewListener extends AMerlinBoolAction {
		private static final long serialVersionUID = 1L;
		/**
		 * A CAM_* index. findChangeViewAction compares d_cameras at this index with a camera to
		 * find the matching button.
		 */
		private int d_camera;

		public ChangeViewListener(String name, String desc, String iconLocation, int c) {
			super(name, false, new ImageIcon(ClassLoader.getSystemResource(iconLocation)));
			putValue(Action.SHORT_DESCRIPTION, desc);
			d_camera = c;
		}

		@Override
		protected void work(MerlinData data, boolean selected) {
			// Selecting another view deselects this one, and that deselection must not switch
			// cameras again.
			if (!selected) {
				return;
			}
			
			setMainCamera(d_cameras[d_camera]);
			d_renderComp.repaint();
		}
	}

	public void repaint() {
		d_renderComp.repaint();
	}
	
	public void startAnimation(double[] tRange, double tInit, int options) {
		// A running animation is left as it is. Callers must stop it first.
		if (d_animInfo.isPresent()) {
			return;
		}
		
		stopAnimation();
		
		BitOptions opts = new BitOptions(options);
		MVAnimSession session = d_animSession;
		// Time range, start time and play state are set on the shared session before any animator
		// or view is attached.
		session.set(IAnimSession.TIME_RANGE, tRange);
		session.set(IAnimSession.TIME, tInit);
		
		session.set(IAnimSession.STATE,
			opts.get(ANIMOPT_START_IMMEDIATELY) ?
				IAnimSession.State.PLAYING : IAnimSession.State.PAUSED
		);
		
		List<IAnimator> animators = new ArrayList<>();
		// The time animator goes first, then the viewport adds its own animators for this view.
		animators.add(new TimeAnimator(d_animSession, opts.get(ANIMOPT_REPEAT)));
		d_animSession.viewport.getAnimators(animators, this, d_animSession);
		
		final Camera cam = d_animSession.viewport.getCamera(this);
		// The viewport's camera is applied on the event thread, which also checks the matching
		// view button.
		SwingUtilities.invokeLater(() -> {
			ChangeViewListener action = findChangeViewAction(cam);
			action.setSelected(true);
			setMainCamera(cam);
		});
		
		List<IAnimView> views = new ArrayList<>();
		
		List<IEventObserver> observers = new ArrayList<>();
		// Renders the component on every session event, so each frame is drawn.
		IEventObserver repainter = events -> d_renderComp.render();
		observers.add(repainter);
		
		Optional<Component> tv = Optional.empty();
		List<Integer> status = new ArrayList<>();
		
		// Only in this mode are a time view and status panes added. Their indices are kept so
		// stopAnimation can remove exactly those panes.
		if (opts.get(ANIMOPT_CONTROL_TIME)) {
			TimeView timeView = new TimeView(d_animSession, d_animSession, 0);
			
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(timeView.getViewUI(), BorderLayout.CENTER);
			panel.add(new JSeparator(), BorderLayout.SOUTH);
			
			SwingUtilities.invokeLater(() -> {
				d_middlePanel.add(panel, BorderLayout.SOUTH);
			});
			
			tv = Optional.of(panel);
			
			views.add(timeView);
			
			int statusIx = d_statusBar.addPane(new guiLabel(), 0);
			int timeIx = d_statusBar.addPane(new guiLabel(), 0);
			int speedIx = d_statusBar.addPane(new guiLabel(), 0);
			int fpsIx = d_statusBar.addPane(new guiLabel(), 0);
			status.add(statusIx);
			status.add(timeIx);
			status.add(speedIx);
			status.add(fpsIx);
			
			StatusView statusBarTimeView = new StatusView(
				d_animSession, d_animSession, new StatusView.BarInfo(
					d_statusBar, statusIx, timeIx, speedIx, fpsIx
				)
			);
			views.add(statusBarTimeView);
		}
		
		d_animInfo = Optional.of(
			new TimeAnimInfo(d_animSession, tv, observers, views, status, animators)
		);
		
		d_animInfo.get().start();
	}
	
	public Optional<MVAnimSession> getAnimation() {
		return d_animInfo.flatMap(info -> Optional.of(info.session));
	}
	
	public void stopAnimation() {
		d_animInfo.ifPresent(info -> {
			info.stop();
			info.timeView.ifPresent(tv -> d_middlePanel.remove(tv));
			// Removes panes from the highest index down so earlier removals don't shift the ones
			// still waiting, e.g. panes 3 to 6 are removed as 6, 5, 4, 3.
			info.status.stream().sorted((i1, i2) -> i2 - i1).sequential().forEach(
				i -> d_statusBar.removePane(i)
			);
			d_animInfo = Optional.empty();
		});
	}
	
	/**
	 * Everything one animation run attached. stop() undoes start() in reverse order.
	 */
	private static class TimeAnimInfo {
		public final MVAnimSession session;
		public final Optional<Component> timeView;
		public final List<IEventObserver> observers;
		public final List<IAnimView> views;
		public final List<Integer> status;
		public final List<IAnimator> animators;
		
		public TimeAnimInfo(
			MVAnimSession session,
			Optional<Component> timeView,
			List<IEventObserver> observers,
			List<IAnimView> views,
			List<Integer> status,
			List<IAnimator> animators
		) {
			this.session = session;
			this.timeView = timeView;
			this.observers = observers;
			this.views = views;
			this.status = status;
			this.animators = animators;
		}
		
		private void start() {
			animators.forEach(session::addAnimator);
			observers.forEach(session.getEvents()::addObserver);
			views.forEach(IAnimView::connect);
			session.start();
		}
		
		private void stop() {
			session.stop();
			views.forEach(IAnimView::disconnect);
			observers.forEach(session.getEvents()::removeObserver);
			animators.forEach(session::removeAnimator);
		}
	}
	
	public ModelScene getMainScene() {
		return d_dispMgr.mainScene.scene;
	}

	public RenderFile getScreenshotGenerator() {
		return d_renderFile;
	}

	public boolean isImportWireframe() {
		return d_drawMode.props.drawWireframe();
	}
	
	public void startChoosingPoints(IPointPickListener listener) {
		// Runs on the event thread, posting itself there if needed. It sets the picker's listener
		// before activating the temporary tool so no pick is missed.
		Runnable runner = new Runnable() { public void run() {
			Optional<PointPicker> opicker = d_pointPickerTool.findFunc( PointPicker.class );
			assert opicker.isPresent();
			opicker.ifPresent(picker -> {
				picker.setListener( listener );
				beginTempTool( d_pointPickerTool );
			});
		}};
		if ( EventQueue.isDispatchThread() ) runner.run(); else EventQueue.invokeLater( runner );
	}
	
	public void stopChoosingPoints() {
		// Cancels whatever tool is current, on the event thread.
		if ( EventQueue.isDispatchThread() ) endTempTool(); else EventQueue.invokeLater( new Runnable() { public void run() { endTempTool(); } } );
	}
	
	private void beginTempTool(Tool tool) {
		d_tools.setCurrentTool(tool, true);
	}
	
	private void endTempTool() {
		d_tools.cancelCurrentTool();
	}
	
	/**
	 * Transform tools are enabled only while TransformAction finds valid objects. The object set
	 * is also pushed to the manipulator of the active tool, if that tool has one.
	 */
	private void updateTransformToolEnabled() {
		Collection<? extends IMerlinObj> objs = TransformAction.getValidObjs(d_data);
		
		final boolean xformEnabled = !objs.isEmpty();
		
		// enable/disable transform tools
		Tool[] xformTools = { d_translateTool, d_rotateTool, d_mirrorTool };
		for (Tool tool : xformTools) {
			d_tools.getToolAction(tool).setEnabled(xformEnabled);
		}
		
		// update transform selection only for the current tool
		Tool currentTool = d_tools.getCurrentTool();
		if (currentTool != null) {
			Optional<ATransformManip> xform = findToolProps(currentTool, ATransformManip.class);
			xform.ifPresent(props -> props.setSelection(objs));
		}
	}
	
	private void updateResetToSelectedEnabled() {
		// Enables reset-to-selection only when the selection holds geometry sources once
		// flattened.
		MerlinData md = Objects.requireNonNull(MerlinApp.getApp()).getData();
		Collection<IMerlinGeomSrc> selObjs = md.selection.flatten(IMerlinGeomSrc.class);
		d_resetToSelectedHook.setEnabled(!selObjs.isEmpty());
	}
	
	/**
	 * Returns the tool's props only when its metadata is a MerlinToolPropsInfo holding that type.
	 * A tool with plain ToolPropsInfo or no metadata gives empty.
	 */
	public <T extends MerlinProps> Optional<T> findToolProps(Tool tool, Class<T> expectedType) {
		ToolProps props = d_tools.getProps(tool);
		if (props.meta instanceof MerlinToolPropsInfo) { // null meta is ok
			MerlinToolPropsInfo tpi = (MerlinToolPropsInfo)props.meta;
			return (expectedType.isInstance(tpi.d_props)) ?
				Optional.of(expectedType.cast(tpi.d_props)) :
				Optional.empty();
		}
		
		return Optional.empty();
	}
	
	/**
	 * Syncs the filter actions with the data's display filters, then grid spacing and the current
	 * tool, and finally resets all four cameras to the model bounds.
	 */
	public void reset() {
		final Consumer<FilterAction<?>> updateAction = action -> action.update(d_data);
		updateAction.accept(d_showNavGeomVisAction);
		d_filterActions.stream().forEach(updateAction);
		updateViewProps();
		updateCurrentTool();
		resetCameras(d_cameras);
	}
	
	@Override
	public void update(Events events) {
		// Preference changes reapply renderer settings at once.
		if (events.getEvents(MerlinData.class).containsChange(MerlinData.PREFS_CHANGED)) {
			applyPrefs();
		}
		
		IEventRecord<IMerlinGeomSrc> geomRec = events.getEvents(IMerlinGeomSrc.class);
		// Geometry added or removed, or a selection change, can change which transform and
		// reset-to-selection actions apply.
		if (geomRec.hasAddedObjs() || geomRec.hasRemovedObjs() || geomRec.containsChange(MerlinData.SELECTION_CHANGED)) {
			updateTransformToolEnabled();
			updateResetToSelectedEnabled();
			
		}
		
		boolean cancelModalTool = false;
		IEventRecord<Object> objEvts = events.getEvents(Object.class);
		// Only a batch of pure selection changes that leaves something selected cancels the
		// current tool, e.g. clicking an object during a creation tool ends it, while clearing the
		// selection doesn't.
		if (objEvts.areChangesOnly() && objEvts.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED)) {
			cancelModalTool = !d_data.selection.isEmpty();
		}

		IEventRecord<MerlinData> mdRec = events.getEvents(MerlinData.class);
		boolean reset = (mdRec.containsChange(Import.MODEL_IMPORTED)
			|| mdRec.containsChange(MerlinData.MODEL_LOADED));
		
		// Display state is brought up to date before the tool is cancelled or the view reset, so
		// both work on current data.
		d_dispProps.update(events);
		d_dispMgr.update(events);
		d_navMeshTris.update(events);

		if (cancelModalTool) {
			stopCurrentTool();
		}

		// A load or import runs the full reset, which already covers the cameras and view props,
		// so the single checks apply only otherwise.
		if (reset) {
			reset();
		} else {
			if (mdRec.containsChange(EVT_RESET_CAMERAS)) {
				resetCameras(d_cameras);
			}

			if (events.getEvents(ViewProps.class).hasChangedObjs()) {
				updateViewProps();
			}
		}
		
		d_renderComp.repaint();
	}

	private void updateViewProps() {
		d_gridSnapper.setSpacing(d_data.viewProps.get(ViewProps.SKETCH_GRID_SPACING));
	}
	
	/**
	 * Always applies the record to the perspective camera, checks its view button and makes it
	 * main.
	 */
	public void applyCamera(CameraRecord state) {
		d_cameras[CAM_PERSP].apply(state);
		
		ChangeViewListener action = findChangeViewAction(d_cameras[CAM_PERSP]);
		action.setSelected(true);
		
		setMainCamera(d_cameras[CAM_PERSP]);
		repaint();
	}

	/**
	 * Scans the view toolbar's buttons for the ChangeViewListener whose camera is this one.
	 * Returns null when no button matches or the toolbar doesn't exist yet.
	 */
	private ChangeViewListener findChangeViewAction(Camera cam) {
		if (d_viewToolbar != null) {
			for (int m=0; m < d_viewToolbar.getComponentCount(); m++) {
				Component c = d_viewToolbar.getComponentAtIndex(m);
				if (c instanceof AbstractButton) {
					if (((AbstractButton)c).getAction() instanceof ChangeViewListener &&
						d_cameras[((ChangeViewListener)((AbstractButton)c).getAction()).d_camera] == cam) {
						return (ChangeViewListener)((AbstractButton)c).getAction();
					}
				}
			}
		}
		
		return null;
	}
	
	public JComponent getMainPanel() {
		return d_panel;
	}

	public JMenu getMainMenu() {
		return d_menu;
	}

	@Override
	public RenderComponent getRenderComp() {
		return d_renderComp;
	}
	
	@Override
	public MerlinColors getColors() {
		return d_colors;
	}

	public guiStatusMessage getStatusMessage() {
		return d_statusMessage;
	}
	
	@Override
	public GeomPicker getSnapper() {
		return d_snapper;
	}

	@Override
	public MVAnimSession getAnimSession() {
		return d_animSession;
	}

	public IDeviceManager getDevices() {
		return d_tools.getDevices();
	}

	public View getMainView() {
		return d_mainView;
	}
	
	private void updateDrawProps() {
		// Drops all observers of the current options object before both display managers receive
		// it again.
		d_drawMode.props.deleteObservers();
		d_dispMgr.updateDrawProps(d_mainView.getCamera(), d_drawMode.props);
		d_xformDispMgr.updateDrawProps(d_mainView.getCamera(), d_drawMode.props);
		
		// see if mode corresponds to toolbar button
		boolean wireframe = d_drawMode.props.drawWireframe();
		boolean outline = d_drawMode.props.drawOutlines();
		boolean materials = d_drawMode.props.showMaterials();
		
		Action item;
		
		// Maps flags to a combo entry, e.g. no wireframe, outlines on and no materials gives Solid
		// with Outlines. Wireframe together with outlines or materials has no entry and falls to
		// Realistic with Outlines.
		if (!wireframe && !outline && !materials) {
			item = d_solidAction;
		} else if (!wireframe && outline && !materials) {
			item = d_solidOutlinesAction;
		} else if (!wireframe && !outline && materials) {
			item = d_realisticAction;
		} else if (!wireframe && outline && materials) {
			item = d_realisticOutlinesAction;
		} else if (wireframe && !outline && !materials) {
			item = d_wireframeAction;
		} else {
			item = d_realisticOutlinesAction;
		}
		
		d_appearanceBox.setSelectedItem(item);
	}
	
	private void updatePrefs() {
	}

	/**
	 * Writes the checkbox and both view modes' appearance settings to the app preferences. Room
	 * color is stored by prefId and target color by enum name, matching how the constructor reads
	 * them back.
	 */
	public void savePreferences() {
		TeciProps prefs = MerlinApp.getApp().getPrefs();
		
		prefs.set(MerlinPrefs.ShowSystemMouseProp, d_showPointerAction.isSelected());
		prefs.set(MerlinPrefs.ShowGuidesProp, d_showGuidesAction.isSelected());
		prefs.set(MerlinPrefs.DrawWireframeProp3d, d_drawMode3d.props.drawWireframe());
		prefs.set(MerlinPrefs.ShowTexturesProp3d, d_drawMode3d.props.showMaterials());
		prefs.set(MerlinPrefs.ShowOutlinesProp3d, d_drawMode3d.props.drawOutlines());
		prefs.set(MerlinPrefs.UseSmoothLightingProp3d, d_drawMode3d.props.getLightModel() == ISceneRenderOptions.LightModel.LOCAL_CAMERA);
		prefs.set(MerlinPrefs.DrawWireframeProp2d, d_drawMode2d.props.drawWireframe());
		prefs.set(MerlinPrefs.ShowTexturesProp2d, d_drawMode2d.props.showMaterials());
		prefs.set(MerlinPrefs.ShowOutlinesProp2d, d_drawMode2d.props.drawOutlines());
		prefs.set(MerlinPrefs.UseSmoothLightingProp2d, d_drawMode2d.props.getLightModel() == ISceneRenderOptions.LightModel.LOCAL_CAMERA);
		int colorBy = d_dispProps.getColorRoomsBy().prefId;
		prefs.set(MerlinPrefs.ColorRoomsByProp, colorBy);
		prefs.set(MerlinPrefs.ColorOccTargtesByProp, d_dispProps.getColorOccTargetsBy().name() );

	}
	
	public void updateColors(ColorChangedEvent evt) {
		Color bgColor1 = d_colors.getColor(MerlinColors.BACKGROUND_COLOR);
		Color bgColor2 = d_colors.getColor(MerlinColors.BACKGROUND_COLOR2);
		d_background.setColors(bgColor1, bgColor2);
		
		// The axes backdrop reuses the first background color at 0.9 alpha.
		float[] bgColorComps = bgColor1.getComponents(new float[4]);
		d_axes.setBackgroundColor(new Color(bgColorComps[0], bgColorComps[1], bgColorComps[2], 0.9f));
		
		d_axes.setAxisColor(d_colors.getColor(MerlinColors.AXIS_COLOR));
		d_axes.setBoxColor(d_colors.getColor(MerlinColors.AXIS_BOX_COLOR));
		d_axes.setTextColor(d_colors.getColor(MerlinColors.AXIS_TEXT_COLOR));
		d_origin.setColor(d_colors.getColor(MerlinColors.ORIGIN2D_COLOR));
		d_gridSnapperDisp.setColors(
			d_colors.getColor(MerlinColors.SNAP_TO_GRID_COLOR),
			d_colors.getColor(MerlinColors.SNAP_TO_POINTS_COLOR)
		);
		
		// Every display in both managers is refreshed so the new colors reach existing objects.
		updateAll();
	}
	
	private void updateAll() {
		d_dispMgr.updateAll();
		d_xformDispMgr.updateAll();
	}
	
	/**
	 * Refreshes only managers whose type is the given class or a supertype of it, in both display
	 * managers.
	 */
	private void updateAll(Class<?> type) {
		final Consumer<GlobalDisplayMgr> update = dispMgr -> {
			for (IMerlinDispMgr<?> mgr : dispMgr.getManagers()) {
				if (mgr.getType().isAssignableFrom(type)) {
					mgr.updateAll();
				}
			}
		};
		
		update.accept(d_dispMgr);
		update.accept(d_xformDispMgr);
	}
	
	private void setToolEnabled(Tool tool, boolean enable) {
		d_tools.getToolAction(tool).setEnabled(enable);
	}
	
	public Camera getCamera(int camId) {
		return d_cameras[camId];
	}
	
	public void setMainCamera(Camera camera) {
		// Cancels the running tool first, because it was set up for the old camera.
		stopCurrentTool();
		
		d_dispMgr.setMainCamera(camera);
		d_xformDispMgr.setMainCamera(camera);
		d_axes.setBaseCamera(camera);
		
		boolean ortho = camera instanceof OrthoCamera;
		
		// Ortho cameras use the 2D mode and its remembered tool, perspective the 3D mode.
		d_drawMode = ortho ? d_drawMode2d : d_drawMode3d;
		d_tools.setCurrentTool(d_drawMode.currentTool);
		
		Plane3d zplane = new Plane3d(0,0,1,0);
		// Drawing tools are disabled only for an ortho camera whose view vector is parallel to the
		// z=0 plane within 1e-6, e.g. the top view looks along -Z and keeps them, while the front
		// view looks along +Y and loses them.
		boolean drawToolsEnabled = !ortho || !Util3D.areParallel(zplane, camera.getViewVector(), 1e-6);
		
		setToolEnabled(d_newAgentTool, drawToolsEnabled);
		setToolEnabled(d_newAgentRegionTool, drawToolsEnabled);
		setToolEnabled(d_newAttractorTool, drawToolsEnabled);
		setToolEnabled(d_newSingleOccTargetTool, drawToolsEnabled);
		setToolEnabled(d_newDoorTool, drawToolsEnabled);
		setToolEnabled(d_newBlockageTool, drawToolsEnabled);
		setToolEnabled(d_openSpacePolyTool, drawToolsEnabled);
		setToolEnabled(d_openSpaceRectTool, drawToolsEnabled);
		setToolEnabled(d_thinWallTool, drawToolsEnabled);
		setToolEnabled(d_wallTool, drawToolsEnabled);
		setToolEnabled(d_stairTool2Pt, drawToolsEnabled);
		setToolEnabled(d_stairTool1Pt, drawToolsEnabled);
		setToolEnabled(d_rampTool2Pt, drawToolsEnabled);
		setToolEnabled(d_rampTool1Pt, drawToolsEnabled);
		
		// Layout, draw options, tool, grid and nav toolbar all depend on the new camera, so they
		// are refreshed in this order after it is set.
		updateLayout();
		updateDrawProps();
		updateCurrentTool();
		updateGridSnapperDisplay();
		updateNavToolbar(d_navToolbar);
	}
	
	private void stopCurrentTool() {
		d_tools.cancelCurrentTool();
	}
	
	private void updateCurrentTool() {
		updateCurrentTool(d_tools.getCurrentTool(), d_tools.getCurrentTool());
	}
	
	private void updateCurrentTool(Tool oldTool, Tool newTool) {
		// The roam tool gets the current scene bounds each time it becomes active.
		if (newTool == d_modGameRoamTool) {
			AABox modelBounds = getModelSceneBounds();
			d_modGameRoamTool.findFunc(RoamFunc.class).ifPresent(roam -> {
				roam.setModelBounds(modelBounds);
			});
		}
		
		// Only cursor tools draw in the tool layer. A non-cursor tool leaves the previous layer
		// contents in place.
		if (newTool instanceof CursorTool) {
			CursorTool ctool = (CursorTool)newTool;
			ctool.setGuidesVisible(d_showGuidesAction.isSelected());
			ctool.setPointerVisible(d_showPointerAction.isSelected());
			ctool.setView(d_mainView);
			d_toolLayer.clear();
			d_toolLayer.add(ctool);
		}
		
		// Remembered per view type, so switching camera type back restores this tool.
		d_drawMode.currentTool = newTool;
	}

	@Override
	public void colorChanged(final ColorChangedEvent e) {
		final MerlinOp op = new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData md) {
				updateColors(e);
				d_renderComp.repaint();
			}
		};

		// Colors are applied through a UIHook op, not straight from the listener.
		UIHook.run(null, "ModelView.colorChanged", op, UIHook.RETAIN_MODELESS_OPS);
	}
	
	private AABox getModelSceneBounds() {
		return getModelSceneBounds(true);
	}
	
	/**
	 * Union of both display managers' bounds. The flag is passed through unchanged.
	 */
	private AABox getModelSceneBounds(boolean useExcluded) {
		AABox bounds = new AABox(d_dispMgr.getModelSceneBounds(useExcluded));
		bounds.add(d_xformDispMgr.getModelSceneBounds(useExcluded));
		return bounds;
	}

	public void resetCurrentCamera() {
		resetCameras(d_mainView.getCamera());
	}
	
	public void resetCameras(Camera... cams) {
		AABox bounds = getModelSceneBounds(false);
		resetCameras(bounds, cams);
	}

	public void resetCurrentCamera(Collection<?> objs) {
		resetCameras(objs, d_mainView.getCamera());
	}
	
	/**
	 * An empty collection falls back to the whole scene. Otherwise the box covers the geometry
	 * sources plus the occupants, whose bounds come from the agent display managers.
	 */
	public void resetCameras(Collection<?> objs, Camera... cams) {
		if (objs.isEmpty()) {
			resetCameras(cams);
			return;
		}
		
		AABox bb = new AABox();
		
		for (IMerlinGeomSrc geom : theUtil.filter(objs, IMerlinGeomSrc.class)) {
			bb.add(geom.getBounds());
		}
		
		// add agent bounds
		final Collection<EgressAgent> agents = theUtil.filter(objs, EgressAgent.class);
		final Consumer<GlobalDisplayMgr> addAgentBounds = dispMgr -> {
			for (AgentDispMgr mgr : MerlinUtil.filter(dispMgr.getManagers(), AgentDispMgr.class)) {
				bb.add(mgr.getBoundingBox(agents));
			}
		};
		
		addAgentBounds.accept(d_dispMgr);
		addAgentBounds.accept(d_xformDispMgr);
		
		resetCameras(bb, cams);
	}
	
	private void resetCameras(AABox bb, Camera... cams) {
		// Works on a copy, and each camera gets its own copy as well, so whatever
		// ensureValidForReset does to the box doesn't carry over to the next camera.
		bb = new AABox(bb.getMinX(), bb.getMinY(), bb.getMinZ(), bb.getMaxX(), bb.getMaxY(), bb.getMaxZ());
		
		for (Camera c : cams) {
			AABox box = new AABox(bb);
			c.ensureValidForReset(box, 5);
			Pair<Vector3d,Vector3d> resetDirs = getResetDirs(c);
			c.reset(resetDirs.v2, resetDirs.v1, box, d_renderComp.getWidth(), d_renderComp.getHeight());
		}
	}
	
	/**
	 * Returns (up, view). A camera outside d_cameras gets the top-view pair.
	 */
	private Pair<Vector3d,Vector3d> getResetDirs(Camera c) {
		int index = -1;
		for (int m=0; m < d_cameras.length; m++) {
			if (c == d_cameras[m]) {
				index = m;
				break;
			}
		}
		
		if (index != -1) {
			// special handling for roaming camera reset
			if (index == CAM_PERSP) {
				Vector3d viewDir, upDir;
				
				// When roaming, the perspective camera resets to look along +Y with +Z up, like
				// standing in the model. Otherwise it looks down -Z with +Y up.
				if (d_tools.getCurrentTool() == d_modGameRoamTool) {
					viewDir = new Vector3d(0,1,0);
					upDir = new Vector3d(0,0,1);
				} else {
					viewDir = new Vector3d(0,0,-1);
					upDir = new Vector3d(0,1,0);
				}
				
				return new Pair<>(upDir, viewDir);
			} else {
				return d_camResetDirs[index];
			}
		} else {
			return new Pair<>(GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZNEG);
		}
	}

	/**
	 * Fits the model into the current camera without changing its viewing direction.
	 */
	public void fillCamera() {
		AABox bounds = getModelSceneBounds(false);
		fillCameras(bounds, d_mainView.getCamera());
	}

	public void fillCameras(AABox bb, Camera... cameras) {
		for (Camera c : cameras) {
			AABox box = new AABox(bb);
			c.ensureValidForReset(box, 5);
			c.fillView(box, d_renderComp.getWidth(), d_renderComp.getHeight());
		}
	}
	
	private class ToolUpdateBoolAction extends AMerlinBoolAction {
		private static final long serialVersionUID = 1L;
		
		public ToolUpdateBoolAction(String desc, boolean initValue) {
			super(desc, initValue);
		}
		
		@Override
		protected void work(MerlinData data, boolean selected) {
			updateCurrentTool();
			d_renderComp.repaint();
		}
	}
	
	/**
	 * Accepts objects that are not descendants of the root, so the predicate depends on where an
	 * object sits in the hierarchy.
	 */
	private static class DescendentFilter<T extends IMerlinObj> implements Predicate<T> {
		private final MerlinData d_data;
		private final IMerlinObj d_root;
		
		public DescendentFilter(MerlinData data, IMerlinObj root) {
			d_data = data;
			d_root = root;
		}
		
		@Override
		public boolean test(IMerlinObj o) {
			return !d_data.hierarchy.isDescendent(d_root, o);
		}
	}
	
	/**
	 * Hiding registers the filter and showing removes that same predicate, all under the write
	 * lock between wait-cursor calls.
	 */
	private static <T> void setVisible(MerlinApp app, MerlinData data, Class<T> type, Predicate<T> filter, boolean visible) {
		app.beginWaitCursor();
		try (WriteLock lock = data.lockWrite()) {
			if (!visible) {
				data.displayFilter.registerFilter(type, filter);
			} else {
				data.displayFilter.removeFilter(type, filter);
			}
		}
		app.endWaitCursor();
	}

	/**
	 * Uses Filters.alwaysFalse() as the predicate, which is the instance most filter actions
	 * register too.
	 */
	public <T> void setVisible(Class<T> type, boolean visible, boolean waitToComplete) {
		MerlinOpImpl op = new MerlinOpImpl(
			(app, data) -> setVisible(app, data, type, Predicates.alwaysFalse(), visible)
		);
		int options = 20;
		UIHook.run(MerlinApp.getApp().getActiveFrame(), "ModelView.setVisible", op, options);
	}
	
	public <T> boolean isVisible(Class<T> type) {
		// Visible unless the display filter is filtering all of the type.
		return !d_data.displayFilter.isFilteringAllOf(type);
	}
	
	private static DecoratedIcon createVisibilityIcon(Icon base, Icon decoration) {
		// No base icon gives no decorated icon.
		return (base == null) ? null : new DecoratedIcon(base, decoration, 3);
	}
	
	/**
	 * Toggle for one type's visibility. Its lit or unlit icon follows the selected state through
	 * stateChanged.
	 */
	private static class FilterAction<T extends IMerlinObj> extends AMerlinBoolAction {
		private static final long serialVersionUID = 1L;
		private final Class<T> d_type;
		private final Icon d_onIcon;
		private final Icon d_offIcon;
		private final Predicate<T> d_filter;
	
		public FilterAction(String name, Icon icon, boolean initValue, Class<T> type, Predicate<T> filter) {
			super(name, initValue, icon);
			d_type = type;
			d_filter = filter;
			d_onIcon = createVisibilityIcon(icon, merlin.gui.guiUtil.loadMerlinIcon("lightbulb16.png", 8));
			d_offIcon = createVisibilityIcon(icon, merlin.gui.guiUtil.loadMerlinIcon("lightbulb_off16.png", 8));
			updateIcon();
		}

		@Override
		protected void work(MerlinData data, boolean selected) {
			ModelView.setVisible(MerlinApp.getApp(), data, d_type, d_filter, selected);
		}
		
		public void update(MerlinData data) {
			// Re-reads the checked state from the data, so a loaded model's filters show correctly
			// in the toolbar and menu.
			setSelected(!data.displayFilter.isRegisteredFilter(d_type, d_filter));
		}
		
		public void updateIcon() {
			putValue(Action.SMALL_ICON, isSelected() ? d_onIcon : d_offIcon);
		}
		
		@Override
		protected void stateChanged() {
			super.stateChanged();
			updateIcon();
		}
	}
	
	

	private class CorrDrawOptionsAction extends AMerlinBoolAction {
		private static final long serialVersionUID = 1L;
		private final int d_options;
		
		public CorrDrawOptionsAction(String name, int options, boolean initValue) {
			super(name, initValue, null);
			d_options = options;
		}
		
		@Override
		protected void work(MerlinData data, boolean selected) {
			d_dispProps.setStairDrawOptions(d_options, selected);
			updateAll(EgressCorridor.class);
			repaint();
		}
	}
	private class DoorDrawOptionsAction extends AMerlinBoolAction {
		private static final long serialVersionUID = 1L;
		private final int d_options;
		
		public DoorDrawOptionsAction(String name, int options, boolean initValue) {
			super(name, initValue, null);
			d_options = options;
		}
		
		@Override
		protected void work(MerlinData data, boolean selected) {
			d_dispProps.setDoorDrawOptions(d_options, selected);
			updateAll(EgressCorridor.class);
			updateAll(IEgressConnector.class);
			repaint();
		}
	}
	
	private class BlockageDrawOptionsAction extends AMerlinBoolAction {
		private static final long serialVersionUID = 1L;
		private final EnumSet<BlockageOptions> d_options;
		
		public BlockageDrawOptionsAction(String name, String tooltip, EnumSet<BlockageOptions> options, boolean initValue) {
			super(name, initValue, null);
			if (tooltip != null) {
				putValue(Action.SHORT_DESCRIPTION, tooltip);
			}
			d_options = options;
		}
		
		@Override
		protected void work(MerlinData data, boolean selected) {
			d_dispProps.setBlockageOptions(d_options, selected);
			updateAll(EgressBlockage.class);
			repaint();
		}
	}
	
	/**
	 * Base for display toggles: setProp runs under a read lock with a wait cursor, and the finally
	 * block flushes native work and restores the cursor even if setProp throws.
	 */
	private abstract class SetPropAction extends AMerlinBoolAction {
		private static final long serialVersionUID = 1L;
		
		public SetPropAction(boolean initValue, String name, String icon) {
			super(
				name, initValue, icon == null ? null : 
				new ImageIcon(ClassLoader.getSystemResource(icon))
			);
		}
		
		public SetPropAction(boolean initValue, String name, String desc, String icon) {
			this(initValue, name, icon);
			putValue(Action.SHORT_DESCRIPTION, desc);
		}
		
		@Override
		protected void work(MerlinData data, boolean selected) {
			Application.getApp().beginWaitCursor();
			try (ReadLock ignored = data.lockRead()) {
				setProp(selected);
				repaint();
			} finally {
				Native.manager.flush();
				Application.getApp().endWaitCursor();
			}
		}
		
		protected abstract void setProp(boolean selected);
	}
	
	private class ShowRealisticAction extends SetPropAction {
		private static final long serialVersionUID = 1L;
		
		public ShowRealisticAction(boolean initValue) {
			super(
				initValue, Intl.intl("Realistic"),
				Intl.intl("Show geometry using surface appearances"),
				"merlin/icons/textures.png"
			);
		}
		
		@Override
		protected void setProp(boolean selected) {
			d_drawMode.props.setDrawWireframe(false);
			d_drawMode.props.setDrawOutlines(false);
			d_drawMode.props.setShowMaterials(true);
		}
	}
	
	private class ShowRealisticOutlinesAction extends SetPropAction {
		private static final long serialVersionUID = 1L;
		
		public ShowRealisticOutlinesAction(boolean initValue) {
			super(
				initValue, Intl.intl("Realistic with Outlines"), 
				Intl.intl("Show geometry using surface appearances with outlines"),
				"merlin/icons/texturesOutline.png"
			);
		}
		
		@Override
		protected void setProp(boolean selected) {
			d_drawMode.props.setDrawWireframe(false);
			d_drawMode.props.setDrawOutlines(true);
			d_drawMode.props.setShowMaterials(true);
		}
	}
	
	private class ShowOutlinesAction extends SetPropAction {
		private static final long serialVersionUID = 1L;
		
		public ShowOutlinesAction(boolean initValue) {
			super(
				initValue, Intl.intl("Solid with Outlines"), 
				Intl.intl("Show geometry as solids with outlines"),
				"merlin/icons/outlines.png"
			);
		}
			
		@Override
			protected void setProp(boolean selected) {
				d_drawMode.props.setDrawWireframe(false);
				d_drawMode.props.setDrawOutlines(true);
				d_drawMode.props.setShowMaterials(false);
			}
	}
	
	private class SetEntityTypeAction extends SetPropAction {
		private static final long serialVersionUID = 1L;
		private final int d_type;
		
		public SetEntityTypeAction( String desc, boolean initValue, int type) {
			super(initValue,desc,null);
			d_type = type;
		}
		
		@Override
		protected void setProp(boolean selected) {
			// Deselection is ignored, since choosing another type deselects this one.
			if ( !selected ) {
				return;
			}
			
			d_dispMgr.agentRenderer.setAgentType(d_type);
			d_xformDispMgr.agentRenderer.setAgentType(d_type);
		}
	}
	
	private class SetColorOccsByAction extends SetPropAction {
		private static final long serialVersionUID = 1L;
		private final int d_type;
		
		public SetColorOccsByAction( String desc, boolean initValue, int type) {
			super(initValue,desc,null);
			d_type = type;
		}
		
		@Override
		protected void setProp(boolean selected) {
			// Only a selected entry pushes its color-by code, to both agent renderers.
			if ( !selected ) {
				return;
			}
			
			d_dispMgr.agentRenderer.setAgentColorBy( d_type );
			d_xformDispMgr.agentRenderer.setAgentColorBy( d_type );
		}
	}
	
	
	private class UseWireframeAction extends BooleanAction {
		private static final long serialVersionUID = 1L;
		private final boolean d_wireframe;
			
		public UseWireframeAction (String name, String desc, boolean selected, String iconLocation, boolean wireframe) {
			super(name, selected, new ImageIcon(ClassLoader.getSystemResource(iconLocation)));
			putValue(Action.SHORT_DESCRIPTION, desc);
			d_wireframe = wireframe;				
		}
			
		@Override
		public void actionPerformed(ActionEvent e) {
			d_drawMode.props.setDrawWireframe(d_wireframe);
			d_drawMode.props.setDrawOutlines(false);
			d_drawMode.props.setShowMaterials(false);
			repaint();
		}
	}
	
	
	
	/**
	 * Also placed on the nav toolbar and the View menu, and returned by getResetViewOp.
	 */
	private final UIHook d_resetAllHook = new UIHook(
		new ResetToAllObjectsAction(), 
		Intl.intl("Reset View to All Objects,R,Reset All,Reset view to all visible objects"),
		guiUtil.loadTeciIcon("ZoomFit16.gif"),
		0
	);

	private final UIHook d_resetToSelectedHook = new UIHook(
		new ResetToSelectedObjectsAction(), 
		Intl.intl("Reset View to Selected Objects,E,Reset To Selection,Reset view to selected, visible objects"),
		merlin.gui.guiUtil.loadMerlinIcon("ZoomSelectedObjs16.gif"),
		0
	);
	
	private class ResetToAllObjectsAction extends AMerlinOp {
		public ResetToAllObjectsAction() {
		}
		
		@Override
		public void run(MerlinApp app, MerlinData md) {
			resetCurrentCamera();
			updateCurrentTool();
			d_renderComp.repaint();
		}
	}
	
	private final UIHook d_fillViewHook = new UIHook(
		new FillViewAction(),
		Intl.intl("&Fill View,-,Fill view without resetting view angle"),
		merlin.gui.guiUtil.loadMerlinIcon("fillview16.gif"),
		0
	);
	
	private class ResetToSelectedObjectsAction extends AMerlinOp {
		public ResetToSelectedObjectsAction() {
		}
		
		@Override
		public void run(MerlinApp app, MerlinData md) {
			resetCurrentCamera( md.selection.getDeepSelected(IMerlinGeomSrc.class) );
			updateCurrentTool();
			d_renderComp.repaint();
		}
	}
	
	private class FillViewAction extends AMerlinOp {
		@Override
		public void run(MerlinApp app, MerlinData md) {
			 fillCamera();
			 d_renderComp.repaint();
		}
	}
	
	public UIHook getResetViewOp() {
		return d_resetAllHook;
	}
	
	public UIHook getResetViewToSelOp() {
		return d_resetToSelectedHook;
	}

	public UIHook getFillViewOp() {
		return d_fillViewHook;
	}

	public UIHook getSnapGridOp() {
		return d_snapGridHook;
	}

	public UIHook getQueuePathHook() {
		return d_queuePathUIHook;
	}

	public UIHook getQueueServiceHook() {
		return d_queueServiceUIHook;
	}

	public UIHook getQueueNodeHook() {
		return d_queueNodeUIHook;
	}
	
	public JToolBar getViewsToolbar(){
		return d_viewToolbar;
	}

	/**
	 * Refreshes every egress component display, e.g. after the room color mode changes.
	 */
	public void updateEgressColors() {
		updateAll(IEgressComp.class);
	}
	
	private class ColorRoomsByAction extends AMerlinBoolAction {
		private static final long serialVersionUID = 1L;
		private final MerlinDispProps.ColorRoomsBy d_colorByType;
			
		public ColorRoomsByAction( MerlinDispProps.ColorRoomsBy colorByType ) {
			super( colorByType.desc, false);
			putValue(Action.SHORT_DESCRIPTION,colorByType.longDesc);
			d_colorByType = colorByType;
		}
			
		@Override
		protected void work(MerlinData data, boolean selected) {
			if ( !selected ) {
				return;
			}
			
			setMode();
			
			repaint();
		}
		
		private void setMode() {
			d_dispProps.setColorRoomsBy( d_colorByType );
			updateEgressColors();
		}
	}
	
	/**
	 * Keyed by each background task's cancel runnable. WeakHashMap keys drop out once the runnable
	 * is no longer referenced, and the synchronized wrapper allows access from task threads.
	 */
	private final Map<Runnable,MerlinOpImpl> d_backgroundOps = Collections.synchronizedMap(new WeakHashMap<>());
	
	private class ColorOccTargetsByAction extends AMerlinBoolAction {
		private static final long serialVersionUID = 1L;
		private final MerlinDispProps.ColorOccTargetsBy d_colorByType;
			
		public ColorOccTargetsByAction( MerlinDispProps.ColorOccTargetsBy colorByType ) {
			super( colorByType.desc, false);
			putValue(Action.SHORT_DESCRIPTION,colorByType.longDesc);
			d_colorByType = colorByType;
		}
			
		@Override
		protected void work(MerlinData data, boolean selected) {
			if ( !selected ) {
				return;
			}
			
			setMode();
			
			repaint();
		}
		
		private void setMode() {
			// Target color changes refresh only occupant-target displays.
			d_dispProps.setColorOccTargetsBy( d_colorByType );
			updateAll( OccTarget.class );
		}
	}
	
	
	private class DisplayVisToggleAction extends AMerlinBoolAction {
		private static final long serialVersionUID = 1L;
			
		public DisplayVisToggleAction() {
			super( Intl.intl("Show Mesh Triangles"), false);
			d_navMeshTris.setVisible( false );
		}
			
		@Override
		protected void work(MerlinData data, boolean selected) {
			// Shows or hides the navigation mesh triangles and repaints.
			d_navMeshTris.setVisible( selected );
			repaint();
		}
	}
	
	/**
	 * Grid and origin are shown only in ortho views. Snapping is on when either is shown, e.g.
	 * ortho with grid off and origin on adds the snapper in origin-only mode. A perspective view
	 * removes both and turns snapping off.
	 */
	private void updateGridSnapperDisplay() {
		boolean ortho = d_mainView.getCamera() instanceof OrthoCamera;
		boolean showGrid = ortho && d_showSnapGridAction.isSelected();
		boolean showOrigin = ortho && d_showOriginAction.isSelected();
		boolean snap = showGrid || showOrigin;
		
		if (showGrid) {
			d_dispMgr.gridScene.scene.addRenderableObjects(d_gridSnapperDisp);
		} else {
			d_dispMgr.gridScene.scene.removeRenderableObjects(d_gridSnapperDisp); 
		}
		
		if (showOrigin) {
			d_dispMgr.originScene.scene.addRenderableObjects(d_origin);
		} else {
			d_dispMgr.originScene.scene.removeRenderableObjects(d_origin); 
		}
		
		if (snap) {
			d_data.geomLocation.getLocator().add(d_gridSnapper);
		} else {
			d_data.geomLocation.getLocator().remove(d_gridSnapper);
		}

		d_gridSnapper.setOriginOnly(showOrigin && !showGrid);
		d_gridSnapperDisp.setSpacing(d_gridSnapper.getSpacing().getValue(Geometry.LENGTH_UNIT));
	}
	
	private class UpdateSnapGridAction extends AMerlinBoolAction {
		private static final long serialVersionUID = 1L;
		
		public UpdateSnapGridAction( String name, boolean initValue ) {
			super( name, initValue );
		}
		
		@Override
		protected void work(MerlinData md, boolean selected) {
			// Changing the snap locator modifies data, so it is done under the write lock. The
			// repaint is posted to the UI afterwards.
			try (WriteLock lock = md.lockWrite()) {
				updateGridSnapperDisplay();
			}

			md.ui(() -> {
				repaint();
			});
		}
	}
	
	/**
	 * The cancel runnable is wrapped as a UIHook pre-op. backgroundTaskEnded removes the same op
	 * by that runnable, and a runnable not registered is ignored.
	 */
	public void backgroundTaskStarted(final Runnable cancel) {
		MerlinOpImpl op = new MerlinOpImpl((app, md)->cancel.run());
		d_backgroundOps.put( cancel, op );
		UIHook.addPreOp( op );
	}
	
	public void backgroundTaskEnded(final Runnable cancelOp) {
		MerlinOpImpl op = d_backgroundOps.remove(cancelOp);
		if (op != null) UIHook.removePreOp(op);
	}
	
	/**
	 * Tool metadata kept in ToolManager props. Activation swaps in the editor and adds the display
	 * objects to the scene, and deactivation removes those objects.
	 */
	private class ToolPropsInfo {
		public final ModelScene d_scene;
		public final Tool d_tool;
		public final IPropEditor d_editor;
		public final IMerlinDisplay d_display;
		public final boolean d_clearSelOnActivate;
		
		public ToolPropsInfo(Tool tool, IPropEditor editor, IMerlinDisplay display) {
			this(d_dispMgr.mainScene.scene, tool, editor, display, true);
		}
		
		public ToolPropsInfo(ModelScene scene, Tool tool, IPropEditor editor, IMerlinDisplay display, boolean clearSelOnActivate) {
			d_scene = scene;
			d_tool = tool;
			d_editor = editor;
			d_display = display;
			d_clearSelOnActivate = clearSelOnActivate;
		}
		
		public void activate() {
			d_toolPropsPanel.setEditor( d_editor );
			if (d_display != null) d_scene.addObjects(d_display.getDisplayObjs());
			
			if ( d_editor != null ){
				// activate the editor after setEditor() has been handled
				SwingUtilities.invokeLater(()->d_editor.activate());
			}
		}
		
		public void deactivate() {
			if (d_display != null) d_scene.removeObjects(d_display.getDisplayObjs());
		}
	}
	
	/**
	 * Adds shared props. setProps hands the same props object to tool, editor and display, so all
	 * three work on one state.
	 */
	private class MerlinToolPropsInfo<PropType extends MerlinProps> extends ToolPropsInfo {
		public final PropType d_props;
		public final IPropsDisplay<? super PropType> d_propDisp;
		
		public MerlinToolPropsInfo(MerlinTool<PropType> tool, APropEditPanel<PropType> panel, IPropsDisplay<? super PropType> display, PropType props) {
			this(d_dispMgr.mainScene.scene, tool, panel, display, props, true);
		}
		
		public MerlinToolPropsInfo(ModelScene scene, MerlinTool<PropType> tool, APropEditPanel<PropType> panel, IPropsDisplay<? super PropType> propsDisp, PropType props, boolean clearSelOnActivate) {
			super(scene, tool, panel, propsDisp != null ? propsDisp.getDisplay() : null, clearSelOnActivate);
			d_props = props;
			d_propDisp = propsDisp;
		}
		
		public void setProps() {
			if (d_tool != null) {
				((MerlinTool<PropType>)d_tool).setProps(d_props);
			}
			if (d_editor != null) {
				((APropEditPanel<PropType>)d_editor).setProps(d_props);
			}
			if (d_propDisp != null) {
				d_propDisp.setProps(d_props);
			}
		}
		
		@Override
		public void activate() {
			// Props are bound before the base activation, so the editor already has them when it
			// is shown.
			setProps();
			super.activate();
		}
		
		@Override
		public void deactivate() {
			super.deactivate();
		}
	}
	
	/**
	 * Limits the props to planar geometry builders and uses the shorter constructor, so it draws
	 * in the main scene and clears the selection.
	 */
	private class GeomToolPropsInfo<T extends PlanarGeomBuilder> extends MerlinToolPropsInfo<T> {
		public GeomToolPropsInfo(MerlinTool<T> tool, APropEditPanel<T> panel, IPropsDisplay<T> display, T props) {
			super(tool, panel, display, props);
		}
		
		@Override
		public void activate() {
			super.activate();
		}
	}
	
	private static class AddQueueElementAction extends AMerlinOp implements IEventObserver {
		private final QueueElementTool d_tool;
		
		/**
		 * Registers for selection changes and computes its enabled state once right away.
		 */
		public AddQueueElementAction(QueueElementTool t){
			d_tool = t;
			SelectionObserver.add(this,IMerlinObj.class);
			update(null);
		}
		
		@Override
		public void update(Events events) {
			MerlinData md = MerlinApp.getApp().getData();
			// Enabled only when the selection is exactly one queue object, queue service or queue
			// path.
			setEnabled( 
				md.selection.isSingleExclusive(QueueObject.class) ||
				md.selection.isSingleExclusive(QueueService.class) ||
				md.selection.isSingleExclusive(QueuePath.class)
			);
		}

		@Override
		public void run(MerlinApp app, MerlinData md) {
			// Fires the tool's action through the model view, which switches to that tool.
			app.getModelView().getTools().getToolAction(d_tool).actionPerformed(null);
		}
	}
	
	private static class AddQueueNodeAction extends AddQueueElementAction{
		public AddQueueNodeAction(QueueElementTool t) {
			super(t);
		}
		@Override
		public void update(Events events) {
			MerlinData md = MerlinApp.getApp().getData();
			// Nodes can be added only when the single selection is a queue path or a path node.
			setEnabled(
				md.selection.isSingleExclusive(QueuePath.class) ||
				md.selection.isSingleExclusive(QueuePathNode.class) 
			);
		}
	}
	
	// listener for garbage collection
	private static class GCListener extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent evt) {
			// F12 prints memory in use before and after a gc, truncated to whole MB, e.g.
			// 1,600,000,000 bytes shows as 1525 MB.
			if (evt.getKeyCode() == KeyEvent.VK_F12) {
				long total = Runtime.getRuntime().totalMemory() / 1024 / 1024;
				long freemem = Runtime.getRuntime().freeMemory() / 1024 / 1024;
				long inuse = total - freemem;
				
				System.out.printf("in use before: %d MB%n", inuse);
				
				System.gc();
				long totalnow = Runtime.getRuntime().totalMemory() / 1024 / 1024;
				long freenow = Runtime.getRuntime().freeMemory() / 1024 / 1024;
				long inusenow = totalnow - freenow;
				long delta = inuse - inusenow;
				
				System.out.printf("in use after: %d MB (freed %d MB)%n", inusenow, delta);
				System.out.printf("total: %d (%d) MB%n", totalnow, freenow);
			}
		}
	}
	
}
