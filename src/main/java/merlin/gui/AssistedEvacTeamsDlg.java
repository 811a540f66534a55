/*
 * Manager dialog for assisted evacuation teams, offering new, rename and delete actions and an
 * AssistedEvacTeamsPanel as the editor. New teams come from a NewDlg, either as a fresh
 * AssistedEvacTeam or as a clone of a chosen base. The create callback opens a fresh modal copy of
 * this dialog on the new team.
 */
package merlin.gui;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.EditObjects;
import merlin.actions.NewObject;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.MerlinData;
import merlin.unitsystem.UnitSystem;

public class AssistedEvacTeamsDlg
		extends ManagerDlg<AssistedEvacTeam, ManagerDlg.IManager<AssistedEvacTeam>> {
	private static final long serialVersionUID = 8841621045549583942L;

	/**
	 * Kept as a CompositeManager; init passes it to the base class cast to the raw IManager type.
	 */
	private EditObjects.CompositeManager<?> d_mgr;
	private AssistedEvacTeamsPanel d_editor;

	public AssistedEvacTeamsDlg(JFrame owner, UnitSystem uSys) {
		super(owner, Intl.intl("Edit Assisted Evacuation Teams"), AssistedEvacTeam.class);

		d_editor = new AssistedEvacTeamsPanel(owner);

		String newMsg = Intl.intl("New Assisted Evacuation Team");
		d_actions = new Action[] {
				newAction(new NewActionListener<>(
						new NewObject<>(
								AssistedEvacTeam.class,
								md -> md.assistedEvacTeams,
								md -> md.assistedEvacTeamNameGen,
								NewDlg::new,
								(mgr, obj) -> {
									AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(
											MerlinApp.getApp().getMainFrame(),
											MerlinApp.getApp().getUnitSystem());
									dlg.init(MerlinApp.getApp().getData(), mgr, obj);
									dlg.doModal();
								},
								newMsg,
								AssistedEvacTeam.PROP_NAME,
								AssistedEvacTeamComp.class,
								md -> new AssistedEvacTeam(),
								(md, base) -> base.clone(),
								true))),
				new RenameAction(AssistedEvacTeam.PROP_NAME, newMsg, md -> md.assistedEvacTeams),
				new DeleteAction() };
		updateActions();
	}

	public void init(MerlinData md, EditObjects.CompositeManager<?> mgr, AssistedEvacTeam init) {
		d_mgr = mgr;
		super.init(md, (ManagerDlg.IManager) d_mgr, d_editor, d_actions);
		updateActions();
		// After binding, the list moves to the requested team when one is given.
		if (init != null)
			getList().select(init);
	}
}
