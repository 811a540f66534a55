/*
 * Manages the list of movement group templates (OccGroupTypeObj) in a ManagerDlg, editing the
 * selected one through an OccGroupsPanel wrapped as an IEditor. It defines new, rename and delete
 * actions and enables the editor and the delete action from the current list selection. init must
 * be called with the data and a manager before the actions can work fully, and the new action
 * opens a separate instance of this dialog for the created object.
 */
package merlin.gui;

import java.util.Observer;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.EditObjects;
import merlin.actions.NewObject;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiPanel;

public class OccGroupTypesDlg extends ManagerDlg<OccGroupTypeObj, ManagerDlg.IManager<OccGroupTypeObj>> {
   private static final long serialVersionUID = 657604511895633604L;

   private EditObjects.CompositeManager d_mgr;
   private WrapperEditor d_editor;

   /**
    * Adapts OccGroupsPanel to IEditor by passing every call through; commit casts the panel's
    * result to the template type.
    */
   private static class WrapperEditor implements IEditor<OccGroupTypeObj> {
      private final OccGroupsPanel occGroupsPanel;

      public WrapperEditor(OccGroupsPanel occGroupsPanel) {
         this.occGroupsPanel = occGroupsPanel;
      }

      @Override
      public void init(OccGroupTypeObj dataObj) {
         occGroupsPanel.init(dataObj);
      }

      @Override
      public boolean isModified() {
         return occGroupsPanel.isModified();
      }

      @Override
      public OccGroupTypeObj commit(OccGroupTypeObj dataObj) {
         return (OccGroupTypeObj) occGroupsPanel.commit(dataObj);
      }

      @Override
      public guiPanel getEditorPanel() {
         return occGroupsPanel.getEditorPanel();
      }

      @Override
      public void addObserver(Observer o) {
         occGroupsPanel.addObserver(o);
      }

      @Override
      public void removeObserver(Observer o) {
         occGroupsPanel.removeObserver(o);
      }

      public void setEnabled(boolean b) {
         occGroupsPanel.setEnabled(b);
      }
   }

   public OccGroupTypesDlg(JFrame owner, UnitSystem uSys) {
      super(owner, Intl.intl("Edit Movement Group Templates"), OccGroupTypeObj.class);
      d_editor = new WrapperEditor(new OccGroupsPanel(owner, true));

      // actions
      String newMsg = Intl.intl("New Movement Group Template");
      // Action order matters: index 0 is new, 1 is rename, and 2 is delete, which updateActions
      // enables by index.
      d_actions = new Action[] {newAction(
            new NewActionListener<>(new NewObject<OccGroupTypeObj>(OccGroupTypeObj.class, md -> md.occGroupTypes,
                  md -> md.occGroupTypeNameGen, NewDlg::new, (mgr, obj) -> {
                     // After a template is created, a fresh dialog is opened and initialized with
                     // that manager and object, so the new template starts out selected.
                     OccGroupTypesDlg dlg = new OccGroupTypesDlg(MerlinApp.getApp().getMainFrame(),
                           MerlinApp.getApp().getUnitSystem());
                     dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                     dlg.doModal();
                  }, newMsg, OccGroupTypeObj.PROP_NAME, OccGroupTypeObj.OccGroupTypeComp.class, md -> new OccGroupTypeObj(),
                  (md, base) -> base.clone(), // copy
                  true))), new RenameAction(OccGroupTypeObj.PROP_NAME, newMsg, md -> md.occGroupTypes),
            new DeleteAction() };

      // d_mgr is still null here, so the delete action starts disabled.
      updateActions();
   }

   public void init(MerlinData md, EditObjects.CompositeManager<?> mgr, OccGroupTypeObj init) {
      d_mgr = mgr;
      // d_mgr is stored before super.init and the updateActions call below, which check it.
      super.init(md, d_mgr, d_editor, d_actions);

      updateActions();

      if (init != null) {
         // Pre-selects the given template so the editor opens on it.
         getList().select(init);
      }
   }

   @Override
   public void updateActions() {
      // With no selection, getSelectedIx returns -1 and the editor is disabled.
      d_editor.setEnabled(getList().getSelectedIx() > -1);
      super.updateActions();
      // Delete needs a manager and a selected entry.
      d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1 && getList().getNumItems() >= 1);
   }
}
