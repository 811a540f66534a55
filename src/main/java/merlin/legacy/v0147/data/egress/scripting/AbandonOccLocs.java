package merlin.legacy.v0147.data.egress.scripting;

import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.data.AMerlinObj;
import merlin.data.egress.scripting.AbandonOccTargets;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/** Older form of the "abandon occupant targets" action (before version 0.148). */
public class AbandonOccLocs extends AMerlinObj {
	private static final long serialVersionUID = 1L;

	/** Older form of which targets are abandoned. */
	public enum Which implements Serializable {
		/**
		 * These names must match the constants of AbandonOccTargets.Which. valueOf throws
		 * IllegalArgumentException for a name it lacks.
		 */
		MOST_RECENT, ALL;

		private Object readResolve() throws ObjectStreamException {
			return AbandonOccTargets.Which.valueOf(name());
		}
	}

	private PropertySet d_props;

	private Object readResolve() throws ObjectStreamException {
		AbandonOccTargets action = new AbandonOccTargets();
		if (d_props != null) {
			for (IPropertySet.Prop<?> prop : IPropertySet.getAllDeclaredPublicStaticProps(AbandonOccTargets.class))
				if (d_props.isDefined(prop)) {
					Object val = d_props.get(prop);
					// Stored values of the older Which type are mapped by name to the current
					// enum. All other values are copied as they are.
					action.setProperty(prop, val instanceof Which ? AbandonOccTargets.Which.valueOf(((Which) val).name()) : val);
				}
		}
		// The results id is kept so earlier output still refers to this action.
		action.setResultsId(getResultsId());
		return action;
	}
}
