/*
 * AttractorRestrictions holds a mode, a rejected flag and a set of attractors. Its readResolve
 * replaces each deserialized instance with an ObjsFilter built from those three fields.
 */
package merlin.legacy.v0162.data.egress.agents;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Set;

import merlin.data.ObjsFilter;
import merlin.data.egress.scripting.attractors.Attractor;

public class OccProfile
{

    static public class AttractorRestrictions implements Serializable
    {

        static final long serialVersionUID=1;

        /**
         * Each constant wraps the ObjsFilter.Mode of the same name, so readResolve converts the
         * mode by reading a field rather than doing a lookup.
         */
        static public enum Mode
        {
            ALL(ObjsFilter.Mode.ALL),
            NONE(ObjsFilter.Mode.NONE),
            FROM_LIST(ObjsFilter.Mode.FROM_LIST);

            private final ObjsFilter.Mode nmode;

            private Mode(ObjsFilter.Mode nmode)
            {
                this.nmode=nmode;
            }

        }
        private Mode mode;

        private boolean rejected;

        private Set<Attractor> attractors;

        private AttractorRestrictions()
        {

        }

        private Object readResolve() throws ObjectStreamException
        {
            return new ObjsFilter<>(mode.nmode,rejected,attractors);
        }
    }
}
