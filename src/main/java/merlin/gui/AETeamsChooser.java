package merlin.gui;

import java.util.Set;

import merlin.Intl;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;

/**
 * Chooses assisted evacuation teams of the model; at least one must be chosen.
 */
public class AETeamsChooser extends SetChooser<AssistedEvacTeam> {
	private static final long serialVersionUID = 1L;

	public AETeamsChooser(MerlinData md) {
		// OPT_REQUIRE_NONEMPTY keeps at least one team chosen; the choices come from the model's
		// list of assisted evacuation teams.
		super(md, Intl.intl("Assisted Evacuation Teams"), Intl.intl("none"), OPT_REQUIRE_NONEMPTY,
				md.assistedEvacTeams, AssistedEvacTeam.class, null);
	}

	public Set<AssistedEvacTeam> getTeams() {
		return getObjs();
	}

	public void setTeams(Set<AssistedEvacTeam> teams) {
		setObjs(teams);
	}
}
