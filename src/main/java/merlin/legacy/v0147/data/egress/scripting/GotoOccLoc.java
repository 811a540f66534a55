package merlin.legacy.v0147.data.egress.scripting;

import java.io.ObjectStreamException;
import java.util.Collections;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.scripting.GotoOccTarget;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;

/** Older form of the "go to occupant targets" action (before version 0.148). */
public class GotoOccLoc extends NamedMerlinObj {
	static final long serialVersionUID = 1L;

	/** Older form of how a target is chosen. */
	public enum Choice {
		/**
		 * These names must match the constants of GotoOccTarget.DistancePref. valueOf throws
		 * IllegalArgumentException for a name it lacks.
		 */
		RANDOM, NEAREST;

		/** The current distance preference. */
		public GotoOccTarget.DistancePref convert() {
			return GotoOccTarget.DistancePref.valueOf(name());
		}
	}

	private PropertySet d_props;

	private Object readResolve() throws ObjectStreamException {
		// Starts from an always-true predicate and an empty set. Only properties stored in the
		// older form are set over that.
		GotoOccTarget action = new GotoOccTarget(Predicates.alwaysTrue(), Collections.emptySet());
		if (d_props != null) {
			for (IPropertySet.Prop<?> prop : IPropertySet.getAllDeclaredPublicStaticProps(GotoOccTarget.class))
				if (d_props.isDefined(prop)) {
					Object val = d_props.get(prop);
					// Stored values of the older Choice type become the current distance
					// preference. All other values are copied as they are.
					action.setProperty(prop, val instanceof Choice ? ((Choice) val).convert() : val);
				}
		}
		action.setName(getName());
		// The name and results id are carried over after the properties, so no property can
		// replace them.
		action.setResultsId(getResultsId());
		return action;
	}
}
