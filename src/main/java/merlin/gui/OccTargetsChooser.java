package merlin.gui;

import java.util.Set;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccTarget;

/**
 * Chooses occupant targets of the model; at least one must be chosen.
 */
public class OccTargetsChooser extends SetChooser<OccTarget> {
	private static final long serialVersionUID = 1L;

	public OccTargetsChooser(MerlinData md) {
		// OccTarget::isEnabled limits the offered targets to enabled ones.
		super(md, Intl.intl("Occupant Targets"), Intl.intl("none"), OPT_SHOW_GROUPS | OPT_REQUIRE_NONEMPTY,
				md.occTargets, OccTarget.class, OccTarget::isEnabled);
	}

	public Set<OccTarget> getTargets() {
		return getObjs();
	}

	public void setTargets(Set<OccTarget> targets) {
		setObjs(targets);
	}
}
