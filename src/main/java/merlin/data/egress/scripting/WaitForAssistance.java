/*
 * Defines a pause behavior in which the occupant waits for help from the assisted evacuation teams
 * stored under TEAMS. An empty team set means no restriction: getTeamFilter then accepts every
 * team and the name reads "any team". New instances wait in place with collisions. As a direct
 * dependent of the model data it lists each team as a weak dependency and, when a team is
 * replaced, rebuilds the set without it and adds the replacement if that is a team.
 */
package merlin.data.egress.scripting;

import common.data.WaitMode;

import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;

/**
 * Represents a pause for assistance behavior.
 * 
 */
public class WaitForAssistance extends AWaitAction implements IDirectDependent<MerlinData>
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * TEAMS defaults to an empty set, which getTeamFilter treats as accepting any team.
	 */
	public static final IPropertySet.Prop<Set<AssistedEvacTeam>> TEAMS = 
			new IPropertySet.Prop<>("WaitForAssistance.TEAMS", Collections.emptySet());		
	public static final Set<Object> PROP_TYPES = Sets.appendLHS(AWaitAction.PROP_TYPES, TEAMS);
	
	public WaitForAssistance(Set<AssistedEvacTeam> teams)
	{
		set(TEAMS, teams instanceof Set ? teams : new LinkedIdentityHashSet<>(teams));
		set(MODE, WaitMode.WAIT_IN_PLACE_COLLISIONS);
	}
	
	public Predicate<AssistedEvacTeam> getTeamFilter()
	{
		Set<AssistedEvacTeam> teams = get(TEAMS);
		
		// With no teams every team passes; with teams A and B, the filter comes from
		// Filters.accept over that set.
		return teams.isEmpty() ? Predicates.alwaysTrue() : Filters.accept(teams);
	}
	
	@Override
	public WaitForAssistance clone()
	{
		return (WaitForAssistance) super.clone();
	}
	
	@Override
	public WaitForAssistance getRestoreObj()
	{
		return (WaitForAssistance) super.getRestoreObj();
	}
	
	@Override
	public boolean mustBeLast()
	{
		return false;
	}
	
	@Override
	public boolean isTerminal()
	{
		return false;
	}
	
	@Override
	public String getName()
	{
		Set<AssistedEvacTeam> teams = get(TEAMS);
		
		// One team shows its name, no teams shows "any team", and two or more give the plain
		// label.
		if(teams.size() == 1)
			return String.format(Intl.intl("Wait for assistance <%s>"), teams.iterator().next().getName());
		else if(teams.isEmpty())
			return Intl.intl("Wait for assistance <any team>");
		else
			return Intl.intl("Wait for assistance");
	}
	
	@Override
	public void setName(String name)
	{ /* nothing to do */ }
	
	@Override
	public Set<Object> getPropTypes(int multiplexPolicy)
	{
		return(PROP_TYPES);
	}
	
	@Override
	public void replaceDependency(MerlinData md, Object old, Object replacement)
	{
		assert old != null;
		
		// A new identity set is filled from the current teams, so removal matches the old team by
		// reference, and the stored set is left as it is until set stores the new one.
		Set<AssistedEvacTeam> newTeams = new LinkedIdentityHashSet<>(get(TEAMS));
		
		newTeams.remove(old);
		
		// A null or non-team replacement just drops the old team.
		if(!(replacement == null) && replacement instanceof AssistedEvacTeam)
			newTeams.add((AssistedEvacTeam) replacement);
		
		set(TEAMS, newTeams);
	}
	
	public void takeDepSnapshot(DepList deps)
	{
		// Each team is added as a weak link to the dependency list.
		for(AssistedEvacTeam team: get(TEAMS))
			deps.add(DLink.WEAK, team);
	}

}
