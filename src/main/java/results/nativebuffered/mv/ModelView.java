/*
 * Builds the results model view panel: a native-rendered scene in the center, a toolbar on top
 * assembled from camera, navigation, view-property and floor-setting toolbars, and the time and
 * status views stacked below. The helper components (recording, time, status, actions, tools,
 * cameras, view properties) are gathered in d_bindables so that connect and disconnect attach and
 * detach them all together, alongside registering this panel as an event observer on the mediator.
 * update reacts to session events by re-syncing, resetting cameras when results are attached, and
 * then rendering. The panel also acts as the tool controller for the navigation tools, supplying
 * preferences, units, devices and tool scenes.
 */
package results.nativebuffered.mv;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JSeparator;

import merlin.MerlinPrefs;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import results.api.IView;
import results.nativebuffered.session.Session;
import results.nativebuffered.session.SessionMediator;

import thunderheadeng.gui.Utils;
import thunderheadeng.gui.animate.StatusView;
import thunderheadeng.gui.animate.TimeView;
import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiStatusMessage;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.gui.tool.IDeviceManager;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.util.Events;
import thunderheadeng.util.IBindable;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.TypedProp;

public class ModelView extends guiPanel implements IView, IEventObserver, IToolController
{
	private static final long serialVersionUID = -3525461376158352262L;

	private final SessionMediator d_mediator;
	private final Session d_session;

	private final ColorMgr d_colors;

	private final ResultsSceneView d_sceneView;

	private final TimeView d_timeView;
	private final StatusView d_statusView;

	private final MVActions d_actions;

	private final guiStatusMessage d_statusMsg;

	private final MVTools d_tools;

	private final MVCameras d_cameras;

	private final MVViewProps d_viewProps;

	private final MVMedia d_record;	// media element recording

	// list of all bindables
	private final List<IBindable> d_bindables = new ArrayList<>();

	// content-containing modes
	private static class ModeInfo
	{
	}
	private final Map<SceneMode,ModeInfo> d_modeInfos;

	public ModelView(SessionMediator mediator)
	{
		super();

		d_session = mediator.getSession();
		d_mediator = mediator;

		d_colors = new ColorMgr();

		// scene render widget
		d_sceneView = new ResultsSceneView(d_session);

		// recording manager
		d_record = new MVMedia(mediator, d_sceneView);
		// The recorder is created before the time view because its recording UI is embedded in the
		// time view on the next step.
		d_bindables.add(d_record);

		// animation time range view & control
		d_timeView = new TimeView(mediator, d_session, 3, d_record.createRecordUI());
		d_bindables.add(d_timeView);

		// status view
		d_statusMsg = new guiStatusMessage();
		d_statusView = new StatusView(mediator, d_session);
		// The status bar's message target is d_statusMsg, the same object getStatusMessage hands
		// out, so messages posted through the controller appear in this status view.
		d_statusView.getBarInfo().bar.setStatusMessage(d_statusMsg);
		d_bindables.add(d_statusView);

		// actions menu
		d_actions = new MVActions(mediator);
		d_bindables.add(d_actions);

		// tools setup
		d_tools = new MVTools(mediator, d_sceneView.getComponent(), d_sceneView.getComponent(), new Selector(d_sceneView, d_session), this,
			() -> d_sceneView.getBounds(ResultsSceneView.ObjectSet.ALL));
		// The tools receive this panel as their IToolController and a supplier that asks the
		// native scene for the bounds of all objects each time it is called, so the bounds reflect
		// the scene at that moment.
		d_bindables.add(d_tools);

		// camera controller; needs to be AFTER nav tools is setup since it checks the current tool
		d_cameras = new MVCameras(mediator, () -> (d_tools.mgr.getCurrentTool() == d_tools.modGameRoamTool), d_sceneView);
		// The roam check compares the current tool by identity with modGameRoamTool each time the
		// supplier runs, which is why d_tools must already exist here.
		d_bindables.add(d_cameras);

		// view properties toggle
		d_viewProps = new MVViewProps(mediator, d_sceneView);
		d_bindables.add(d_viewProps);

		// combined 2D and 3D scene setups		
		d_modeInfos = new HashMap<>();
		d_modeInfos.put(SceneMode.MODE2D, createMode2d());
		d_modeInfos.put(SceneMode.MODE3D, createMode3d());

		// toolbar
		guiToolBar tb = new guiToolBar();
		tb.setFloatable(false);
		// Each child toolbar is made non-floatable and passed through Utils.noToolBarFocus before
		// joining the outer bar.
		Consumer<guiToolBar> addTB = (tbchild) ->
		{
			tbchild.setFloatable(false);
			Utils.noToolBarFocus(tbchild);
			tb.add(tbchild);
		};

		// Left to right the bar holds camera selection, navigation tools, camera reset, view
		// properties and floor settings, with a separator between each group.
		addTB.accept(d_cameras.createCameraSelectionToolbar());
		
		tb.addSeparator();
		addTB.accept(d_tools.createNavToolbar());
		
		tb.addSeparator();
		addTB.accept(d_cameras.createCameraResetToolBar());
		
		tb.addSeparator();
		addTB.accept(d_viewProps.createViewPropsToolBar());
		
		tb.addSeparator();
		// The floor settings toolbar is added directly rather than through addTB, so only
		// setFloatable is applied to it here.
		guiToolBar fsettb = d_viewProps.createFloorSettingsToolBar();
		fsettb.setFloatable(false);
		tb.add(fsettb);

		Utils.noToolBarFocus(tb);

		// finish setup
		setLayout(new BorderLayout());
		add(tb, BorderLayout.NORTH);
		add(d_sceneView.getComponent(), BorderLayout.CENTER);
		
		// spanel1 puts a separator under the time view; spanel then stacks that above the status
		// view, and the whole stack goes along the bottom edge.
		guiPanel spanel1 = new guiPanel(new BorderLayout());
		spanel1.add(d_timeView.getViewUI(), BorderLayout.CENTER);
		spanel1.add(new JSeparator(), BorderLayout.SOUTH);

		guiPanel spanel = new guiPanel(new BorderLayout());
		spanel.add(spanel1, BorderLayout.CENTER);
		spanel.add(d_statusView.getViewUI(), BorderLayout.SOUTH);
		
		add(spanel, BorderLayout.SOUTH);

		// Runs once the layout is complete so the time and status views start out matching the
		// session.
		sync();
	}

	@Override
	public void connect()
	{
		// Binding follows observer registration here, and disconnect undoes them in the reverse
		// order.
		d_mediator.getEvents().addObserver(this);

		// bind to model
		d_bindables.forEach(IBindable::connect);
	}

	@Override
	public void disconnect()
	{
		// unbind from model
		d_bindables.forEach(IBindable::disconnect);

		d_mediator.getEvents().removeObserver(this);
	}

	///////////////////////////////////////////////////////////////////////
	//  IToolController implementation
	///////////////////////////////////////////////////////////////////////

	public <T> T getPreference(TypedProp<T> pref)
	{
		// A system-level value for the preference takes precedence over a local one.
		return MerlinPrefs.instance().getSystemOverLocal(pref);
	}

	public boolean endTool(Tool tool, boolean cancelled)
	{
		return d_tools.mgr.endTool(tool, cancelled);
	}

	public void backgroundTaskStarted(Runnable cancel)
	{
		// TODO: display background task in status bar
	}

	public void backgroundTaskEnded(Runnable cancelOp)
	{
		// TODO: remove background task from status bar
	}

	///////////////////////////////////////////////////////////////////////
	//  synchronization
	///////////////////////////////////////////////////////////////////////

	private void sync()
	{
		// A full sync covers the scene mode plus the time and status views.
		syncMode();
		d_timeView.sync();
		d_statusView.sync();
	}

	private void syncMode()
	{
	}

	///////////////////////////////////////////////////////////////////////
	//  camera management
	///////////////////////////////////////////////////////////////////////

	public void resetCameras(ResultsSceneView.ObjectSet objs, boolean allCameras)
	{
		// With allCameras every Session.PredefCamera is fitted to the chosen object set; otherwise
		// only d_cameras.resetCamera is called with that set.
		if (allCameras)
		{
			d_cameras.resetCameras(Stream.of(Session.PredefCamera.values()), objs);
		}
		else
		{
			d_cameras.resetCamera(objs);
		}
	}

	///////////////////////////////////////////////////////////////////////
	//  scene view mode 2D
	///////////////////////////////////////////////////////////////////////

	private ModeInfo createMode2d()
	{
		ModeInfo mode = new ModeInfo();

		return mode;
	}

	///////////////////////////////////////////////////////////////////////
	//  scene view mode 3D
	///////////////////////////////////////////////////////////////////////

	private ModeInfo createMode3d()
	{
		ModeInfo mode = new ModeInfo();

		return mode;
	}

	///////////////////////////////////////////////////////////////////////
	//  IView interface
	///////////////////////////////////////////////////////////////////////

	@Override
	public Component getViewUI()
	{
		// The panel itself is the view's UI component.
		return this;
	}

	@Override
	public void update(Events events)
	{
		IEventRecord<Session> sevts = events.getEvents(Session.class);
		// Attaching or detaching pathfinder results triggers a full sync, which already includes
		// syncMode; a scene mode change alone only runs syncMode.
		if (sevts.isChanged(d_session, results.api.Events.PATHFINDER_RESULTS_ATTACHED)
			|| sevts.isChanged(d_session, results.api.Events.PATHFINDER_RESULTS_DETACHED))
		{
			sync();
		}
		else if (SceneMode.isChanged(d_session, events))
		{
			syncMode();
		}

		// reset camera if needed
		if (sevts.getChangedObjs(results.api.Events.PATHFINDER_RESULTS_ATTACHED, results.api.Events.FDS_RESULTS_ATTACHED).contains(d_session))
		{
			// This check is independent of the branch above: attaching either pathfinder or FDS
			// results to this session fits all predefined cameras to all objects, so an FDS attach
			// resets cameras without a full sync.
			resetCameras(ResultsSceneView.ObjectSet.ALL, true);
		}

		// Every update ends in a render, whichever events arrived.
		render();
	}

	protected void render()
	{
		d_sceneView.render();
	}

	public Component getRenderComp()
	{
		ResultsSceneView sview = d_sceneView;

		return sview.getComponent();
	}

	/**
	 * Both tool scenes are created once, so each call to getToolScenes returns a new array holding
	 * the same two instances, 3D first and 2D second.
	 */
	private final ModelScene d_toolScene3d = new ModelScene();
	private final ModelScene d_toolScene2d = new ModelScene();

	@Override
	public ModelScene[] getToolScenes()
	{
		return new ModelScene[] { d_toolScene3d, d_toolScene2d };
	}

	public ColorMgr getColors()
	{
		return d_colors;
	}

	public guiStatusMessage getStatusMessage()
	{
		return d_statusMsg;
	}

	@Override
	public GeomPicker getSnapper()
	{
		return null;
	}

	public Unit[] getLengthUnits()
	{
		// Both entries are meters, one per length unit slot.
		return new Unit[] { SI.METER, SI.METER }; // TODO: support 2D with non metric units
	}

	@Override
	public Session getAnimSession()
	{
		return d_session;
	}

	public IDeviceManager getDevices()
	{
		return d_tools.mgr.getDevices();
	}
}
