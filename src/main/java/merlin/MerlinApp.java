package merlin;

import common.PathfinderLM;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import merlin.actions.AMerlinOp;
import merlin.actions.AboutAction;
import merlin.actions.AddBGImage;
import merlin.actions.AddBackgroundQuad;
import merlin.actions.AddDoorsForRoomEdges;
import merlin.actions.AddOccTargetsFromOccs;
import merlin.actions.AddOccsFromOccTargets;
import merlin.actions.AddOccupantSourceAction;
import merlin.actions.AddOccupants;
import merlin.actions.AlignBlockageNormalAction;
import merlin.actions.Behemoth;
import merlin.actions.CaptureCamera;
import merlin.actions.ChangeGroupAction;
import merlin.actions.CheckForUpdatesAction;
import merlin.actions.ClearSelection;
import merlin.actions.CloseGapsAction;
import merlin.actions.ConvertToAttractorTemplate;
import merlin.actions.ConvertToBlockage;
import merlin.actions.CreateElevator;
import merlin.actions.CreateGroupsAction;
import merlin.actions.CreateSingleGroupAction;
import merlin.actions.Delete;
import merlin.actions.EditCustomScripts;
import merlin.actions.EditJsonObjs;
import merlin.actions.EditObjects;
import merlin.actions.EditPreferences;
import merlin.actions.EditProps;
import merlin.actions.EditSimParams;
import merlin.actions.EnableAction;
import merlin.actions.ExportObj;
import merlin.actions.FilterVisible;
import merlin.actions.FindAction;
import merlin.actions.Hide;
import merlin.actions.IgnoreImportedGeom;
import merlin.actions.License;
import merlin.actions.MakeDoorsOneway;
import merlin.actions.ManageMaterials;
import merlin.actions.MergeImportedGeomAction;
import merlin.actions.MerlinActionMap;
import merlin.actions.New;
import merlin.actions.NewAttractorTemplateObject;
import merlin.actions.NewBehavior;
import merlin.actions.NewFloor;
import merlin.actions.NewGroup;
import merlin.actions.NewObject;
import merlin.actions.NewQueueObject;
import merlin.actions.NewSeeds;
import merlin.actions.NewViewFromCamera;
import merlin.actions.Open;
import merlin.actions.OrientOnAction;
import merlin.actions.PrioritizeOccTargetOnDist;
import merlin.actions.RandomizeOccPositions;
import merlin.actions.RandomizeOrientAction;
import merlin.actions.RecentFilesAction;
import merlin.actions.ReducePopulation;
import merlin.actions.RemoveImportedUVAction;
import merlin.actions.RenameAction;
import merlin.actions.ResumeInferno;
import merlin.actions.ReversePathAction;
import merlin.actions.RunInferno;
import merlin.actions.Save;
import merlin.actions.SaveAs;
import merlin.actions.SaveOutputLogAction;
import merlin.actions.Screenshot;
import merlin.actions.SelectByColor;
import merlin.actions.SelectByMaterial;
import merlin.actions.SelectConflictingComps;
import merlin.actions.SelectConnectedComps;
import merlin.actions.SelectConnectedObjs;
import merlin.actions.SelectCustomOccs;
import merlin.actions.SelectInvalidObjs;
import merlin.actions.SelectNonGroupDescendants;
import merlin.actions.SelectReferencing;
import merlin.actions.SelectSubitems;
import merlin.actions.SetActiveFloor;
import merlin.actions.SetGroupLeaderAction;
import merlin.actions.SetZAction;
import merlin.actions.Show;
import merlin.actions.ShowAll;
import merlin.actions.ShowAllFloors;
import merlin.actions.ShowFile;
import merlin.actions.ShowReferencingObjects;
import merlin.actions.ShowTaggedObjects;
import merlin.actions.ShowView;
import merlin.actions.SortAlphaAction;
import merlin.actions.SortByFloor;
import merlin.actions.TimeHistoryPlots;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.WriteMesh;
import merlin.actions.WriteViews;
import merlin.actions.WriteVis;
import merlin.actions.copypaste.Copy;
import merlin.actions.copypaste.Paste;
import merlin.actions.floorextract.GenerateModelFromBIM;
import merlin.actions.geomops.CleanupRooms;
import merlin.actions.geomops.MergeGeom;
import merlin.actions.geomops.SeparateGeom;
import merlin.actions.geomops.SubtractGeom;
import merlin.actions.importgeom.Import;
import merlin.actions.importinferno.ImportInfernoTxt;
import merlin.data.MerlinData;
import merlin.gui.FloorComboBox;
import merlin.mv.MerlinColors;
import merlin.mv.ModelView;
import merlin.treeview.TreeView;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.MRUMenu;
import thunderheadeng.gui.OutputLog;
import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg;
import thunderheadeng.io.KeyboardAcceleratorIO;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.scene3d.gui.RenderPrefs;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.VersionUtil;

/**
 * Entry point to the model editor: makes the model, the model view, the tree view and the main
 * window with its menus and keyboard shortcuts. A model file named on the command line is opened.
 */
public class MerlinApp extends Application {

    private static final Logger LOGGER = Logger.getLogger(MerlinApp.class.getName());

    private final boolean d_safeMode;
    private final CrashCatcher d_crashCatcher;
    private final MerlinData d_data;
    private final MerlinColors d_colors = new MerlinColors();
    private final ModelView d_modelView;
    private final TreeView d_treeView;
    private final RecentFilesAction d_recentFiles;

    public MerlinApp(final String[] args) {
        super(Version.NAME, args, 0);
        // Compatible rendering is on with a "-safe" switch in any case, or when the render
        // preference is set.
        d_safeMode = Arrays.stream(args).anyMatch(a -> a.equalsIgnoreCase("-safe"))
                || getPrefs().getBoolean(RenderPrefs.INTEL_SAFE_MODE);

        // The crash catcher and the model exist before any action class loads: actions read the
        // app's data in their static initializers.
        d_crashCatcher = new CrashCatcher(this, CrashHandler.INSTANCE, AdditionalLogParams.INSTANCE);
        // Uncaught exceptions on every thread go to the crash catcher from here on.
        Thread.setDefaultUncaughtExceptionHandler(d_crashCatcher);
        d_data = new MerlinData(true);
        d_data.animations.scan(); // the user's animation database, kept in the app-data folder
        // English units only when the preference equals that system's name. A missing or other
        // value gives SI.
        d_data.setUnitSystem(
                EnglishUS.getInstance().getSystemName().equals(MerlinPrefs.getString(MerlinPrefs.KEY_UNITSYSTEM_PROP))
                ? EnglishUS.getInstance() : SIUS.getInstance());

        d_modelView = new ModelView(d_data, d_colors);
        d_treeView = new TreeView(d_data);
        d_data.getEvents().addObserver(new Undo.StackSizePrefObserver(this));
        d_recentFiles = new RecentFilesAction(d_data, getPrefs());

        // Must follow the views and d_recentFiles, because the frame and its menus use them.
        setMainFrame(createFrame());
        // The title is recomputed on every model event, so the unsaved-changes star follows edits.
        d_data.getEvents().addObserver(events -> updateTitle());
        updateTitle();

        // shortcuts: defaults first, then the user's own from the app-data folder
        MerlinActionMap.getInstance().resetActionMap();
        try {
            // Loaded after the reset, so the user's shortcuts override the defaults. A read
            // failure is logged and the defaults stay.
            KeyboardAcceleratorIO.load(new MerlinActionMap.MerlinKeyboardAcceleratorIOHelper(this));
        } catch (IOException e) {
            TeciLogging.log(LOGGER, "Could not read the keyboard shortcuts", e);
        }
    }

    /**
     * Entry to the model editor.
     *
     * @param args command line: an optional model file to open, and the switches -debug,
     * -verbose, -dev and -safe (compatible rendering)
     */
    public static void main(final String[] args) throws Exception {
        // Logging and the look are the editor's own: other programs read its prefs through this
        // class and keep theirs. The output log (Help > Save Output Log) copies all that is
        // printed, the log records included.
        OutputLog.install();
        TeciLogging.init(Level.INFO);
        try {
            // If the system look cannot be set, the default look stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The editor is built and shown on the event thread, and main waits for start to return.
        // An exception in there reaches main wrapped by invokeAndWait.
        EventQueue.invokeAndWait(() -> new MerlinApp(args).start(args));
    }

    /** Shows the main window and opens the model file named on the command line, if any. */
    public void start(final String[] args) {
        getMainFrame().setVisible(true);
        // The first argument not starting with "-" is the model file; switches are passed over. A
        // path that is not a file is ignored without a message.
        Optional<String> file = Arrays.stream(args).filter(a -> !a.startsWith("-")).findFirst();
        file.filter(f -> new File(f).isFile()).ifPresent(f ->
            UIHook.run(getMainFrame(), "Open " + f, new OpenFileOp(new File(f).getAbsolutePath()), 0));
        checkForUpdatesOnStart();
    }

    /**
     * When the user asked for it (Check for Updates, "on start"), looks for a newer version in the
     * background and shows the update dialog for it, unless it is the version the user skipped.
     */
    private void checkForUpdatesOnStart() {
        // Nothing is checked unless the user turned on checking at start.
        if (!getPrefs().getBoolean(MerlinPrefs.CHECK_VERSION_STARTUP))
            return;
        // thenAccept may run off the event thread, so the dialog is posted to it. A failed lookup
        // never reaches the action, and nothing is shown.
        VersionUtil.getDefaultSrc(Version.NAME).thenAccept(src -> EventQueue.invokeLater(() -> {
            String latest = src.getLatestVersion();
            // A version counts as skipped only when skipping is on and it equals the stored
            // skipped version. A newer one is offered again.
            boolean skipped = getPrefs().getBoolean(MerlinPrefs.SKIP_UPDATE)
                    && latest.equals(getPrefs().getString(MerlinPrefs.SKIP_UPDATE_VERSION));
            // Offered only when strictly newer than the running revision.
            if (!skipped && VersionUtil.compareVersions(latest, Version.REVISION) > 0)
                CheckForUpdatesAction.UI_HOOK.run(getMainFrame());
        }));
    }

    /** Opens the model file named on the command line. */
    private static class OpenFileOp extends AMerlinOp {
        private final String d_fn;

        OpenFileOp(String fn) {
            d_fn = fn;
        }

        @Override
        public void run(MerlinApp app, MerlinData md) {
            Open.open(app, md, d_fn);
        }
    }

    @Override
    protected void loadLibraries() {
        // no native libraries are loaded here
    }

    @Override
    public boolean isInstallFolder(File folder) {
        return isInstallFolderDefault(folder);
    }

    // ---------------------------------------------------------------------------------------------
    // main window

    private JFrame createFrame() {
        JFrame frame = new JFrame(Version.FULL_NAME);
        // Closing the window goes through exit(), so cancelling the save prompt keeps the editor
        // open.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });

        JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.setName("MerlinApp.treePanel");
        JToolBar treeBar = new JToolBar();
        treeBar.setFloatable(false);
        treeBar.add(d_treeView.getAutoExpandButton());
        treeBar.add(d_treeView.getCollapseAllButton());
        treeBar.add(d_treeView.getExpandAllButton());
        treePanel.add(treeBar, BorderLayout.NORTH);
        treePanel.add(new JScrollPane(d_treeView), BorderLayout.CENTER);

        JPanel panel3dCont = new JPanel(new BorderLayout());
        panel3dCont.setName("MerlinApp.panel3dCont");
        panel3dCont.add(d_modelView.getMainPanel(), BorderLayout.CENTER);

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, treePanel, panel3dCont);
        splitPane.setName("MerlinApp.splitPane");
        // The tree starts 250 pixels wide.
        splitPane.setDividerLocation(250);

        frame.getContentPane().add(createToolBar(), BorderLayout.NORTH);
        frame.getContentPane().add(splitPane, BorderLayout.CENTER);
        frame.setJMenuBar(createMenuBar());
        frame.setSize(new Dimension(1280, 900));
        frame.setLocationByPlatform(true);
        return frame;
    }

    /** The title: the program, the model's file and a star while it has unsaved changes. */
    private void updateTitle() {
        String name = d_data.filename == null ? Intl.intl("untitled") : new File(d_data.filename).getName();
        getMainFrame().setTitle(name + (d_data.modified ? "*" : "") + " - " + Version.FULL_NAME);
    }

    private JToolBar createToolBar() {
        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        // Null entries become separators.
        for (UIHook h : new UIHook[] { New.UI_HOOK, Open.UI_HOOK, Save.UI_HOOK, null, Undo.UI_HOOK_UNDO,
                Undo.UI_HOOK_REDO, null, Import.UI_HOOK, null, EditSimParams.UI_HOOK, RunInferno.UI_HOOK_RUN,
                Behemoth.UI_HOOK }) {
            if (h == null)
                tb.addSeparator();
            else
                tb.add(h).setHideActionText(h.getValue(Action.SMALL_ICON) != null);
        }
        tb.addSeparator();
        FloorComboBox floors = new FloorComboBox(d_data);
        // Keeps the floor list at its preferred size, so the toolbar does not stretch it.
        floors.setMaximumSize(floors.getPreferredSize());
        tb.add(floors);
        return tb;
    }

    private JMenuBar createMenuBar() {
        // one menu per shortcut category of MerlinActionMap (the selection category is a submenu
        // of Edit)
        JMenuBar bar = new JMenuBar();

        // The trailing null puts a separator before the recent files menu.
        JMenu file = menu(Intl.intl("File"), 'F', New.UI_HOOK, Open.UI_HOOK, Save.UI_HOOK, SaveAs.UI_HOOK, null,
                Import.UI_HOOK, ImportInfernoTxt.UI_HOOK, ExportObj.UI_HOOK, null, WriteMesh.UI_HOOK, WriteViews.UI_HOOK, WriteVis.UI_HOOK,
                Screenshot.UI_HOOK, null, EditPreferences.UI_HOOK, null);
        file.add(d_recentFiles.getMenu());
        file.addSeparator();
        JMenuItem exit = new JMenuItem(Intl.intl("Exit"));
        exit.setMnemonic('x');
        exit.addActionListener(e -> exit());
        file.add(exit);
        bar.add(file);

        JMenu edit = menu(Intl.intl("Edit"), 'E', Undo.UI_HOOK_UNDO, Undo.UI_HOOK_REDO, Undo.UI_HOOK_UNDO_MAJOR,
                Undo.UI_HOOK_REDO_MAJOR, null, Copy.UI_HOOK, Paste.UI_HOOK, Delete.UI_HOOK, null,
                ClearSelection.UI_HOOK, FindAction.UI_HOOK, null, Hide.UI_HOOK, Show.UI_HOOK, ShowAll.UI_HOOK,
                FilterVisible.UI_HOOK, null);
        edit.add(menu(Intl.intl("Selection"), '\0', SelectByColor.UI_HOOK, SelectByMaterial.UI_HOOK,
                SelectConflictingComps.UI_HOOK, SelectConnectedComps.UI_HOOK, SelectCustomOccs.UI_HOOK,
                SelectInvalidObjs.CRITICAL_HOOK, SelectInvalidObjs.MODERATE_HOOK, SelectConnectedObjs.ROOM_OCCS,
                SelectConnectedObjs.ROOM_TARGETS, SelectConnectedObjs.ROOM_BLOCKAGES,
                SelectConnectedObjs.BLOCKAGE_ROOMS, SelectReferencing.UI_HOOK, SelectSubitems.UI_HOOK,
                SelectNonGroupDescendants.UI_HOOK, null, ShowReferencingObjects.UI_HOOK,
                ShowTaggedObjects.UI_HOOK));
        bar.add(edit);

        JMenu model = menu(Intl.intl("Model"), 'M', NewFloor.UI_HOOK, NewGroup.MENU_HOOK, CreateElevator.UI_HOOK,
                MergeGeom.UI_HOOK, SeparateGeom.UI_HOOK, SubtractGeom.UI_HOOK,
                AddDoorsForRoomEdges.ENABLED ? AddDoorsForRoomEdges.UI_HOOK : null, null,
                AddOccupants.UI_HOOK, AddOccupantSourceAction.UI_HOOK, NewBehavior.MENU_HOOK,
                NewQueueObject.MENU_HOOK, NewAttractorTemplateObject.MENU_HOOK, null,
                EditObjects.UI_HOOK_PROFILE, EditObjects.UI_HOOK_VEHICLE_SHAPE,
                EditObjects.UI_HOOK_ASSISTED_EVAC_TEAM, EditObjects.UI_HOOK_OCC_GROUP_TYPES,
                EditObjects.UI_HOOK_LIBRARIES, ManageMaterials.UI_HOOK, EditObjects.UI_HOOK_ANIMATIONS,
                EditCustomScripts.UI_HOOK, EditJsonObjs.UI_HOOK, null, GenerateModelFromBIM.UI_HOOK_GLOBAL,
                AddBGImage.UI_HOOK, NewViewFromCamera.MENU_HOOK);
        bar.add(model);

        // The View menu comes from the model view, with show-all-floors added at its end.
        JMenu view = d_modelView.getMainMenu();
        view.addSeparator();
        view.add(ShowAllFloors.UI_HOOK.getMenuItem());
        bar.add(view);

        bar.add(menu(Intl.intl("Simulation"), 'S', EditSimParams.UI_HOOK, null, RunInferno.UI_HOOK_RUN,
                RunInferno.UI_HOOK_DEBUG, ResumeInferno.UI_HOOK));
        bar.add(menu(Intl.intl("Results"), 'R', Behemoth.UI_HOOK, null, TimeHistoryPlots.UI_HOOK_DOOR_FLOW,
                TimeHistoryPlots.UI_HOOK_ROOM_USAGE, ShowFile.SHOW_SUMMARY_HOOK, ShowFile.SHOW_PERFORMANCE_HOOK));

        // The trailing null puts a separator before the shortcuts item.
        JMenu help = menu(Intl.intl("Help"), 'H', SaveOutputLogAction.UI_HOOK, null);
        JMenuItem shortcuts = new JMenuItem(Intl.intl("Keyboard Shortcuts..."));
        shortcuts.addActionListener(e -> editShortcuts());
        help.add(shortcuts);
        help.addSeparator();
        for (UIHook h : new UIHook[] { CheckForUpdatesAction.UI_HOOK, License.UI_HOOK, AboutAction.UI_HOOK })
            help.add(h.getMenuItem());
        bar.add(help);
        return bar;
    }

    /** A menu of the given hooks; null stands for a separator. */
    private static JMenu menu(String name, char mnemonic, UIHook... hooks) {
        JMenu m = new JMenu(name);
        // '\0' means no mnemonic, as for the Selection submenu.
        if (mnemonic != '\0')
            m.setMnemonic(mnemonic);
        for (UIHook h : hooks) {
            // A null adds a separator only after an item, so no menu starts with a separator or
            // has two in a row. A trailing one can remain.
            if (h != null)
                m.add(h.getMenuItem());
            else if (m.getMenuComponentCount() > 0 && !(m.getMenuComponent(m.getMenuComponentCount() - 1) instanceof JSeparator))
                m.addSeparator();
        }
        return m;
    }

    private void editShortcuts() {
        CustomKeyAcceleratorDlg dlg = new CustomKeyAcceleratorDlg(getMainFrame(),
                new MerlinActionMap.MerlinCustomUIHelper());
        // Saved only on OK. If writing the file fails, an error is shown, but the dialog's data
        // was already taken.
        if (dlg.doModal() == CustomKeyAcceleratorDlg.OK) {
            dlg.saveData();
            try {
                KeyboardAcceleratorIO.save(new MerlinActionMap.MerlinKeyboardAcceleratorIOHelper(this));
            } catch (IOException e) {
                error(Intl.intl("Keyboard Shortcuts"), String.format(Intl.intl("Could not save %s"), e.getMessage()));
            }
        }
    }

    /** Asks to save a modified model, then stores the preferences and ends the program. */
    public void exit() {
        // A cancelled prompt or a failed save stops here, before anything is stored.
        if (!promptSaveIfModified())
            return;
        // Autosave is stopped before the process ends.
        d_data.backup.cancelAutosave();
        // Recent files go into the preferences before savePrefs writes them.
        d_recentFiles.store(getPrefs());
        savePrefs();
        PathfinderLM.getInstance().closeLM();
        getMainFrame().dispose();
        // Ends the process after the window is disposed.
        System.exit(0);
    }

    /**
     * When the model has unsaved changes, asks whether to save them.
     *
     * @return false when the user cancelled (or the save failed), true to go on
     */
    public boolean promptSaveIfModified() {
        if (!d_data.modified)
            return true;
        String name = d_data.filename == null ? Intl.intl("untitled") : new File(d_data.filename).getName();
        int option = JOptionPane.showConfirmDialog(getActiveFrame(),
                String.format(Intl.intl("Save changes to %s?"), name), Intl.intl("Save Changes"),
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (option == JOptionPane.YES_OPTION)
            return Save.saveToFile(this, d_data, false);
        // Closing the dialog counts as cancel; only No goes on without saving.
        return option == JOptionPane.NO_OPTION;
    }

    /** Gives a horizontal toolbar of the model view the look of the main toolbar. */
    public void registerHorizontalViewToolbar(JToolBar toolbar) {
        toolbar.setRollover(true);
    }

    // ---------------------------------------------------------------------------------------------
    // context menu

    /**
     * The popup menu for the current selection: the edit actions and every context action that
     * applies to it (enabled ones only).
     */
    public static JPopupMenu getContextMenu() {
        MerlinApp app = getApp();
        // Outside the editor there is no menu.
        if (app == null)
            return null;
        JPopupMenu menu = new JPopupMenu();
        UIHook[][] groups = {
            { EditProps.UI_HOOK, RenameAction.UI_HOOK, ChangeGroupAction.UI_HOOK },
            { Copy.UI_HOOK, Paste.UI_HOOK, Delete.UI_HOOK },
            { Hide.UI_HOOK, Show.UI_HOOK, EnableAction.UI_ENABLE_HOOK, EnableAction.UI_DISABLE_HOOK },
            { NewGroup.CONTEXT_HOOK, NewBehavior.CONTEXT_HOOK, NewQueueObject.CONTEXT_HOOK,
              app.d_modelView.getQueuePathHook(), app.d_modelView.getQueueNodeHook(),
              app.d_modelView.getQueueServiceHook(), NewAttractorTemplateObject.CONTEXT_HOOK,
              ConvertToAttractorTemplate.CONTEXT_HOOK, NewObject.UI_HOOK_PROFILE, NewObject.UI_HOOK_VEHICLE_SHAPE,
              NewObject.UI_HOOK_ASSISTED_EVAC_TEAM, NewObject.UI_HOOK_OCCGROUP_TYPE },
            { ShowView.CONTEXT_HOOK, CaptureCamera.CONTEXT_HOOK, NewViewFromCamera.CONTEXT_HOOK },
            { SetActiveFloor.UI_HOOK, SortByFloor.UI_HOOK, SortAlphaAction.UI_HOOK, NewSeeds.UI_HOOK,
              AddBackgroundQuad.UI_HOOK },
            { GenerateModelFromBIM.UI_HOOK_CONTEXT, IgnoreImportedGeom.UI_HOOK, MergeImportedGeomAction.UI_HOOK,
              ConvertToBlockage.UI_HOOK, RemoveImportedUVAction.UI_HOOK },
            { MergeGeom.UI_HOOK, SeparateGeom.UI_HOOK, SubtractGeom.UI_HOOK, CloseGapsAction.UI_HOOK,
              CleanupRooms.UI_HOOK, SetZAction.UI_HOOK, AlignBlockageNormalAction.UI_HOOK,
              MakeDoorsOneway.UI_HOOK, ReversePathAction.CONTEXT_HOOK },
            { AddOccTargetsFromOccs.UI_HOOK, AddOccsFromOccTargets.UI_HOOK, RandomizeOccPositions.UI_HOOK,
              RandomizeOrientAction.UI_HOOK, OrientOnAction.UI_HOOK, PrioritizeOccTargetOnDist.UI_HOOK,
              ReducePopulation.UI_HOOK, CreateGroupsAction.UI_HOOK, CreateSingleGroupAction.UI_HOOK,
              SetGroupLeaderAction.UI_HOOK },
        };
        for (UIHook[] group : groups) {
            List<UIHook> enabled = new ArrayList<>();
            // Null hooks (e.g. from the model view) and disabled ones are left out.
            for (UIHook h : group)
                if (h != null && h.isEnabled())
                    enabled.add(h);
            if (enabled.isEmpty())
                continue;
            // Separators go only between groups that have items, never first.
            if (menu.getComponentCount() > 0)
                menu.addSeparator();
            // plain items: the popup is made anew each time, so its items are not kept by the hooks
            for (UIHook h : enabled)
                menu.add(new JMenuItem(h));
        }
        // With no enabled action the result is null, not an empty popup.
        return menu.getComponentCount() == 0 ? null : menu;
    }

    // ---------------------------------------------------------------------------------------------
    // the running editor and its parts

    /** The running editor, or null when the program running is not the editor. */
    public static MerlinApp getApp() {
        Application app = Application.getApp();
        // Null while no application runs or another one does.
        return app instanceof MerlinApp ? (MerlinApp) app : null;
    }

    public static Optional<MerlinApp> getAppOpt() {
        return Optional.ofNullable(getApp());
    }

    /** The model of the running editor, or null. */
    public static MerlinData getAppData() {
        MerlinApp app = getApp();
        return app == null ? null : app.getData();
    }

    public MerlinData getData() {
        return d_data;
    }

    public UnitSystem getUnitSystem() {
        return d_data.getUnitSystem();
    }

    public ModelView getModelView() {
        return d_modelView;
    }

    public TreeView getTreeView() {
        return d_treeView;
    }

    public MerlinColors getColorManager() {
        return d_colors;
    }

    public MRUMenu getMruMenu() {
        return d_recentFiles.getMenu();
    }

    /** True when the 3D view runs with compatible (safe) graphics settings. */
    public boolean isSafeMode() {
        return d_safeMode;
    }

    /** True when the system property {@value MerlinPrefs#SYSTEM_FP} is set. */
    public static boolean isFP() {
        // Any value of the property counts, the empty one too.
        return System.getProperty(MerlinPrefs.SYSTEM_FP) != null;
    }

    /** Reports an unexpected error: the crash log, the autosave file, and a message. */
    public static void crash(Throwable t) {
        MerlinApp app = getApp();
        // Outside the editor, or before the crash catcher exists, the stack trace is only printed.
        if (app == null || app.d_crashCatcher == null) {
            t.printStackTrace();
            return;
        }
        app.d_crashCatcher.report(app.getActiveFrame(), Intl.intl("An unexpected error occurred."),
                Thread.currentThread(), t);
    }

    // ---------------------------------------------------------------------------------------------
    // preferences

    /**
     * Reads the editor's preferences file.
     *
     * @throws FileNotFoundException when the editor has not saved preferences yet
     */
    public static TeciProps loadAppPreferences() throws IOException {
        File f = new File(getPrefsFilename(getAppDataDir(Version.NAME), Version.NAME));
        // A missing file throws before any properties are read.
        if (!f.isFile())
            throw new FileNotFoundException(f.getPath());
        TeciProps props = new TeciProps();
        props.load(f);
        return props;
    }

    public static <T> void setPref(TypedProp<T> prop, T val) {
        // Every single change saves the preferences and tells the model's observers.
        MerlinPrefs.set(prop, val);
        prefsChanged();
    }

    public static <T> void removePref(TypedProp<T> prop) {
        MerlinPrefs.instance().remove(prop);
        prefsChanged();
    }

    /** Takes every preference of props. */
    public static void setPrefs(TeciProps props) {
        MerlinPrefs.instance().putAll(props);
        prefsChanged();
    }

    /** Saves the preferences and tells the model's observers. */
    private static void prefsChanged() {
        MerlinApp app = getApp();
        // Without a running editor the change is neither saved nor announced.
        if (app == null)
            return;
        app.savePrefs();
        // Observers hear of the change through the model's events with PREFS_CHANGED.
        if (app.d_data != null)
            app.d_data.getEvents().changed(app.d_data, MerlinData.PREFS_CHANGED);
    }

    private void savePrefs() {
        // Both stores are written. A failure in savePreferences is only logged, and the program
        // goes on.
        MerlinPrefs.save();
        try {
            savePreferences();
        } catch (IOException e) {
            TeciLogging.log(LOGGER, "Could not save the preferences", e);
        }
    }
}
