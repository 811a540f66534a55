package merlin.legacy.v0147.data.egress.agents;

import java.io.ObjectStreamException;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.OccTarget;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/** Older form of an occupant target (an "occupant location", before version 0.148). */
public class OccLocObj extends NamedMerlinObj {
	static final long serialVersionUID = 1L;

	private PropertySet d_props;
	private boolean d_visible = true;
	private boolean d_enabled = true;

	/**
	 * Serialization replaces this object with the returned target. Only properties the current
	 * OccTarget class declares are copied; any others stored here are dropped.
	 */
	private Object readResolve() throws ObjectStreamException {
		OccTarget target = new OccTarget(getName());
		if (d_props != null) {
			for (IPropertySet.Prop<?> prop : IPropertySet.getAllDeclaredPublicStaticProps(OccTarget.class))
				if (d_props.isDefined(prop))
					target.setProperty(prop, d_props.get(prop));
		}
		target.setVisible(d_visible);
		target.setEnabled(d_enabled);
		// The results id is carried over so the target stays matched to output written for it.
		target.setResultsId(getResultsId());
		return target;
	}
}
