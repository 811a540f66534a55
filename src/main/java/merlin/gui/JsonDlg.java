/*
 * Manages a list of JSON objects in a dialog, pairing the inherited list with a JsonPnl editor and
 * a two-entry action array for New and Delete. The dialog is built with both actions disabled, and
 * init must be called with a manager before either can enable, because updateActions tests d_mgr.
 * New first saves any pending edit, then runs addJson inside a write-locked operation, refreshes
 * the list from the manager and selects the new object. validateEditor adds a per-object JSON
 * check, but only when the editor reported changes on entry.
 */
package merlin.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.JsonObj;
import merlin.data.MerlinData;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;

public class JsonDlg
        extends ManagerDlg<JsonObj, ManagerDlg.IManager<JsonObj>>
{
    private static final long serialVersionUID = 8919101630244346602L;
    /**
     * The single editor instance shared by every list selection and handed to the base dialog in
     * init.
     */
    private final IEditor<JsonObj>
        d_editor = new JsonPnl();
    /**
     * Position matters: updateActions treats index 0 as New and index 1 as Delete.
     */
    private final Action[]
            d_actions = new Action[]
            {
                    new NewAction()
                        , new ManagerDlg.DeleteAction()
            };
    /**
     * Stays null until init runs, which keeps both actions disabled.
     */
    private ManagerDlg.IManager<JsonObj> d_mgr;

    public JsonDlg(
            JFrame owner
            , UnitSystem uSys
    )
    {
        super(owner, Intl.intl("Edit JSON Objects"), JsonObj.class);
        // Runs while d_mgr is still null, so both actions start disabled.
        updateActions();
    }

    @Override
    protected boolean validateEditor(
            IEditor<JsonObj> editor
            , boolean showWarn
            , boolean allowModify
    )
    {
        // Read before the base validation runs, so the JSON check depends on the editor state at
        // entry rather than after the base call.
        boolean modified = d_editor.isModified();
        if(!super.validateEditor(editor, showWarn, allowModify))
            return false;
        if(modified)
        {
            int ix = getList().getSelectedIx();
            // getItem can yield null, for example when nothing is selected, and then the JSON
            // check is skipped.
            JsonObj jsonObj = getList().getItem(ix);
            if(jsonObj != null
                    && !validateJson(jsonObj, showWarn, allowModify))
                return false;
        }//if
        return true;
    }//JsonDlg.validateEditor

    protected boolean validateJson(
            JsonObj jsonObj
            , boolean showWarn
            , boolean allowModify
    )
    {
        return true;
    }//JsonDlg.validateJson

    @Override
    public void updateActions()
    {
        d_actions[0].setEnabled(d_mgr != null);
        // Delete also needs a selection; an index of -1 means none is selected.
        d_actions[1].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
    }//JsonDlg.updateActions

    public void init(
            MerlinData md
            , ManagerDlg.IManager<JsonObj> mgr
            , JsonObj init
    )
    {
        d_mgr = mgr;
        // d_mgr is assigned first so the base dialog and updateActions both see the new manager.
        super.init(md, d_mgr, d_editor, d_actions);
        updateActions();
        // An optional preselection; a null init leaves the list selection as the base init left
        // it.
        if(init != null)
            getList().select(init);
    }//JsonDlg.init

    private class NewAction
            extends AbstractAction
    {
        private static final long serialVersionUID = -1115265798423911446L;

        public NewAction()
        {
            super(Intl.intl("New..."));
        }//JsonDlg.NewAction.<init>

        @Override
        public void actionPerformed(
                ActionEvent e
        )
        {
            //Save any edit in process first.
            if(!preSave())
                return;
            // A one-element array lets the anonymous operation hand back its result, since
            // captured locals must be effectively final.
            final JsonObj[] newProf = new JsonObj[1];
            AMerlinOp op = new AMerlinOp()
            {
                @Override
                public void run(
                        MerlinApp app
                        , MerlinData md
                )
                {
                    try(MerlinData.WriteLock lock = md.lockWrite())
                    {
                        newProf[0] =
                                addJson(md, null);
                    }//lock
                }//AMerlinOp.run
            };
            UIHook.run(UIHook.getComponent(e)
                    , "JsonDlg.NewAction"
                    , op
                    , 0);
            // The code below expects the operation to have finished when UIHook.run returns, so
            // newProf[0] is already set.
            assert newProf[0] != null;
            getList().updateModelView(d_mgr);
            getList().select(newProf[0]);
            // Clears the modified flag so that selecting the new object is not counted as an
            // unsaved edit.
            d_editor.getEditorPanel().setModified(false);
            updateActions();
        }//JsonDlg.NewAction.actionPerformed
    }//JsonDlg.NewAction{}
    /**********************************************************************************************
     * Note the caller must run this in AMerlinOp and lock the data!
     */
    public static JsonObj addJson(
            MerlinData md
            , JsonObj baseProf
    )
    {
        // Undo.end sits in finally, so the undo group is closed even if clone or add throws.
        Undo.begin(Intl.intl("New JSON Object"));
        JsonObj profNew;
        try
        {
            // With no base object a fresh JsonObj is created; otherwise a clone is made, so the
            // base itself is never inserted.
            profNew = baseProf != null
                    ? baseProf.clone()
                    : new JsonObj();
            // Passing the current member count as the index appends the object at the end of
            // md.json.
            AddObject.add(md, md.json, md.json.getMembers().size(), new JsonObj[] { profNew });
        }
        finally
        {
            Undo.end(md);
        }
        return profNew;
    }//JsonDlg.addJson
}//class JsonDlg
