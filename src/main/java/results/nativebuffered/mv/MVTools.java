/*
 * Builds the cursor tools for selecting and navigating in the scene, registers them with one
 * ToolManager, and keeps the current tool and the navigation toolbar in step with the session's
 * scene mode. The constructor makes one selection, orbit and drag function and reuses them across
 * several tools, so those tools share their state. It then maps each scene mode to a default tool.
 * A tool-change listener binds each newly chosen tool to the shared View and stores it as the tool
 * for the current mode, so leaving a mode and coming back restores the last choice. After
 * connect(), session events trigger a resync of the mode and a refresh of the roam tool's model
 * bounds.
 */
package results.nativebuffered.mv;

import static results.Intl.intl;
import static results.api.Events.CAMERA_RESET;
import static results.api.Events.PATHFINDER_RESULTS_ATTACHED;
import static results.api.Events.PATHFINDER_RESULTS_DETACHED;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JToolBar;

import results.nativebuffered.session.Session;
import results.nativebuffered.session.SessionMediator;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.DragFunc;
import thunderheadeng.scene3d.navtools.ISelectionLogic;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.MultiFunc;
import thunderheadeng.scene3d.navtools.NavtoolUtil;
import thunderheadeng.scene3d.navtools.OrbitFunc;
import thunderheadeng.scene3d.navtools.RoamFunc;
import thunderheadeng.scene3d.navtools.SelectionFunc;
import thunderheadeng.scene3d.navtools.ZoomBoxFunc;
import thunderheadeng.scene3d.navtools.ZoomFunc;
import thunderheadeng.util.Events;
import thunderheadeng.util.IBindable;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

/**
 * Manages the available 2D and 3D tools within the MV interface.
 */
public class MVTools implements IEventObserver, IBindable {

    private final Mediator d_mediator;
    private final Session d_session;
    /**
     * Called each time the roam tool is refreshed rather than once, so the roam tool gets the
     * bounds as they are at that moment.
     */
    private final Supplier<AABox> d_sceneBounds;

    // common cursor tools
    public final ToolManager mgr;
    /**
     * The same instance feeds both selection tools, the roam function and the composite 3D tool,
     * so a selection made with one tool is seen by the others.
     */
    public final SelectionFunc selFunc; // common selection function
    public final CursorTool
            selectionTool3D,
            selectionTool2D,
            compositeViewTool3d,
            orbitTool,
            modGameRoamTool,
            dragTool,
            zoomTool,
            zoomBoxTool;

    // ui
    private guiToolBar d_navToolbar;
    /**
     * Holds the last chosen tool for each scene mode. Only MODE2D and MODE3D entries are created,
     * and every lookup uses the session's current mode as the key.
     */
    private final Map<SceneMode, ModeInfo> d_modeInfo;
    /**
     * The camera is fetched from the session through a lambda, so a camera later replaced in the
     * session is still the one the view uses.
     */
    private final View d_view;

    /**
     * A mutable holder, so the tool-change listener can overwrite the remembered tool in place
     * without replacing the map entry.
     */
    private static class ModeInfo {
        public CursorTool tool;

        public ModeInfo(CursorTool tool) {
            this.tool = tool;
        }
    }

    public MVTools(SessionMediator mediator, Component component, IRenderSurface renderComp,
            ISelectionLogic selLogic, IToolController controller, Supplier<AABox> sceneBounds) {
        d_mediator = mediator;
        d_session = mediator.getSession();
        d_sceneBounds = sceneBounds;
        d_view = new View(renderComp, () -> d_session.get(Session.CAMERA));

        mgr = new ToolManager(component);

        // selection function shared by the 2D and 3D tools
        selFunc = new SelectionFunc(controller.getSnapper(), selLogic);
        OrbitFunc orbitFunc = new OrbitFunc(); // conventional 3D orbit function
        DragFunc dragFunc = new DragFunc();

        // 3D general selection function
        MultiFunc generalSelFunc3d = new MultiFunc(null, selFunc, orbitFunc, dragFunc);
        selectionTool3D = new CursorTool(controller, generalSelFunc3d);
        mgr.addTool(selectionTool3D, intl("Select/Edit"), intl("Select/Edit Objects"),
                guiUtil.loadTeciIcon("pointer16.gif"));

        // 2D general selection function
        MultiFunc generalSelFunc2d = new MultiFunc(null, selFunc, dragFunc, dragFunc);
        selectionTool2D = new CursorTool(controller, generalSelFunc2d);
        // This has the same label and icon as the 3D selection tool. Only one of the two ever
        // appears on the toolbar, chosen by mode in syncNavToolbar.
        mgr.addTool(selectionTool2D, intl("Select/Edit"), intl("Select/Edit Objects"),
                guiUtil.loadTeciIcon("pointer16.gif"));

        // orbit (standalone and composite)
        orbitTool = new CursorTool(controller, orbitFunc);
        mgr.addTool(orbitTool, intl("Rotate"), intl("Rotate View"), OrbitFunc.ICON);

        // roam
        modGameRoamTool = new CursorTool(controller, new RoamFunc(selFunc));
        mgr.addTool(modGameRoamTool, intl("Roam"), intl("Roam"), RoamFunc.ICON);

        // drag
        dragTool = new CursorTool(controller, dragFunc);
        mgr.addTool(dragTool, intl("Drag"), intl("Pan View"), DragFunc.ICON);

        // zoom (standalone and composite)
        ZoomFunc zf = new ZoomFunc();
        zoomTool = new CursorTool(controller, zf);
        mgr.addTool(zoomTool, intl("Zoom"), intl("Zoom"), ZoomFunc.ICON);

        // zoom box
        ZoomBoxFunc zbf = new ZoomBoxFunc();
        zoomBoxTool = new CursorTool(controller, zbf);
        mgr.addTool(zoomBoxTool, intl("Zoom Box"), intl("Zoom Box"), ZoomBoxFunc.ICON);

        // composite 3D tool
        compositeViewTool3d = new CursorTool(controller, NavtoolUtil.newCompositeNav3DTool(
                orbitTool.getFunction(), zoomTool.getFunction(), dragTool.getFunction(), selFunc));
        mgr.addTool(compositeViewTool3d, intl("3D Orbit Navigation"), intl("3D Orbit Navigation"), OrbitFunc.ICON);

        // built-in mode map
        d_modeInfo = new HashMap<>();
        d_modeInfo.put(SceneMode.MODE2D, new ModeInfo(selectionTool2D));
        d_modeInfo.put(SceneMode.MODE3D, new ModeInfo(compositeViewTool3d));

        // setup tool listener
        mgr.addToolChangeListener((oldTool, newTool) -> {
            CursorTool ctool = (CursorTool)newTool;
            ctool.setView(d_view);
            // save any tool selections here
            d_modeInfo.get(SceneMode.get(d_session)).tool = ctool;
            updateNavToolSpeed();
        });

        // initialize
        sync();
        updateNavToolSpeed();
    }

    @Override
    public void connect() {
        d_mediator.getEvents().addObserver(this);
    }

    @Override
    public void disconnect() {
        d_mediator.getEvents().removeObserver(this);
    }

    private void sync() {
        syncMode();
    }

    private void syncMode() {
        SceneMode newMode = SceneMode.get(d_session);
        syncNavToolbar(d_navToolbar, newMode);
        syncCurrTool(newMode);
    }

    /**
     * Returns early until createNavToolbar has made the toolbar. Otherwise it clears all buttons
     * and rebuilds them from scratch, so the result depends only on the mode passed in.
     */
    private void syncNavToolbar(JToolBar tb, SceneMode mode) {
        if (tb == null) return;

        // update nav tools
        tb.removeAll();
        if (mode == SceneMode.MODE2D) {
            tb.add(mgr.getToolbarButton(selectionTool2D));
        } else {
            tb.add(mgr.getToolbarButton(selectionTool3D));
            tb.add(mgr.getToolbarButton(compositeViewTool3d));
            tb.add(mgr.getToolbarButton(modGameRoamTool));
        }

        // add common tools
        tb.add(mgr.getToolbarButton(dragTool));
        tb.add(mgr.getToolbarButton(zoomTool));
        tb.add(mgr.getToolbarButton(zoomBoxTool));
    }

    private void syncCurrTool(SceneMode mode) {
        ModeInfo mi = d_modeInfo.get(mode);
        mgr.setCurrentTool(mi.tool);
    }

    /**
     * Creates the toolbar lazily, once; later calls return the same instance. Later mode changes
     * repopulate it through syncMode.
     */
    public guiToolBar createNavToolbar() {
        if (d_navToolbar == null) {
            d_navToolbar = new guiToolBar();
            syncNavToolbar(d_navToolbar, SceneMode.get(d_session));
        }
        return d_navToolbar;
    }

    @Override
    public void update(Events events) {
        IEventRecord<Session> sevts = events.getEvents(Session.class);
        Session session = d_session;
        // Attaching or detaching results can change everything, so this resyncs both mode and
        // bounds. The else branch handles narrower changes separately: a mode change and a camera
        // change.
        if (sevts.isChanged(session, PATHFINDER_RESULTS_ATTACHED) ||
                sevts.isChanged(session, PATHFINDER_RESULTS_DETACHED)) {
            // ensure everything up to date
            sync();
            updateNavToolSpeed();
        } else {
            // check for changes
            if (SceneMode.isChanged(d_session, events))
                syncMode();
            if (sevts.isChanged(d_session, Session.CAMERA) || sevts.isChanged(d_session, CAMERA_RESET))
                updateNavToolSpeed();
        }
    }

    /**
     * Update the roam tool with the current scene bounds.
     */
    private void updateNavToolSpeed() {
        CursorTool currTool = (CursorTool)mgr.getCurrentTool();

        // only update the roam tool when it is selected
        if (currTool == modGameRoamTool) {
            AABox modelBounds = d_sceneBounds.get();
            modGameRoamTool.findFunc(RoamFunc.class).ifPresent(rf -> rf.setModelBounds(modelBounds));
        }
    }
}
