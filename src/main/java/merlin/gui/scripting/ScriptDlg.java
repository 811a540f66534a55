/*
 * Manages the list of custom scripts, showing the selected one in a ScriptEditorPanel and offering
 * new, rename and delete actions. The actions stay disabled until init supplies a manager, and
 * each new script opens in another modal dialog of this kind.
 */
package merlin.gui.scripting;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.NewObject;
import merlin.data.MerlinData;
import merlin.data.scripting.ScriptGroup;
import merlin.data.scripting.ScriptObj;
import merlin.gui.ManagerDlg;
import merlin.gui.NewActionListener;
import merlin.gui.NewDlg;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;

public class ScriptDlg extends ManagerDlg<ScriptObj, ManagerDlg.IManager<ScriptObj>> {
	private static final long serialVersionUID = 7239630731851277402L;

	private final IEditor<ScriptObj> d_editor;
	private final Action[] d_actions;
	private ManagerDlg.IManager<ScriptObj> d_mgr;

	public ScriptDlg(JFrame owner, UnitSystem uSys) {
		super(owner, Intl.intl("Edit Custom Scripts"), ScriptObj.class);

		d_editor = new ScriptEditorPanel();

		String newMsg = Intl.intl("New Custom Script");
		// updateActions reaches these by position: 0 is new, 1 is rename and 2 is delete, so keep
		// this order.
		d_actions = new Action[] {
				newAction(new NewActionListener<>(new NewObject<>(ScriptObj.class, md -> md.customScripts, md -> md.customScriptNameGen,
						NewDlg::new, (mgr, obj) -> {
							// A newly created object gets its own dialog over the application
							// data, preselected through init.
							ScriptDlg dlg = new ScriptDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
							dlg.init(MerlinApp.getApp().getData(), mgr, obj);
							dlg.doModal();
						}, newMsg, ScriptObj.PROP_NAME, ScriptGroup.class, md -> new ScriptObj(), (md, base) -> base.clone(), true))),

				new ManagerDlg.RenameAction(ScriptObj.PROP_NAME, newMsg, md -> md.customScripts),

				new ManagerDlg.DeleteAction() };

		// d_mgr is still null here, so all three actions start disabled.
		updateActions();
	}

	@Override
	protected boolean validateEditor(IEditor<ScriptObj> editor, boolean showWarn, boolean allowModify) {
		// Read before the base validation runs, so the script check depends on the editor state
		// from before that call.
		boolean modified = d_editor.isModified();
		if (!super.validateEditor(editor, showWarn, allowModify)) {
			return false;
		}

		if (modified) {
			int ix = getList().getSelectedIx();
			ScriptObj script = getList().getItem(ix);

			// A null item skips the script check.
			if (script != null && !validateScript(script, showWarn, allowModify)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Validates the given script
	 * 
	 * @param script to validate
	 * @param showWarn if true, a warning may be issued upon invalid data
	 * @param allowModify if true, invalid data may be corrected
	 * @return true if the given script is valid (or has been corrected)
	 */
	protected boolean validateScript(ScriptObj script, boolean showWarn, boolean allowModify) {
		// Accepts every script; overriding classes can add checks and corrections.
		return true;
	}

	@Override
	public void updateActions() {
		d_actions[0].setEnabled(d_mgr != null);
		// Rename and delete also need a selection; an index of -1 means none.
		d_actions[1].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
		d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
	}

	public void init(MerlinData md, ManagerDlg.IManager<ScriptObj> mgr, ScriptObj init) {
		d_mgr = mgr;
		// d_mgr is stored first so that updateActions below enables the actions.
		super.init(md, d_mgr, d_editor, d_actions);

		updateActions();
		// Selected only after the base init has received the data and the manager.
		if (init != null) {
			getList().select(init);
		}
	}
}
