/*
 * Specializes SetChooser to pick EgressDoor objects from the data's floors, offering only doors
 * that are both exits and enabled, and exposes the chosen set through exit-named accessors.
 */
package merlin.gui;

import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;

public class ExitChooser extends SetChooser<EgressDoor> {
	private static final long serialVersionUID = 1L;

	public ExitChooser(MerlinData md) {
		super(md, Intl.intl("Exits"), Intl.intl("any"), 5, md.floors,
				EgressDoor.class, new Predicate<EgressDoor>() {
					@Override
					public boolean test(EgressDoor o) {
						return o.isExit() && o.isEnabled();
					}
				});
	}
	public Set<EgressDoor> getExits() {
		return getObjs();
	}
	public void setExits(Set<EgressDoor> exits) {
		setObjs(exits);
	}
}
