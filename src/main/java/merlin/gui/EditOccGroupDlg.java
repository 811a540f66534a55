/*
 * Edits the profile and behavior distributions of a set of selected egress agents. loadAgents
 * counts each agent's parent profile and behavior, turns the counts into fractions and seeds two
 * DistributionEditor instances. validateData, if the profile distribution was edited, computes the
 * agent-to-profile assignment ahead of time and asks before accepting one that puts occupants in
 * invalid rooms. save applies that stored assignment under an undo entry and redistributes
 * behaviors if they were edited. So loadAgents must run before validation, and validateData must
 * succeed before save.
 */
package merlin.gui;

import java.awt.Window;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.OccGenerator;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;

public class EditOccGroupDlg extends guiDialog
{
	private static final long serialVersionUID = 8245349302944812625L;

	private final MerlinData d_data;
	private final DistributionEditor<Behavior> d_behaviorDist;
	private final DistributionEditor<OccProfile> d_profileDist;
	private final guiLabel d_customWarningLbl;
	
	private Collection<EgressAgent> d_agents;
	
	public EditOccGroupDlg(final Window owner, final MerlinData md)
	{
		super(owner, Intl.intl("Edit Selected Occupants"), 9);
		d_data = md;
		
		d_behaviorDist = new DistributionEditor<>(md, Intl.intl("Behavior"),
			md.behaviors, Behavior.class, null);
		d_profileDist = new DistributionEditor<>(md, Intl.intl("Profile"),
			md.profiles, OccProfile.class, null);
		
		d_customWarningLbl = new guiLabel(
			"<html>" + Intl.intl("NOTE: Custom occupant parameters will not be affected<br>" +
			"by changing the profile distribution.") + "</html>");
		
		// Build GUI -----------------------------------------------------------
		setResizable(true);
		final GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addRow(Intl.intl("Profile:"), d_profileDist, 0, 1.d);
		gb.addRow(Intl.intl("Behavior:"), d_behaviorDist, 0, 1.d);
		gb.addFilledRow(d_customWarningLbl);
		gb.finalizeRows();
	}
	
	private static <T> void incCount(final Map<T, Integer> map, final T key)
	{
		final Integer existingCount = map.get(key);
		if(existingCount == null)
			map.put(key, 1);
		else
			map.put(key, existingCount + 1);
	}
	
	/**
	 * Divides each count by total; e.g. counts P=2, Q=1 with total 3 give P≈0.667, Q≈0.333. With
	 * no agents the count map is empty and no division happens.
	 */
	private static <T> Map<T, Double> convertToDist(final Map<T, Integer> countMap, final int total)
	{
		final Map<T, Double> dist = new IdentityHashMap<>();
		for(final Map.Entry<T, Integer> entry : countMap.entrySet())
		{
			final double frac = (double)entry.getValue() / total;
			dist.put(entry.getKey(), frac);
		}
		return(dist);
	}
	
	public void loadAgents(final Collection<? extends EgressAgent> agents)
	{
		d_agents = (Collection<EgressAgent>)agents;
		
		// Agents that share the same profile or behavior instance are counted together.
		final Map<OccProfile, Integer> profilesCount = new IdentityHashMap<>();
		final Map<Behavior, Integer> behaviorsCount = new IdentityHashMap<>();
		final int total = agents.size();
		
		// Iterate over all selected agents and populate the initial profile and
		// behavior distributions
		for(final EgressAgent agent : agents)
		{
			// Agents are grouped by their profile's parent, not by their own profile object.
			final OccProfile prof = agent.getProfile().getProfParent();
			final Behavior behavior = agent.getBehavior();
			incCount(profilesCount, prof);
			incCount(behaviorsCount, behavior);
		}
		
		final Map<OccProfile, Double> profDist = convertToDist(profilesCount, total);
		final Map<Behavior, Double> behaviorDist = convertToDist(behaviorsCount, total);
		
		d_profileDist.setValue(UrnUtil.newUrn(profDist));
		d_behaviorDist.setValue(UrnUtil.newUrn(behaviorDist));
		// Clear the flags so the loaded distribution alone is not an edit; only later changes
		// cause reassignment on save.
		d_profileDist.setModified(false);
		d_behaviorDist.setModified(false);
		
		// Determine whether warning should be displayed about custom (non-shared)
		// occupant parameters
		// This is only checked if >1 profile exists
		boolean customParamsSet = false;
		if(d_data.profiles.getDeepMembers().size() > 1)
		{
			for(final EgressAgent agent : agents)
			{
				if(agent.getProfile().getNumLocal() > 0)
				{
					customParamsSet = true;
					break;
				}
			}
		}
		// The label stays hidden when there is at most one profile or no agent has local
		// parameters.
		d_customWarningLbl.setVisible(customParamsSet);
	}
	
	/**
	 * Filled by validateData when the profile distribution was edited, then applied by save.
	 */
	private Map<EgressAgent, OccProfile> d_savedProfiles = null;
	
	@Override
	public boolean validateData(final boolean showWarn, final boolean allowModify)
	{
		if(!super.validateData(showWarn, allowModify)) return(false);
		
		// Ask users whether we should continue when profiles end up being assigned
		// to rooms that are not valid for them
		if(d_profileDist.isModified())
		{
			// A null result with the last flag false is treated as an assignment that would put
			// occupants in invalid rooms.
			d_savedProfiles = OccGenerator.calcProfileDistribution(d_data,
				d_agents, (IUrn<OccProfile>)d_profileDist.getValue(), false);
			if(d_savedProfiles == null)
			{
				// Without warnings the user cannot be asked, so validation fails.
				if(!showWarn) return(false);
				
				final String msg = Intl.intl("The specified distribution of profiles will " +
					"cause some occupants\nto be placed in invalid rooms. " +
					"Would you like to continue?");
				final int choice = JOptionPane.showConfirmDialog(
					MerlinApp.getApp().getActiveFrame(), msg,
					Intl.intl("Invalid Profile Distribution"), JOptionPane.YES_NO_OPTION);
				if(choice != JOptionPane.YES_OPTION)
					return(false);
				
				// After the user agrees, recompute with the flag true; save asserts this result is
				// non-null.
				d_savedProfiles = OccGenerator.calcProfileDistribution(d_data,
					d_agents, (IUrn<OccProfile>)d_profileDist.getValue(), true);
			}
		}
		
		return(true);
	}
	
	public void save()
	{
		if(d_profileDist.isModified())
		{
			assert(d_savedProfiles != null);
			// The undo entry records the agents' profile parents before they are overwritten, so
			// it must come before the loop.
			Undo.insertUndoEntry_propRestore(d_data, d_agents, OccProfile.PROP_PROF_PARENT);
			for(final Map.Entry<EgressAgent, OccProfile> entry : d_savedProfiles.entrySet())
				entry.getKey().setProfileParent(entry.getValue());
		}
		
		if(d_behaviorDist.isModified())
		{
			// Behaviors are redistributed separately from profiles, from the editor's current urn.
			OccGenerator.distributeBehavior(d_data, d_agents,
				(IUrn<Behavior>)d_behaviorDist.getValue(), true);
		}
	}
}
