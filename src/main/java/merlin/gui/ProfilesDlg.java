/*
 * Dialog that manages occupant profiles with actions for new, library, rename and delete, built on
 * the generic manager dialog. When an edited profile passes validation, it checks which occupants
 * using that profile have the changed properties defined locally. It then shows a warning saying
 * those occupants are unaffected, unless the user has turned this warning off through a
 * preference. The action list is created in the constructor, but the actions stay disabled until
 * init supplies a manager.
 */
package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.actions.NewObject;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.INamedProp;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IPropertySet;

public class ProfilesDlg extends ManagerDlg<OccProfile,ManagerDlg.IManager<OccProfile>> {

	private static final long serialVersionUID = -2692486551630731588L;

	private final IEditor<OccProfile> d_editor;
	private IManager<OccProfile> d_mgr;
	
	public ProfilesDlg(JFrame owner, UnitSystem uSys ) {
		
		super(owner,Intl.intl("Edit Profiles"),OccProfile.class);
		d_editor = new ProfilesPanel(owner);
		
		String newMsg = Intl.intl("New Profile");
		d_actions = new Action[] {
			newAction(new NewActionListener<>(NewObject.NEW_PROFILE_OP)),
			new LibraryAction(),
			new RenameAction(OccProfile.PROP_NAME,newMsg,(MerlinData md) -> md.profiles),
			new DeleteAction()
		};
		
		updateActions();
	}

	/**
	 * This method validates the current table item.
	 * @param showWarning Whether the warning dialog for custom agents should be shown or suppressed. 
	 * @return Result of validation. 
	 */
	@Override
	protected boolean validateEditor(IEditor<OccProfile> editor, boolean showWarning, boolean allowReread) {

		// Read before the base validation runs, so the profile check uses the modified state from
		// before that call.
		boolean modified = d_editor.isModified();
		if (!super.validateEditor(editor,showWarning, allowReread)) return false;
		
		if (modified) {
			int ix = d_edix;
			OccProfile prof = getList().getItem(ix);
			if (prof != null && !validateProfile(prof, showWarning, allowReread)) return false;
		}
		
		return true;
	}

	/**
	 * Never blocks validation and always returns true. It only decides whether to show the
	 * custom-occupant warning.
	 */
	protected boolean validateProfile(OccProfile prof, boolean showWarning, boolean allowReread) {

		if (!showWarning) return true;
		
		// Check whether we have to show a custom agent warning dialog:
		
		boolean showProfWarn = MerlinPrefs.getBoolean(MerlinPrefs.ShowCustomProfilesWarning);		
		if (showProfWarn) {
			Map<INamedProp, List<EgressAgent>> localPropMap = getLocalPropsMap(prof);
			if (!localPropMap.isEmpty()) {
				String msg;
				// With one changed property the message names it and either the single occupant or
				// the occupant count. With several properties the affected occupants are counted
				// as a set, so an occupant that overrides two changed properties is counted once.
				if (localPropMap.size() == 1) {
					Map.Entry<INamedProp, List<EgressAgent>> entry = localPropMap.entrySet().iterator().next();
					String dispName = entry.getKey().getDisplayName();
					if (entry.getValue().size() == 1) {
						msg = String.format(Intl.intl("Occupant <b>%1$s</b> has a custom <b>%2$s</b> defined and will not be<br>"
								+ "affected by the %3$s change."),
								entry.getValue().get(0).getName(), dispName, dispName);
					} else {
						msg = String.format(Intl.intl("%1$d occupants have a custom <b>%2$s</b> defined and will not be<br>"
								+ "affected by the %3$s change."),
								entry.getValue().size(), dispName, dispName);
					}
				}
				else {
					Set<EgressAgent> modifiedAgents = new HashSet<>();
					for(List<EgressAgent> list:localPropMap.values()) {
						modifiedAgents.addAll(list);
					}
					if (modifiedAgents.size() == 1) {
						msg = String.format(Intl.intl("Occupant <b>%s</b> has custom profile parameters defined and might not be<br>"
								+ "affected by the profile changes."), modifiedAgents.iterator().next().getName());
					} else {
						msg = String.format(Intl.intl("%d occupants have profile parameters defined and might not be<br>"
								+ "affected by the profile changes."), modifiedAgents.size());
					}				}

				// Create a message showing changes in custom properties:
				
				msg = "<html>" +msg + "</html>";
				
				guiCheckBox neverShowCB = new guiCheckBox(Intl.intl("Do not show this message again."));
				
				guiPanel panel = new guiPanel();
				GridBagHelper gb = new GridBagHelper(panel);
				gb.addFilledRow(msg);
				gb.addFilledRow(neverShowCB);
				gb.finalizeRows();
				
				JOptionPane.showMessageDialog(this, panel, Intl.intl("Custom Agents"), JOptionPane.WARNING_MESSAGE);
				// Ticking the box stores false, which turns the warning off for later checks.
				MerlinPrefs.set(MerlinPrefs.ShowCustomProfilesWarning,!neverShowCB.isSelected());			
			}
		}
		
		return true;
	}

	/**
	 * Maps each changed property to the occupants whose profile has this profile as parent and
	 * define that property locally. Properties that are not IPropertySet.Prop are skipped. It
	 * returns an empty map when the editor reports no changes.
	 */
	private Map<INamedProp, List<EgressAgent>> getLocalPropsMap(OccProfile prof) {
		
		Collection<INamedProp> changes = ((ProfilesPanel)d_editor).getChanges(prof);
		if (changes.isEmpty()) return Collections.emptyMap();
		
		Map<INamedProp,List<EgressAgent>> localPropMap = new HashMap<>();
		for(EgressAgent agent:getMerlinData().agents.getDeepMembers(EgressAgent.class)) {
			if (agent.getProfile().getProfParent() != prof) continue;
			for(INamedProp prop:changes) {
				if (!(prop instanceof IPropertySet.Prop)) continue;
				if (agent.getProfile().isDefinedLocally((IPropertySet.Prop)prop)) {
					localPropMap.computeIfAbsent(prop, k->new ArrayList<>())
						.add(agent);
				}
			}
		}
		return localPropMap;
	}
	
	public void init(MerlinData md, IManager<OccProfile> mgr, OccProfile init) {
	
		// Stored before the base init so that updateActions, called below, sees the manager.
		d_mgr = mgr;
		super.init(
			md,
			d_mgr,
			d_editor,
			d_actions
		);
		
		updateActions();

		if (init != null) getList().select(init);
		
	}

	@Override
	public void updateActions() {
		
		// Index 0 is New and needs a manager. Library needs a selection. Delete also needs more
		// than one profile, so the last profile cannot be deleted. Rename at index 2 is not
		// changed here.
		d_actions[0].setEnabled(d_mgr != null);
		d_actions[1].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
		d_actions[3].setEnabled(d_mgr != null && getList().getSelectedIx() > -1 && getList().getNumItems() > 1);
	}


}
