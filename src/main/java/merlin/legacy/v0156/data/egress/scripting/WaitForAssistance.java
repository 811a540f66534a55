/*
 * Resolves a deserialized wait-for-assistance step into
 * merlin.data.egress.scripting.WaitForAssistance. It carries over the set of teams read from
 * d_props and the results id.
 */
package merlin.legacy.v0156.data.egress.scripting;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.Set;

import merlin.data.AMerlinObj;
import merlin.data.AssistedEvacTeam;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class WaitForAssistance extends AMerlinObj {

    private static final long serialVersionUID = 1L;

    /**
     * The lookup uses this string key, so the key must match the one under which the team set was
     * stored in d_props.
     */
    private static final IPropertySet.Prop<Set<AssistedEvacTeam>> TEAMS =
    		new IPropertySet.Prop<>("WaitForAssistance.TEAMS",Collections.emptySet());

    private PropertySet d_props;

    private Object readResolve() throws ObjectStreamException {
        merlin.data.egress.scripting.WaitForAssistance result = new merlin.data.egress.scripting.WaitForAssistance(d_props.get(TEAMS));
        result.setResultsId(getResultsId());
        return result;
    }
}
