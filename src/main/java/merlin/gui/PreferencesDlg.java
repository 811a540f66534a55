/*
 * Builds a two-tab preferences dialog (General and Rendering) that fills its controls from stored
 * preferences and writes them back. The constructor lays out every control with GridBagHelper and
 * records each tab's index in d_tabMap so setTab can select it. init must run before the dialog is
 * shown, so the fields hold current values and start unmodified. commit then writes simple values
 * one by one through MerlinApp.setPref and gathers the composite panels' data into one TeciProps
 * applied at the end. Rendering values load through loadRenderPrefs, which the Rendering tab's
 * load buttons also use.
 */
package merlin.gui;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.MerlinActionMap;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiJFXDirectoryChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.io.KeyboardAcceleratorIO;
import thunderheadeng.scene3d.gui.GPUInfoPnl;
import thunderheadeng.scene3d.gui.RenderPrefs;
import thunderheadeng.scene3d.gui.ToolPrefsPnl;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

public class PreferencesDlg extends guiDialog {
    private static final long serialVersionUID = 3687627459355463425L; 
    
    /**
     * Each constant's desc is the localized tab title; its position in the tab pane comes from
     * d_tabMap, not from the ordinal.
     */
    public enum Tabs {
        GENERAL(Intl.intl("General")),
        RENDERING(Intl.intl("Rendering")),
    ;
        public final String desc;
        private Tabs(String desc) {
            this.desc=desc;
        }
    }

    // General tab
    private guiCheckBox d_crashCatcherNag=new guiCheckBox(Intl.intl("Always Prompt for Additional Info on Crash"));
    /**
     * Shown in kilobytes, while the stored preference is in bytes; loadRenderPrefs divides by 1024
     * and commit multiplies by 1024.
     */
    private ValueField<Integer> d_maxVBSizeFld=ValueFields.intFld();
    private final guiCheckBox d_autosaveCB;
    private final ValueField<UnitDouble>    d_autosaveIntervalFld;
    private final guiCheckBox d_backupCB;
    private final guiCheckBox d_customBackupDirCB;
    private final guiTextField d_customBackupDirTF;
    private final JButton d_customBackupDirButton;
    private final guiCheckBox d_writeSnapshotsByDefaultCB;
    private final ValueField<Double> d_displayEdgeError;
    private final ValueField<Double> d_displayFaceError;

    // Rendering tab
    private final guiComboBox<Boolean> d_occAnim=
        guiUtil.newCombo(true,Intl.intl("Animate in Hardware"),false,Intl.intl("Animate in Software"));

    // more complex render preference controls
    private final RenderPrefs.PrefsUI d_rprefs=new RenderPrefs.PrefsUI("Pathfinder");

    private final JTabbedPane d_tabs;
    /**
     * Filled only by the addTab lambda in the constructor; setTab unboxes the stored index, so it
     * works only for tabs added there.
     */
    private final Map<Tabs, Integer> d_tabMap=new HashMap<>();

    private final guiCheckBox d_meshOptimization;
    /**
     * Limited by IntVR.between to the range 0 to 50; the value is applied to the recent-files menu
     * itself, not to a stored preference.
     */
    private final ValueField<Integer> d_maxMruEntries=ValueFields.intFld(IntVR.between(0,50, false,true));
    private final ValueField<Integer> d_maxUndoHistory=ValueFields.intFld(IntVR.between(0, 200, false, true));
    private final ToolPrefsPnl d_toolPrefs;
    
    public PreferencesDlg(JFrame owner, Supplier<IRenderSurface.OpenGLInfo> getRenderInfo,
            Supplier<IPropertySet> getRenderDef, Supplier<IPropertySet> getRenderPref, 
            Supplier<IPropertySet> getRenderComp) {
        super(owner,Intl.intl("Preferences"), 9);
        
        d_autosaveCB = new guiCheckBox(Intl.intl("Autosave:"));
        // Defaults to 10 minutes and rejects zero or negative intervals; commit stores the value
        // converted to minutes.
        d_autosaveIntervalFld=ValueFields.udFld(10.0, DoubleVR.above(0.0, false), NonSI.MINUTE);
        LinkStatus.link(d_autosaveCB, d_autosaveIntervalFld);
        d_backupCB=new guiCheckBox(Intl.intl("Create Backup on Open"));
        d_customBackupDirCB=new guiCheckBox(Intl.intl("Custom Backup Directory:"));
        d_customBackupDirTF=new guiTextField();
        // The path can only be changed through the Edit button's chooser, so the field holds
        // either the loaded preference or a chooser result.
        d_customBackupDirTF.setEditable(false);
        // Fixes the preferred width at 100 while keeping the normal height, so a long path does
        // not widen the dialog; the tooltip shows the full path.
        d_customBackupDirTF.setPreferredSize(new Dimension(100, d_customBackupDirTF.getPreferredSize().height));
        d_customBackupDirButton=new JButton("Edit...");
        d_customBackupDirButton.addActionListener(evt->showCustomDirChooser());
        LinkStatus.link(d_customBackupDirCB, d_customBackupDirTF, d_customBackupDirButton);
        d_writeSnapshotsByDefaultCB=new guiCheckBox(Intl.intl("Write Snapshots by Default"));

        d_displayEdgeError=ValueFields.doubleFld(DoubleVR.above(0.0, false));
        d_displayFaceError=ValueFields.doubleFld(DoubleVR.above(0.0, false));
        guiLabel edgeErrorLbl=new guiLabel(Intl.intl("Curve error:"));
        edgeErrorLbl.setToolTipText(Intl.intl("Sets the amount of error when displaying curved CAD lines."));
        guiLabel faceErrorLbl=new guiLabel(Intl.intl("Face error:"));
        faceErrorLbl.setToolTipText(Intl.intl("Sets the amount of error when displaying curved CAD faces."));

        d_meshOptimization=new guiCheckBox(Intl.intl("Optimize Navigation Geometry"));
        
        guiLabel hotkeyLbl = new guiLabel(Intl.intl("Keyboard Shortcuts:"));
        JButton editHotkeys = new JButton(Intl.intl("Edit..."));
        // Keyboard shortcuts are saved as soon as their own dialog returns 1 from doModal,
        // independent of whether this dialog is later committed. A save failure is reported as an
        // invalid-entry message instead of propagating.
        editHotkeys.addActionListener(e->{
            CustomKeyAcceleratorDlg dlg = new CustomKeyAcceleratorDlg(owner, new MerlinActionMap.MerlinCustomUIHelper());
            if (dlg.doModal()==1) {
                dlg.saveData();
                try {
                    KeyboardAcceleratorIO.save(new MerlinActionMap.MerlinKeyboardAcceleratorIOHelper(MerlinApp.getApp()));
                } catch (IOException ex) {
                    guiDialog.showInvalidEntryMessage(this, ex.getLocalizedMessage());
                }
            }
        });
        
        d_toolPrefs = new ToolPrefsPnl();
        
        d_tabs=new JTabbedPane();
                
        // The tab count is read before addTab, so it equals the new tab's index: GENERAL gets 0
        // and RENDERING gets 1.
        BiConsumer<Tabs,guiPanel> addTab=(tab,pnl)->{
            int ix=d_tabs.getTabCount();
            d_tabs.addTab(tab.desc, pnl);
            d_tabMap.put(tab, ix);
            };
        guiPanel generalPnl=new guiPanel();
        GridBagHelper gb=new GridBagHelper(generalPnl, true);
        gb.addFilledRow(new TitleSeparator(Intl.intl("General")));
        gb.indent();
        gb.addRow(hotkeyLbl, editHotkeys);
        gb.addRow(guiUtil.lbl(Intl.intl("Number of Recent Files:"),
                "<html>"+Intl.intl("Sets the maximum number of files to show in the <b>Recent Files</b> menu.")),
                d_maxMruEntries,0);
        gb.addRow(guiUtil.lbl(Intl.intl("Undo/Redo History:"),
                "<html>"+Intl.intl("Sets the maximum number of actions to remember for <b>Undo</b> and <b>Redo</b>.")),
                d_maxUndoHistory,0);
        gb.unindent();

        gb.addFilledRow(new TitleSeparator(Intl.intl("File Backup")));
        gb.indent();
        gb.addRow(d_autosaveCB, d_autosaveIntervalFld,0);
        gb.addRow(d_backupCB, 0);
        gb.addRow(d_customBackupDirCB, d_customBackupDirTF, d_customBackupDirButton);
        gb.addRow(d_writeSnapshotsByDefaultCB,0);
        gb.unindent();

        gb.addFilledRow(new TitleSeparator(Intl.intl("Reporting")));
        gb.indent();
        gb.addRow(d_crashCatcherNag, 0);
        gb.unindent();
        
        gb.addFilledRow(new TitleSeparator(Intl.intl("Display")));
        gb.indent();
        gb.addRow(edgeErrorLbl, d_displayEdgeError, 0);
        gb.addRow(faceErrorLbl, d_displayFaceError, 0);
        gb.unindent();
        
        gb.addFilledRow(new TitleSeparator(Intl.intl("Navigation Geometry")));
        gb.indent();
        gb.addRow(d_meshOptimization,0);
        gb.unindent();
        
        // The tool preferences panel spans the full width below the titled sections; it is loaded
        // from app.getPrefs() and saved into the shared TeciProps.
        gb.addFilledRow(d_toolPrefs);
        gb.finalizeRows();
        addTab.accept(Tabs.GENERAL, generalPnl);
        // ---------------------------------------
        guiPanel renderingPnl=new guiPanel();
        gb=new GridBagHelper(renderingPnl,true);
        gb.addTitle(Intl.intl("GPU Information"));
        gb.indent();
        gb.addFilledRow(new GPUInfoPnl(getRenderInfo,true));
        gb.unindent();
        gb.addSeparator();
        
        // buttons for loading saved/default rendering preferences
        guiPanel rendPrefBtns = RenderPrefs.getRenderPrefsBtns(getRenderDef, getRenderPref, getRenderComp,
                (props)->loadRenderPrefs(props,true,false));
        // The buttons built above reload rendering values through loadRenderPrefs with
        // onlyIfDefined true and clearRestart false. Keys missing from the chosen set therefore
        // keep their current control values.
        gb.addRow(rendPrefBtns, 1.0, 0, GridBagHelper.Anchor.CENTER);
        
        gb.addRow(Intl.intl("Occupant Animation:"),  d_occAnim, 1.0);
        gb.addRow(Intl.intl("Max. Graphics Buffer Size (KB):"), d_maxVBSizeFld, 1.0);
        d_rprefs.addTo(gb);
        gb.finalizeRows();
        addTab.accept(Tabs.RENDERING, renderingPnl);
        // add in the tabbpane
        getDialogPane().add(d_tabs);
    }
    
    /**
     * Base-class validation runs first and short-circuits, so the render preference panel is
     * validated only when the base checks pass.
     */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        // handle children validation
        if (!super.validateData(showWarn, allowModify))
            return false;
        return d_rprefs.validateData(showWarn, allowModify);
    }

    /**
     * Selects the tab through the index recorded when it was added.
     */
    public void setTab(Tabs tab) {
        d_tabs.setSelectedIndex(d_tabMap.get(tab));
    }
    
    /**
     * Order matters here: both loaders set control values, and setModified(false) afterwards makes
     * those loads not count as edits. commit relies on isModified for the graphics combo and
     * buffer size, so skipping this would rewrite them on every commit.
     */
    public void init(MerlinApp app) {
        loadPrefs(app);
        loadRenderPrefs(MerlinPrefs.instance(),false,true);
        setModified(false);
    }
    
    private void loadPrefs(MerlinApp app) {
        d_crashCatcherNag.setSelected(MerlinPrefs.getBoolean(CrashCatcher.PROP_INFO_NAG));
        d_autosaveCB.setSelected(MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_AUTOSAVE));
        d_autosaveIntervalFld.setValue(MerlinPrefs.getUnitDouble(
                MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, NonSI.MINUTE ));
        d_backupCB.setSelected(MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_BACKUPONOPEN));
        d_customBackupDirCB.setSelected(MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_CUSTOMDIR));
        d_customBackupDirTF.setText(MerlinPrefs.getString(MerlinPrefs.BACKUP_CUSTOMDIR_PATH));
        d_customBackupDirTF.setToolTipText(MerlinPrefs.getString(MerlinPrefs.BACKUP_CUSTOMDIR_PATH));
        d_writeSnapshotsByDefaultCB.setSelected(MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_WRITE_SNAPSHOTS_BY_DEFAULT));
        d_displayEdgeError.setValue(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR));
        d_displayFaceError.setValue(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR));
        d_meshOptimization.setSelected(MerlinPrefs.get(MerlinPrefs.MESH_OPTIMIZATION));
        // The count is read from the live recent-files menu rather than from the preference store,
        // matching commit, which writes it back to the menu.
        d_maxMruEntries.setValue(app.getMruMenu().getNumMenuItems());
        d_maxUndoHistory.setValue(MerlinPrefs.get(MerlinPrefs.UNDO_STACK_SIZE));
        d_toolPrefs.load(app.getPrefs());
    }

    /**
     * With onlyIfDefined true, a key absent from props leaves its control untouched; with false,
     * every control is reloaded. clearRestart is passed through only to the render preference
     * panel.
     */
    private void loadRenderPrefs(IPropertySet props, boolean onlyIfDefined, boolean clearRestart) {
        
        guiUtil.loadPref(props, onlyIfDefined, d_occAnim, MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140);
        if (guiUtil.canLoadPref(props, onlyIfDefined, MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE)) {
            // Bytes become kilobytes by integer division: 4194304 gives 4096, and 1500 truncates
            // to 1.
            d_maxVBSizeFld.setValue((int)(
                    MerlinPrefs.getLong(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE)/1024L));
        }
        d_rprefs.loadData(props, onlyIfDefined, clearRestart);
    }
    
    /**
     * Shorthand so commit can write each typed preference in one call.
     */
    private static <T> void set(TypedProp<T> prop, T value) { MerlinApp.setPref(prop, value); }
    
    /**
     * Composite panels save into tprops, which is applied in one MerlinApp.setPrefs call at the
     * very end. All simple values are written immediately through set.
     */
    public void commit(MerlinApp app) {
        // grab data from more complex controls
        TeciProps tprops=new TeciProps();
        d_rprefs.saveData(tprops);
        
        set(CrashCatcher.PROP_INFO_NAG, d_crashCatcherNag.isSelected());
        // The animation setting is written only when the user changed the combo, and then the VP10
        // skinning key is forced off alongside it.
        if (d_occAnim.isModified()) {
            set(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10,false);
            set(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140,(Boolean)d_occAnim.getSelectedItem());
        }
        
        // The int kilobyte value is multiplied by a long, so the product is computed in long: 4096
        // becomes 4194304 without int overflow.
        if (d_maxVBSizeFld.isModified()) {
            set(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE, 
                    d_maxVBSizeFld.getValue().intValue()*1024L );
        }
        
        set(MerlinPrefs.DISPLAY_EDGE_ERROR, d_displayEdgeError.getValue());
        set(MerlinPrefs.DISPLAY_FACE_ERROR, d_displayFaceError.getValue());
        set(MerlinPrefs.BACKUP_AUTOSAVE, d_autosaveCB.isSelected());
        set(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL,d_autosaveIntervalFld.getValue().get(NonSI.MINUTE) );
        set(MerlinPrefs.BACKUP_BACKUPONOPEN, d_backupCB.isSelected());
        set(MerlinPrefs.BACKUP_CUSTOMDIR, d_customBackupDirCB.isSelected());
        // The path is stored only while the checkbox is selected; unchecking leaves the previously
        // stored path in place for next time.
        if (d_customBackupDirCB.isSelected()) {
            set(MerlinPrefs.BACKUP_CUSTOMDIR_PATH, d_customBackupDirTF.getText());
        }
        set(MerlinPrefs.BACKUP_WRITE_SNAPSHOTS_BY_DEFAULT,d_writeSnapshotsByDefaultCB.isSelected());
        app.getMruMenu().setNumMenuItems(d_maxMruEntries.getValue());
        set(MerlinPrefs.UNDO_STACK_SIZE, d_maxUndoHistory.getValue());
        // Comparing against the stored value means only a change acts. Turning optimization on
        // stores it and offers an immediate cleanup; turning it off only stores it.
        if (d_meshOptimization.isSelected()!=MerlinPrefs.get(MerlinPrefs.MESH_OPTIMIZATION).booleanValue()) {
            set(MerlinPrefs.MESH_OPTIMIZATION, d_meshOptimization.isSelected());
            if (d_meshOptimization.isSelected()) {
                optimizeMesh();
            }
        }
        d_toolPrefs.save(tprops);
        MerlinApp.setPrefs(tprops);
    }
    
    /**
     * Offers to clean up every egress room at once. The room list is gathered under a read lock
     * that is released before the write lock is taken. The undo restore entry is recorded before
     * EgressRoom.cleanup, so one undo step restores the rooms as they were.
     */
    private void optimizeMesh() {
        int reply=JOptionPane.showConfirmDialog(this, Intl.intl("Would you like to optimize all navigation geometry now?"),
                Intl.intl("Optimize navigation geometry?"), JOptionPane.YES_NO_OPTION);      
       if (reply==JOptionPane.YES_OPTION) {
           MerlinData md = MerlinApp.getApp().getData();
           Collection<EgressRoom> rooms;
           try (MerlinData.ReadLock lock = md.lockRead()) {
               rooms = md.floors.flatten(EgressRoom.class);   
           }
           try (MerlinData.WriteLock lock = md.lockWrite()) {
               Undo.begin(Intl.intl("Optimize Geometry"));
               Undo.insertUndoEntry_restore(md, rooms);
               EgressRoom.cleanup(md, rooms);
               Undo.end(md);
           }
       }
    }
    
    private void showCustomDirChooser() {
        String currentDir = d_customBackupDirTF.getText();
        String initialDir = MerlinPrefs.get(MerlinPrefs.BACKUP_CUSTOMDIR_PATH);
        // Starts from the text field's path, falling back to the stored preference when the text
        // is null.
        final guiJFXDirectoryChooser chooser = new guiJFXDirectoryChooser(currentDir != null ? currentDir : initialDir, null);
        final File f = chooser.showDirDialog();
        // A null result means the chooser was dismissed, so the current path and tooltip stay
        // unchanged.
        if (f == null) return;
        d_customBackupDirTF.setText(f.getAbsolutePath());
        d_customBackupDirTF.setToolTipText(f.getAbsolutePath());
    }
}
