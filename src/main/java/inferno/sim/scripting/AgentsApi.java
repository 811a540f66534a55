package inferno.sim.scripting;

import inferno.data2.MeasurementRegion;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import thunderheadeng.geometry.search.ITest;

/**
 * Agent lookups exposed to scripts through v1.
 */
public class AgentsApi {
    public final ApiV1 v1;
    private KB d_kb;

    public AgentsApi(KB kb) {
        d_kb = kb;
        v1 = new ApiV1();
    }

    public class ApiV1 {

        /**
         * Returns a copy of every agent that was created. New scripts should use getAllAgentsEver().
         */
        @Deprecated
        public List<OccAgent> getAllAgents() {
            // A new list, so scripts cannot change the knowledge base's collection through it; the
            // agents themselves are shared.
            return new ArrayList<>(d_kb.getAllAgentsEver());
        }

        /**
         * Returns every agent that was created even if they have left the simulation already.
         */
        public Collection<OccAgent> getAllAgentsEver() {
            // Returned as the knowledge base gives it, without a copy.
            return d_kb.getAllAgentsEver();
        }

        /**
         * Finds an agent using the name property of the OccAgent.
         */
        public OccAgent find(String name) {
            return (OccAgent) ScriptingUtil.find(name, (obj) -> ((OccAgent) obj).getName(), d_kb
                    .getAllAgentsEver());
        }

        /**
         * Finds all agents whose name property matches the given regular expression.
         */
        public List<OccAgent> findAll(String regexName) {
            return ScriptingUtil.findAll(regexName, (obj) -> ((OccAgent) obj).getName(), d_kb
                    .getAllAgentsEver());
        }

        /**
         * Returns the agents whose center position lies inside the given region.
         */
        public List<OccAgent> findAll(MeasurementRegion r) {
            List<OccAgent> agentsCenterInside = new ArrayList<>();
            // findOccs yields candidates for the area; each is checked again against its center,
            // so agents that only overlap the area are left out.
            d_kb.findOccs((ITest) r.area, true, (occObj, ctmt) -> {
                OccAgent occ = (OccAgent) occObj;
                if (r.area.contains(occ.getPos()))
                    agentsCenterInside.add(occ);
            });
            return agentsCenterInside;
        }
    }

}
